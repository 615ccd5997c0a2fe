package com.welrilix.entidades;

import android.util.Base64;

import com.welrilix.utiles.AppFideliza;

import java.security.InvalidParameterException;

/**
 * Card access data carried in a QR code as "$FIDELIZA$<card number>$FIDELIZA$<Base64 of
 * suscripcion|usuario|password>$FIDELIZA$".
 */
public class TarjetaQR {

    /**
     * Field separator in the QR text. Neither the card number nor the encoded block may contain
     * it.
     */
    public static final String QR_SEED = "$FIDELIZA$";

    public String getNumTarjeta() {
        return _numTarjeta;
    }

    public String getSuscripcion() {
        return _suscripcion;
    }

    public String getUsuario() {
        return _usuario;
    }

    public String getPassword() {
        return _password;
    }

    private String _numTarjeta;
    private String _suscripcion;
    private String _usuario;
    private String _password;
    /**
     * Static, so every instance and the no-argument toQR() share the same application reference.
     */
    private static AppFideliza _delegate;

    /**
     * Constructor de la tarjeta del usuario.
     * @param numTarjeta Número de tarjeta del usuario.
     * @param suscripcion Suscripción de la plataforma a la que pertenece la tarjeta.
     * @param usuario Usuario de acceso al sistema Fideliza de la tarjeta.
     * @param password Contraseña de acceso al sistema Fideliza de la tarjeta.
     */
    public TarjetaQR( String numTarjeta, String suscripcion, String usuario, String password ) {
        super();

        // All four values must be non-empty; a null value throws NullPointerException.
        if( numTarjeta.isEmpty() ) {
            throw new InvalidParameterException( "El nº de Tarjeta está vacío." );
        }

        if( suscripcion.isEmpty() ) {
            throw new InvalidParameterException( "El nº de Tarjeta está vacío." );
        }

        if( usuario.isEmpty() ) {
            throw new InvalidParameterException( "El nº de Tarjeta está vacío." );
        }

        if( password.isEmpty() ) {
            throw new InvalidParameterException( "El nº de Tarjeta está vacío." );
        }

        _delegate = AppFideliza.getInstance();
        // Guardamos los datos de la tarjeta del usuario.
        _numTarjeta = numTarjeta;   // Número de la tarjeta del usuario.
        _suscripcion = suscripcion; // Suscripción de la plataforma.
        _usuario = usuario;         // Login de acceso.
        _password = password;       // Password de acceso.
    }

    /**
     * Obtiene la información de una tarjeta desde una cadena generada mediante un código QR con el estándar QR_SEED/numTarjeta/QR_SEED/DatosTarjeta/QR_SEED
     * @param sQrData Datos generados en el código QR.
     * @return Objeto TarjetaQR con los datos, o null si no son válidos.
     */
    public static TarjetaQR fromQR( String sQrData ) {
        try {
            if( sQrData.isEmpty() ) {
                throw new InvalidParameterException( "El código QR está vacío." );
            }

            TarjetaQR tqr;
            // String.split drops trailing empty strings. For example,
            // "$FIDELIZA$123$FIDELIZA$abc$FIDELIZA$" gives ["", "123", "abc"]. That is why exactly
            // 3 parts are expected.
            String sPartes[] = sQrData.split( "\\$FIDELIZA\\$" );
            String num;
            String suscripcion;
            String user;
            String password;

            if( sPartes == null || sPartes.length != 3 ) {
                throw new InvalidParameterException( "El código QR no es válido." );
            }

            // Número de la tarjeta del usuario.
            num = sPartes[1];
            // Datos de acceso a la plataforma del usuario.
            byte[] bytes = Base64.decode( sPartes[2], Base64.DEFAULT );
            String decodeValue = new String( bytes, "UTF-8" );
            // Split
            sPartes = decodeValue.split( "\\|", 3 );

            // The limit of 3 lets the password contain '|'. The subscription and the user must not
            // contain it.
            if( sPartes == null || sPartes.length != 3 ) {
                throw new InvalidParameterException( "No se han podido leer los datos de acceso a la suscripción." );
            }

            // Guardamos los datos para devolver el objeto.
            suscripcion = sPartes[0];
            user = sPartes[1];
            password = sPartes[2];
            // Devolvemos el objeto con los datos de la tarjeta.
            tqr = new TarjetaQR( num, suscripcion, user, password );

            return tqr;
        } catch( Exception ex ) {}
        // Any malformed input, an empty field or a null argument ends here, and the method returns
        // null.
        return null;
    }

    /**
     * Transforma los datos de una tarjeta a texto codificado para ser mostrado en un código QR.
     * @param tarjeta objeto con la información de la tarjeta.
     * @return Datos de la tarjeta en formato QR_SEED+num tarjeta+QR_SEED+Datos codificados+QR_SEED
     */
    public static String toQR( Tarjeta tarjeta ) {
        try {
            // With null, the card of the current identity is encoded.
            if( tarjeta == null ) {
                tarjeta = AppFideliza.getInstance().getIdentidad().getTarjeta();
            }

            return toQR( new TarjetaQR(
                    tarjeta.getNumeroTarjeta(),
                    tarjeta.getPlataforma().getSuscripcion(),
                    tarjeta.getUsuario(),
                    tarjeta.getPassword()
            ) );
        } catch( Exception ex ) {}
        return "";
    }

    public static String toQR() {
        try {
            // Fetched lazily when no TarjetaQR has been constructed yet. Any failure gives "".
            if( _delegate == null ) {
                _delegate = AppFideliza.getInstance();
            }
            TarjetaQR qr = new TarjetaQR( _delegate.getIdentidad().getTarjeta().getNumeroTarjeta(),
                    _delegate.getIdentidad().getTarjeta().getPlataforma().getSuscripcion(),
                    _delegate.getIdentidad().getTarjeta().getUsuario(),
                    _delegate.getIdentidad().getTarjeta().getPassword()
            );
            return toQR( qr );
        }
        catch( Exception ex ){}
        return "";
    }

    /**
     * Transforma los datos de una tarjeta a texto codificado para ser mostrado en un código QR.
     * @param tarjeta objeto con la información de la tarjeta.
     * @return Datos de la tarjeta en formato QR_SEED+num tarjeta+QR_SEED+Datos codificados+QR_SEED
     */
    public static String toQR( TarjetaQR tarjeta ) {
        try {
            if( tarjeta == null ) {
                throw new InvalidParameterException( "La tarjeta no puede ser nula." );
            }

            String qrData = String.format( "%s|%s|%s",
                    tarjeta.getSuscripcion(),
                    tarjeta.getUsuario(),
                    tarjeta.getPassword()
            );

            // Codificamos los datos de la tarjeta en base64.
            byte[] utf8Bytes = qrData.getBytes( "UTF-8" );
            // NO_WRAP keeps the Base64 text on one line. The Base64 alphabet has no '$', so the
            // text cannot contain the separator.
            qrData = Base64.encodeToString( utf8Bytes, android.util.Base64.NO_WRAP );
            qrData = String.format( "%s%s%s%s%s",
                    QR_SEED,
                    tarjeta.getNumTarjeta(),
                    QR_SEED,
                    qrData,
                    QR_SEED
            );

            return qrData;
        } catch( Exception ex ) {}
        return "";
    }
}
