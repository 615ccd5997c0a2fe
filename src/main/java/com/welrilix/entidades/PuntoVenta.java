/*
 * PuntoVenta is an immutable point-of-sale contact record, exposed only through getters and built
 * from explicit values or from a JSON object. toString returns the description alone, for example
 * when the record is shown in a list.
 */
package com.welrilix.entidades;

import java.security.InvalidParameterException;

import org.json.JSONObject;

public class PuntoVenta {

    private int _id;
    public int getId(){
        return _id;
    }
    private String _descripcion;
    public String getDescripcion(){
        return _descripcion;
    }

    private String _telefono;
    public String getTelefono(){
        return _telefono;
    }

    private String _email;
    public String getEmail(){
        return _email;
    }

    private String _direccion;
    public String getDireccion(){
        return _direccion;
    }

    private String _poblacion;
    public String getPoblacion(){
        return _poblacion;
    }

    private String _codigoPostal;
    public String getCodigoPostal(){
        return _codigoPostal;
    }

    /**
     * No checks are made, so nulls and id 0 are stored as given.
     */
    public PuntoVenta(int id,
                      String descripcion,
                      String telefono,
                      String email,
                      String direccion,
                      String poblacion,
                      String cp){
        _id = id;
        _descripcion = descripcion;
        _telefono = telefono;
        _email = email;
        _direccion = direccion;
        _poblacion = poblacion;
        _codigoPostal = cp;

    }

    /**
     * Every key is read with opt, so a missing key never throws. An absent Id becomes 0 and absent
     * text fields become empty strings. For example, an empty object {} yields id 0 and seven
     * empty fields.
     */
    public PuntoVenta(JSONObject json){

        if(json == null) throw new InvalidParameterException("El parámetro Json no puede ser nulo");

        _id = json.optInt("Id", 0);
        _descripcion = json.optString("Descripcion", "");
        _telefono = json.optString("Telefono", "");
        _email = json.optString("Email", "");
        _direccion = json.optString("Direccion", "");
        _poblacion = json.optString("Poblacion", "");
        _codigoPostal = json.optString("CodigoPostal", "");
    }

    @Override
    public String toString(){
        return _descripcion;
    }
}
