/*
 * Stores one logo version number per competition id in the "team_img" table of TeamImgPref.db.
 * update writes the version, changing the rows for that id or inserting a row when none matched.
 * read returns the stored version, or 0 when the id has no row. Each call opens the database and
 * closes it before returning.
 */
package fr.welrara.www.welrara.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class TeamImgDbHelper extends SQLiteOpenHelper {
    private Context context;

    /**
     * _ID comes from BaseColumns; competition_id and version_logo are the SQL column names used in
     * the schema below.
     */
    public static abstract class TeamImgEntry implements BaseColumns {
        public static final String TABLE_NAME = "team_img";
        public static final String COLUMN_NAME_COMPETITION_ID = "competition_id";
        public static final String COLUMN_NAME_VERSION_LOGO = "version_logo";
    }

    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TeamImgDbHelper.TeamImgEntry.TABLE_NAME + " (" +
                    TeamImgEntry._ID + " INTEGER PRIMARY KEY, " +
                    TeamImgEntry.COLUMN_NAME_COMPETITION_ID + " INTEGER, " +
                    TeamImgEntry.COLUMN_NAME_VERSION_LOGO + " INTEGER" +
                    " )";

    /**
     * Changing this number drops the table through onUpgrade or onDowngrade, so every stored
     * version reverts to the 0 that read returns for missing ids.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "TeamImgPref.db";

    public TeamImgDbHelper(Context _context) {
        super(_context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = _context;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    public void onUpgrade(SQLiteDatabase db, int version_old, int version_new) {
        if(version_new != version_old) {
            db.execSQL("DROP TABLE IF EXISTS " + TeamImgDbHelper.TeamImgEntry.TABLE_NAME);
            onCreate(db);
        }
    }

    /**
     * The default onDowngrade throws; this override rebuilds the table empty instead.
     */
    public void onDowngrade(SQLiteDatabase db, int version_old, int version_new) {
        if(version_new != version_old) {
            db.execSQL("DROP TABLE IF EXISTS " + TeamImgDbHelper.TeamImgEntry.TABLE_NAME);
            onCreate(db);
        }
    }

    public void update(int competition_id, int version) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(TeamImgDbHelper.TeamImgEntry.COLUMN_NAME_COMPETITION_ID, competition_id);
        values.put(TeamImgDbHelper.TeamImgEntry.COLUMN_NAME_VERSION_LOGO, version);
        // All rows with this competition id get the new version. A count of 0 means no row exists,
        // so the branch below logs "INSERT" and adds one.
        int affected = db.update(TeamImgDbHelper.TeamImgEntry.TABLE_NAME, values, TeamImgDbHelper.TeamImgEntry.COLUMN_NAME_COMPETITION_ID + " = ?", new String[] { Integer.toString(competition_id) });
        if(affected==0) {
            Log.d("mydebug","INSERT");
            db.insert(TeamImgDbHelper.TeamImgEntry.TABLE_NAME, null, values);
        }
        db.close();
    }
    /**
     * Returns 0 both when no row exists and when 0 was stored, and callers cannot tell these two
     * cases apart.
     */
    public int read(int _competition_id) {
        int version = 0;
        String[] projection = {
                TeamImgEntry._ID,
                TeamImgEntry.COLUMN_NAME_COMPETITION_ID,
                TeamImgEntry.COLUMN_NAME_VERSION_LOGO,
        };
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.query(TeamImgDbHelper.TeamImgEntry.TABLE_NAME, projection, TeamImgDbHelper.TeamImgEntry.COLUMN_NAME_COMPETITION_ID + " = ?", new String[] { Integer.toString(_competition_id) }, null, null, null);
        // Only the first matching row is read; index 2 is version_logo, following the projection
        // order.
        if(c.getCount()>0) {
            c.moveToFirst();
            version = c.getInt(2);
        }
        c.close();
        db.close();
        return version;
    }
}
