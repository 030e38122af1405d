/*
 * Stores string values under string names in the "prefs" table of Prefs.db. update changes the
 * rows whose name matches and inserts a row only when none did. read returns the value for a name,
 * or null when no row has it, and readAll logs every row. Each method opens the database itself
 * and closes it before returning.
 */
package fr.welrara.www.welrara.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class PrefDbHelper extends SQLiteOpenHelper {
    private Context context;

    /**
     * COLUMN_NAME_KEY is stored in the SQL column "name", and COLUMN_NAME_VALUE in "value".
     */
    public static abstract class PrefEntry implements BaseColumns {
        public static final String TABLE_NAME = "prefs";
        public static final String COLUMN_NAME_KEY = "name";
        public static final String COLUMN_NAME_VALUE = "value";
    }

    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + PrefEntry.TABLE_NAME + " (" +
                    PrefEntry._ID + " INTEGER PRIMARY KEY, " +
                    PrefEntry.COLUMN_NAME_KEY + " TEXT, " +
                    PrefEntry.COLUMN_NAME_VALUE + " TEXT" +
                    " )";

    /**
     * Any change to this number drops the prefs table through onUpgrade or onDowngrade, losing
     * every stored value.
     */
    public static final int DATABASE_VERSION = 3;
    public static final String DATABASE_NAME = "Prefs.db";

    public PrefDbHelper(Context _context) {
        super(_context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = _context;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    public void onUpgrade(SQLiteDatabase db, int version_old, int version_new) {
        if(version_new != version_old) {
            db.execSQL("DROP TABLE IF EXISTS " + PrefEntry.TABLE_NAME);
            onCreate(db);
        }
    }

    /**
     * Overridden because the default onDowngrade throws; here the table is rebuilt empty instead.
     */
    public void onDowngrade(SQLiteDatabase db, int version_old, int version_new) {
        if(version_new != version_old) {
            db.execSQL("DROP TABLE IF EXISTS " + PrefEntry.TABLE_NAME);
            onCreate(db);
        }
    }

    /**
     * Logs _id, name and value of each row by position under "mydebug".
     */
    public void readAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery("select * from " + PrefEntry.TABLE_NAME, null);
        if ( c.moveToFirst() ) {
            while ( !c.isAfterLast() ) {
                Log.d("mydebug","-------------------");
                Log.d("mydebug", Integer.toString(c.getInt(0)));
                Log.d("mydebug", c.getString(1));
                Log.d("mydebug", c.getString(2));
                c.moveToNext();
            }
        }
        c.close();
        db.close();
    }

    /**
     * Index 1 below is the value column, because the projection lists _id first; when several rows
     * share a name, only the first row returned is read.
     */
    public String read(String _key) {
        String valeur = null;
        SQLiteDatabase db = this.getWritableDatabase();
        String[] projection = {
                PrefEntry._ID,
                PrefEntry.COLUMN_NAME_VALUE,
        };
        Cursor c = db.query(PrefEntry.TABLE_NAME, projection, PrefEntry.COLUMN_NAME_KEY + " = ?", new String[] { _key }, null, null, null);
        if(c.getCount()>0) {
            c.moveToFirst();
            valeur = c.getString(1);
        }
        c.close();
        db.close();
        return valeur;
    }



    public void update(String _key, String _value) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(PrefEntry.COLUMN_NAME_KEY, _key);
        values.put(PrefEntry.COLUMN_NAME_VALUE, _value);
        // Every row with this name is overwritten; when none matched, the insert creates the first
        // one.
        int affected = db.update(PrefEntry.TABLE_NAME, values, PrefEntry.COLUMN_NAME_KEY + " = ?", new String[] { _key });
        if(affected==0) {
            db.insert(PrefEntry.TABLE_NAME, null, values);
        }
        db.close();
    }
}
