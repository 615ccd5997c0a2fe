/*
 * Holds the data of one notification as plain getter and setter pairs with no checks, plus a map
 * from string keys to integer values that starts empty and can be replaced whole.
 */
package com.welrilix.entidades;

import java.util.HashMap;

public class Notificacion {

    private int _id;
    private int _number;
    private String _plataforma;
    private String _tipo;
    private String _mensaje;
    private String _tarjeta;

    /**
     * Starts as an empty map, so getTarjetas returns null only after setTarjetas is given null.
     * The getter returns this same map, so a caller's changes to it show up here.
     */
    private HashMap<String, Integer> _tarjetas = new HashMap<String, Integer>();

    public int getId() {
        return _id;
    }

    public void setId(int value) {
        _id = value;
    }

    public int getNumber() {
        return _number;
    }

    public void setNumber(int value) {
        _number = value;
    }

    public String getPlataforma() {
        return _plataforma;
    }

    public void setPlataforma(String value) {
        _plataforma = value;
    }

    public String getTipo() {
        return _tipo;
    }

    public void setTipo(String value) {
        _tipo = value;
    }

    public String getMensaje() {
        return _mensaje;
    }

    public void setMensaje(String value) {
        _mensaje = value;
    }

    public String getTarjeta() {
        return _tarjeta;
    }

    public void setTarjeta(String value) {
        _tarjeta = value;
    }

    public HashMap<String, Integer> getTarjetas() {
        return _tarjetas;
    }

    public void setTarjetas(HashMap<String, Integer> value) {
        _tarjetas = value;
    }

    /**
     * Returns an empty string whatever the fields hold, so logging or concatenating an instance
     * shows none of its data.
     */
    public String toString() {
        return "";
    }
}
