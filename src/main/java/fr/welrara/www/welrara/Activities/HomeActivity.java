/*
 * Home screen shown after login. It lists the user's bet lists and competition rankings in a
 * GlobalListsFragment, filled first from the launching intent and then from server syncs. A tapped
 * list opens in a second pane when the multipanes resource is true, otherwise in BetListActivity.
 * Each sync runs through the inner MyActivityNetworkManager, whose result handler rebuilds the
 * betListDetails lookup table and refills the list; onBetListSelected reads that table, so it must
 * be rebuilt whenever the list changes. timeNextRefresh holds a minute count that onSyncTick
 * compares with the clock to decide when to sync again. onCreate also checks the installed version
 * against Globals minimums, schedules a repeating AlarmReceiver broadcast and wires the friends
 * button.
 */
package fr.welrara.www.welrara.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fr.welrara.www.welrara.AlarmReceiver;
import fr.welrara.www.welrara.Entities.Entity_BetList;
import fr.welrara.www.welrara.Entities.Entity_Classement;
import fr.welrara.www.welrara.Fragments.BetListFragment;
import fr.welrara.www.welrara.Fragments.GlobalListsFragment;
import fr.welrara.www.welrara.Fragments.ScorePickerFragment;
import fr.welrara.www.welrara.Globals;
import fr.welrara.www.welrara.NetWork.MyNetworkManager;
import fr.welrara.www.welrara.Preferences.SharedPref;
import fr.welrara.www.welrara.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

public class HomeActivity extends ActivityTemplate
        implements GlobalListsFragment.OnFragmentInteractionListener,
        BetListFragment.OnFragmentInteractionListener,
        ScorePickerFragment.OnFragmentInteractionListener {

    /**
     * Broadcast to AlarmReceiver; it is built in onCreate before startAlarm passes it to
     * setRepeating.
     */
    private PendingIntent pendingIntent;
    private AlarmManager manager;

    private GlobalListsFragment betlistsFragmentNext;
    /**
     * Maps a bet list id to a three-item list indexed by COMPETION_NAME, BETLIST_NAME and
     * COMPETION_ID; filled by generate_betlist_details_table and read by onBetListSelected to
     * build the extras or fragment arguments.
     */
    private Hashtable<Integer, ArrayList> betListDetails;

    /**
     * Target time in whole minutes since the epoch; a sync is due once the current minute count
     * reaches it. Example: started at minute 28000000 with MAX_REFRESH_TIME 5, the target is
     * 28000005.
     */
    private int timeNextRefresh;

    /**
     * Remembered from the last ranking click, because the ranking response reaches showClassement
     * without them.
     */
    private int lastCompetionIdClicked = 0;
    private int lastCompetionModeFriend = 0;

    private Boolean is_multipanes = false;

    private android.support.v7.widget.Toolbar toolbar;
    // Header
    private View home_header_normal;
    private View home_header_scroll;

    // Animation duration
    private int mShortAnimationDuration;

    // Fragment pane container
    BetListFragment betListFragment;

    // Index des détails d'une liste de paris
    private final static int COMPETION_NAME = 0;
    /**
     * The three indexes must stay 0, 1, 2 in this order: generate_betlist_details_table inserts
     * with add(index, ...), which throws if an index is past the list's current size.
     */
    private final static int BETLIST_NAME = 1;
    private final static int COMPETION_ID = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both flags are set before super.onCreate, so they already hold while the base class's
        // onCreate runs.
        isMainActivity = true;
        is_multipanes = getResources().getBoolean(R.bool.multipanes);
        super.onCreate(savedInstanceState);
        //
        //  Affichage XML
        //
        if (is_multipanes) {
            // Orientation is locked per layout, so the single-pane layout is never shown in
            // landscape and the two-pane one never in portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.activity_home_milti_panes);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_home);
        }

        // Toolbar initialisation
        toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        getSupportActionBar().setLogo(R.drawable.logo_title);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Normal header VS scroll header
        home_header_normal = findViewById(R.id.home_header_normal);
        home_header_scroll = findViewById(R.id.home_header_scroll);
        // Only the normal header is visible at start; onListScrollStateChange later swaps the two
        // with crossfade.
        home_header_scroll.setVisibility(View.GONE);

        // Animation duration
        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        //
        //  Synchro du timeShift
        //
        if (!getIntent().hasExtra("server_time_shift")) {
            // MainActivity always sends server_time_shift after a login, so this immediate sync
            // only runs when the activity is started without that extra. Its step of
            // timeNextRefresh is overwritten a few lines below.
            syncWithWeb();
        }
        //
        //  Initialisation des listes
        //
        betlistsFragmentNext = (GlobalListsFragment) getFragmentManager().findFragmentById(R.id.betlists_list);
        // The login data fills the list at once, before any network result arrives.
        betlistsFragmentNext.clearFill(getIntent().getParcelableArrayListExtra("bet_lists"),
                getIntent().getParcelableArrayListExtra("competitions_classement_lists"));


        updateHeaderFriendIcon(getIntent().getIntExtra("friends_invite_opened", 0));

        // Lancement de la synchro en arrière plan
        startBackgroundSyncThread();

        //generate table of bet_list details
        generate_betlist_details_table(getIntent().getParcelableArrayListExtra("bet_lists"));
        //Synro next refresh

        timeNextRefresh = (int) (System.currentTimeMillis() / 60000) + Globals.MAX_REFRESH_TIME;

        //
        // Control version du programme
        //
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            // Two tiers: below androidMinVersion the app is blocked by a dialog that cannot be
            // closed; below lastAppRelease an optional update is offered, at most once per process
            // because newAppReleaseNotified is a static flag.
            if (pInfo.versionCode < Globals.androidMinVersion) {
                //On force l'utilisateur à mettre à jour son app

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Mise à jour obligatoire");
                builder.setMessage("WelraRa doit être mis à jour. Cliquez sur OK afin d'être rediriger vers le Google Play Store. Puis cliquez sur le bouton 'installer'.");
                // Neither Back nor a touch outside closes it.
                builder.setCancelable(false);
                // The empty listener still makes the builder create the positive button; the
                // button's click handling is replaced after show().
                builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

                final AlertDialog dialog = builder.create();
                dialog.show();
                // Le bouton redirige vers le store sans fermer la boite de dialogue
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // getButton only returns the button once show() has built the dialog's views,
                // which is why this runs after show.
                b.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View v) {
                        // Always false, so the store opens while the dialog stays up and the app
                        // is still blocked when the user comes back.
                        Boolean wantToCloseDialog = false;

                        final String appPackageName = getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }

                        if (wantToCloseDialog)
                            dialog.dismiss();
                    }
                });

            } else if (pInfo.versionCode < Globals.lastAppRelease && ! Globals.newAppReleaseNotified) {
                //On informe l'utilisateur avec un message qu'il peut mettre à jour ou non...

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Mise à jour disponible");
                builder.setMessage("Une nouvelle version de WelraRa est disponible. Souhaitez-vous l'installer maintenant ?");
                builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        final String appPackageName = getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                });
                builder.setNegativeButton("Plus tard", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });


                AlertDialog dialog = builder.create();
                dialog.show();

                // Set after showing, so reopening this activity in the same process does not offer
                // the update again.
                Globals.newAppReleaseNotified = true;
            }


        } catch (PackageManager.NameNotFoundException e) {
            // Not expected for the app's own package name; the version check is then skipped and
            // startup continues.
            e.printStackTrace();

        }

        //
        //  Reveil
        //
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each onCreate,
        // and AlarmManager replaces an alarm set with a matching PendingIntent, so repeated
        // launches do not stack alarms.
        pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        startAlarm();
        Globals.alarmStarted = true;


        //
        // Redirection vers la page des amis
        //
        ImageView bt_show_friends = (ImageView) findViewById(R.id.show_friends);
        bt_show_friends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), FriendsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Fades in to full opacity and out to transparent together over mShortAnimationDuration, then
     * removes out from layout with GONE; calling it with the views swapped reverses the swap.
     */
    private void crossfade(final View in, final View out) {

        // Set the content view to 0% opacity but visible, so that it is visible
        // (but fully transparent) during the animation.
        in.setAlpha(0f);
        in.setVisibility(View.VISIBLE);

        // Animate the content view to 100% opacity, and clear any animation
        // listener set on the view.
        in.animate()
                .alpha(1f)
                .setDuration(mShortAnimationDuration)
                .setListener(null);

        // Animate the loading view to 0% opacity. After the animation ends,
        // set its visibility to GONE as an optimization step (it won't
        // participate in layout passes, etc.)
        out.animate()
                .alpha(0f)
                .setDuration(mShortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        out.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Rebuilds the table from scratch, so lists no longer sent disappear and a repeated id keeps
     * its last entry. Each item must be an Entity_BetList with a non-null competition, and a null
     * list throws on size().
     */
    private void generate_betlist_details_table(ArrayList bet_lists) {
        this.betListDetails = new Hashtable<>();
        int max = bet_lists.size();
        for (int i = 0; i < max; i++) {
            ArrayList bet = new ArrayList();
            bet.add(COMPETION_NAME, ((Entity_BetList) bet_lists.get(i)).competition.name);
            bet.add(BETLIST_NAME, ((Entity_BetList) bet_lists.get(i)).name);
            bet.add(COMPETION_ID, ((Entity_BetList) bet_lists.get(i)).competition.id);
            betListDetails.put(((Entity_BetList) bet_lists.get(i)).id, bet);

        }
    }

    public void startAlarm() {

        // Reads the pendingIntent field, so onCreate must build it before calling this.
        manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // One hour, as BootAlarmReceiver repeats it. ELAPSED_REALTIME_WAKEUP measures on the
        // since-boot clock and wakes the device, so the first alarm is an hour from now.
        int interval = Globals.NOTIFICATION_REFRESH_TIME;

        manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pendingIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the list on every return to the screen, even when no sync follows.
        betlistsFragmentNext.refreshView();

        // The flag is consumed here: cleared before syncing so a later onResume does not repeat
        // the sync, and the waiting view stays until the result handler calls hideWaiting.
        if (Globals.resyncHomeNeeded) {
            Log.d("mydebug", "resyncHomeNeeded");
            Globals.resyncHomeNeeded = false;
            showWaiting(false, Gravity.CENTER, "Actualisation de la liste");
            syncWithWeb();
        } else {
            // Otherwise only a sync that is already due runs.
            onSyncTick();
        }

        //Lecture de l'heure du premier lancement
        SharedPref pref = new SharedPref(getApplicationContext());
        pref.read("first_start_timestamp", Integer.toString((int) (System.currentTimeMillis() / 1000)));
    }

    @Override
    protected void onSyncTick() {
        Log.d("mydebug", "TICK : " + Integer.toString((int) (System.currentTimeMillis() / 60000)) + " - " + timeNextRefresh);
        betlistsFragmentNext.refreshView();

        // Both sides are whole minutes; at minute 28000005 with target 28000005 a sync starts.
        if ((int) (System.currentTimeMillis() / 60000) >= timeNextRefresh) {
            syncWithWeb();
        }
    }

    private void syncWithWeb() {
        // Moves the target on by one period from its previous value, not from the current minute:
        // target 28000005 with MAX_REFRESH_TIME 5 becomes 28000010 whatever the clock says.
        timeNextRefresh += Globals.MAX_REFRESH_TIME;
        MyActivityNetworkManager mAuthTask = new MyActivityNetworkManager(this);
        // Mode 11 carries no arguments; its response falls to the default branch of
        // onPostExecute_API, which refills the list.
        mAuthTask.execute(11, null);
        Log.d("mydebug", "syncWithWeb");
    }

    private void updateHeaderFriendIcon(int friends_invite_opened) {

        TextView show_friends_invite = (TextView) findViewById(R.id.show_friends_invite);
        // Zero or a negative count hides the badge; a positive one shows the number.
        if (friends_invite_opened > 0) {
            show_friends_invite.setVisibility(View.VISIBLE);
            show_friends_invite.setText(Integer.toString(friends_invite_opened));

        } else {
            show_friends_invite.setVisibility(View.GONE);
        }

    }

    @Override
    public void onBetListSelected(int bet_id) {

        // bet_id must be a key of betListDetails, which holds the lists from the launch intent or
        // the latest sync, otherwise get returns null. In two-pane mode the list opens as a
        // fragment in second_pane, kept on the back stack so Back restores the previous pane;
        // otherwise BetListActivity gets the same four values.
        if (is_multipanes) {
            Bundle args = new Bundle();
            args.putInt("bet_id", bet_id);
            args.putString("competition_name", (String) betListDetails.get(bet_id).get(COMPETION_NAME));
            args.putString("bet_list_name", (String) betListDetails.get(bet_id).get(BETLIST_NAME));
            args.putInt("competition_id", (int) betListDetails.get(bet_id).get(COMPETION_ID));

            // Kept in the field so onScoreChange can forward score edits to it.
            betListFragment = BetListFragment.newInstance(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.replace(R.id.second_pane, betListFragment);
            transaction.addToBackStack(null);

            // Commit the transaction
            transaction.commit();

        } else {

            Intent intent = new Intent(this, BetListActivity.class);
            intent.putExtra("bet_id", bet_id);
            intent.putExtra("competition_name", (String) betListDetails.get(bet_id).get(COMPETION_NAME));
            intent.putExtra("bet_list_name", (String) betListDetails.get(bet_id).get(BETLIST_NAME));
            intent.putExtra("competition_id", (Integer) betListDetails.get(bet_id).get(COMPETION_ID));
            startActivity(intent);
        }

    }

    @Override
    public void onConnexionFailed(int result) {
        connexionFailed(result);
    }

    @Override
    public void onBetListInfoChange(Hashtable args) {

    }

    @Override
    public void onStartBackgroundSyncThread() {

    }


    @Override
    public void onOpenScorePicker(Hashtable bet_match) {


        // Covers the whole content area through the framework fragment manager, not the support
        // one used for the bet list pane; it goes on the back stack so Back closes it.
        ScorePickerFragment scorePickerFragment = new ScorePickerFragment();
        Bundle args = new Bundle();
        // Hashtable implements Serializable, so this cast holds for any Hashtable.
        args.putSerializable("bet_match", (Serializable) bet_match);
        scorePickerFragment.setArguments(args);

        getFragmentManager().beginTransaction().replace(android.R.id.content, scorePickerFragment).addToBackStack(null).commit();

    }

    @Override
    public void onScoreChange(Hashtable bet_match) {
        // betListFragment is only set in two-pane mode after a list was opened; otherwise the
        // score change is dropped here.
        if (betListFragment != null)
            betListFragment.onScoreChange(bet_match);
    }

    @Override
    protected void retryConnexion() {
        syncWithWeb();
    }

    @Override
    public void onCompetitionRankingClick(int competition_id, int mode) {
        // Stored for showClassement, which runs when the mode 15 response arrives; a second click
        // before then overwrites them.
        lastCompetionIdClicked = competition_id;
        lastCompetionModeFriend = mode;

        Hashtable args = new Hashtable();
        args.put("competition_id", Integer.toString(competition_id));
        args.put("mode", Integer.toString(mode));

        // Hidden again in showClassement once the ranking screen has been started.
        showWaiting(false, Gravity.CENTER, "");
        MyActivityNetworkManager mAuthTask = new MyActivityNetworkManager(this);
        mAuthTask.execute(15, args);
        Log.d("mydebug", "syncCompetitionClassement");
    }

    @Override
    public void onListScrollStateChange(int state) {
        // Idle brings the normal header back and touch scrolling shows the scroll header; a fling
        // changes nothing, so the header chosen at touch stays.
        switch (state) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                crossfade(home_header_normal, home_header_scroll);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                crossfade(home_header_scroll, home_header_normal);
                break;
            default:
                break;
        }
    }

    public void showClassement(Entity_Classement classement, ArrayList classement_list) {
        Intent intent = new Intent(this, ClassementActivity.class);
        intent.putExtra("list", classement_list);
        intent.putExtra("mode", ClassementActivity.MODE_COMPETITION);
        intent.putExtra("competition_id", lastCompetionIdClicked);
        intent.putExtra("classement", classement);
        intent.putExtra("modeFriend", lastCompetionModeFriend);
        startActivity(intent);
        hideWaiting();
    }


    /**
     * Inner, non-static class so its callbacks can reach the activity's list fragment, table and
     * dialogs directly; mode, responseObject and context come from MyNetworkManager.
     */
    public class MyActivityNetworkManager extends MyNetworkManager {

        private String acess_token;
        private String refresh_token;
        private int expires_in;

        public MyActivityNetworkManager(Context _context) {
            super(_context);
        }

        @Override
        protected void onDoInBackgroundFail() {
            // Both a background failure and a cancellation report code 0, while onPostExecuteFail
            // passes its result code on.
            connexionFailed(0);
        }

        @Override
        protected void onPostExecute_API(int result) {

            // mode is the first value passed to execute: 15 is a ranking request, and anything
            // else, including the 11 from syncWithWeb, is handled as a full home refresh.
            switch (mode) {
                case 15:
                    Entity_Classement classement = (Entity_Classement) responseObject.get("classement");
                    ArrayList classement_list = (ArrayList) responseObject.get("classement_list");

                    showClassement(classement, classement_list);
                    break;
                // Si aucun des modes ci-dessus, c'est une mise à jour background
                default:
                    // Casting the Object to int unboxes an Integer, so a missing key throws
                    // NullPointerException.
                    Globals.server_time_shift = (int) responseObject.get("server_time_shift");
                    // Update de la fragment list
                    generate_betlist_details_table((ArrayList) responseObject.get("bet_lists"));
                    // The table was rebuilt just above, before refilling, so a tap on a newly
                    // listed bet list finds its details.
                    betlistsFragmentNext.clearFill((ArrayList) responseObject.get("bet_lists"),
                            (ArrayList) responseObject.get("competitions_classement_lists"));

                    // Mise à jour du compteur d'invitations d'amis
                    updateHeaderFriendIcon((int) responseObject.get("friends_invite_opened"));

                    // Hides the waiting view shown by onResume when a resync was forced.
                    hideWaiting();
                    break;
            }


        }

        @Override
        protected void onMaintenance() {
            // Uses the context given to the constructor, here this activity; the waiting view is
            // left as it is.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Serveur en cours de maintenance");
            builder.setMessage("Le serveur est en cours de maintenance.\n" +
                    "Nous vous prions de nous excuser pour la gêne occasionnée.");
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        protected void onPostExecuteFail(int result) {
            connexionFailed(result);
        }


        @Override
        protected void onCancelled() {
            connexionFailed(0);
        }

    }
}
