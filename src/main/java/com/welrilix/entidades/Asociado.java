/*
 * An associate record holding an id, code, description, phone, email, logo path and its points of
 * sale, built either from values or from a JSON object. The JSON form fills absent fields with 0
 * or empty strings. Both forms start with an empty logo, which only setLogo changes.
 */
package com.welrilix.entidades;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Asociado {

    private int _id;
    private String _codigo, _descripcion, _telefono, _email, _logo;
    private ArrayList<PuntoVenta> _puntosVenta;

    public int getId() {
        return _id;
    }

    public String getCodigo() {
        return _codigo;
    }

    public String getDescripcion() {
        return _descripcion;
    }

    public String getTelefono() {
        return _telefono;
    }

    public String getEmail() {
        return _email;
    }

    public String getLogo() {
        return _logo;
    }

    public void setLogo(String value) {
        _logo = value;
    }

    public ArrayList<PuntoVenta> getPuntosVenta() {
        return _puntosVenta;
    }

    public Asociado(int id, String codigo, String descripcion, String telefono, String email, ArrayList<PuntoVenta> puntosVenta) {
        _id = id;
        _codigo = codigo;
        _descripcion = descripcion;
        _telefono = telefono;
        _email = email;
        _puntosVenta = puntosVenta;
        _logo = "";
    }

    public Asociado(JSONObject data) {
        if (data == null) {
            throw new InvalidParameterException("El parámetro Json no puede ser nulo");
        }
        _id = data.optInt("Id", 0);
        _codigo = data.optString("Codigo", "");
        _descripcion = data.optString("Descripcion", "");
        _telefono = data.optString("Telefono", "");
        _email = data.optString("Email", "");
        _puntosVenta = new ArrayList<>();
        _logo = "";

        try {
            JSONArray puntosVentaJson = data.optJSONArray("PuntosVenta");
            // A missing or empty "PuntosVenta" array leaves the list empty rather than null.
            if (puntosVentaJson != null && puntosVentaJson.length() > 0) {
                for (int i = 0; i < puntosVentaJson.length(); i++) {
                    _puntosVenta.add(
                            new PuntoVenta(puntosVentaJson.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            // If an element is not an object, getJSONObject throws, and the list keeps only the
            // points of sale added before it.
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // Text rendering of an associate shows only its description.
        return _descripcion;
    }
}
