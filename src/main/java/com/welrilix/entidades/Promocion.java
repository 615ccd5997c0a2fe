/*
 * Promocion is an immutable promotion record built either from explicit values or from a server
 * JSON object, and it is exposed only through getters. toString returns the title alone.
 */
package com.welrilix.entidades;

import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

public class Promocion {

    private int _id;
    public int getId(){
        return _id;
    }

    private byte _tipo;
    public byte getTipo(){
        return _tipo;
    }

    private String _titulo;
    public String getTitulo(){
        return _titulo;
    }

    private String _descripcion;
    public String getDescripcion(){
        return _descripcion;
    }

    private long _caducidad;
    public long getCaducidad(){
        return _caducidad;
    }

    private String _comercio;
    public String getComercio(){
        return _comercio;
    }

    public Promocion(int id, byte tipo, String titulo, String descripcion, long caducidad, String comercio){

        _id = id;
        _tipo = tipo;
        _titulo = titulo;
        _descripcion = descripcion;
        _caducidad = caducidad;
        _comercio = comercio;
    }

    public Promocion(JSONObject json){

        if(json == null) throw new InvalidParameterException("El parámetro Json no puede ser nulo");

        try{
            // The JSON key Descripcion becomes the title, Resumen becomes the description and
            // Vigencia becomes the expiry. The merchant is always empty here. If a required key is
            // missing, the exception is only printed, and fields not yet assigned keep their
            // defaults of 0 or null.
            _id = json.getInt("Id");
            _tipo = (byte)json.getInt("Tipo");
            _titulo = json.getString("Descripcion");
            _caducidad = json.getLong("Vigencia");
            _descripcion = json.getString("Resumen");
            _comercio = "";

        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public String toString(){
        return _titulo;
    }
}
