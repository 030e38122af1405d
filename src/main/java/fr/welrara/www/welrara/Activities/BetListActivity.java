/*
 * Screen for one bet list. It reads the bet and competition ids and names from the intent, sets
 * them as toolbar title and subtitle, and passes them to the BetListFragment in its layout. The
 * fragment drives the rest through its listener: it asks to start the inherited resync thread,
 * whose ticks come back here and are sent on to it; it reports a new title, subtitle and sport;
 * and it opens ScorePickerFragment, whose score changes are forwarded back to it. A failed
 * connection shows the inherited retry dialog, and a retry makes the fragment sync again.
 */
package fr.welrara.www.welrara.Activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import fr.welrara.www.welrara.Fragments.BetListFragment;
import fr.welrara.www.welrara.Fragments.ScorePickerFragment;
import fr.welrara.www.welrara.Globals;
import fr.welrara.www.welrara.R;

import java.util.Hashtable;

public class BetListActivity extends ActivityTemplate implements AdapterView.OnItemClickListener, BetListFragment.OnFragmentInteractionListener, ScorePickerFragment.OnFragmentInteractionListener {

    private String competition_name;
    private String bet_list_name;
    private int bet_id;
    private int competition_id;
    private Toolbar toolbar;

    public BetListFragment betListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bet_list);

        Bundle args = new Bundle();

        // Missing extras give 0 for the ids and null for the names.
        bet_id = getIntent().getIntExtra("bet_id", 0);
        competition_name = getIntent().getStringExtra("competition_name");
        bet_list_name = getIntent().getStringExtra("bet_list_name");
        competition_id = getIntent().getIntExtra("competition_id",0);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(competition_name);
        getSupportActionBar().setSubtitle( bet_list_name);

        args.putInt("bet_id", bet_id);
        args.putString("competition_name", competition_name);
        args.putString("bet_list_name", bet_list_name);
        args.putInt("competition_id", competition_id);

        // The fragment is declared in the layout, so it must be looked up after setContentView; it
        // gets the same four values the intent supplied.
        betListFragment = (BetListFragment) getSupportFragmentManager().findFragmentById(R.id.betlist_fragment);
        betListFragment.setBetListData(args);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    protected void onSyncTick() {
        Log.d("mydebug","TICK");
        // Ticks arrive only after the fragment has called onStartBackgroundSyncThread.
        betListFragment.onSyncTick();
    }

    public void onConnexionFailed(int result) {
        connexionFailed(result);
    }

    @Override
    public void onBetListInfoChange(Hashtable args)
    {
        getSupportActionBar().setTitle((String)args.get("title"));

        getSupportActionBar().setSubtitle((String)args.get("subtitle"));

        // "sport" must hold an Integer; a missing entry throws NullPointerException on unboxing.
        // Other sports leave the logo unchanged.
        switch ((Integer)args.get("sport")) {
            case Globals.SPORT_FOOT:
                getSupportActionBar().setLogo(R.drawable.sport_foot);
                break;

            case Globals.SPORT_RUGBY:
                getSupportActionBar().setLogo(R.drawable.sport_rugby);
                break;
        }
        getSupportActionBar().setDisplayUseLogoEnabled(true);
    }

    @Override
    public void onStartBackgroundSyncThread() {
        startBackgroundSyncThread();
    }

    @Override
    public void onOpenScorePicker(Hashtable bet_match) {
        // The match travels as a Serializable Hashtable. The picker is placed over
        // android.R.id.content on the framework back stack, so Back closes it through the
        // inherited onBackPressed.
        ScorePickerFragment scorePickerFragment = new ScorePickerFragment();
        Bundle args = new Bundle();
        args.putSerializable("bet_match", bet_match);
        scorePickerFragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(android.R.id.content, scorePickerFragment).addToBackStack(null).commit();
    }

    protected void retryConnexion() {
        // Called by the retry dialog's button; it runs the fragment's web sync again.
        betListFragment.syncWithWeb();
    }

    @Override
    public void onScoreChange(Hashtable bet_match) {
        // Passes the score edited in the picker back to the list fragment.
        betListFragment.onScoreChange(bet_match);
    }
}
