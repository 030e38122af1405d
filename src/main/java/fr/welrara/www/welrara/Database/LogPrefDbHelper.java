/*
 * Creates and versions LogPref.db, whose single "log_pref" table takes its name and columns from
 * LogPrefContract.LogPrefEntry. It has no query methods of its own, so access goes through the
 * inherited getReadableDatabase and getWritableDatabase. Any change of version drops the table and
 * recreates it empty, discarding the stored tokens, user fields and timestamps.
 */
package fr.welrara.www.welrara.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogPrefDbHelper extends SQLiteOpenHelper {
    /**
     * The connection, token, user and pass columns are TEXT, while timestamp and
     * version_logo_league are INTEGER.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + LogPrefContract.LogPrefEntry.TABLE_NAME + " (" +
                    LogPrefContract.LogPrefEntry._ID + " INTEGER PRIMARY KEY, " +
                    LogPrefContract.LogPrefEntry.COLUMN_NAME_CONNECTION_MODE + " TEXT, " +
                    LogPrefContract.LogPrefEntry.COLUMN_NAME_CONNECTION_TOKEN + " TEXT, " +
                    LogPrefContract.LogPrefEntry.COLUMN_NAME_REFRESH_TOKEN + " TEXT, " +
                    LogPrefContract.LogPrefEntry.COLUMN_NAME_USER + " TEXT, " +
                    LogPrefContract.LogPrefEntry.COLUMN_NAME_PASS + " TEXT, " +
                    LogPrefContract.LogPrefEntry.COLUMN_NAME_TIMESTAMP + " INTEGER, " +
                    LogPrefContract.LogPrefEntry.COLUMN_NAME_VERSION_LOGO_LEAGUE + " INTEGER" +
                    " )";

    /**
     * Raising this from 2 makes SQLiteOpenHelper call onUpgrade on the next open, which deletes
     * every row.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "LogPref.db";

    public LogPrefDbHelper(Context context) {
         super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }
    public void onUpgrade(SQLiteDatabase db, int version_old, int version_new) {
        if(version_new != version_old) {
            db.execSQL("DROP TABLE IF EXISTS " + LogPrefContract.LogPrefEntry.TABLE_NAME);
            onCreate(db);
        }
    }
    /**
     * SQLiteOpenHelper's default onDowngrade throws, so this override rebuilds the table empty
     * instead of failing to open.
     */
    public void onDowngrade(SQLiteDatabase db, int version_old, int version_new) {
        if(version_new != version_old) {
            db.execSQL("DROP TABLE IF EXISTS " + LogPrefContract.LogPrefEntry.TABLE_NAME);
            onCreate(db);
        }
    }
}
