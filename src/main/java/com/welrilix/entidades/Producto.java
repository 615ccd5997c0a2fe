package com.welrilix.entidades;

import java.security.InvalidParameterException;

import org.json.JSONObject;

/**
 * Product line of a Movimiento (key "Lineas"), read-only.
 */
public class Producto {

    private String _descripcion;
    public String getDescripcion(){
        return _descripcion;
    }

    private double _cantidad;
    public double getCantidad(){
        return _cantidad;
    }

    private double _precio;
    public double getPrecio(){
        return _precio;
    }

    /**
     * All keys are optional: a missing description is left empty (never null, because
     * ProductosListAdapter compares it with "") and missing numbers are 0.
     */
    public Producto(JSONObject json){

        // A null object is rejected with an exception rather than giving an empty product.
        if(json == null) throw new InvalidParameterException("El parámetro Json no puede ser nulo");

        _descripcion = json.optString("Descripcion", "");
        // A value that is present but not a number also gives the fallback 0.
        _cantidad = json.optDouble("Cantidad", 0);
        _precio = json.optDouble("Precio", 0);
    }

    @Override
    public String toString(){
        // Adapters that call toString show the description.
        return _descripcion;
    }
}
