/*
 * Pairs a bet list with a notification mode and decides, from the stored state of that list in the
 * local database, whether the user should see it.
 */
package fr.welrara.www.welrara.Entities;

import android.content.Context;

import fr.welrara.www.welrara.Database.BetListsDbHelper;

import java.util.Hashtable;


public class Entity_Notification {
    public int id;
    public Entity_BetList betList = null;
    public int mode;
    public static final int MODE_CLOSE_WARNING  = 0;
    public static final int MODE_END_WARNING  = 1;
    private Context context;
    public String  notification_time = null;

    public Entity_Notification(Context context) {
        this.context = context;
    }

    /**
     * A close warning counts when the database returns an empty Hashtable for the list's id; an
     * end warning counts when the stored read entry equals Integer 0. It returns false when
     * betList is null or mode matches neither.
     */
    public boolean isUserRelevant()
    {
        boolean result = false;

        if (betList != null) {
            // A new helper is opened on each call, using the context given to the constructor.
            BetListsDbHelper notifDb = new BetListsDbHelper(this.context);
            Hashtable betListState = notifDb.read(betList.id);
            if (mode == MODE_CLOSE_WARNING && betListState.size() == 0)
                result = true;
            else if (mode == MODE_END_WARNING && betListState.get("read") == Integer.valueOf(0))
                result = true;
        }

        return result;
    }
}
