/*
 * A user identity that bundles a token, a name, one card, reward wording, points and a list of
 * associates, plus a Context used for resources. The color, logo and platform getters read through
 * the card's platform and fall back instead of throwing: the default color resource, a null bitmap
 * or an empty name. getDefault builds a placeholder identity tied to the app's current activity.
 */
package com.welrilix.entidades;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.welrilix.fideliza.R;
import com.welrilix.utiles.AppFideliza;
import com.welrilix.utiles.Helpers;

import java.util.ArrayList;

public class Identidad {

    private Context _context;
    private String _token;
    private String _nombre;
    private Tarjeta _tarjeta;
    private String _textoRecompensa;
    private Double _ptos;
    private ArrayList<Asociado> _asociados;

    public String getToken() {
        return _token;
    }

    public String getNombre() {
        return _nombre;
    }

    public Tarjeta getTarjeta() {
        return _tarjeta;
    }

    public String getTextoRecompensa() {
        return _textoRecompensa;
    }

    public Double getPuntos() {
        return _ptos;
    }

    public int getColor() {
        int color;
        try {
            // Any failure, such as a null or unparseable color string, falls back to the
            // colorDefault resource through the stored Context.
            color = Color.parseColor(_tarjeta.getPlataforma().getColor());
        } catch (Exception e) {
            color = _context.getResources().getColor(R.color.colorDefault);
        }
        return color;
    }

    public Bitmap getLogo(int size) {
        try {
            // An empty logo path returns null without decoding, and a failed decode also ends in
            // the null below.
            if (_tarjeta.getPlataforma().getLogo().isEmpty()) {
                return null;
            } else {
                return Helpers.decodeSampledBitmapFromFile(_tarjeta.getPlataforma().getLogo(), size);
            }
        } catch (Exception e) {

        }
        return null;
    }

    public void setLogo(Bitmap logo) {
        _tarjeta.getPlataforma().setLogo("");
    }

    public String getPlataforma() {
        try {
            return _tarjeta.getPlataforma().getNombre();
        } catch (Exception ex) {
            return "";
        }
    }

    public ArrayList<Asociado> getAsociados() {
        return _asociados;
    }

    public Identidad(Context context, String token, String nombre, Tarjeta tarjeta, String textoRecompensa, Double ptos) {
        _context = context;
        _token = token;
        _nombre = nombre;
        _tarjeta = tarjeta;
        _textoRecompensa = textoRecompensa;
        _ptos = ptos;
        _asociados = new ArrayList<>();
    }

    /**
     * This overload keeps the given list as passed; the other one starts with an empty list.
     */
    public Identidad(Context context, String token, String nombre, Tarjeta tarjeta, String textoRecompensa, Double ptos, ArrayList<Asociado> asociados) {
        _context = context;
        _token = token;
        _nombre = nombre;
        _tarjeta = tarjeta;
        _textoRecompensa = textoRecompensa;
        _ptos = ptos;
        _asociados = asociados;
    }

    @Override
    public String toString() {
        return _nombre;
    }

    /**
     * The placeholder has an empty token and name, a card built from zeros and empty strings,
     * "puntos" as the reward text and 0.0 points.
     */
    public static Identidad getDefault() {
        return new Identidad(AppFideliza.getInstance().getCurrentActivity(),
                "", "", new Tarjeta(0, 0, "", "",
                "", "", "", 0)
                , "puntos", 0.0, new ArrayList<Asociado>());

    }
}
