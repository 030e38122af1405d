/*
 * Checks the ranking screen ClassementActivity for a competition and for a bet list, each in a
 * full and a friends-only version. Rankings load in pages of 30, and the list shows a loading row
 * as header or footer while more rows exist on that side. The helpers count rows without those
 * loading rows, find a row by user id, and drive onScroll until an end is reached. started builds
 * the ranking from the intent the clicked screen launched, so each test clicks first and then
 * works on the new activity.
 */
package fr.welrara.www.welrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import fr.welrara.www.welrara.Activities.BetListActivity;
import fr.welrara.www.welrara.Activities.ClassementActivity;
import fr.welrara.www.welrara.Activities.HomeActivity;
import fr.welrara.www.welrara.Entities.Entity_UserBets;
import fr.welrara.www.welrara.Fragments.BetListClassementFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/** The rankings of a bet list and of a competition, paged by 30. */
public class RankingTest extends AppTest {

    /**
     * The fragment's root view is the ListView that list() casts, so both helpers rely on that
     * layout shape.
     */
    private static BetListClassementFragment fragment(ClassementActivity activity) {
        return (BetListClassementFragment) activity.getFragmentManager().findFragmentById(R.id.betlist_classement);
    }

    private static ListView list(ClassementActivity activity) {
        return (ListView) fragment(activity).getView();
    }

    /** The ranking rows held, header and footer left out. */
    private static int rows(ClassementActivity activity) {
        ListView list = list(activity);
        // Example: 30 rows under one loading header and no footer give getCount 31, minus 1
        // header, so 30 rows.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static Entity_UserBets row(ClassementActivity activity, int index) {
        ListView list = list(activity);
        // Adapter positions include the header, so the row index is shifted by the header count.
        return (Entity_UserBets) list.getItemAtPosition(index + list.getHeaderViewsCount());
    }

    /**
     * Scrolls to the top (up) or the bottom (down), as ListView reports it, until that end's
     * loading row has gone; the rows are then the whole ranking, in order.
     */
    private static void scrollToEnd(final ClassementActivity activity, boolean up) throws InterruptedException {
        // Capped at 5 passes; 74 rows in pages of 30 need at most 3 pages, so the cap only limits
        // passes if a loading row never goes.
        for (int pages = 0; pages < 5; pages++) {
            final ListView list = list(activity);
            // Stops once the loading row on the chosen side is gone.
            if ((up ? list.getHeaderViewsCount() : list.getFooterViewsCount()) == 0) break;
            final int before = rows(activity);
            int total = list.getCount();
            // Calls onScroll directly with 5 visible items, the first at 0 for the top or at total
            // - 5 for the bottom, e.g. total 31 gives 26, the last five rows; then waits until the
            // row count grows.
            fragment(activity).onScroll(list, up ? 0 : total - 5, 5, total);
            waitFor("a page", () -> rows(activity) > before);
        }
        // After paging, positions must rise by exactly one from row to row, which checks that
        // pages were joined in order without gaps or duplicates.
        for (int i = 1; i < rows(activity); i++) {
            assertEquals(row(activity, i - 1).pos + 1, row(activity, i).pos);
        }
    }

    private static ClassementActivity started(Activity from) throws InterruptedException {
        final ShadowActivity shadow = shadowOf(from);
        // The intent is only peeked, not taken, so the same launch can be built again later, as
        // the bet list test does.
        waitFor("the ranking", () -> shadow.peekNextStartedActivity() != null);
        Intent intent = shadow.peekNextStartedActivity();
        return Robolectric.buildActivity(ClassementActivity.class, intent).setup().get();
    }

    @Test
    public void competitionRankingOpensOnTheUsersPageAndPagesUp() throws Exception {
        HomeActivity home = loginToHome("alice", "alice-pass");
        homeRow(home, "Ligue 1").findViewById(R.id.ranking_layout).performClick();
        ClassementActivity activity = started(home);
        // The competition ranking hides the header that the bet list ranking shows.
        assertFalse(isShown(activity.findViewById(R.id.header_activity_classement)));

        // alice is 61st of 74: it opens on page 3, the last, so only the top loading row remains.
        assertEquals(61, positionOf(activity, 1));
        // With 30 per page, position 61 falls in page 3 (61 to 74), the last page, hence no
        // footer.
        assertEquals(3, row(activity, indexOf(activity, 1)).page);
        assertEquals(0, list(activity).getFooterViewsCount());
        ListView list = list(activity);
        // The user's own row is built through the adapter and must carry the selected background
        // color.
        View mine = list.getAdapter().getView(list.getHeaderViewsCount() + indexOf(activity, 1), null, list);
        assertEquals(activity.getResources().getColor(R.color.classement_item_selected), ((ColorDrawable) mine.getBackground()).getColor());

        // Paging up loads pages 2 and 1, giving all 74 rows starting at position 1 with no header
        // left.
        scrollToEnd(activity, true);
        assertEquals(74, rows(activity));
        assertEquals(1, row(activity, 0).pos);
        assertEquals(0, list(activity).getHeaderViewsCount());
    }

    @Test
    public void competitionFriendsRankingHoldsTheUserAndFriends() throws Exception {
        HomeActivity home = loginToHome("alice", "alice-pass");
        homeRow(home, "Ligue 1").findViewById(R.id.friends_ranking).performClick();
        ClassementActivity activity = started(home);
        // Two rows and no loading rows: the friends ranking holds only the user and one friend and
        // needs no paging.
        assertEquals(2, rows(activity));
        assertEquals(0, list(activity).getHeaderViewsCount() + list(activity).getFooterViewsCount());
        assertEquals("Alice", row(activity, 0).username);
        assertEquals("Bob", row(activity, 1).username);
    }

    @Test
    public void betListRankingPagesBothWaysAndAPickedUsersBetsShowBesideOnesOwn() throws Exception {
        HomeActivity home = loginToHome("alice", "alice-pass");
        BetListActivity betList = openBetList(home, "Ligue 1", R.id.list_prev, "Journée 10");
        // Requests are held so that the page above stays on its way while its loading row is
        // tapped.
        holdRequests();
        betList.findViewById(R.id.ranking_layout).performClick();
        ClassementActivity activity = started(betList);
        assertTrue(isShown(activity.findViewById(R.id.header_activity_classement)));

        // alice is 48th of 74: it opens on page 2, under a loading row.
        assertEquals(48, positionOf(activity, 1));
        // With 30 per page, position 48 lies in page 2 (31 to 60).
        assertEquals(2, row(activity, indexOf(activity, 1)).page);
        ListView list = list(activity);

        // A tap on that loading row picks nobody, while the page above it is still on its way.
        list.scrollListBy(-1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getFirstVisiblePosition());
        // Touches the middle of the first child, the loading row, with down and up events 50 ms
        // apart, then lets a second pass; the activity must not finish, since a loading row picks
        // nobody.
        int y = list.getChildAt(0).getHeight() / 2;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.isFinishing());
        // Resetting the AsyncTask executor override lets later requests run normally again.
        ShadowPausedAsyncTask.overrideExecutor(null);

        int mine = list.getHeaderViewsCount() + indexOf(activity, 1);
        // Picking one's own row sets a result holding the user's bet entry, user id 1.
        list.performItemClick(list.getAdapter().getView(mine, null, list), mine, mine);
        assertEquals(1, ((Entity_UserBets) shadowOf(activity).getResultIntent().getParcelableExtra("userbet")).id_user);

        // Builds a second ranking from the same peeked intent.
        activity = started(betList);
        scrollToEnd(activity, false);
        assertEquals(0, list(activity).getFooterViewsCount());
        // Paging down and then up loads every page, 74 rows with neither loading row left.
        scrollToEnd(activity, true);
        assertEquals(74, rows(activity));
        assertEquals(0, list(activity).getHeaderViewsCount());

        // Picking the leader returns their bets to the bet list.
        list = list(activity);
        Entity_UserBets leader = row(activity, 0);
        // With no header left, adapter position 0 is the leader's row.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(leader.id_user, ((Entity_UserBets) result.getParcelableExtra("userbet")).id_user);

        // Delivers the ranking's result to the bet list as if the activity started for a result
        // had returned; the first match row must then show the picked user's bets under their name
        // beside the user's own.
        ShadowActivity.IntentForResult request = shadowOf(betList).getNextStartedActivityForResult();
        shadowOf(betList).receiveResult(request.intent, Activity.RESULT_OK, result);
        View row = matchRow(betList, 0);
        assertTrue(isShown(row.findViewById(R.id.infos_other)));
        assertEquals(leader.username, text(row.findViewById(R.id.infos_other), R.id.info_label));
        assertTrue(isShown(row.findViewById(R.id.infos)));
    }

    @Test
    public void betListFriendsRankingPagesOnlyAmongFriends() throws Exception {
        HomeActivity home = loginToHome("alice", "alice-pass");
        BetListActivity betList = openBetList(home, "Ligue 1", R.id.list_prev, "Journée 10");
        betList.findViewById(R.id.friends_ranking).performClick();
        ClassementActivity activity = started(betList);
        // Even after scrolling down, the friends ranking stays at two rows with no loading rows.
        scrollToEnd(activity, false);
        assertEquals(2, rows(activity));
        assertEquals(0, list(activity).getHeaderViewsCount() + list(activity).getFooterViewsCount());
    }

    /** The position shown for the user id's row. */
    private static int positionOf(ClassementActivity activity, int userId) {
        return row(activity, indexOf(activity, userId)).pos;
    }

    /**
     * Scans the held rows in order and returns the first index whose user id matches, failing the
     * test if none does.
     */
    private static int indexOf(ClassementActivity activity, int userId) {
        for (int i = 0; i < rows(activity); i++) {
            if (row(activity, i).id_user == userId) return i;
        }
        throw new AssertionError("no row for user " + userId);
    }
}
