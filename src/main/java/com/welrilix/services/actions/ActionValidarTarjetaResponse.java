/*
 * Maps the JSON body of the card-validation reply into typed fields as soon as the object is
 * built: token, card id, user, name, reward label, points, platform and associates. Absent keys
 * get defaults. createStateFromData rebuilds the request that produced a reply. It decrypts the
 * reply's raw data with the app's Rijndael key and splits it into the four values an
 * ActionValidarTarjetaState needs. The Context given to each constructor is kept only for that key
 * lookup.
 */
package com.welrilix.services.actions;

import android.content.Context;

import com.welrilix.entidades.Asociado;
import com.welrilix.entidades.Plataforma;
import com.welrilix.fideliza.R;
import com.welrilix.services.ServiceResponse;
import com.welrilix.utiles.RijndaelCrypt;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Respuesta completa a la petición del servicio.
 */
public class ActionValidarTarjetaResponse extends ServiceResponse {

    private Context _context;

    private Context getContext() { return _context; }

    private String _token;

    public String getToken() { return _token; }

    private int _idTarjeta;

    public int getIdTarjeta() { return _idTarjeta; }

    private String _usuario;

    public String getUsuario() { return _usuario; }

    private String _nombre;

    public String getNombre() { return _nombre; }

    private String _textoRecompensa;

    public String getTextoRecompensa() { return _textoRecompensa; }

    private double _puntos;

    public double getPuntos() { return _puntos; }

    private String _codigoReferencia;

    public String getCodigoReferencia() { return _codigoReferencia; }

    private Plataforma _plataforma;

    public Plataforma getPlataforma() { return _plataforma; }

    private ArrayList<Asociado> _asociados;

    public ArrayList<Asociado> getAsociados() { return _asociados; }

    public ActionValidarTarjetaResponse(Context context, String data) {
        super(data);
        _context = context;
        inicializar();
    }

    public ActionValidarTarjetaResponse(Context context, JSONObject json) {
        super(json);
        _context = context;
        inicializar();
    }

    private void inicializar() {
        // The body must be a JSONObject or null; any other type makes this cast throw
        // ClassCastException.
        JSONObject json = (JSONObject) getResponse();

        // Fills the same values the optX fallbacks below use, so a missing body and an empty
        // object give identical getters, with an empty associates list and a null platform.
        if (json == null) {
            _token = "";
            _idTarjeta = 0;
            _usuario = "";
            _nombre = "";
            _textoRecompensa = "Recompensas";
            _puntos = 0;
            _codigoReferencia = "";
            _plataforma = null;
            _asociados = new ArrayList<>();
            return;
        }

        _token = json.optString("Token", "");
        _idTarjeta = json.optInt("Id", 0);
        _usuario = json.optString("Usuario", "");
        _nombre = json.optString("Nombre", "");
        _textoRecompensa = json.optString("TextoRecompensa", "Recompensas");
        _puntos = json.optDouble("Puntos", 0);
        _codigoReferencia = json.optString("CodigoReferencia", "");

        _asociados = new ArrayList<>();

        // Plataforma stays null when the key is missing or not an object. The three boolean flags
        // are stored as 1 or 0, and the fourth argument is always passed as an empty string.
        JSONObject joPlataforma = json.optJSONObject("Plataforma");
        if (joPlataforma != null) {
            _plataforma = new Plataforma(
                    joPlataforma.optInt("Id", 0),
                    joPlataforma.optString("Nombre", ""),
                    joPlataforma.optString("Suscripcion", ""),
                    "",
                    joPlataforma.optString("Color", ""),
                    joPlataforma.optBoolean("PermiteFidelizar", false) ? 1 : 0,
                    joPlataforma.optInt("PlazoFidelizar", 0),
                    joPlataforma.optBoolean("PermiteInvitar", false) ? 1 : 0,
                    joPlataforma.optBoolean("PermiteTraspasos", false) ? 1 : 0,
                    joPlataforma.optDouble("RecompensaAnfitrion", 0),
                    joPlataforma.optDouble("RecompensaInvitado", 0),
                    joPlataforma.optString("URLAltaClientes", "")
            );
        }


        // Each associate is parsed on its own. An entry that raises JSONException is logged and
        // skipped, so the list can be shorter than the array.
        JSONArray jaAsociados = json.optJSONArray("Asociados");
        if (jaAsociados != null && jaAsociados.length() > 0) {
            for (int i = 0; i < jaAsociados.length(); i++) {
                try {
                    Asociado asociado = new Asociado(jaAsociados.getJSONObject(i));
                    _asociados.add(asociado);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when there is no raw data or the decrypted text does not split into exactly
     * four parts on the literal $DATA$. The parts arrive as suscripcion, usuario, pwd, tarjeta and
     * are reordered for the constructor. Example: "s$DATA$u$DATA$p$DATA$t" gives suscripcion s,
     * usuario u, pwd p, tarjeta t. split drops trailing empty parts, so "s$DATA$u$DATA$p$DATA$"
     * yields three parts and returns null. An empty part in the middle still gives four parts, and
     * the constructor then throws InvalidParameterException.
     */
    public ActionValidarTarjetaState createStateFromData(Boolean reintentar) {
        String data = getData();
        if (data == null || data.isEmpty()) return null;
        String decryptedData = new RijndaelCrypt(getContext().getResources().getString(R.string.Rijndael_key)).decrypt(data);
        String[] parts = decryptedData.split("\\$DATA\\$");

        if (parts.length != 4) return null;

        String suscripcion = parts[0];
        String usuario = parts[1];
        String pwd = parts[2];
        String tarjeta = parts[3];

        return new ActionValidarTarjetaState(suscripcion, tarjeta, usuario, pwd, reintentar);
    }

}
