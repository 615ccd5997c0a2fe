package com.welrilix.entidades;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sector option with an id and a display name.
 */
public class SectorItem {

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


    /**
     * Rejects id 0 and an empty name; a null name throws NullPointerException instead.
     */
    public SectorItem(int id, String nombre){
        if(id == 0) throw new InvalidParameterException("Debe indicar un valor para el parámetro id.");
        if(nombre.isEmpty()) throw new InvalidParameterException("Debe indicar un valor para el parámetro nombre.");

        _id = id;
        _nombre = nombre;
    }

    /**
     * Unlike the value constructor, this one does not check for id 0 or an empty name; a missing
     * key throws InvalidParameterException.
     */
    public SectorItem(JSONObject json){
        if(json == null) throw new InvalidParameterException("El parámetro json no puede ser nulo");

        try {
            _id = json.getInt("Id");
            _nombre = json.getString("Nombre");
        } catch(JSONException e) {
            throw new InvalidParameterException(e.getMessage());
        }

    }

    @Override
    public String toString(){
        return this.getNombre();
    }

    public static ArrayList<SectorItem> getDefaults(){
        ArrayList<SectorItem> sectores = new ArrayList<SectorItem>();

        sectores.add(new SectorItem(1, "Hosteleria"));
        sectores.add(new SectorItem(2, "Comercio"));
        sectores.add(new SectorItem(3, "Hidrocarburos"));
        sectores.add(new SectorItem(4, "Bodegas y Almazaras"));
        sectores.add(new SectorItem(5, "Asociación / Colectivo"));

        return sectores;
    }

    /**
     * Builds one item per array element. A bad element stops the loop, and the return in finally
     * keeps the items parsed so far, so it truncates the list instead of failing.
     */
    public static ArrayList<SectorItem> getDefaults(JSONArray json){
        if(json == null) throw new InvalidParameterException("El parámetro array no puede ser nulo");

        ArrayList<SectorItem> sectores = new ArrayList<SectorItem>();

        try{
            for(int i=0; i<json.length(); i++ ){
                sectores.add(new SectorItem(json.getJSONObject(i)));
            }

        }catch(JSONException e) {
            e.printStackTrace();
        }finally {
            return sectores;
        }
    }
}
