/*
 * Checks the home screen built after login. It covers the hot list, the competition rows with
 * their clocks, points, rankings, invitation badge and logos, and the hourly notification alarm.
 * It also covers logo re-fetching by version, the header swap on scroll, refreshes on resume, and
 * the update, maintenance and connection dialogs. Server behaviour is switched through control
 * config before the step that should see it. Refreshes are driven by pausing and resuming the
 * activity through its controller.
 */
package fr.welrara.www.welrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import fr.welrara.www.welrara.Activities.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

/** The home screen, its refreshes and its dialogs. */
public class HomeTest extends AppTest {

    /** Pauses and resumes the home, which refreshes it when a sync is due. */
    private static void resume(ActivityController<HomeActivity> home) {
        home.pause().resume();
    }

    private static String badge(HomeActivity home) {
        View badge = home.findViewById(R.id.show_friends_invite);
        // A hidden badge reads as an empty string, so a count of zero and a hidden badge compare
        // the same way.
        return isShown(badge) ? text(home.findViewById(android.R.id.content), R.id.show_friends_invite) : "";
    }

    private static String lastDialogTitle() {
        // Returns null when no alert dialog has been shown since the last reset.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void homeShowsTheListsByCompetitionWithHotListClocksScoresRankingsBadgeAndLogos() throws Exception {
        HomeActivity home = loginToHome("alice", "alice-pass");

        // The hot list holds Journée 12, which is in its warning window, but not Journée 11. Among
        // past lists it holds Journées 10 and 5 but not 9.
        View hot = homeRow(home, "Hot list");
        View closingSoon = betListIn(hot, R.id.list_next, "Journée 12");
        assertEquals("Ligue 1", text(closingSoon, R.id.competition_name));
        assertNull(betListIn(hot, R.id.list_next, "Journée 11"));
        assertNotNull(betListIn(hot, R.id.list_prev, "Journée 10"));
        assertNotNull(betListIn(hot, R.id.list_prev, "Journée 5"));
        assertNull(betListIn(hot, R.id.list_prev, "Journée 9"));

        View ligue1 = homeRow(home, "Ligue 1");
        assertEquals("+2 pts", text(ligue1, R.id.competition_points));
        assertEquals("61", text(ligue1, R.id.competition_ranking_num));
        assertEquals("1", text(ligue1, R.id.competition_friends_ranking_num));
        View open = betListIn(ligue1, R.id.list_next, "Journée 11");
        assertEquals(R.drawable.clock_open, drawableId((ImageView) open.findViewById(R.id.clock)));
        // The close time is set relative to now, so the day count may read 4j or 5j depending on
        // when the check runs.
        assertTrue(text(open, R.id.clock_text).matches("[45]j"));
        View warning = betListIn(ligue1, R.id.list_next, "Journée 12");
        assertEquals(R.drawable.clock_red, drawableId((ImageView) warning.findViewById(R.id.clock)));
        // Inside the warning window the clock turns red and counts hours, either 23h or 24h.
        assertTrue(text(warning, R.id.clock_text).matches("2[34]h"));
        View validated = betListIn(ligue1, R.id.list_prev, "Journée 10");
        assertEquals("+1 pts", text(validated, R.id.betlist_points));
        assertEquals("48", text(validated, R.id.ranking_num));
        assertEquals("2", text(validated, R.id.competition_friends_ranking_num));

        View top14 = homeRow(home, "Top 14");
        assertEquals(R.drawable.sport_rugby, drawableId((ImageView) top14.findViewById(R.id.sport)));
        View filled = betListIn(top14, R.id.list_next, "Journée 6");
        // A filled open list shows the OK clock. A closed list shows the closed clock with no time
        // text.
        assertEquals(R.drawable.clock_ok, drawableId((ImageView) filled.findViewById(R.id.clock)));
        View closed = betListIn(top14, R.id.list_next, "Journée 4");
        assertEquals(R.drawable.clock_closed, drawableId((ImageView) closed.findViewById(R.id.clock)));
        assertEquals("", text(closed, R.id.clock_text));

        // One pending invitation shows "1" on the badge. The add-friend shortcut stays hidden
        // because this user has friends.
        assertEquals("1", badge(home));
        assertFalse(isShown(ligue1.findViewById(R.id.friends_ranking_add)));

        // The league logos were fetched at login and are drawn from the files they were saved to.
        assertTrue(new File(home.getFilesDir(), "leagues-7.png").exists());
        assertTrue(new File(home.getFilesDir(), "teams-1.png").exists());
        assertEquals(32, ((BitmapDrawable) ((ImageView) ligue1.findViewById(R.id.logo)).getDrawable()).getBitmap().getWidth());

        // The notifications alarm is set every hour.
        AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The notifications alarm repeats every 60 × 60 × 1000 = 3,600,000 ms.
        assertEquals(60 * 60 * 1000, alarm.getIntervalMs());

        // On a device up for two hours, the first alarm still comes an hour after the home opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        Robolectric.buildActivity(HomeActivity.class, home.getIntent()).setup();
        assertTrue(shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs() > SystemClock.elapsedRealtime());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes files as a device does
    public void logosAreFetchedAgainOnlyForANewerVersion() throws Exception {
        HomeActivity home = loginToHome("alice", "alice-pass");
        File league = new File(home.getFilesDir(), "leagues-7.png");
        File team = new File(home.getFilesDir(), "teams-1.png");
        // With both files deleted and an unchanged version, a new login does not fetch them again.
        assertTrue(league.delete() && team.delete());
        loginToHome("alice", "alice-pass");
        assertFalse(league.exists());

        // Raising version_logo_league to 2 re-fetches the league logo only; the team logo stays
        // missing.
        control("config", "{\"app\": {\"version_logo_league\": 2}}");
        loginToHome("alice", "alice-pass");
        assertTrue(league.exists());
        assertFalse(team.exists());

        // A damaged file draws no logo.
        Files.write(league.toPath(), new byte[] {1, 2, 3});
        HomeActivity again = loginToHome("alice", "alice-pass");
        assertNull(((BitmapDrawable) ((ImageView) homeRow(again, "Ligue 1").findViewById(R.id.logo)).getDrawable()).getBitmap());
    }

    @Test
    public void scrollingSwapsTheHeaders() throws Exception {
        HomeActivity home = loginToHome("alice", "alice-pass");
        // A touch scroll brings up the scroll header after the animations run. Going idle brings
        // back the normal one.
        home.onListScrollStateChange(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(isShown(home.findViewById(R.id.home_header_scroll)));
        assertFalse(isShown(home.findViewById(R.id.home_header_normal)));

        home.onListScrollStateChange(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(isShown(home.findViewById(R.id.home_header_normal)));
        assertFalse(isShown(home.findViewById(R.id.home_header_scroll)));
    }

    @Test
    public void theTenMinuteTickAndASaveRefreshTheHome() throws Exception {
        final ActivityController<HomeActivity> controller = openHome("alice", "alice-pass");
        final HomeActivity home = controller.get();
        String emma = tokenOf("emma", "emma-pass");
        // Another user's call adds a second invitation, which the badge shows only after the home
        // syncs.
        api("/xapi/betlists", "access_token=" + emma + "&action=11&friend_action=0&user_id=1");

        // A resume with no sync due keeps the badge at "1".
        resume(controller);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", badge(home));

        // Ten minutes later the tick syncs.
        Field timeNextRefresh = HomeActivity.class.getDeclaredField("timeNextRefresh");
        timeNextRefresh.setAccessible(true);
        timeNextRefresh.setInt(home, (int) (System.currentTimeMillis() / 60000));
        resume(controller);
        waitFor("the tick's sync", () -> badge(home).equals("2"));

        // After a save, the next resume syncs at once.
        api("/xapi/betlists", "access_token=" + emma + "&action=11&friend_action=-10&id=1");
        Globals.resyncHomeNeeded = true;
        resume(controller);
        assertFalse(Globals.resyncHomeNeeded);
        assertEquals("Actualisation de la liste", text(home.findViewById(android.R.id.content), R.id.waitMsg));
        waitFor("the resync", () -> badge(home).equals("1"));
        assertFalse(isShown(home.findViewById(R.id.waitLayout)));
    }

    @Test
    public void updateDialogsFollowTheServersVersions() throws Exception {
        // With androidMinVersion 2 the update is required. The positive button opens the store
        // page, yet the dialog stays up, and Back does not close it either.
        control("config", "{\"app\": {\"androidMinVersion\": 2}}");
        HomeActivity home = loginToHome("alice", "alice-pass");
        assertEquals("Mise à jour obligatoire", lastDialogTitle());
        AlertDialog forced = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(shadowOf(home).getNextStartedActivity().getData().toString().startsWith("market://details?id=fr.welrara.www.welrara"));
        assertTrue(forced.isShowing());
        forced.onBackPressed();
        assertTrue(forced.isShowing());

        ShadowAlertDialog.reset();
        // With lastAppRelease 2 and the minimum met, the dialog offers the update instead. A
        // second home does not show it again.
        control("config", "{\"app\": {\"androidMinVersion\": 1, \"lastAppRelease\": 2}}");
        HomeActivity second = loginToHome("alice", "alice-pass");
        assertEquals("Mise à jour disponible", lastDialogTitle());

        // Said once only.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(HomeActivity.class, second.getIntent()).setup();
        assertNull(lastDialogTitle());
    }

    @Test
    public void failedRefreshesShowTheirDialogs() throws Exception {
        final ActivityController<HomeActivity> controller = openHome("alice", "alice-pass");
        final HomeActivity home = controller.get();

        // In maintenance mode the refresh shows the maintenance dialog.
        control("config", "{\"maintenance\": true}");
        Globals.resyncHomeNeeded = true;
        resume(controller);
        waitFor("maintenance", () -> "Serveur en cours de maintenance".equals(lastDialogTitle()));

        // With the server down, the refresh shows the connection dialog.
        control("config", "{\"maintenance\": false, \"down\": true}");
        Globals.resyncHomeNeeded = true;
        resume(controller);
        waitFor("a stopped server", () -> "Connexion internet impossible".equals(lastDialogTitle()));

        ShadowAlertDialog.reset();
        // A revoked token shows the same connection dialog as a stopped server.
        control("revoke", "{}");
        control("config", "{\"down\": false}");
        Globals.resyncHomeNeeded = true;
        resume(controller);
        waitFor("a refused token", () -> "Connexion internet impossible".equals(lastDialogTitle()));

        // "Réessayer" syncs again: with a fresh token the refresh goes through.
        ShadowAlertDialog.reset();
        // Stores a fresh token where the home reads it, lets one more invitation wait on the
        // server, and makes the refresh fail. Pressing the positive button, labelled "Réessayer",
        // once the server is back must show the badge at "2".
        home.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit()
                .putString("CONNECTION_TOKEN", tokenOf("alice", "alice-pass")).commit();
        String emma = tokenOf("emma", "emma-pass");
        api("/xapi/betlists", "access_token=" + emma + "&action=11&friend_action=0&user_id=1");
        Globals.resyncHomeNeeded = true;
        control("config", "{\"down\": true}");
        resume(controller);
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        control("config", "{\"down\": false}");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the retried sync", () -> badge(home).equals("2"));
    }
}
