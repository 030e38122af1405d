/*
 * Holds one preference record and moves it between the "GLOBAL" SharedPreferences file and row _id
 * 1 of the log_pref table. The read methods fill the public fields from one store. saveInDb and
 * saveInSharedPref write the fields out as they are, while commit first sets timestamp to the
 * current time in seconds and then writes both stores. foundInDb records whether the last
 * readFromDb found the row, and SharedPrefMng_V1 uses it to choose the sync direction.
 */
package fr.welrara.www.welrara.Preferences;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.welrara.www.welrara.Database.LogPrefDbHelper;

public class SharedPref_V1 {
    public String connection_mode = "";
    public String connection_token = "";
    public String refresh_token = "";
    public String user = "";
    public String pass = "";
    /**
     * Seconds since the epoch from the last commit; it is 0 when never committed or after a clear.
     * It is compared to pick the fresher store.
     */
    public int timestamp = 0;
    public int version_logo_league = 0;
    /**
     * Set only by readFromDb; it stays false until that method runs.
     */
    public Boolean foundInDb = false;

    //----------------------------------------------------------------------------------------------
    public void cursorToSharedPref(Cursor cursor)
    {
    }

    //----------------------------------------------------------------------------------------------
    public void readFromSharedPref(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
        // Missing keys get defaults: NORMAL for the mode, empty strings for text and 0 for the
        // numbers. The logo version lives under the key VERSION_SPRITE_LEAGUE.
        connection_mode =sharedPref.getString("CONNECTION_MODE", "NORMAL");
        connection_token = sharedPref.getString("CONNECTION_TOKEN", "");
        refresh_token = sharedPref.getString("REFRESH_TOKEN", "");
        user = sharedPref.getString("USER", "");
        pass = sharedPref.getString("PASS", "");
        timestamp = sharedPref.getInt("TIMESTAMP",0);
        version_logo_league = sharedPref.getInt("VERSION_SPRITE_LEAGUE", 0);
    }

    //----------------------------------------------------------------------------------------------
    public void readFromDb(Context context)
    {
        // Get a Database
        LogPrefDbHelper mDbHelper = new LogPrefDbHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // The order matters because values are read below by index 1 to 7, with _id at 0. The
        // column names spelled connextion must match the table.
        String[] projection = {
                "_id",
                "connextion_mode",
                "connextion_token",
                "refresh_token",
                "user",
                "pass",
                "timestamp",
                "version_logo_league"
        };

        // Read the single preference row
        String selection = "_id = ?";
        String selectionArgs[] = { "1" };
        Cursor c = db.query("log_pref", projection, selection, selectionArgs, null, null,null);

        // Row found: load its values
        if (c.getCount() > 0)
        {
            // Only the first row is used; the selection on _id 1 targets the single record.
            c.moveToFirst();
            connection_mode = c.getString(1);
            connection_token = c.getString(2);
            refresh_token = c.getString(3);
            user = c.getString(4);
            pass = c.getString(5);
            timestamp = c.getInt(6);
            version_logo_league = c.getInt(7);
            foundInDb = true;
        }
        else
        {
            foundInDb = false;
        }
        // Both the cursor and the database are closed, so every call opens a fresh helper and
        // connection.
        c.close();
        db.close();
    }

    //----------------------------------------------------------------------------------------------
    public void saveInDb(Context context)
    {
        // Get a Database
        LogPrefDbHelper mDbHelper = new LogPrefDbHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        // These keys must match the column names that readFromDb queries.
        values.put("connextion_mode", connection_mode);
        values.put("connextion_token", connection_token);
        values.put("refresh_token", refresh_token);
        values.put("user", user);
        values.put("pass", pass);
        values.put("timestamp", timestamp);
        values.put("version_logo_league", version_logo_league);

        // Update database
        String selection = "_ID = ?";
        String[] selectionArgs = {"1"};
        // If database was empty ==> Insert else update
        int count = db.update("log_pref",
                values,
                selection,
                selectionArgs);
        // update returns the number of rows it matched; 0 means no row exists yet, so the same
        // values are inserted instead.
        if(count == 0) db.insert("log_pref", null, values);

        db.close();
    }

    //----------------------------------------------------------------------------------------------
    public void saveInSharedPref(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("CONNECTION_MODE", connection_mode);
        editor.putString("CONNECTION_TOKEN", connection_token);
        editor.putString("REFRESH_TOKEN", refresh_token);
        editor.putString("USER", user);
        editor.putString("PASS", pass);
        editor.putInt("TIMESTAMP", timestamp);
        editor.putInt("VERSION_SPRITE_LEAGUE", version_logo_league);
        // Editor.commit writes synchronously, so a read that follows sees the new values.
        editor.commit();
    }

    //----------------------------------------------------------------------------------------------
    public void commit(Context context)
    {
        // Milliseconds are divided into whole seconds, so 5,999 ms gives 5. Both stores then
        // receive this same value.
        timestamp = (int) (System.currentTimeMillis() / 1000);
        new LogPrefDbHelper(context);
        saveInDb(context);
        saveInSharedPref(context);
    }

    //----------------------------------------------------------------------------------------------
    public void clear(Context context)
    {
        // The fields are blanked rather than reset to the read defaults, so the mode becomes ""
        // instead of NORMAL. The commit then gives the empty record a newer timestamp than either
        // old copy.
        connection_mode = "";
        connection_token = "";
        refresh_token = "";
        user = "";
        pass = "";
        timestamp = 0;
        version_logo_league = 0;
        commit(context);
    }
}
