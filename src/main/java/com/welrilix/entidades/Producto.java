package com.welrilix.entidades;

import java.security.InvalidParameterException;

import org.json.JSONObject;

/**
 * Línea de producto de un Movimiento (clave "Lineas"), de solo lectura.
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
     * Todas las claves son opcionales: la descripción que falta queda vacía (nunca null, porque
     * ProductosListAdapter la compara con "") y los números que faltan valen 0.
     */
    public Producto(JSONObject json){

        if(json == null) throw new InvalidParameterException("El parámetro Json no puede ser nulo");

        _descripcion = json.optString("Descripcion", "");
        _cantidad = json.optDouble("Cantidad", 0);
        _precio = json.optDouble("Precio", 0);
    }

    @Override
    public String toString(){
        return _descripcion;
    }
}
