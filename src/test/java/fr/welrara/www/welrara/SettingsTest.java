/*
 * Covers the settings menu leading to the account screen, where a second login replaces the
 * current user, and the debug menu item that only user 1 sees. It also covers a crash report sent
 * through ACRA reaching the test server. The first test keeps the ActivityController so it can
 * pause and resume the same home activity and make it refresh for the new user.
 */
package fr.welrara.www.welrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import fr.welrara.www.welrara.Activities.AccountActivity;
import fr.welrara.www.welrara.Activities.DebugActivity;
import fr.welrara.www.welrara.Activities.HomeActivity;
import fr.welrara.www.welrara.Fragments.SettingsFragment;

import org.acra.ACRA;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Settings and the account screen, the debug screen, crash reports. */
public class SettingsTest extends AppTest {

    @Test
    public void settingsOpenTheAccountScreenToLogInAsSomeoneElse() throws Exception {
        // openHome returns the controller rather than the activity, because pause and resume are
        // needed later.
        ActivityController<HomeActivity> controller = openHome("alice", "alice-pass");
        final HomeActivity home = controller.get();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment settings = home.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(settings instanceof SettingsFragment);

        ListView entries = (ListView) settings.getView().findViewById(android.R.id.list);
        // The first settings entry opens the account screen with returnOnSuccess set, so that
        // screen finishes once the login succeeds.
        entries.performItemClick(entries.getAdapter().getView(0, null, entries), 0, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("returnOnSuccess", false));
        final AccountActivity account = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
        assertTrue(isShown(account.findViewById(R.id.login_form)));

        ((android.widget.EditText) account.findViewById(R.id.login_user)).setText("bob");
        ((android.widget.EditText) account.findViewById(R.id.login_pass)).setText("bob-pass");
        account.findViewById(R.id.login_button).performClick();
        // Logging in as the second user must finish the account screen with RESULT_OK.
        waitFor("the account screen to answer", account::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());

        // Back removes the settings; the next refresh shows bob's lists.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(home.getFragmentManager().findFragmentById(android.R.id.content));
        // Setting resyncHomeNeeded before pause and resume makes the home reload; once the loading
        // layout hides, the user id must be 2 and the friends invite hidden.
        Globals.resyncHomeNeeded = true;
        controller.pause().resume();
        waitFor("bob's home", () -> !isShown(home.findViewById(R.id.waitLayout)));
        assertEquals(2, Globals.user_id);
        assertFalse(isShown(home.findViewById(R.id.show_friends_invite)));
        assertEquals("+2 pts", text(betListIn(homeRow(home, "Ligue 1"), R.id.list_prev, "Journée 10"), R.id.betlist_points));
    }

    @Test
    public void userOneSeesTheDebugScreen() throws Exception {
        HomeActivity home = loginToHome("alice", "alice-pass");
        shadowOf(Looper.getMainLooper()).idle();
        // Menu item id 100 is the debug entry; for user 1 it is titled Debug and opens
        // DebugActivity, whose text starts with the user id and friend count.
        assertEquals("Debug", ((Toolbar) home.findViewById(R.id.app_bar)).getMenu().findItem(100).getTitle());
        shadowOf(home).clickMenuItem(100);
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertTrue(text(debug.findViewById(android.R.id.content), R.id.debug_text).startsWith("user_id : 1\nfriends_number : 1"));

        // After logging in as the second user, the menu has no item 100.
        HomeActivity bob = loginToHome("bob", "bob-pass");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((Toolbar) bob.findViewById(R.id.app_bar)).getMenu().findItem(100));
    }

    @Test
    public void aCrashReportReachesTheServer() throws Exception {
        // Reports a handled exception silently so the app keeps running, then polls the server
        // state until the first crash report's stack trace holds the message.
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("boom in a test"));
        waitFor("the report", () -> {
            try {
                JSONArray reports = control("state", null).getJSONArray("crash_reports");
                return reports.length() > 0 && reports.getJSONObject(0).getString("STACK_TRACE").contains("boom in a test");
            } catch (Exception e) {
                // Any error reading the state, such as no crash_reports array yet, counts as not
                // arrived, and waitFor polls again.
                return false;
            }
        });
    }
}
