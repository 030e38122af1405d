/*
 * Builds one snapshot of the Globals session fields in a text view, then runs readAll on the
 * preference, bet-list and competition database helpers in turn.
 */
package fr.welrara.www.welrara.Activities;

import android.os.Bundle;
import android.widget.TextView;

import fr.welrara.www.welrara.Database.BetListsDbHelper;
import fr.welrara.www.welrara.Database.CompetitionDbHelper;
import fr.welrara.www.welrara.Database.PrefDbHelper;
import fr.welrara.www.welrara.Globals;
import fr.welrara.www.welrara.R;

/**
 * Shows the app's state and writes the local tables to the log.
 */
public class DebugActivity extends ActivityTemplate {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        TextView debug_text = (TextView) findViewById(R.id.debug_text);
        // The text is built once per onCreate, so values that change while this screen is open
        // only show after it is created again.
        debug_text.setText("user_id : " + Globals.user_id
                + "\nfriends_number : " + Globals.friends_number
                + "\nserver_time_shift : " + Globals.server_time_shift
                + "\nlastAppRelease : " + Globals.lastAppRelease
                + "\nandroidMinVersion : " + Globals.androidMinVersion
                + "\nalarmStarted : " + Globals.alarmStarted
                + "\nresyncHomeNeeded : " + Globals.resyncHomeNeeded);

        // Each helper is created only for its readAll call and is not kept.
        new PrefDbHelper(this).readAll();
        new BetListsDbHelper(this).readAll();
        new CompetitionDbHelper(this).readAll();
    }
}
