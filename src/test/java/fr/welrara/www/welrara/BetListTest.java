/*
 * Drives the bet list screen under Robolectric. Each test logs in, opens a list from the home
 * rows, and acts on the match rows or the score picker. It then checks three things: what the
 * screen shows, what the server state now holds, and what the local databases recorded. The static
 * helpers wrap the repeated steps: reading the stored bets back, sending and waiting for the saved
 * toast, reaching the picker once the main looper has run, and reading the competition id a
 * fragment syncs with.
 */
package fr.welrara.www.welrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import fr.welrara.www.welrara.Activities.BetListActivity;
import fr.welrara.www.welrara.Activities.HomeActivity;
import fr.welrara.www.welrara.Database.BetListsDbHelper;
import fr.welrara.www.welrara.Database.PrefDbHelper;
import fr.welrara.www.welrara.Fragments.BetListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Opening a bet list, betting, and a closed list's results. */
public class BetListTest extends AppTest {

    /** alice's bets on a list, as the stand-in stored them. */
    private static List<JSONObject> storedBets(int betListId) throws Exception {
        // Fetches the whole server state and keeps the bets of user id 1 on the given list, in the
        // order the state lists them. Callers index into the result, so they rely on that order
        // following the match rows.
        JSONArray bets = control("state", null).getJSONArray("bets");
        List<JSONObject> mine = new ArrayList<>();
        for (int i = 0; i < bets.length(); i++) {
            JSONObject bet = bets.getJSONObject(i);
            if (bet.getInt("user_id") == 1 && bet.getInt("bet_list_id") == betListId) mine.add(bet);
        }
        return mine;
    }

    private static void send(final BetListActivity activity) throws InterruptedException {
        // Clears earlier toasts first, so a toast from a previous save cannot satisfy the wait.
        // Without this, a second send in the same test would return before its own reply.
        ShadowToast.reset();
        activity.findViewById(R.id.send_button).performClick();
        waitFor("the save", () -> "Pari enregistré".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The score picker put over the screen. */
    private static View picker(BetListActivity activity) {
        // Runs pending main-thread work, such as the transaction the score click queued, so the
        // fragment under the content view is the picker before its view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(android.R.id.content).getView();
    }

    /** The competition id that the list's syncs send. */
    private static int competitionIdSent(Object fragment) throws Exception {
        // The field is private, so it is read by reflection. The name must match the declared
        // field exactly, or getDeclaredField throws NoSuchFieldException.
        Field field = BetListFragment.class.getDeclaredField("competition_id");
        field.setAccessible(true);
        return field.getInt(fragment);
    }

    @Test
    public void aTapOpensTheListInBetListActivity() throws Exception {
        HomeActivity home = loginToHome("alice", "alice-pass");
        BetListActivity activity = openBetList(home, "Ligue 1", R.id.list_next, "Journée 11");
        assertEquals("Ligue 1", activity.getSupportActionBar().getTitle());
        assertEquals("Journée 11", activity.getSupportActionBar().getSubtitle());
        // Journée 11 of Ligue 1 holds three matches in the server data. An open list shows its
        // open-list infos and the hint, but not the results block.
        assertEquals(3, matchList(activity).getCount());
        assertTrue(isShown(activity.findViewById(R.id.list_open_infos)));
        assertFalse(isShown(activity.findViewById(R.id.result_infos)));
        assertTrue(isShown(activity.findViewById(R.id.hint)));
        // The fragment holds competition id 1 for this list, and that is the value its syncs send.
        assertEquals(1, competitionIdSent(activity.betListFragment));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void onATabletTheListOpensInTheSecondPane() throws Exception {
        final HomeActivity home = loginToHome("alice", "alice-pass");
        // On a wide landscape screen the tap starts no activity. The list loads into the home's
        // second pane instead, so the wait polls the home's own match list until its three rows
        // arrive.
        betListIn(homeRow(home, "Ligue 1"), R.id.list_next, "Journée 11").performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        waitFor("the second pane", () -> matchList(home) != null && matchList(home).getCount() == 3);
        assertNotNull(home.findViewById(R.id.second_pane).findViewById(R.id.list));
        assertEquals(1, competitionIdSent(home.getSupportFragmentManager().findFragmentById(R.id.second_pane)));
    }

    @Test
    public void oneNTwoBetsAreSentSavedAndShownAgain() throws Exception {
        HomeActivity home = loginToHome("alice", "alice-pass");
        final BetListActivity activity = openBetList(home, "Ligue 1", R.id.list_next, "Journée 11");
        // One pick per row, in row order: res1 for row 0, resN for row 1, res2 for row 2.
        int[] picks = {R.id.res1, R.id.resN, R.id.res2};
        for (int i = 0; i < 3; i++) {
            matchRow(activity, i).findViewById(picks[i]).performClick();
        }
        send(activity);

        // Id 12 is Journée 11 on the server. The picks come back as res1_n2 strings: res1 is
        // stored as "1", resN as "0" and res2 as "2".
        List<JSONObject> bets = storedBets(12);
        assertEquals(3, bets.size());
        assertEquals("1", bets.get(0).getString("res1_n2"));
        assertEquals("0", bets.get(1).getString("res1_n2"));
        assertEquals("2", bets.get(2).getString("res1_n2"));
        // A save both flags the home for a resync and marks list 12 filled in the local list
        // database.
        assertTrue(Globals.resyncHomeNeeded);
        assertEquals(1, new BetListsDbHelper(activity).read(12).get("filled"));

        // Opening the list a second time reloads the saved picks. Each row's radio group comes
        // back checked on the button picked above.
        BetListActivity again = openBetList(home, "Ligue 1", R.id.list_next, "Journée 11");
        for (int i = 0; i < 3; i++) {
            assertEquals(picks[i], ((RadioGroup) matchRow(again, i).findViewById(R.id.radios)).getCheckedRadioButtonId());
        }
    }

    @Test
    public void aFailedSaveIsNotReportedAsSavedByTheNextSync() throws Exception {
        final BetListActivity activity = openBetList(loginToHome("alice", "alice-pass"), "Ligue 1", R.id.list_next, "Journée 11");
        matchRow(activity, 0).findViewById(R.id.res1).performClick();
        // With the server set down, the send fails and an alert dialog replaces the saved toast.
        // The pick is therefore never stored.
        control("config", "{\"down\": true}");
        activity.findViewById(R.id.send_button).performClick();
        waitFor("the failure", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The server is brought back and a plain sync is run. That sync must neither show the
        // saved toast nor find the bet stored, so the failed pick is not reported as saved.
        control("config", "{\"down\": false}");
        ShadowToast.reset();
        activity.betListFragment.syncWithWeb();
        waitFor("the sync", () -> !isShown(activity.findViewById(R.id.waitLayout)));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(storedBets(12).isEmpty());
    }

    @Test
    public void aListLeftBeforeItsReplyComesTakesNoReply() throws Exception {
        HomeActivity home = loginToHome("alice", "alice-pass");
        // From here requests are held instead of answered, so the list's first fetch is captured
        // before any reply.
        List<Runnable> held = holdRequests();
        betListIn(homeRow(home, "Ligue 1"), R.id.list_next, "Journée 11").performClick();
        // The activity is built from the intent the tap started and taken all the way to destroy
        // while its request is still held.
        Robolectric.buildActivity(BetListActivity.class, shadowOf(home).getNextStartedActivity()).setup().pause().stop().destroy();
        assertEquals(1, held.size());
        // The reply is delivered only after the destroy. The test passes if that reply, and the
        // main-thread work it posts, throw nothing.
        held.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exactScoresArePickedInTheScorePicker() throws Exception {
        HomeActivity home = loginToHome("alice", "alice-pass");
        final BetListActivity activity = openBetList(home, "Top 14", R.id.list_next, "Journée 7");
        View row = matchRow(activity, 0);
        // A Top 14 list is bet with exact scores, so each row shows score fields instead of the
        // 1-N-2 radios.
        assertTrue(isShown(row.findViewById(R.id.numbers)));
        assertFalse(isShown(row.findViewById(R.id.radios)));

        row.findViewById(R.id.scoreA).performClick();
        View picker = picker(activity);
        GridView listA = (GridView) picker.findViewById(R.id.listA);
        GridView listB = (GridView) picker.findViewById(R.id.listB);
        // Position 21 in the first grid and position 13 in the second are picked. The picker then
        // shows "21", so the score picked equals the grid position.
        listA.performItemClick(listA.getAdapter().getView(21, null, listA), 21, 21);
        listB.performItemClick(listB.getAdapter().getView(13, null, listB), 13, 13);
        assertEquals("21", text(picker, R.id.scoreA));
        // OK closes the picker. After the looper runs, its grids are gone from the activity and
        // the row holds both scores.
        picker.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.listA));

        assertEquals("21", text(matchRow(activity, 0), R.id.scoreA));
        assertEquals("13", text(matchRow(activity, 0), R.id.scoreB));
        send(activity);
        // Id 23 is Journée 7 of Top 14 on the server. Exact scores are stored as res1 and res2
        // strings.
        JSONObject bet = storedBets(23).get(0);
        assertEquals("21", bet.getString("res1"));
        assertEquals("13", bet.getString("res2"));

        // Re-opened, the picker starts from the saved score.
        BetListActivity again = openBetList(home, "Top 14", R.id.list_next, "Journée 7");
        assertEquals("21", text(matchRow(again, 0), R.id.scoreA));
        matchRow(again, 0).findViewById(R.id.scoreB).performClick();
        assertEquals("13", text(picker(again), R.id.scoreB));
    }

    @Test
    public void aClosedListShowsScoresBetsAndPoints() throws Exception {
        HomeActivity home = loginToHome("alice", "alice-pass");
        BetListActivity activity = openBetList(home, "Ligue 1", R.id.list_prev, "Journée 10");
        assertTrue(isShown(activity.findViewById(R.id.result_infos)));
        assertFalse(isShown(activity.findViewById(R.id.list_open_infos)));
        View screen = activity.findViewById(android.R.id.content);
        // When the list is closed and its matches are over, the close text spans two lines.
        assertEquals("Pari fermé.\nMatchs terminés.", text(screen, R.id.list_close_text));
        assertEquals("+1 pts", text(screen, R.id.list_score));
        assertEquals("48", text(screen, R.id.ranking_num));

        // Each of the three rows shows a final score, the user's bet checked in info_radios, and a
        // match score of "+1 pts" or "0 pts". Counting the "+1 pts" rows must give 1, which
        // matches the "+1 pts" total shown for the list.
        int points = 0;
        for (int i = 0; i < 3; i++) {
            View row = matchRow(activity, i);
            assertFalse(text(row, R.id.scoreA).isEmpty());
            assertTrue(isShown(row.findViewById(R.id.infos)));
            assertFalse(isShown(row.findViewById(R.id.infos_other)));
            View infos = row.findViewById(R.id.infos);
            assertNotEquals(-1, ((RadioGroup) infos.findViewById(R.id.info_radios)).getCheckedRadioButtonId());
            String score = text(infos, R.id.my_score);
            points += score.equals("+1 pts") ? 1 : 0;
            assertTrue(score, score.equals("+1 pts") || score.equals("0 pts"));
            assertTrue(((ImageView) row.findViewById(R.id.logoA)).getDrawable() instanceof BitmapDrawable);
        }
        assertEquals(1, points);
        // Viewing the closed list marks list 11 read in the local database.
        assertEquals(1, new BetListsDbHelper(activity).read(11).get("read"));

        // Journée 4 of Top 14 is closed with its matches still running. Its close text stays on
        // one line and its rows show no score yet.
        BetListActivity running = openBetList(home, "Top 14", R.id.list_next, "Journée 4");
        assertEquals("Pari fermé. Matchs en cours.", text(running.findViewById(android.R.id.content), R.id.list_close_text));
        assertEquals("", text(matchRow(running, 0), R.id.scoreA));
    }

    @Test
    public void theRateUsDialogComesAfterEnoughFilledListsOverEnoughTime() throws Exception {
        HomeActivity home = loginToHome("alice", "alice-pass");
        // The current time in seconds, the unit the timestamps in the prefs database use.
        int now = (int) (System.currentTimeMillis() / 1000);
        BetListsDbHelper lists = new BetListsDbHelper(home);
        // Twelve lists, ids 100 to 111, are marked filled, so the count of filled lists is past
        // what the dialog needs and only time decides.
        for (int id = 100; id < 112; id++) lists.setFilled(id);
        PrefDbHelper prefs = new PrefDbHelper(home);

        // Used for less than three weeks: no dialog.
        prefs.update("first_start_timestamp", Integer.toString(now - Globals.USER_RATE_MIN_USED_TIME + 3600));
        BetListActivity activity = openBetList(home, "Ligue 1", R.id.list_next, "Journée 11");
        matchRow(activity, 0).findViewById(R.id.res1).performClick();
        send(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The first start is now one hour past the minimum. A message time only a minute old still
        // lets the first dialog show.
        prefs.update("first_start_timestamp", Integer.toString(now - Globals.USER_RATE_MIN_USED_TIME - 3600));
        prefs.update("user_rate_msg_time", Integer.toString(now - 60));
        send(activity);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notez WelraRa", shadowOf(dialog).getTitle().toString());
        // The negative button moves user_rate_step to "1" instead of ending the prompts.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", prefs.read("user_rate_step"));

        // The next step waits two weeks.
        ShadowAlertDialog.reset();
        // At step 1, sending again straight away shows nothing.
        send(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Setting the last message time one minute further back than
        // USER_RATE_STEP_RELAUNCH_TIME[1] lets step 1 show the dialog again.
        prefs.update("user_rate_msg_time", Integer.toString(now - Globals.USER_RATE_STEP_RELAUNCH_TIME[1] - 60));
        send(activity);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The positive button records user_rate_done and opens the app's store page through a
        // market URI.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", prefs.read("user_rate_done"));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertTrue(store.getData().toString().startsWith("market://details?id=fr.welrara.www.welrara"));

        ShadowAlertDialog.reset();
        // Once user_rate_done is set, later saves show no dialog.
        send(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
