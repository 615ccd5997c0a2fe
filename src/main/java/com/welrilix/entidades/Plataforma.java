/*
 * Plataforma holds one platform's settings and also acts as the data-access object for the
 * Plataformas table. An instance built with a DataBaseHelper does the work: Insert, Update and
 * Delete read the columns from the item passed in, and the two Get methods turn each cursor row
 * into a new value instance through the twelve-argument constructor. Instances built from values
 * or from server JSON carry data only. Their helper stays null, so calling a data-access method on
 * them throws UnsupportedOperationException. Flags such as Fidelizar, Invitar and TraspasoPuntos
 * are kept as the integers 0 or 1 in both the object and the table.
 */
package com.welrilix.entidades;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.welrilix.utiles.DataBaseHelper;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Plataforma extends Entidad<Plataforma> {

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

    private String _suscripcion;
    public String getSuscripcion() {
        return this._suscripcion;
    }
    public void setSuscripcion(String value){
        this._suscripcion = value;
    }

    private String _logo;
    public String getLogo() {
        return this._logo;
    }
    public void setLogo(String value){
        this._logo = value;
    }

    private String _color;
    public String getColor() {
        return this._color;
    }
    public void setColor(String value){
        this._color = value;
    }

    private int _fidelizar;
    public int getFidelizar() {
        return this._fidelizar;
    }
    public void setFidelizar(int value){
        this._fidelizar = value;
    }

    private int _plazoFidelizar;
    public int getPlazoFidelizar() {
        return this._plazoFidelizar;
    }
    public void setPlazoFidelizar(int value){
        this._plazoFidelizar = value;
    }

    private int _invitar;
    public int getInvitar() {
        return this._invitar;
    }
    public void setInvitar(int value){
        this._invitar = value;
    }

    private int _traspasoPuntos;
    public int getTraspasoPuntos() {
        return this._traspasoPuntos;
    }
    public void setTraspasoPuntos(int value){
        this._traspasoPuntos = value;
    }

    private double _recompensaAnfitrion;
    public double getRecompensaAnfitrion() {
        return this._recompensaAnfitrion;
    }
    public void setRecompensaAnfitrion(double value){
        this._recompensaAnfitrion = value;
    }

    private double _recompensaInvitado;
    public double getRecompensaInvitado() {
        return this._recompensaInvitado;
    }
    public void setRecompensaInvitado(double value){
        this._recompensaInvitado = value;
    }

    private String _urlAltaClientes;
    public String getUrlAltaClientes() {
        return this._urlAltaClientes;
    }
    public void setUrlAltaClientes(String value){
        this._urlAltaClientes = value;
    }

    /**
     * Only the DataBaseHelper constructor assigns this. Every data-access method checks it first,
     * and finalize closes it.
     */
    private DataBaseHelper _dbContext;
    @Override
    public DataBaseHelper getDbContext(){
        return _dbContext;
    }

    /**
     * Used by both Get methods to rebuild a row. It assigns through the setters and does no
     * checking, so nulls and any integer value for the flags are accepted as given.
     */
    public Plataforma(int id, String nombre, String suscripcion, String logo, String color,
                      int fidelizar, int plazoFidelizar, int invitar, int traspasoPuntos,
                      double recompensaAnfitrion, double recompensaInvitado, String urlAltaClientes){

        this.setId(id);
        this.setNombre(nombre);
        this.setSuscripcion(suscripcion);
        this.setLogo(logo);
        this.setColor(color);
        this.setFidelizar(fidelizar);
        this.setPlazoFidelizar(plazoFidelizar);
        this.setInvitar(invitar);
        this.setTraspasoPuntos(traspasoPuntos);
        this.setRecompensaAnfitrion(recompensaAnfitrion);
        this.setRecompensaInvitado(recompensaInvitado);
        this.setUrlAltaClientes(urlAltaClientes);
    }

    /**
     * The resulting instance keeps every data field at its default. It is meant only for calling
     * Insert, Update, Delete and Get.
     */
    public Plataforma(DataBaseHelper dbContext){
        if(dbContext == null) throw new IllegalArgumentException("El parámetro dbContext no puede ser nulo.");
        _dbContext = dbContext;
    }

    /**
     * Maps a server JSON object. Id, Nombre, Suscripcion, Color, PlazoFidelizar and both rewards
     * are required: a missing one throws InvalidParameterException, so no partly filled object is
     * returned.
     */
    public Plataforma(JSONObject json){
        if(json == null) throw new InvalidParameterException("El parámetro Json no puede ser nulo");

        try{
            this.setId(json.getInt("Id"));
            this.setNombre(json.getString("Nombre"));
            this.setSuscripcion(json.getString("Suscripcion"));
            // The JSON carries no logo, so Logo is always the empty string for server-built
            // objects.
            this.setLogo("");
            this.setColor(json.getString("Color"));

            // optBoolean returns false when the key is absent or cannot be read as a boolean. The
            // result is then stored as 1 or 0 to match the integer columns. For example,
            // "PermiteFidelizar": true gives 1, and a missing key gives 0.
            int fidelizar = json.optBoolean("PermiteFidelizar", false) ? 1 : 0;
            this.setFidelizar(fidelizar);

            this.setPlazoFidelizar(json.getInt("PlazoFidelizar"));

            int invitar = json.optBoolean("PermiteInvitar", false) ? 1 : 0;
            this.setInvitar(invitar);

            int traspaso = json.optBoolean("PermiteTraspasos", false) ? 1 : 0;
            this.setTraspasoPuntos(traspaso);

            this.setRecompensaAnfitrion(json.getDouble("RecompensaAnfitrion"));
            this.setRecompensaInvitado(json.getDouble("RecompensaInvitado"));

            // This key is optional. When it is absent, the value falls back to the empty string
            // rather than null.
            this.setUrlAltaClientes(json.optString("URLAltaClientes", ""));

        }catch(JSONException e){
            // This converts the checked JSONException into an unchecked exception that keeps the
            // same message, so callers need no throws clause.
            throw new InvalidParameterException(e.getMessage());
        }
    }

    /**
     * The row comes from the item argument, not from this instance; this instance supplies only
     * the database helper. The field Color is written to the column ColorCorporativo, and the id
     * is written explicitly as PlataformaId.
     */
    @Override
    public long Insert(Plataforma item) {

        try{

            String tabla = "Plataformas";

            // These checks sit inside the try, so a missing helper or item is also logged by the
            // catch before it propagates.
            if(_dbContext == null) throw new UnsupportedOperationException("El objeto DbContext no puede ser nulo.");
            if(item == null)  throw new UnsupportedOperationException("El objeto item no puede ser nulo.");

            ContentValues linea = new ContentValues();

            linea.put("PlataformaId", item.getId());
            linea.put("Nombre", item.getNombre());
            linea.put("Suscripcion", item.getSuscripcion());
            linea.put("Logo", item.getLogo());
            linea.put("ColorCorporativo", item.getColor());
            linea.put("Fidelizar", item.getFidelizar());
            linea.put("PlazoFidelizar", item.getPlazoFidelizar());
            linea.put("Invitar", item.getInvitar());
            linea.put("TraspasoPuntos", item.getTraspasoPuntos());
            linea.put("RecompensaAnfitrion", item.getRecompensaAnfitrion());
            linea.put("RecompensaInvitado", item.getRecompensaInvitado());
            linea.put("URLAltaClientes", item.getUrlAltaClientes());

            // The long returned by the helper is passed back unchanged.
            return _dbContext.Insert(tabla, "PlataformaId", linea);

        }catch(Exception e){
            // The log line carries the item summary from toString, or "[vacío]" when item is null.
            // The exception is then rethrown as it is.
            Log.e("Entidad.Plataforma.Insert", (item == null ? "[vacío]" : item.toString()), e);
            throw(e);
        }
    }

    /**
     * All twelve columns are written, PlataformaId included, and the row is matched by the item's
     * own id. For an item with id 12, the filter is "PlataformaId = ?" with the argument "12", so
     * that column keeps its value.
     */
    @Override
    public long Update(Plataforma item) {

        try{

            String tabla = "Plataformas";

            if(_dbContext == null) throw new UnsupportedOperationException("El objeto DbContext no puede ser nulo.");
            if(item == null)  throw new UnsupportedOperationException("El objeto item no puede ser nulo.");

            ContentValues linea = new ContentValues();

            linea.put("PlataformaId", item.getId());
            linea.put("Nombre", item.getNombre());
            linea.put("Suscripcion", item.getSuscripcion());
            linea.put("Logo", item.getLogo());
            linea.put("ColorCorporativo", item.getColor());
            linea.put("Fidelizar", item.getFidelizar());
            linea.put("PlazoFidelizar", item.getPlazoFidelizar());
            linea.put("Invitar", item.getInvitar());
            linea.put("TraspasoPuntos", item.getTraspasoPuntos());
            linea.put("RecompensaAnfitrion", item.getRecompensaAnfitrion());
            linea.put("RecompensaInvitado", item.getRecompensaInvitado());
            linea.put("URLAltaClientes", item.getUrlAltaClientes());

            return _dbContext.Update(tabla, "PlataformaId = ?", new String[]{String.valueOf(item.getId())}, linea);

        }catch(Exception e){
            Log.e("Entidad.Plataforma.Update", (item == null ? "[vacío]" : item.toString()), e);
            throw(e);
        }
    }

    /**
     * Only the item's id is used to select the row to delete. Its other fields are ignored.
     */
    @Override
    public void Delete(Plataforma item) {

        try{
            String tabla = "Plataformas";

            if(_dbContext == null) throw new UnsupportedOperationException("El objeto DbContext no puede ser nulo.");
            if(item == null)  throw new UnsupportedOperationException("El objeto item no puede ser nulo.");

            _dbContext.Delete(tabla, "PlataformaId = ?", new String[]{String.valueOf(item.getId())});

        }catch(Exception e){
            Log.e("Entidad.Plataforma.Delete", (item == null ? "[vacío]" : item.toString()), e);
            throw(e);
        }
    }

    /**
     * Returns every row. An empty table gives an empty list, not null, because the list is created
     * before the query runs. Columns are looked up by name, so column order in the table does not
     * matter.
     */
    @Override
    public ArrayList<Plataforma> Get() {

        ArrayList<Plataforma> toReturn = null;
        String q = "SELECT * FROM Plataformas";
        Cursor cursor = null;

        try{
            if(_dbContext == null) throw new UnsupportedOperationException("El objeto DbContext no puede ser nulo.");
            toReturn = new ArrayList<Plataforma>();

            cursor = _dbContext.Get(q);

            // moveToFirst returns false when there are no rows, which skips the loop entirely.
            if(cursor.moveToFirst()){
                do{
                    Plataforma p = new Plataforma(cursor.getInt(cursor.getColumnIndex("PlataformaId")),
                            cursor.getString(cursor.getColumnIndex("Nombre")),
                            cursor.getString(cursor.getColumnIndex("Suscripcion")),
                            cursor.getString(cursor.getColumnIndex("Logo")),
                            cursor.getString(cursor.getColumnIndex("ColorCorporativo")),
                            cursor.getInt(cursor.getColumnIndex("Fidelizar")),
                            cursor.getInt(cursor.getColumnIndex("PlazoFidelizar")),
                            cursor.getInt(cursor.getColumnIndex("Invitar")),
                            cursor.getInt(cursor.getColumnIndex("TraspasoPuntos")),
                            cursor.getDouble(cursor.getColumnIndex("RecompensaAnfitrion")),
                            cursor.getDouble(cursor.getColumnIndex("RecompensaInvitado")),
                            cursor.getString(cursor.getColumnIndex("URLAltaClientes")));

                    toReturn.add(p);

                }while(cursor.moveToNext());
            }
        }catch(Exception e){
            Log.e("Entidad.Plataforma.Get", q, e);
            throw(e);
        }finally{
            // The cursor is closed on both the normal and the failing path.
            if(cursor != null) cursor.close();
        }

        return toReturn;
    }

    /**
     * condicion is placed after WHERE exactly as given, so it must be a complete SQL expression.
     * For example, "PlataformaId = 3" produces the query "SELECT * FROM Plataformas WHERE
     * PlataformaId = 3". Rows are mapped the same way as in Get().
     */
    @Override
    public ArrayList<Plataforma> Get(String condicion) {

        ArrayList<Plataforma> toReturn = null;
        String q = "SELECT * FROM Plataformas WHERE " + condicion;
        Cursor cursor = null;

        try{
            if(_dbContext == null) throw new UnsupportedOperationException("El objeto DbContext no puede ser nulo.");
            toReturn = new ArrayList<Plataforma>();

            cursor = _dbContext.Get(q);

            if(cursor.moveToFirst()){
                do{
                    Plataforma p = new Plataforma(cursor.getInt(cursor.getColumnIndex("PlataformaId")),
                            cursor.getString(cursor.getColumnIndex("Nombre")),
                            cursor.getString(cursor.getColumnIndex("Suscripcion")),
                            cursor.getString(cursor.getColumnIndex("Logo")),
                            cursor.getString(cursor.getColumnIndex("ColorCorporativo")),
                            cursor.getInt(cursor.getColumnIndex("Fidelizar")),
                            cursor.getInt(cursor.getColumnIndex("PlazoFidelizar")),
                            cursor.getInt(cursor.getColumnIndex("Invitar")),
                            cursor.getInt(cursor.getColumnIndex("TraspasoPuntos")),
                            cursor.getDouble(cursor.getColumnIndex("RecompensaAnfitrion")),
                            cursor.getDouble(cursor.getColumnIndex("RecompensaInvitado")),
                            cursor.getString(cursor.getColumnIndex("URLAltaClientes")));

                    toReturn.add(p);

                }while(cursor.moveToNext());
            }
        }catch(Exception e){
            Log.e("Entidad.Plataforma.Get", q, e);
            throw(e);
        }finally{
            if(cursor != null) cursor.close();
        }

        return toReturn;
    }

    @Override
    public String toString(){
        // Shows only the id, name, logo and color. For example, id 7, name "Demo", logo "" and
        // color "#00AA00" give "[7][Demo][][#00AA00]".
        return String.format("[%d][%s][%s][%s]", this.getId(), this.getNombre(), this.getLogo(), this.getColor());
    }

    @Override
    public void finalize(){
        if(_dbContext!=null) _dbContext.close();

        _dbContext = null;
    }
}
