/*
 * Stores and reads string preferences through PrefDbHelper, creating a new helper on each call;
 * update writes every entry of the table, and read falls back to a default.
 */
package fr.welrara.www.welrara.Preferences;

import android.content.Context;

import fr.welrara.www.welrara.Database.PrefDbHelper;

import java.util.Hashtable;

public class SharedPref {
    Context context;
    public SharedPref(Context context)
    {
        this.context = context;
    }

    public void update(Hashtable<String,String> table)
    {
        PrefDbHelper mDbHelper = new PrefDbHelper(context);
        for(String key: table.keySet()) {
            mDbHelper.update(key, table.get(key));
        }
    }

    public String read(String key, String default_value)
    {
        String r;
        PrefDbHelper mDbHelper = new PrefDbHelper(context);
        r = mDbHelper.read(key);
        // If the key is absent and the default is non-null, the default is stored and returned; a
        // null default stores nothing and null is returned.
        if(null==r && null!=default_value)
        {
            mDbHelper.update(key,default_value);
            r = default_value;
        }
        return r;
    }

}
