/*
 * Represents one stored loyalty card and also acts as the data-access object for a SQLite table of
 * cards ("Tarjetas") that is joined to a table of platforms ("Plataformas"). Value instances are
 * built from explicit fields, from cursor rows or from a server JSON object whose "Pwd" field is
 * decrypted with RijndaelCrypt. A repository instance is built only through the DataBaseHelper
 * constructor and receives the card to act on as an argument to Insert, Update, Delete or Get.
 * Without a helper, the write methods throw, while both Get methods log the error and return an
 * empty list. finalize closes the helper, and groupbyPlataforma buckets a loaded list by platform
 * id.
 */
package com.welrilix.entidades;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welrilix.fideliza.R;
import com.welrilix.utiles.AppFideliza;
import com.welrilix.utiles.DataBaseHelper;
import com.welrilix.utiles.RijndaelCrypt;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type argument to Entidad is Tarjeta itself, so the inherited data-access contract reads and
 * writes objects of this same class.
 */
public class Tarjeta extends Entidad<Tarjeta> {

    /**
     * Local key, held in the IdRegistro column, that Update and Delete match on. Insert does not
     * write it, and the JSON constructor leaves it at 0.
     */
    private int _id;
    /**
     * Id taken from the JSON "Id" field and stored in the TarjetaId column, separate from the
     * local IdRegistro key.
     */
    private int _tarjetaId;
    private String _descripcion;
    private String _usuario;
    private String _password;
    private String _numeroTarjeta;
    private String _codigoReferencia;
    private Plataforma _plataforma;
    /**
     * Set only from the JSON "Token" field. Insert and Update never persist it and Get never reads
     * it, so cards loaded from the database have a null token.
     */
    private String _token;
    /**
     * Non-null only on instances built with the DataBaseHelper constructor. Every data-access
     * method and finalize depend on it.
     */
    private DataBaseHelper _dbContext;

    public int getId() {
        return _id;
    }

    public void setId( int value ) {
        _id = value;
    }

    public int getTarjetaId() {
        return _tarjetaId;
    }

    public void setTarjetaId( int value ) {
        _tarjetaId = value;
    }

    public String getDescripcion() {
        return _descripcion;
    }

    public void setDescripcion( String value ) {
        _descripcion = value;
    }

    public String getUsuario() {
        return _usuario;
    }

    public void setUsuario( String value ) {
        _usuario = value;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword( String value ) {
        _password = value;
    }

    public String getNumeroTarjeta() {
        return _numeroTarjeta;
    }

    public void setNumeroTarjeta( String value ) {
        _numeroTarjeta = value;
    }

    public Plataforma getPlataforma() {
        return _plataforma;
    }

    public void setPlataforma( Plataforma value ) {
        _plataforma = value;
    }

    public String getToken() {
        return _token;
    }

    public void setToken( String value ) {
        _token = value;
    }

    public String getCodigoReferencia() {
        return _codigoReferencia;
    }

    public void setCodigoReferencia( String value ) {
        _codigoReferencia = value;
    }

    /**
     * Wraps a bare platform id in a Plataforma whose strings are empty and whose numbers are zero,
     * so that getPlataforma().getId() still works for Insert, Update and toString.
     */
    public Tarjeta( int id, int tarjetaId, String descripcion, String usuario, String password, String numeroTarjeta, String codigoReferencia, int plataforma ) {
        this( id, tarjetaId, descripcion, usuario, password, numeroTarjeta, codigoReferencia, new Plataforma( plataforma, "", "", "", "", 0, 0, 0, 0, 0.0, 0.0, "" ) );
    }

    public Tarjeta( int id, int tarjetaId, String descripcion, String usuario, String password, String numeroTarjeta, String codigoReferencia, Plataforma plataforma ) {
        super();

        setId( id );
        setTarjetaId( tarjetaId );
        setDescripcion( descripcion );
        setUsuario( usuario );
        setPassword( password );
        setNumeroTarjeta( numeroTarjeta );
        setCodigoReferencia( codigoReferencia );
        setPlataforma( plataforma );
    }

    /**
     * Builds a repository instance. All card fields stay at their defaults; only the helper is
     * kept, and it must not be null.
     */
    public Tarjeta( DataBaseHelper dbContext ) {
        super();

        if( dbContext == null ) {
            throw new IllegalArgumentException( "El parámetro dbContext no puede ser nulo." );
        }

        _dbContext = dbContext;
    }

    /**
     * Required keys are Id, Token, Nombre, Usuario, Pwd and the Plataforma object, and a missing
     * one turns the JSONException into an InvalidParameterException with the same message. Numero
     * and CodigoReferencia are optional and fall back to "".
     */
    public Tarjeta( JSONObject json ) {
        super();

        if( json == null ) {
            throw new InvalidParameterException( "El parámetro Json no puede ser nulo" );
        }

        try {
            // The cipher key is read from a string resource through the app's current activity, so
            // this constructor needs that activity to be reachable. Only JSONException is
            // translated below; anything thrown here or by decrypt propagates unchanged.
            RijndaelCrypt rc = new RijndaelCrypt( AppFideliza.getInstance().getCurrentActivity().getResources().getString( R.string.Rijndael_key ) );

            setId( 0 );
            setTarjetaId( json.getInt( "Id" ) );
            setToken( json.getString( "Token" ) );
            setDescripcion( json.getString( "Nombre" ) );
            setUsuario( json.getString( "Usuario" ) );
            // The password is kept in decrypted form, and Insert and Update later write this same
            // value to the Password column.
            setPassword( rc.decrypt( json.getString( "Pwd" ) ) );
            setNumeroTarjeta( json.optString( "Numero", "" ) );
            setCodigoReferencia( json.optString( "CodigoReferencia", "" ) );
            setPlataforma( new Plataforma( json.getJSONObject( "Plataforma" ) ) );
        } catch( JSONException e ) {
            throw new InvalidParameterException( e.getMessage() );
        }
    }

    @Override
    public DataBaseHelper getDbContext() {
        return _dbContext;
    }

    @Override
    public long Insert( Tarjeta item ) {
        try {
            if( _dbContext == null ) {
                throw new UnsupportedOperationException( "El objeto DbContext no puede ser nulo." );
            }

            if( item == null ) {
                throw new UnsupportedOperationException( "El objeto item no puede ser nulo." );
            }

            ContentValues vals = new ContentValues();

            vals.put( "TarjetaId", item.getTarjetaId() );
            vals.put( "Descripcion", item.getDescripcion() );
            vals.put( "Usuario", item.getUsuario() );
            vals.put( "Password", item.getPassword() );
            vals.put( "NumeroTarjeta", item.getNumeroTarjeta() );
            vals.put( "CodigoReferencia", item.getCodigoReferencia() );
            vals.put( "IdPlataforma", item.getPlataforma().getId() );

            // Añadimos
            return _dbContext.Insert( "Tarjetas", "", vals );
        } catch( Exception e ) {
            // Logs the failing item's toString, or "[vacío]" when the item is null, and then
            // rethrows, so the caller still sees the original exception.
            Log.e( "Entidad.Tarjeta.Insert", ( item == null ? "[vacío]" : item.toString() ), e );
            throw e;
        }
    }

    @Override
    public long Update( Tarjeta item ) {
        String idRegistro;
        idRegistro = String.valueOf( item.getId() );

        try {
            if( _dbContext == null ) {
                throw new UnsupportedOperationException( "El objeto DbContext no puede ser nulo." );
            }

            if( item == null ) {
                throw new UnsupportedOperationException( "El objeto item no puede ser nulo." );
            }

            ContentValues vals = new ContentValues();
            vals.put( "TarjetaId", item.getTarjetaId() );
            vals.put( "Descripcion", item.getDescripcion() );
            vals.put( "Usuario", item.getUsuario() );
            vals.put( "Password", item.getPassword() );
            vals.put( "NumeroTarjeta", item.getNumeroTarjeta() );
            vals.put( "CodigoReferencia", item.getCodigoReferencia() );
            vals.put( "IdPlataforma", item.getPlataforma().getId() );

            // Actualizamos
            return _dbContext.Update( "Tarjetas", "IdRegistro = ?", new String[]{ String.valueOf( item.getId() ) }, vals );
        } catch( Exception e ) {
            Log.e( "Entidad.Tarjeta.Update", ( item == null ? "[vacío]" : item.toString() ), e );
            throw e;
        }
    }

    @Override
    public void Delete( Tarjeta item ) {
        try {
            if( _dbContext == null ) {
                throw new UnsupportedOperationException( "El objeto DbContext no puede ser nulo." );
            }

            if( item == null ) {
                throw new UnsupportedOperationException( "El objeto item no puede ser nulo." );
            }

            SQLiteDatabase db = _dbContext.getWritableDatabase();
            int result = db.delete(
                    "Tarjetas",
                    String.format( "%s = ?", "IdRegistro" ),
                    new String[]{ String.valueOf( item.getId() ) } );

            Log.e( "Entidad.Tarjeta.Delete", "Resultado borrado " );
        } catch( Exception e ) {
            Log.e( "Entidad.Tarjeta.Delete", ( item == null ? "[vacío]" : item.toString() ), e );
            throw e;
        }
    }

    @Override
    public ArrayList<Tarjeta> Get() {
        String sSql = String.format( "SELECT " +
                        "TARJETAS.IDREGISTRO, " +
                        "TARJETAS.TARJETAID, " +
                        "TARJETAS.DESCRIPCION, " +
                        "TARJETAS.USUARIO, " +
                        "TARJETAS.PASSWORD, " +
                        "TARJETAS.NUMEROTARJETA, " +
                        "TARJETAS.CODIGOREFERENCIA, " +
                        "PLATAFORMAS.PLATAFORMAID, " +
                        "PLATAFORMAS.NOMBRE, " +
                        "PLATAFORMAS.SUSCRIPCION, " +
                        "PLATAFORMAS.LOGO, " +
                        "PLATAFORMAS.COLORCORPORATIVO, " +
                        "PLATAFORMAS.FIDELIZAR, " +
                        "PLATAFORMAS.PLAZOFIDELIZAR, " +
                        "PLATAFORMAS.INVITAR, " +
                        "PLATAFORMAS.TRASPASOPUNTOS, " +
                        "PLATAFORMAS.RECOMPENSAANFITRION, " +
                        "PLATAFORMAS.RECOMPENSAINVITADO, " +
                        "PLATAFORMAS.URLALTACLIENTES " +
                        "FROM %s, %s " +
                        "WHERE " +
                        "PLATAFORMAS.%s = TARJETAS.%s",
                "Tarjetas", "Plataformas",
                "PlataformaId", "IdPlataforma" );

        Cursor cursor = null;
        try {
            if( _dbContext == null ) {
                throw new UnsupportedOperationException( "El objeto DbContext no puede ser nulo." );
            }

            ArrayList<Tarjeta> items = new ArrayList<Tarjeta>();
            cursor = _dbContext.Get( sSql );
            // An empty result makes moveToFirst false, so the loop is skipped and an empty list is
            // returned.
            if( cursor.moveToFirst() ) {
                do {
                    // Añadimos un nuevo elemento.
                    items.add( new Tarjeta(
                            // int id
                            cursor.getInt( cursor.getColumnIndex( String.format( "TARJETAS.%s", "IdRegistro" ) ) ),
                            // int tarjetaId
                            cursor.getInt( cursor.getColumnIndex( String.format( "TARJETAS.%s", "TarjetaId" ) ) ),
                            // string descripcion,
                            cursor.getString( cursor.getColumnIndex( String.format( "TARJETAS.%s", "Descripcion" ) ) ),
                            // string usuario,
                            cursor.getString( cursor.getColumnIndex( String.format( "TARJETAS.%s", "Usuario" ) ) ),
                            // string password,
                            cursor.getString( cursor.getColumnIndex( String.format( "TARJETAS.%s", "Password" ) ) ),
                            // string numeroTarjeta,
                            cursor.getString( cursor.getColumnIndex( String.format( "TARJETAS.%s", "NumeroTarjeta" ) ) ),
                            // string codigoReferencia,
                            cursor.getString( cursor.getColumnIndex( String.format( "TARJETAS.%s", "CodigoReferencia" ) ) ),
                            // Plataforma plataforma
                            new Plataforma(
                                    // int id,
                                    cursor.getInt( cursor.getColumnIndex( String.format( "PLATAFORMAS.%s", "PlataformaId" ) ) ),
                                    // String nombre,
                                    cursor.getString( cursor.getColumnIndex( String.format( "PLATAFORMAS.%s", "Nombre" ) ) ),
                                    // String suscripcion,
                                    cursor.getString( cursor.getColumnIndex( String.format( "PLATAFORMAS.%s", "Suscripcion" ) ) ),
                                    // String logo,
                                    cursor.getString( cursor.getColumnIndex( String.format( "PLATAFORMAS.%s", "Logo" ) ) ),
                                    // String colorCorporativo,
                                    cursor.getString( cursor.getColumnIndex( String.format( "PLATAFORMAS.%s", "ColorCorporativo" ) ) ),
                                    // int fidelizar,
                                    cursor.getInt( cursor.getColumnIndex( String.format( "PLATAFORMAS.%s", "Fidelizar" ) ) ),
                                    // int plazoFidelizar,
                                    cursor.getInt( cursor.getColumnIndex( String.format( "PLATAFORMAS.%s", "PlazoFidelizar" ) ) ),
                                    // int invitar,
                                    cursor.getInt( cursor.getColumnIndex( String.format( "PLATAFORMAS.%s", "Invitar" ) ) ),
                                    // int traspasoPuntos,
                                    cursor.getInt( cursor.getColumnIndex( String.format( "PLATAFORMAS.%s", "TraspasoPuntos" ) ) ),
                                    // double recompensaAnfitrion,
                                    cursor.getDouble( cursor.getColumnIndex( String.format( "PLATAFORMAS.%s", "RecompensaAnfitrion" ) ) ),
                                    // double recompensaInvitado,
                                    cursor.getDouble( cursor.getColumnIndex( String.format( "PLATAFORMAS.%s", "RecompensaInvitado" ) ) ),
                                    // String urlAltaClientes
                                    cursor.getString( cursor.getColumnIndex( String.format( "PLATAFORMAS.%s", "URLAltaClientes" ) ) )
                            )
                    ) );
                } while( cursor.moveToNext() );
            }

            return items;
        } catch( Exception e ) {
            Log.e( "Entidad.Tarjeta.Get", ( sSql == null ? "[vacío]" : sSql ), e );
        } finally {
            // This runs on both the return and the exception path, so the cursor is closed before
            // either list reaches the caller.
            if( cursor != null ) {
                cursor.close();
            }
        }
        return new ArrayList<Tarjeta>();
    }

    @Override
    public ArrayList<Tarjeta> Get( String sWhere ) {
        // Sentencia SQL
        String sSql = String.format( "SELECT " +
                        "TARJETAS.IDREGISTRO, " +
                        "TARJETAS.TARJETAID, " +
                        "TARJETAS.DESCRIPCION, " +
                        "TARJETAS.USUARIO, " +
                        "TARJETAS.PASSWORD, " +
                        "TARJETAS.NUMEROTARJETA, " +
                        "TARJETAS.CODIGOREFERENCIA, " +
                        "PLATAFORMAS.PLATAFORMAID, " +
                        "PLATAFORMAS.NOMBRE, " +
                        "PLATAFORMAS.SUSCRIPCION, " +
                        "PLATAFORMAS.LOGO, " +
                        "PLATAFORMAS.COLORCORPORATIVO, " +
                        "PLATAFORMAS.FIDELIZAR, " +
                        "PLATAFORMAS.PLAZOFIDELIZAR, " +
                        "PLATAFORMAS.INVITAR, " +
                        "PLATAFORMAS.TRASPASOPUNTOS, " +
                        "PLATAFORMAS.RECOMPENSAANFITRION, " +
                        "PLATAFORMAS.RECOMPENSAINVITADO, " +
                        "PLATAFORMAS.URLALTACLIENTES " +
                        "FROM %s, %s " +
                        "WHERE " +
                        "PLATAFORMAS.%s = TARJETAS.%s AND %s",
                "Tarjetas", "Plataformas",
                "PlataformaId", "IdPlataforma",
                sWhere
        );

        Cursor cursor = null;
        try {
            if( _dbContext == null ) {
                throw new UnsupportedOperationException( "El objeto DbContext no puede ser nulo." );
            }

            // An empty filter would leave a dangling "AND" in the WHERE clause, so the unfiltered
            // query is used instead. The check only happens after the helper check, so an empty
            // filter with no helper still ends in an empty list.
            if( sWhere.isEmpty() ) {
                return Get();
            }

            ArrayList<Tarjeta> items = new ArrayList<Tarjeta>();

            cursor = _dbContext.Get( sSql );

            if( cursor.moveToFirst() ) {
                do {
                    // Añadimos un nuevo elemento.
                    items.add( new Tarjeta(
                            // int id
                            cursor.getInt( cursor.getColumnIndex( String.format( "TARJETAS.%s", "IdRegistro" ) ) ),
                            // int tarjetaId
                            cursor.getInt( cursor.getColumnIndex( String.format( "TARJETAS.%s", "TarjetaId" ) ) ),
                            // string descripcion,
                            cursor.getString( cursor.getColumnIndex( String.format( "TARJETAS.%s", "Descripcion" ) ) ),
                            // string usuario,
                            cursor.getString( cursor.getColumnIndex( String.format( "TARJETAS.%s", "Usuario" ) ) ),
                            // string password,
                            cursor.getString( cursor.getColumnIndex( String.format( "TARJETAS.%s", "Password" ) ) ),
                            // string numeroTarjeta,
                            cursor.getString( cursor.getColumnIndex( String.format( "TARJETAS.%s", "NumeroTarjeta" ) ) ),
                            // string codigoReferencia,
                            cursor.getString( cursor.getColumnIndex( String.format( "TARJETAS.%s", "CodigoReferencia" ) ) ),
                            // Plataforma plataforma
                            new Plataforma(
                                    // int id,
                                    cursor.getInt( cursor.getColumnIndex( String.format( "PLATAFORMAS.%s", "PlataformaId" ) ) ),
                                    // String nombre,
                                    cursor.getString( cursor.getColumnIndex( String.format( "PLATAFORMAS.%s", "Nombre" ) ) ),
                                    // String suscripcion,
                                    cursor.getString( cursor.getColumnIndex( String.format( "PLATAFORMAS.%s", "Suscripcion" ) ) ),
                                    // String logo,
                                    cursor.getString( cursor.getColumnIndex( String.format( "PLATAFORMAS.%s", "Logo" ) ) ),
                                    // String colorCorporativo,
                                    cursor.getString( cursor.getColumnIndex( String.format( "PLATAFORMAS.%s", "ColorCorporativo" ) ) ),
                                    // int fidelizar,
                                    cursor.getInt( cursor.getColumnIndex( String.format( "PLATAFORMAS.%s", "Fidelizar" ) ) ),
                                    // int plazoFidelizar,
                                    cursor.getInt( cursor.getColumnIndex( String.format( "PLATAFORMAS.%s", "PlazoFidelizar" ) ) ),
                                    // int invitar,
                                    cursor.getInt( cursor.getColumnIndex( String.format( "PLATAFORMAS.%s", "Invitar" ) ) ),
                                    // int traspasoPuntos,
                                    cursor.getInt( cursor.getColumnIndex( String.format( "PLATAFORMAS.%s", "TraspasoPuntos" ) ) ),
                                    // double recompensaAnfitrion,
                                    cursor.getDouble( cursor.getColumnIndex( String.format( "PLATAFORMAS.%s", "RecompensaAnfitrion" ) ) ),
                                    // double recompensaInvitado,
                                    cursor.getDouble( cursor.getColumnIndex( String.format( "PLATAFORMAS.%s", "RecompensaInvitado" ) ) ),
                                    // String urlAltaClientes
                                    cursor.getString( cursor.getColumnIndex( String.format( "PLATAFORMAS.%s", "URLAltaClientes" ) ) )
                            )
                    ) );
                } while( cursor.moveToNext() );
            }

            return items;
        } catch( Exception e ) {
            // As in Get(), errors are logged with the built SQL and swallowed, and the fallback
            // list below is returned.
            Log.e( "Entidad.Tarjeta.Get", ( sSql == null ? "[vacío]" : sSql ), e );
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }
        return new ArrayList<Tarjeta>();
    }

    @Override
    public String toString() {
        return String.format( "[%d][%d][%s][%s][%d]",
                getId(),
                getTarjetaId(),
                getDescripcion(),
                getNumeroTarjeta(),
                getPlataforma().getId() );
    }

    @Override
    @SuppressWarnings( "deprecation" )
    public void finalize() throws Throwable {
        super.finalize();

        if( _dbContext != null ) {
            _dbContext.close();
        }

        _dbContext = null;
    }

    /**
     * Uses no instance state. Each list keeps the input order of its cards; for example, cards on
     * platforms 7, 3 and 7 give {7: [first, third], 3: [second]}. The map itself has no defined
     * key order.
     */
    public HashMap<Integer, List<Tarjeta>> groupbyPlataforma( ArrayList<Tarjeta> items ) {
        HashMap<Integer, List<Tarjeta>> hmResult = new HashMap<Integer, List<Tarjeta>>();
        List<Tarjeta> lstTarjetas;

        try {
            // A null list or a null element makes the loop throw. An Exception discards any
            // partial result and returns an empty map, whereas any other Throwable returns the
            // buckets filled so far.
            for( int i = 0; i < items.size(); i++ ) {
                int id = items.get( i ).getPlataforma().getId();

                // The first card of each platform creates a new list that later cards with the
                // same id are appended to.
                if( hmResult.containsKey( id ) ) {
                    lstTarjetas = hmResult.get( id );
                    lstTarjetas.add( items.get( i ) );
                } else {
                    lstTarjetas = new ArrayList<Tarjeta>();
                    lstTarjetas.add( items.get( i ) );
                    hmResult.put( id, lstTarjetas );
                }
            }
            return hmResult;
        } catch( Exception ex ) {
            return new HashMap<Integer, List<Tarjeta>>();
        } catch( Throwable t ) {
            return hmResult;
        }
    }
}
