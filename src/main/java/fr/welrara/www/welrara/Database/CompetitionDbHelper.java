/*
 * Records, per competition id, whether a hint has been shown, in the "competitions" table of
 * Competitions.db. setHintShowed sets the flag to 1, updating the rows for that id and inserting a
 * row only when none matched. read hands the flag back in a Hashtable that is empty when the id
 * has no row, and readAll logs every row. Each method opens its own database handle and closes it
 * before returning.
 */
package fr.welrara.www.welrara.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.Hashtable;

public class CompetitionDbHelper extends SQLiteOpenHelper {
    private Context context;

    /**
     * _ID comes from BaseColumns; the other two names are the SQL column names used by the schema
     * below.
     */
    public static abstract class Entry implements BaseColumns {
        public static final String TABLE_NAME = "competitions";
        public static final String COLUMN_NAME_COMPETITION_ID = "competition_id";
        public static final String COLUMN_NAME_HINT_SHOW = "hint_show";
    }

    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + Entry.TABLE_NAME + " (" +
                    Entry._ID + " INTEGER PRIMARY KEY, " +
                    Entry.COLUMN_NAME_COMPETITION_ID + " INTEGER, " +
                    Entry.COLUMN_NAME_HINT_SHOW + " INTEGER" +
                    " )";

    /**
     * Any change to this number drops the table through onUpgrade or onDowngrade and loses every
     * recorded hint.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Competitions.db";

    public CompetitionDbHelper(Context _context) {
        super(_context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = _context;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    public void onUpgrade(SQLiteDatabase db, int version_old, int version_new) {
        if(version_new != version_old) {
            db.execSQL("DROP TABLE IF EXISTS " + Entry.TABLE_NAME);
            onCreate(db);
        }
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws, so this override lets an older version open
     * the file by rebuilding the table empty.
     */
    public void onDowngrade(SQLiteDatabase db, int version_old, int version_new) {
        if(version_new != version_old) {
            db.execSQL("DROP TABLE IF EXISTS " + Entry.TABLE_NAME);
            onCreate(db);
        }
    }

    public void setHintShowed(int competition_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Entry.COLUMN_NAME_COMPETITION_ID, competition_id);
        values.put(Entry.COLUMN_NAME_HINT_SHOW, 1);
        // update returns how many rows matched; 0 means this competition has no row yet, so the
        // insert below creates one.
        int affected = db.update(Entry.TABLE_NAME, values, Entry.COLUMN_NAME_COMPETITION_ID + " = ?", new String[] { Integer.toString(competition_id)});
        if(affected==0) {
            db.insert(Entry.TABLE_NAME, null, values);
        }
        db.close();
    }

    public Hashtable read(int competition_id) {
        Hashtable state = new Hashtable();
        String[] projection = {
                Entry._ID,
                Entry.COLUMN_NAME_COMPETITION_ID,
                Entry.COLUMN_NAME_HINT_SHOW,
        };
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.query(Entry.TABLE_NAME, projection, Entry.COLUMN_NAME_COMPETITION_ID + " = ?", new String[] { Integer.toString(competition_id)}, null, null, null);
        // The key put is "hint_showed", not the column name "hint_show", and callers must use that
        // key. Index 2 is hint_show because of the projection order.
        if(c.getCount()>0) {
            c.moveToFirst();
            state.put("hint_showed", c.getInt(2));
        }
        c.close();
        db.close();
        return state;
    }

    /**
     * Logs _id, competition_id and hint_show of each row by position under "mydebug".
     */
    public void readAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery("select * from " + Entry.TABLE_NAME, null);
        if ( c.moveToFirst() ) {
            while ( !c.isAfterLast() ) {
                Log.d("mydebug","-------------------");
                Log.d("mydebug", Integer.toString(c.getInt(0)));
                Log.d("mydebug", Integer.toString(c.getInt(1)));
                Log.d("mydebug", Integer.toString(c.getInt(2)));
                c.moveToNext();
            }
        }
        c.close();
        db.close();
    }
}
