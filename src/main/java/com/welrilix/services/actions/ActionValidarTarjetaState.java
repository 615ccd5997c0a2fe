/*
 * Holds the four credentials of a card-validation request plus a retry flag, rejecting any that is
 * null or empty. It renders them either as a URL-encoded form body for the service or as JSON. The
 * String constructors parse the JSON written by toString, so a state can be saved as text and
 * rebuilt. The retry flag is not part of that JSON: it comes back false, or as the caller passes
 * it. Every constructor ends in inicializar, which validates all values before any field is set.
 */
package com.welrilix.services.actions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsula los parámetros enviados al servicio.
 */
public class ActionValidarTarjetaState {

    private String _suscripcion;

    public String getSuscripcion() { return _suscripcion; }

    private void setSuscripcion(String suscripcion) {
        this._suscripcion = suscripcion;
    }

    private String _tarjeta;

    public String getTarjeta() { return _tarjeta; }

    private void setTarjeta(String tarjeta) {
        this._tarjeta = tarjeta;
    }

    private String _usuario;

    public String getUsuario() { return _usuario; }

    private void setUsuario(String usuario) { this._usuario = usuario; }

    private String _pwd;

    public String getPwd() { return _pwd; }

    private void setPwd(String pwd) { this._pwd = pwd; }

    private Boolean _reintentar;

    public Boolean getReintentar() { return _reintentar; }

    private void setReintentar(Boolean reintentar) { this._reintentar = reintentar; }

    /**
     * Rebuilds a state from the JSON written by toString. A missing key becomes an empty string,
     * which inicializar then rejects. Text that is not JSON is rethrown as
     * InvalidParameterException, so callers handle one exception type.
     */
    public ActionValidarTarjetaState(String data) {
        if (data == null || data.isEmpty())
            throw new InvalidParameterException("El parámetro 'data' es nulo o vacío.");

        try {
            JSONObject json = new JSONObject(data);
            String suscripcion = json.optString("suscripcion", "");
            String tarjeta = json.optString("tarjeta", "");
            String usuario = json.optString("usuario", "");
            String pwd = json.optString("pwd", "");
            inicializar(suscripcion, tarjeta, usuario, pwd, false);
        } catch (JSONException e) {
            throw new InvalidParameterException("El parámetro 'data' no es válido.");
        }
    }

    /**
     * Same parsing as the one-argument form, but the retry flag comes from the caller because
     * toString does not store it.
     */
    public ActionValidarTarjetaState(String data, Boolean reintentar) {
        if (data == null || data.isEmpty())
            throw new InvalidParameterException("El parámetro 'data' es nulo o vacío.");

        try {
            JSONObject json = new JSONObject(data);
            String suscripcion = json.optString("suscripcion", "");
            String tarjeta = json.optString("tarjeta", "");
            String usuario = json.optString("usuario", "");
            String pwd = json.optString("pwd", "");
            inicializar(suscripcion, tarjeta, usuario, pwd, reintentar);
        } catch (JSONException e) {
            throw new InvalidParameterException("El parámetro 'data' no es válido.");
        }
    }

    public ActionValidarTarjetaState(String suscripcion, String tarjeta, String usuario, String pwd) {
        // The retry flag defaults to false.
        this(suscripcion, tarjeta, usuario, pwd, false);
    }

    public ActionValidarTarjetaState(String suscripcion, String tarjeta, String usuario, String pwd, Boolean reintentar) {
        inicializar(suscripcion, tarjeta, usuario, pwd, reintentar);
    }

    /**
     * Checks run in the order suscripcion, tarjeta, usuario, pwd, and the first failure throws, so
     * the message names only that field. Fields are assigned only after all four pass, and the
     * retry flag is not checked and may be null.
     */
    private void inicializar(String suscripcion, String tarjeta, String usuario, String pwd, Boolean reintentar) {

        if (suscripcion == null || suscripcion.isEmpty())
            throw new InvalidParameterException("El parámetro 'suscripcion' es nulo o vacío.");

        if (tarjeta == null || tarjeta.isEmpty())
            throw new InvalidParameterException("El parámetro 'tarjeta' es nulo o vacío.");

        if (usuario == null || usuario.isEmpty())
            throw new InvalidParameterException("El parámetro 'usuario' es nulo o vacío.");

        if (pwd == null || pwd.isEmpty())
            throw new InvalidParameterException("El parámetro 'pwd' es nulo o vacío.");

        setSuscripcion(suscripcion);
        setTarjeta(tarjeta);
        setUsuario(usuario);
        setPwd(pwd);
        setReintentar(reintentar);

    }

    /**
     * Builds a form-encoded body in which the password goes out under the key password, while
     * toString uses pwd. Example: suscripcion "a b", usuario "u", pwd "p&1", tarjeta "9" gives
     * suscripcion=a+b&usuario=u&password=p%261&tarjeta=9.
     */
    public String getParamsString() {
        try {
            return String.format(
                    "suscripcion=%s&usuario=%s&password=%s&tarjeta=%s",
                    URLEncoder.encode(this.getSuscripcion(), "UTF-8"),
                    URLEncoder.encode(this.getUsuario(), "UTF-8"),
                    URLEncoder.encode(this.getPwd(), "UTF-8"),
                    URLEncoder.encode(this.getTarjeta(), "UTF-8")
            );
        } catch (UnsupportedEncodingException e) {
            // Java platforms are required to support UTF-8, so this catch and the empty-string
            // return are not reached in practice.
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject();
            json.put("suscripcion", this.getSuscripcion());
            json.put("tarjeta", this.getTarjeta());
            json.put("usuario", this.getUsuario());
            json.put("pwd", this.getPwd());
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
}
