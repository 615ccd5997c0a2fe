/*
 * Creates and versions a local SQLite database of platforms and the cards that belong to them, and
 * gives the rest of the app thin wrappers for raw queries, inserts, updates and deletes. onCreate
 * builds both tables at the current schema. onUpgrade adds the newer columns when coming from
 * version 3 or 4, and drops and rebuilds both tables for any other start, losing stored rows. Each
 * wrapper opens the database through the helper on every call and returns the SQLite result
 * unchanged.
 */
package com.welrilix.utiles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes the framework call onUpgrade with the stored and new versions, so
     * each bump needs a matching branch there.
     */
    private static final int DATABASE_VERSION=5;
    private static final String DATABASE_NAME="FidelizaDB";

    public DataBaseHelper(Context context) {
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Plataformas(PlataformaId INTEGER PRIMARY KEY AUTOINCREMENT,Nombre TEXT,Suscripcion TEXT,Logo TEXT,ColorCorporativo TEXT, Fidelizar INTEGER, PlazoFidelizar INTEGER, Invitar INTEGER, TraspasoPuntos INTEGER, RecompensaAnfitrion REAL, RecompensaInvitado REAL, URLAltaClientes TEXT)");
        // Each card row points to its platform through IdPlataforma, and deleting a platform is
        // declared to cascade to its cards.
        db.execSQL("CREATE TABLE Tarjetas(IdRegistro INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,TarjetaId INTEGER,Descripcion TEXT,Usuario TEXT,Password TEXT,NumeroTarjeta TEXT,CodigoReferencia TEXT,IdPlataforma INTEGER,FOREIGN KEY(IdPlataforma) REFERENCES Plataformas(PlataformaId) ON DELETE CASCADE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the exact step 4 to 5 lands here; any other pair that is not 3 to 4 or higher falls
        // to the drop-and-recreate branch.
        if(oldVersion == 4 && newVersion == 5){
            // SQLite needs a non-null default to add a NOT NULL column, and the default of 0 fills
            // every existing row.
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0 NOT NULL",
                    "Plataformas",
                    "TraspasoPuntos"));
        } else if(oldVersion == 3 && newVersion >= 4) {
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0 NOT NULL",
                        "Plataformas",
                        "Invitar"));
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s REAL DEFAULT 0 NOT NULL",
                        "Plataformas",
                        "RecompensaAnfitrion"));
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s REAL DEFAULT 0 NOT NULL",
                        "Plataformas",
                        "RecompensaInvitado"));
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT '' NOT NULL",
                        "Plataformas",
                        "URLAltaClientes"));
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT '' NOT NULL",
                        "Tarjetas",
                        "CodigoReferencia"));
                // Recursing with oldVersion 4 adds TraspasoPuntos, so a 3 to 5 upgrade ends with
                // the same columns onCreate would create.
                if(newVersion > 4) onUpgrade(db, 4, newVersion);
        } else {
            //eliminamos las viejas
            db.execSQL("DROP TABLE IF EXISTS " + "Tarjetas");
            // Cards are dropped before the platforms they reference, then onCreate rebuilds both
            // empty.
            db.execSQL("DROP TABLE IF EXISTS " + "Plataformas");
            onCreate(db);
        }
    }

    public Cursor Get(String sQuery){
        SQLiteDatabase db=this.getReadableDatabase();
        // No bind arguments are passed, so any values must already be inside sQuery; the caller
        // owns the returned Cursor and must close it.
        return db.rawQuery(sQuery,null);
    }
    public long Insert(String sTabla,String nullColumnHack,ContentValues cvValues) {
        SQLiteDatabase db=this.getWritableDatabase();
        // Returns the new row id, or -1 if the insert fails.
        return db.insert(sTabla,nullColumnHack, cvValues);
    }
    public long Update(String sTabla, String whereClause, String[] whereArgs, ContentValues values) {
        SQLiteDatabase db=this.getWritableDatabase();
        // The argument order differs from SQLiteDatabase.update, with values last here; the result
        // is the number of rows changed.
        return db.update(sTabla,values,whereClause,whereArgs);
    }
    public long Delete(String sTabla,String whereClause, String[] whereArgs) {
        SQLiteDatabase db=this.getWritableDatabase();
        // A null whereClause deletes every row of the table; the result is the number of rows
        // removed.
        return db.delete(sTabla, whereClause, whereArgs);
    }
}
