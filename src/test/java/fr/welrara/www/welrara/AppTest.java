package fr.welrara.www.welrara;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.welrara.www.welrara.Activities.BetListActivity;
import fr.welrara.www.welrara.Activities.HomeActivity;
import fr.welrara.www.welrara.Activities.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** Runs the app under Robolectric against the server stand-in of stubs/, reset before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void resetStandIn() throws Exception {
        // The stand-in starts beside the test JVM: give it a moment the first time.
        for (int tries = 0; ; tries++) {
            try {
                control("reset", "{}");
                break;
            } catch (java.net.ConnectException e) {
                if (tries == 50) throw e;
                Thread.sleep(200);
            }
        }
        Globals.resyncHomeNeeded = false;
        Globals.newAppReleaseNotified = false;
        Globals.alarmStarted = false;
        Globals.user_id = 0;
        Globals.friends_number = 0;
        Globals.server_time_shift = 0;
        Globals.lastAppRelease = 0;
        Globals.androidMinVersion = 0;
    }

    /** POSTs body to the stand-in's control route, or GETs it when body is null. */
    public static JSONObject control(String route, String body) throws Exception {
        return send("http://www.app-host.example/_stub/" + route, body);
    }

    /** Another user's request, sent straight to the stand-in as the app would (form, over https). */
    public static JSONObject api(String path, String form) throws Exception {
        return send("https://www.app-host.example" + path, form);
    }

    private static JSONObject send(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        try (InputStream in = conn.getInputStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    public static String tokenOf(String user, String pass) throws Exception {
        return api("/oauth/v2/token", "grant_type=password&client_id=" + Globals.OAUTH_CLIENT_ID + "&client_secret="
                + Globals.SECRET_ID + "&username=" + user + "&password=" + pass).getString("access_token");
    }

    /** Lets the background requests and the main looper run until done is true. */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Fills the login form of the launch screen and sends it. */
    public static void typeLogin(MainActivity main, String user, String pass) {
        ((EditText) main.findViewById(R.id.login_user)).setText(user);
        ((EditText) main.findViewById(R.id.login_pass)).setText(pass);
        main.findViewById(R.id.login_button).performClick();
    }

    /** Logs in from the launcher activity as a new user would, and opens the home it starts. */
    public static HomeActivity loginToHome(String user, String pass) throws InterruptedException {
        return openHome(user, pass).get();
    }

    public static ActivityController<HomeActivity> openHome(String user, String pass) throws InterruptedException {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        typeLogin(main, user, pass);
        waitFor("home", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent.getParcelableArrayListExtra("bet_lists"));
        return Robolectric.buildActivity(HomeActivity.class, intent).setup();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The home row (one per competition, or the Hot list) titled title, as its adapter draws it. */
    public static View homeRow(HomeActivity home, String title) {
        ListView list = (ListView) home.getFragmentManager().findFragmentById(R.id.betlists_list).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(text(row, R.id.competition_title))) return row;
        }
        throw new AssertionError("no home row " + title);
    }

    /** The bet list named name in a section (R.id.list_next or R.id.list_prev) of a home row. */
    public static View betListIn(View row, int section, String name) {
        ViewGroup layout = (ViewGroup) row.findViewById(section);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (name.equals(text(layout.getChildAt(i), R.id.betlist_name))) return layout.getChildAt(i);
        }
        return null;
    }

    /** Taps a bet list on the home (phone) and opens the BetListActivity it starts. */
    public static BetListActivity openBetList(HomeActivity home, String competition, int section, String name) throws InterruptedException {
        betListIn(homeRow(home, competition), section, name).performClick();
        final BetListActivity activity = Robolectric.buildActivity(BetListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor("the bet list", () -> matchList(activity) != null && matchList(activity).getCount() > 0);
        return activity;
    }

    public static ListView matchList(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        return list == null || list.getAdapter() == null ? null : list;
    }

    /** A match row of an open bet list, as its adapter draws it. */
    public static View matchRow(Activity activity, int position) {
        ListView list = matchList(activity);
        return list.getAdapter().getView(position, null, list);
    }

    public static int drawableId(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Requests started from now on wait in the list returned, until the test runs them. */
    public static List<Runnable> holdRequests() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Visible, and so is each parent it has. */
    public static boolean isShown(View view) {
        return view != null && view.getVisibility() == View.VISIBLE
                && (!(view.getParent() instanceof View) || isShown((View) view.getParent()));
    }
}
