/*
 * An address record parsed from JSON that keeps street, town, province, postcode and one phone and
 * one email chosen from lists. The constructor reads the plain fields with defaults, then hands
 * the "Telefonos" and "Emails" arrays to two helpers. Both helpers pick an entry by the same rule:
 * the first non-empty value is the fallback, and an entry flagged "EsPrincipal" replaces it.
 */
package com.welrilix.entidades;

import java.security.InvalidParameterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Direccion {

    private int _id;

    private String _calle, _poblacion, _provincia, _codigoPostal, _telefono, _email;

    public int getId() {
        return _id;
    }

    public String getCalle() {
        return _calle;
    }

    public String getPoblacion() {
        return _poblacion;
    }

    public String getProvincia() {
        return _provincia;
    }

    public String getCodigoPostal() {
        return _codigoPostal;
    }

    public String getTelefono() {
        return _telefono;
    }

    public String getEmail() {
        return _email;
    }

    public Direccion(JSONObject data) {
        if (data == null) {
            throw new InvalidParameterException("El parámetro Json no puede ser nulo");
        }

        try {
            // Only "Id" is required; if it is missing, the exception skips every later field and
            // leaves them all null.
            _id = data.getInt("Id");
            _calle = data.optString("Calle", "");
            // The town comes from the "Ciudad" key.
            _poblacion = data.optString("Ciudad", "");
            _provincia = data.optString("Provincia", "");
            _codigoPostal = data.optString("CodigoPostal", "");

            // A missing "Telefonos" or "Emails" list gives an empty phone or email.
            JSONArray telefonosJson = data.optJSONArray("Telefonos");
            _telefono = getTelefonoPrincipal(telefonosJson);
            JSONArray emailsJson = data.optJSONArray("Emails");
            _email = getEmailPrincipal(emailsJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: [{"Numero":"111"},{"Numero":"222","EsPrincipal":true}] gives "222", and without the
     * flag it gives "111". When several entries are flagged, the last one wins.
     */
    private String getTelefonoPrincipal(JSONArray telefonosJson) {

        String telefono = "";
        if (telefonosJson == null) {
            return telefono;
        }
        try {

            if (telefonosJson.length() > 0) {

                // First number is the fallback; the principal one replaces it
                String telefonoSecundario = "";
                for (int i = 0; i < telefonosJson.length(); i++) {

                    JSONObject telefonoJson = telefonosJson.getJSONObject(i);

                    // If the first number is empty, the fallback stays empty and the next entry
                    // fills it.
                    if (telefonoSecundario.isEmpty()) {

                        telefonoSecundario = telefonoJson.getString("Numero");
                    }

                    if (telefonoJson.optBoolean("EsPrincipal")) {
                        telefonoSecundario = telefonoJson.getString("Numero");
                    }
                }
                // The result is assigned only after the loop finishes, so an entry without
                // "Numero", or one that is not an object, makes the method return an empty string.
                telefono = telefonoSecundario;

            }
        } catch (JSONException e) {
        }

        return telefono;
    }

    /**
     * Same rule as getTelefonoPrincipal, applied to the "Cuenta" key; any JSON error also gives an
     * empty string.
     */
    private String getEmailPrincipal(JSONArray emailsJson) {

        String email = "";
        if (emailsJson == null) {
            return email;
        }
        try {

            if (emailsJson.length() > 0) {

                // First account is the fallback; the principal one replaces it
                String emailSecundario = "";
                for (int i = 0; i < emailsJson.length(); i++) {

                    JSONObject emailJson = emailsJson.getJSONObject(i);

                    if (emailSecundario.isEmpty()) {

                        emailSecundario = emailJson.getString("Cuenta");
                    }

                    if (emailJson.optBoolean("EsPrincipal")) {
                        emailSecundario = emailJson.getString("Cuenta");
                    }
                }
                email = emailSecundario;

            }
        } catch (JSONException e) {
        }

        return email;
    }
}
