package fr.welrara.www.welrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import fr.welrara.www.welrara.Activities.HomeActivity;
import fr.welrara.www.welrara.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: the launch and the login. */
public class LaunchTest extends AppTest {

    @Test
    public void freshInstallShowsTheFormAndTheRightPasswordOpensHome() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(isShown(main.findViewById(R.id.login_form)));

        HomeActivity home = loginToHome("alice", "alice-pass");
        assertEquals(1, Globals.user_id);
        assertTrue(home.getIntent().getParcelableArrayListExtra("bet_lists").size() > 0);
    }
}
