/*
 * Keeps two flags for each bet list, filled and read, plus the time it was filled, in the
 * "betlists" table of its own database file. setFilled and setRead each first update the rows for
 * the given betlist_id and insert a row only when none matched, so a second call for the same id
 * changes the existing row instead of adding another. read returns the flags as a Hashtable, and
 * countFilledList counts filled lists after a given second. Each method opens the database and
 * closes it again before returning, so no handle is kept between calls.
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

public class BetListsDbHelper extends SQLiteOpenHelper {
    private Context context;

    /**
     * _ID comes from BaseColumns; COLUMN_TIME_FILLED holds Unix seconds written by setFilled, and
     * countFilledList compares against that value.
     */
    public static abstract class BetListEntry implements BaseColumns {
        public static final String TABLE_NAME = "betlists";
        public static final String COLUMN_NAME_BETLIST_ID = "betlist_id";
        public static final String COLUMN_NAME_READ = "read";
        public static final String COLUMN_NAME_FILLED = "filled";
        public static final String COLUMN_TIME_FILLED = "timestamp";
    }

    /**
     * The column order here is also the order of "select *", which readAll reads by position: 0
     * _id, 1 betlist_id, 2 filled, 3 read, 4 timestamp.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + BetListEntry.TABLE_NAME + " (" +
                    BetListEntry._ID + " INTEGER PRIMARY KEY, " +
                    BetListEntry.COLUMN_NAME_BETLIST_ID + " INTEGER, " +
                    BetListEntry.COLUMN_NAME_FILLED + " INTEGER, " +
                    BetListEntry.COLUMN_NAME_READ + " INTEGER, " +
                    BetListEntry.COLUMN_TIME_FILLED + " INTEGER" +
                    " )";

    /**
     * Changing this number makes SQLiteOpenHelper call onUpgrade or onDowngrade, and both drop the
     * table, so every stored flag is lost.
     */
    public static final int DATABASE_VERSION = 3;
    public static final String DATABASE_NAME = "BetLists.db";

    public BetListsDbHelper(Context _context) {
        super(_context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = _context;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    public void onUpgrade(SQLiteDatabase db, int version_old, int version_new) {
        // The table is dropped and rebuilt empty rather than migrated.
        if(version_new != version_old) {
            db.execSQL("DROP TABLE IF EXISTS " + BetListEntry.TABLE_NAME);
            onCreate(db);
        }
    }

    public void onDowngrade(SQLiteDatabase db, int version_old, int version_new) {
        if(version_new != version_old) {
            db.execSQL("DROP TABLE IF EXISTS " + BetListEntry.TABLE_NAME);
            onCreate(db);
        }
    }


    public void setFilled(int betlist_id) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(BetListEntry.COLUMN_NAME_BETLIST_ID, betlist_id);
        values.put(BetListEntry.COLUMN_NAME_FILLED, 1);
        // Milliseconds divided by 1000 give whole seconds, for example 12345678 ms becomes 12345,
        // the unit countFilledList expects for "from".
        values.put(BetListEntry.COLUMN_TIME_FILLED, System.currentTimeMillis()/1000);

        int affected = db.update(BetListEntry.TABLE_NAME, values, BetListEntry.COLUMN_NAME_BETLIST_ID + " = ?", new String[] { Integer.toString(betlist_id)});
        if(affected==0) {
            // A row inserted here has read left NULL until setRead runs for the same id; setRead's
            // own insert likewise leaves filled and timestamp NULL.
            db.insert(BetListEntry.TABLE_NAME, null, values);
        }
        db.close();
    }

    public void setRead(int betlist_id) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(BetListEntry.COLUMN_NAME_BETLIST_ID, betlist_id);
        values.put(BetListEntry.COLUMN_NAME_READ, 1);

        int affected = db.update(BetListEntry.TABLE_NAME, values, BetListEntry.COLUMN_NAME_BETLIST_ID + " = ?", new String[] { Integer.toString(betlist_id)});
        if(affected==0) {
            db.insert(BetListEntry.TABLE_NAME, null, values);
        }
        db.close();
    }

    public Hashtable read(int betlist_id) {
        Hashtable state = new Hashtable();

        String[] projection = {
                BetListEntry._ID,
                BetListEntry.COLUMN_NAME_BETLIST_ID,
                BetListEntry.COLUMN_NAME_FILLED,
                BetListEntry.COLUMN_NAME_READ,
        };
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.query(BetListEntry.TABLE_NAME, projection, BetListEntry.COLUMN_NAME_BETLIST_ID + " = ?", new String[] { Integer.toString(betlist_id)}, null, null, null);

        // When there is no row the Hashtable stays empty, so callers must handle missing "filled"
        // and "read" keys. Indexes 2 and 3 follow the projection order above, not the table order.
        if(c.getCount()>0) {
            c.moveToFirst();
            state.put("filled", c.getInt(2));
            state.put("read", c.getInt(3));
        }
        c.close();
        db.close();
        return state;
    }


    /**
     * Logs every row's five columns by position under the tag "mydebug".
     */
    public void readAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery("select * from " + BetListEntry.TABLE_NAME, null);
        if ( c.moveToFirst() ) {
            while ( !c.isAfterLast() ) {
                Log.d("mydebug","-------------------");
                Log.d("mydebug", Integer.toString(c.getInt(0)));
                Log.d("mydebug", Integer.toString(c.getInt(1)));
                Log.d("mydebug", Integer.toString(c.getInt(2)));
                Log.d("mydebug", Integer.toString(c.getInt(3)));
                Log.d("mydebug", Integer.toString(c.getInt(4)));
                c.moveToNext();
            }
        }
        c.close();
        db.close();
    }

    // Counts the filled lists whose fill time (Unix seconds) is after "from".
    public int countFilledList(int from) {
        SQLiteDatabase db = this.getWritableDatabase();
        // "from" is put into the SQL as an integer, and the comparison is strict: with from = 100,
        // filled rows stamped 100 and 101 give a count of 1.
        Cursor c = db.rawQuery("select count(*) from " + BetListEntry.TABLE_NAME + " where " + BetListEntry.COLUMN_NAME_FILLED + "= 1 and " + BetListEntry.COLUMN_TIME_FILLED + " > " + Integer.toString(from), null);
        // count(*) always returns exactly one row, so moveToFirst succeeds even on an empty table
        // and the result is 0.
        c.moveToFirst();
        int count =  c.getInt(0);
        c.close();
        db.close();
        return count;
    }
}
