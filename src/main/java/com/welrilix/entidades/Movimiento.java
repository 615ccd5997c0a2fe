/*
 * A transaction record, shown as a sale number. It holds type codes, date, invoice number and
 * series, amount, points, card, description, an optional account, and lists of reward transactions
 * and product lines. It is built from values or from JSON. The JSON constructor reads required
 * keys with get* and optional ones with defaults, and parses the nested "Cuenta", "Transacciones"
 * and "Lineas" parts each in its own try, so one malformed part does not stop the others. The
 * inner Transaccion and Cuenta classes parse their own objects the same way.
 */
package com.welrilix.entidades;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Movimiento {

    private int _id, _numeroFra;
    /**
     * Both type codes are bytes, and the JSON constructor casts the parsed int, so values outside
     * -128 to 127 wrap; for example, 200 becomes -56.
     */
    private byte _tipo, _tipoTransaccion;
    private long  _fecha;
    private String _numero, _serie, _tarjeta, _descripcion;
    private double _importe, _puntos;
    private Cuenta _cuenta;
    private ArrayList<Transaccion> _transacciones;
    private ArrayList<Producto> _productos;

    public int getId() {
        return _id;
    }

    public byte getTipo() {
        return _tipo;
    }

    public byte getTipoTransaccion() {
        return _tipoTransaccion;
    }

    public String getNumero() {
        return _numero;
    }

    public int getNumeroFra() {
        return _numeroFra;
    }

    public long getFecha() {
        return _fecha;
    }

    public String getSerie() {
        return _serie;
    }

    public double getImporte() {
        return _importe;
    }

    public double getPuntos() {
        return _puntos;
    }

    public String getTarjeta() {
        return _tarjeta;
    }

    public String getDescripcion() {
        return _descripcion;
    }

    public Cuenta getCuenta() {
        return _cuenta;
    }

    public ArrayList<Transaccion> getTransacciones() {
        return _transacciones;
    }

    public ArrayList<Producto> getProductos() {
        return _productos;
    }


    public class Transaccion {

        private int _id;
        private String _tipo, _promocion;
        private double _recompensa;

        public int getId() {
            return _id;
        }

        public String getTipo() {
            return _tipo;
        }

        public String getPromocion() {
            return _promocion;
        }

        public double getRecompensa() {
            return _recompensa;
        }

        /**
         * A missing key stops the reading, so the fields after it keep null or 0. The reward is
         * read from the plural "Recompensas" key.
         */
        public Transaccion(JSONObject data) {
            if (data == null) {
                throw new InvalidParameterException("El parámetro Json no puede ser nulo");
            }

            try {
                _id = data.getInt("Id");
                _tipo = data.getString("Tipo");
                _promocion = data.getString("Promocion");
                _recompensa = data.getDouble("Recompensas");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public class Cuenta {

        private String _nif, _nombre;

        public String getNif() { return _nif; }

        public String getNombre() { return _nombre; }

        public Cuenta(JSONObject data) {
            if (data == null) {
                throw new InvalidParameterException("El parámetro Json no puede ser nulo");
            }

            try {
                // Nif is read first, so a missing "Nif" leaves the name null as well.
                _nif = data.getString("Nif");
                _nombre = data.getString("NombreFiscal");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This constructor leaves the account null and both lists empty; points, card, description,
     * invoice number and transaction type keep their defaults.
     */
    public Movimiento(int id, byte tipo, String numero, long fecha, String serie, double importe) {
        _id = id;
        _tipo = tipo;
        _numero = numero;
        _fecha = fecha;
        _serie = serie;
        _importe = importe;

        _cuenta = null;
        _transacciones = new ArrayList<>();
        _productos = new ArrayList<>();
    }

    public Movimiento(JSONObject data) {
        if (data == null) {
            throw new InvalidParameterException("El parámetro Json no puede ser nulo");
        }

        try {
            _id = data.getInt("Id");
            _tipo = (byte) data.optInt("Tipo",0);
            _tipoTransaccion = (byte) data.optInt("TipoTransaccion",0);
            _fecha = data.getLong("Fecha");

            _numero = data.getString("Numero");
            _numeroFra = data.optInt("NumeroFactura",0);
            _serie = data.getString("Serie");
            _importe = data.getDouble("Importe");
            _puntos = data.optDouble("Puntos",0);
            _tarjeta = data.optString("Tarjeta","");
            _descripcion = data.optString("Descripcion","");

            try {
                // A missing "Cuenta" object leaves the account null rather than failing the whole
                // record.
                JSONObject cuentaJson = data.getJSONObject("Cuenta");
                _cuenta = new Cuenta(cuentaJson);
            } catch (JSONException e) {
                _cuenta = null;
            }

            try {
                _transacciones = new ArrayList<>();
                JSONArray transaccionesJson = data.getJSONArray("Transacciones");
                if (transaccionesJson != null && transaccionesJson.length() > 0) {
                    for (int i = 0; i < transaccionesJson.length(); i++) {
                        _transacciones.add(new Transaccion(transaccionesJson.getJSONObject(i)));
                    }
                }
            } catch (JSONException e) {
                // Any error replaces the list and drops the transactions already added, so the
                // list holds either every element or none. The product lines below follow the same
                // rule.
                _transacciones = new ArrayList<>();
            }

            try {
                _productos = new ArrayList<>();
                JSONArray lineasJson = data.getJSONArray("Lineas");
                if (lineasJson != null && lineasJson.length() > 0) {
                    for (int i = 0; i < lineasJson.length(); i++) {
                        _productos.add(new Producto(lineasJson.getJSONObject(i)));
                    }
                }
            } catch (JSONException e) {
                _productos = new ArrayList<>();
            }


        } catch (JSONException e) {
            // Only errors in the required top-level keys reach here. If one of them is missing,
            // the nested parts are never reached, so the account and both lists stay null.
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // Formats as "Venta Nº" followed by the number, for example "Venta Nº A-17".
        return String.format("Venta Nº %s", _numero);
    }
}
