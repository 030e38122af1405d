/*
 * Keeps one preference record in step between Android SharedPreferences and the log_pref database
 * table, using SharedPref_V1 to carry the values. The write methods first load the current
 * SharedPreferences values and change only some fields. commit then stamps the current time and
 * writes both stores, so untouched fields keep their values. checkCoherency compares the two
 * stores' timestamps and copies the newer record over the older one, and clear resets both stores
 * to empty values.
 */
package fr.welrara.www.welrara.Preferences;

import android.content.Context;

public class SharedPrefMng_V1 {
    public SharedPref_V1 data = new SharedPref_V1();
    private Context context;

    //----------------------------------------------------------------------------------------------
    public SharedPrefMng_V1(Context context)
    {
        this.context = context;
    }

    //----------------------------------------------------------------------------------------------
    public void saveOauthTokens(String connection_mode, String token, String refresh, String user, String pass)
    {
        // Reading first means only arguments that are non-null replace stored fields; a null
        // argument keeps the current value.
        SharedPref_V1 androidPrefData = new SharedPref_V1();
        androidPrefData.readFromSharedPref(context);
        if(null != connection_mode) { androidPrefData.connection_mode = connection_mode; }
        if(null != token) { androidPrefData.connection_token = token; }
        if(null != refresh) { androidPrefData.refresh_token = refresh; }
        if(null != user) { androidPrefData.user = user; }
        if(null != pass) { androidPrefData.pass = pass; }
        androidPrefData.commit(context);
    }

    //----------------------------------------------------------------------------------------------
    public void setLogoLeague(int version)
    {
        SharedPref_V1 androidPrefData = new SharedPref_V1();
        androidPrefData.readFromSharedPref(context);
        // commit stamps a fresh timestamp into both stores, so afterwards they hold the same time
        // and checkCoherency treats them as in step.
        androidPrefData.version_logo_league = version;
        androidPrefData.commit(context);
    }

    //----------------------------------------------------------------------------------------------
    public void checkCoherency()
    {
        // Get Android prefs
        SharedPref_V1 androidPrefData = new SharedPref_V1();
        androidPrefData.readFromSharedPref(context);

        // Get database Preferences
        SharedPref_V1 sqlData = new SharedPref_V1();
        sqlData.readFromDb(context);

        // If no data in data base ==> Save android Save
        if(!sqlData.foundInDb)
        {
            // An empty table is filled from SharedPreferences even when those hold only defaults,
            // such as mode NORMAL and timestamp 0.
            androidPrefData.saveInDb(context);
        }
        else
        {
            // If timestamp are different: Update the older pref with fresher data
            if(androidPrefData.timestamp != sqlData.timestamp)
            {
                // Update data
                if(androidPrefData.timestamp>sqlData.timestamp)
                    androidPrefData.saveInDb(context);
                else sqlData.saveInSharedPref(context);
            }
            //else do nothing data are synchronous
        }
    }

    //----------------------------------------------------------------------------------------------
    public void clear()
    {
        SharedPref_V1 androidPrefData = new SharedPref_V1();
        // clear empties the fields and commits them to both stores with a new timestamp; saveInDb
        // then writes that same record to the table again.
        androidPrefData.clear(context);
        androidPrefData.saveInDb(context);
    }
}
