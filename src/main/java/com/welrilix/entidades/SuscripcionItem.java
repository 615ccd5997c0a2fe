/*
 * SuscripcionItem is a subscription entry with an id, a display name and a logon, built from JSON
 * or from values. getDefaults supplies a fixed list sorted by name. The logon is lowercased on
 * every construction path, and toString shows the name in upper case.
 */
package com.welrilix.entidades;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class SuscripcionItem {

    private int _id;
    public int getId() {
        return this._id;
    }

    public void setId(int value){
        this._id = value;
    }

    private String _nombre;
    public String getNombre() {
        return this._nombre;
    }

    public void setNombre(String value){
        this._nombre = value;
    }

    private String _logon;
    public String getLogon() {
        return this._logon;
    }

    public void setLogon(String value){
        this._logon = value;
    }

    public SuscripcionItem(JSONObject json){

        if(json == null) throw new InvalidParameterException("El parámetro Json no puede ser nulo");

        try{
            _id = json.getInt("Id");
            _nombre = json.getString("Nombre");
            // A missing key becomes InvalidParameterException. Lowercasing here means "CiudadTaxi"
            // is stored as "ciudadtaxi", the same as with the value constructor.
            _logon = json.getString("Logon").toLowerCase();

        }catch(JSONException e){
            throw new InvalidParameterException(e.getMessage());
        }

    }

    /**
     * Rejects id 0 and empty name or logon with InvalidParameterException. A null name or logon
     * instead fails with NullPointerException when isEmpty is called on it.
     */
    public SuscripcionItem(int id, String nombre, String logon) {
        if(id == 0) throw new InvalidParameterException("Debe indicar un valor para el parámetro id.");
        if(nombre.isEmpty()) throw new InvalidParameterException("Debe indicar un valor para el parámetro nombre.");
        if(logon.isEmpty()) throw new InvalidParameterException("Debe indicar un valor para el parámetro logon.");

        _id = id;
        _nombre = nombre;
        _logon = logon.toLowerCase();
    }

    public static ArrayList<SuscripcionItem> getDefaults(){
        ArrayList<SuscripcionItem> suscripciones = new ArrayList<SuscripcionItem>();

        suscripciones.add(new SuscripcionItem(1453, "ALAMEDA EXPRESS", "ALAMEDAEXPRESS"));
        suscripciones.add(new SuscripcionItem(1476, "CHERRY CARD", "CHERRYCARD"));
        suscripciones.add(new SuscripcionItem(1538, "ASC", "ASC"));
        suscripciones.add(new SuscripcionItem(1547, "LA CIUDAD DEL TAXI, S.L.", "CiudadTaxi"));
        suscripciones.add(new SuscripcionItem(1556, "COOKIECARD", "COOKIECARD"));
        suscripciones.add(new SuscripcionItem(1572, "LAVAFACIL", "LAVAFACIL"));

        // String.compareTo orders by character code, so upper and lower case sort separately. The
        // result is ALAMEDA EXPRESS, ASC, CHERRY CARD, COOKIECARD, LA CIUDAD DEL TAXI, S.L.,
        // LAVAFACIL. For example, "LA CIUDAD" comes before "LAVAFACIL" because a space sorts
        // before 'V'.
        Collections.sort(suscripciones,
                new Comparator<SuscripcionItem>() {
                    @Override
                    public int compare(SuscripcionItem o1, SuscripcionItem o2) {
                        return o1.getNombre().compareTo(o2.getNombre());
                    }
                });

        return suscripciones;
    }

    @Override
    public String toString(){
        return this.getNombre().toUpperCase();
    }
}
