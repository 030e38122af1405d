/*
 * Drives MainActivity through Robolectric to check launch and login: the form on a fresh install,
 * the stored login that later launches use to skip the form, refused logins, and the dialogs for a
 * missing network and for maintenance. Each test builds the activity fresh and acts through
 * helpers inherited from AppTest. The test then reads the saved login back through storedLogin, so
 * assertions see what was written to shared preferences rather than what the activity holds in
 * memory.
 */
package fr.welrara.www.welrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import fr.welrara.www.welrara.Activities.HomeActivity;
import fr.welrara.www.welrara.Activities.MainActivity;
import fr.welrara.www.welrara.Preferences.SharedPref_V1;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launch and the login (ConnexionFragment). */
public class LaunchTest extends AppTest {

    /**
     * Builds a new SharedPref_V1 and fills it from the application's shared preferences on every
     * call, so a value checked after a login reflects what was persisted at that moment.
     */
    private static SharedPref_V1 storedLogin() {
        SharedPref_V1 pref = new SharedPref_V1();
        pref.readFromSharedPref(RuntimeEnvironment.getApplication());
        return pref;
    }

    @Test
    public void freshInstallShowsTheFormThenTheNextLaunchGoesStraightHome() throws Exception {
        // setup() runs the activity through creation and resume; with no login stored yet, the
        // login form must be visible.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(isShown(first.findViewById(R.id.login_form)));

        HomeActivity home = loginToHome("alice", "alice-pass");
        // The test expects this login to map to user id 1; the following asserts check that the
        // user, the NORMAL mode and a non-empty token were all persisted.
        assertEquals(1, Globals.user_id);
        assertEquals("alice", storedLogin().user);
        assertEquals("NORMAL", storedLogin().connection_mode);
        assertFalse(storedLogin().connection_token.isEmpty());
        // Only the presence of the server time shift extra on the home intent is checked, not its
        // value.
        assertTrue(home.getIntent().hasExtra("server_time_shift"));

        // A second launch with the stored login must not show the form; waitFor polls until
        // HomeActivity is started, and the launching activity must then be finishing.
        final MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(isShown(next.findViewById(R.id.login_form)));
        waitFor("home", () -> shadowOf(next).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertTrue(next.isFinishing());
    }

    @Test
    public void wrongPasswordIsRefusedWithAMessage() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A wrong password must show the error text, keep the form, start nothing and leave the
        // stored user empty, so a failed login is never persisted.
        typeLogin(main, "alice", "wrong");
        final TextView error = (TextView) main.findViewById(R.id.login_error);
        waitFor("the message", () -> isShown(error));
        assertEquals("Identifiant ou mot de passe incorrect", error.getText().toString());
        assertTrue(isShown(main.findViewById(R.id.login_form)));
        assertNull(shadowOf(main).peekNextStartedActivity());
        assertEquals("", storedLogin().user);
    }

    @Test
    public void aStoredLoginThatTheServerRefusesIsForgotten() throws Exception {
        // Stores a login whose password the server refuses at launch; the activity must then fall
        // back to the form and clear both the stored user and password.
        new fr.welrara.www.welrara.Preferences.SharedPrefMng_V1(RuntimeEnvironment.getApplication())
                .saveOauthTokens("NORMAL", "old", "old", "alice", "changed");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the form", () -> isShown(main.findViewById(R.id.login_form)));
        assertEquals("", storedLogin().user);
        assertEquals("", storedLogin().pass);
    }

    @Test
    public void withoutNetworkTheConnectionFailedDialogShowsAndRetries() throws Exception {
        // Keeps the current network info so it can be restored later, then sets none so the app
        // sees itself offline.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        typeLogin(main, "alice", "alice-pass");
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The title is compared as literal text, so a wording change in the resources breaks this
        // assertion.
        assertEquals("Connexion internet impossible", shadowOf(dialog).getTitle().toString());

        // Back online, "Réessayer" logs in again with the stored login.
        shadowOf(cm).setActiveNetworkInfo(online);
        // The retry reads the stored login, so a valid one is saved before the positive button is
        // clicked; the test passes once the activity starts something.
        new fr.welrara.www.welrara.Preferences.SharedPrefMng_V1(main).saveOauthTokens("NORMAL", "", "", "alice", "alice-pass");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("home", () -> shadowOf(main).peekNextStartedActivity() != null);
    }

    @Test
    public void maintenanceIsSaidAtLogin() throws Exception {
        // Sends a config with maintenance set through control before launch; the login must then
        // show the maintenance dialog and start no activity.
        control("config", "{\"maintenance\": true}");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        typeLogin(main, "alice", "alice-pass");
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Serveur en cours de maintenance", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(main).peekNextStartedActivity());
    }
}
