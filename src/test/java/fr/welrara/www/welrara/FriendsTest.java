/*
 * Exercises the friends screen: the list of friends and invitations, accepting and refusing,
 * searching users and inviting them, and replies that land after their view was left. Helpers open
 * the screen from the home and wait for the first fetch. They render every list row through its
 * adapter to read the section titles and names, and they run a search that returns one row. Some
 * tests hold requests and run them by hand to fix the order between taps, Back, lifecycle changes
 * and replies.
 */
package fr.welrara.www.welrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import fr.welrara.www.welrara.Activities.FriendsActivity;
import fr.welrara.www.welrara.Activities.HomeActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Friends and invitations. */
public class FriendsTest extends AppTest {

    private static FriendsActivity openFriends(HomeActivity home) throws InterruptedException {
        home.findViewById(R.id.show_friends).performClick();
        final FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Waits for both the spinner to hide and at least one row, since a hidden spinner alone
        // could come before the adapter is filled.
        waitFor("the friends", () -> !isShown(friends.findViewById(R.id.waitLayout)) && list(friends, R.id.friend_list).getCount() > 0);
        return friends;
    }

    private static ListView list(FriendsActivity friends, int id) {
        return (ListView) friends.findViewById(id);
    }

    /** Each row of a list as drawn: "section title|name", the title empty where none shows. */
    private static List<String> rows(FriendsActivity friends, int id) {
        ListView list = list(friends, id);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built from the adapter with no convert view rather than taken from the
            // ListView's children, so rows outside the visible area are read too.
            View row = list.getAdapter().getView(i, null, list);
            View title = row.findViewById(R.id.section_title);
            // A row whose title is absent or hidden gives an empty title. "|name" is a row inside
            // a section, while "title|name" is the row heading that section.
            rows.add((title != null && isShown(title) ? text(row, R.id.section_title) : "") + "|" + text(row, R.id.username));
        }
        return rows;
    }

    private static View rowOf(FriendsActivity friends, int id, String name) {
        ListView list = list(friends, id);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.username).equals(name)) return row;
        }
        // Fails the test with the missing name when no row matches.
        throw new AssertionError("no row " + name);
    }

    /** Opens the search from the list and searches "EMM", which finds Emma alone. */
    private static void searchEmm(final FriendsActivity friends) throws InterruptedException {
        friends.findViewById(R.id.add_friend).performClick();
        // Runs the queued switch to the search view, so the pattern field and search button exist
        // before they are used.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) friends.findViewById(R.id.pattern)).setText("EMM");
        friends.findViewById(R.id.search).performClick();
        waitFor("the users found", () -> list(friends, R.id.search_result).getCount() == 1);
    }

    @Test
    public void theListShowsNewInvitationsFriendsAndInvitationsSent() throws Exception {
        FriendsActivity friends = openFriends(loginToHome("alice", "alice-pass"));
        List<String> rows = rows(friends, R.id.friend_list);
        // The first row of each of the three sections carries its heading: friends, new
        // invitations, then invitations sent.
        assertTrue(rows.toString(), rows.contains("Amis|Bob"));
        assertTrue(rows.toString(), rows.contains("Nouvelles invitations|chloe"));
        assertTrue(rows.toString(), rows.contains("Invitations en cours|Dédé"));
        assertTrue(isShown(rowOf(friends, R.id.friend_list, "chloe").findViewById(R.id.accept)));
        assertFalse(isShown(rowOf(friends, R.id.friend_list, "Bob").findViewById(R.id.accept)));
    }

    @Test
    public void acceptingAndRefusingAnInvitationUpdateTheList() throws Exception {
        // Before the screen opens, a call made with another user's token adds that user to user
        // 1's list, which gives the row refused below.
        api("/xapi/betlists", "access_token=" + tokenOf("emma", "emma-pass") + "&action=11&friend_action=0&user_id=1");
        final FriendsActivity friends = openFriends(loginToHome("alice", "alice-pass"));

        // Accepting flags the home for a resync at once, before any reply. Once the reply comes,
        // the accepted user appears as a plain row inside the friends section.
        rowOf(friends, R.id.friend_list, "chloe").findViewById(R.id.accept).performClick();
        assertTrue(Globals.resyncHomeNeeded);
        waitFor("chloe among friends", () -> rows(friends, R.id.friend_list).contains("|chloe"));
        waitFor("the list", () -> !isShown(friends.findViewById(R.id.waitLayout)));

        // Cancel on the other row removes it once its reply comes.
        rowOf(friends, R.id.friend_list, "Emma").findViewById(R.id.cancel).performClick();
        waitFor("emma gone", () -> !rows(friends, R.id.friend_list).toString().contains("Emma"));

        // The server then pairs users 1 and 3 as friends and keeps only the invitation from 1 to
        // 4.
        JSONArray pairs = control("state", null).getJSONArray("friends");
        assertTrue(pairs.toString().contains("[1,3]"));
        assertEquals("[[1,4]]", control("state", null).getJSONArray("invitations").toString());
    }

    @Test
    public void aSearchByNameInvitesAndTheListShowsTheInvitationSent() throws Exception {
        final FriendsActivity friends = openFriends(loginToHome("alice", "alice-pass"));
        searchEmm(friends);
        View emma = rowOf(friends, R.id.search_result, "Emma");
        emma.findViewById(R.id.bt_invite).performClick();
        waitFor("the invitation", () -> "Invitation envoyée".equals(ShadowToast.getTextOfLatestToast()));
        // The invite marks the friends list for a refetch, and the server now holds an invitation
        // from 1 to 5.
        assertTrue(friends.friendsListResyncNeeded);
        assertTrue(control("state", null).getJSONArray("invitations").toString().contains("[1,5]"));

        friends.onBackPressed();
        // Back returns to the list. The list view may be absent until then, so the wait checks for
        // null before reading rows. The refetch clears the mark.
        waitFor("the list fetched again", () -> list(friends, R.id.friend_list) != null
                && rows(friends, R.id.friend_list).contains("|Emma"));
        assertFalse(friends.friendsListResyncNeeded);
    }

    @Test
    public void repliesThatComeAfterTheSearchIsLeftStillEndTheWaitAndMarkTheList() throws Exception {
        final FriendsActivity friends = openFriends(loginToHome("alice", "alice-pass"));
        searchEmm(friends);

        // An invitation and a second search, whose requests run only once Back has left the search.
        List<Runnable> held = holdRequests();
        rowOf(friends, R.id.search_result, "Emma").findViewById(R.id.bt_invite).performClick();
        friends.findViewById(R.id.search).performClick();
        friends.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        for (Runnable request : held) request.run();
        waitFor("the invitation", () -> "Invitation envoyée".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the end of the wait", () -> !isShown(friends.findViewById(R.id.waitLayout)));
        assertTrue(friends.friendsListResyncNeeded);
    }

    @Test
    public void anAcceptAnsweredOnceTheFriendsAreLeftStillFetchesTheList() throws Exception {
        HomeActivity home = loginToHome("alice", "alice-pass");
        home.findViewById(R.id.show_friends).performClick();
        ActivityController<FriendsActivity> controller = Robolectric.buildActivity(FriendsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        final FriendsActivity friends = controller.get();
        waitFor("the friends", () -> list(friends, R.id.friend_list).getCount() > 0);

        // The accept's requests are held until the activity is destroyed, then run in order. The
        // server must still record users 1 and 3 as friends.
        List<Runnable> held = holdRequests();
        rowOf(friends, R.id.friend_list, "chloe").findViewById(R.id.accept).performClick();
        controller.pause().stop().destroy();
        held.get(0).run();
        held.get(1).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(control("state", null).getJSONArray("friends").toString().contains("[1,3]"));
    }

    @Test
    public void withoutFriendsTheAddFriendShortcutShowsAndOpensTheFriends() throws Exception {
        HomeActivity home = loginToHome("chloe", "chloe-pass");
        // This user has no friends, so each competition row shows the add-friend shortcut, and
        // tapping it starts FriendsActivity.
        assertEquals(0, Globals.friends_number);
        View add = homeRow(home, "Ligue 1").findViewById(R.id.friends_ranking_add);
        assertTrue(isShown(add));
        add.performClick();
        assertEquals(FriendsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
