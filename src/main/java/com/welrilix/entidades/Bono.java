/*
 * A voucher record with an id, type, unit counts, identifier, description, shop and an expiry held
 * as a long, built from values or from JSON. The identifier is the value rendered as a scannable
 * image. getQRCode encodes it as a QR code and getBarCode as a CODE_39 barcode through the same
 * encoder, and each returns null if encoding throws.
 */
package com.welrilix.entidades;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;

import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

public class Bono {
    private int _id, _tipo, _unidades, _unidadesUsadas;
    private String _identificador, _descripcion, _comercio;
    private long _caducidad;

    public int getId() {
        return _id;
    }

    public String getDescripcion() {
        return _descripcion;
    }

    public long getCaducidad() {
        return _caducidad;
    }

    public String getIdentificador() {
        return _identificador;
    }

    public String getComercio() {
        return _comercio;
    }

    public int getTipo() {
        return _tipo;
    }

    public int getUnidades() {
        return _unidades;
    }

    public int getUnidadesUsadas() {
        return _unidadesUsadas;
    }

    public Bitmap getQRCode(int heightInPixels) {

        Bitmap qrcode = null;

        try {

            // Each call builds a new encoder and bitmap, so nothing is cached between calls.
            com.welrilix.utiles.QRCodeEncoder qrCodeEncoder = new com.welrilix.utiles.QRCodeEncoder(_identificador, null,
                    "TEXT_TYPE",  BarcodeFormat.QR_CODE.toString(), heightInPixels);
            qrcode = qrCodeEncoder.encodeAsBitmap();

        } catch (Throwable t) {

        }
        return qrcode;
    }

    public Bitmap getBarCode(int heightInPixels) {

        Bitmap barcode = null;

        try {

            com.welrilix.utiles.QRCodeEncoder qrCodeEncoder = new com.welrilix.utiles.QRCodeEncoder(_identificador, null,
                    "TEXT_TYPE",  BarcodeFormat.CODE_39.toString(), heightInPixels);
            barcode = qrCodeEncoder.encodeAsBitmap();

        } catch (Throwable t) {

        }
        return barcode;
    }

    public Bono(int id, String descripcion, long caducidad, String identificador,
                String comercio, int tipo, int unidades, int unidadesUsadas) {
        _id = id;
        _descripcion = descripcion;
        _caducidad = caducidad;
        _identificador = identificador;
        _comercio = comercio;
        _tipo = tipo;
        _unidades = unidades;
        _unidadesUsadas = unidadesUsadas;
    }

    public Bono(JSONObject data) {
        if (data == null) {
            throw new InvalidParameterException("El parámetro Json no puede ser nulo");
        }

        // Required keys are read in order with get*, so a missing one stops the reading and leaves
        // the later fields at 0 or null. Only the two unit counts are optional, and they default
        // to 0.
        try {
            _id = data.getInt("Id");
            _identificador = data.getString("Identificador");
            _caducidad = data.getLong("Caducidad");
            _descripcion = data.getString("Descripcion");
            _comercio = data.getString("Comercio");
            _tipo = data.getInt("Tipo");
            _unidades = data.optInt("Unidades", 0);
            _unidadesUsadas = data.optInt("UnidadesUsadas", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return _descripcion;
    }

}
