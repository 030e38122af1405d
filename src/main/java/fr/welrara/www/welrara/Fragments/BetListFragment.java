/*
 * Shows one bet list of a competition as a list of matches, lets the user enter predictions and
 * send them, and switches to results and rankings once betting is closed. syncWithWeb posts
 * request 12 through the inner network task. Its reply stores betList, the ranking data and the
 * server clock shift, then betList_downloaded rebuilds the toolbar, the open or closed panels, the
 * adapter rows and userbetsMap. Picker and radio edits write into userbetsMap, keyed by
 * id_bet_match, and the send button turns that map into request 13, whose reply takes the same
 * download path. The host activity must implement OnFragmentInteractionListener, which receives
 * toolbar data, picker requests, the sync-thread start and connection failures.
 */
package fr.welrara.www.welrara.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.welrara.www.welrara.Activities.ActivityTemplate;
import fr.welrara.www.welrara.Activities.ClassementActivity;
import fr.welrara.www.welrara.Database.BetListsDbHelper;
import fr.welrara.www.welrara.Database.CompetitionDbHelper;
import fr.welrara.www.welrara.Entities.Entity_BetList;
import fr.welrara.www.welrara.Entities.Entity_Classement;
import fr.welrara.www.welrara.Entities.Entity_UserBets;
import fr.welrara.www.welrara.Globals;
import fr.welrara.www.welrara.NetWork.MyNetworkManager;
import fr.welrara.www.welrara.Preferences.SharedPref;
import fr.welrara.www.welrara.R;
import fr.welrara.www.welrara.RadioGroup1N2;
import fr.welrara.www.welrara.ViewBetMatchInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the send, hint OK and hint-open buttons; the two ranking panels
 * get their own anonymous listeners in onCreateView.
 */
public class BetListFragment extends FragmentTemplate implements View.OnClickListener {
    private OnFragmentInteractionListener mListener;
    /**
     * Last list received from the server, or null until the first reply. The adapter, clearFill
     * and openScorePicker all read it.
     */
    private Entity_BetList betList;
    /**
     * General and friends rankings from the last reply; showClassement passes them to the ranking
     * screen as they are.
     */
    private ArrayList classement_list;
    private ArrayList classement_friends_list;
    /**
     * The user's own ranking positions; while null, the ranking numbers on screen are left as they
     * were.
     */
    private Entity_Classement classement;
    MyAdapter adapter;
    private ListView listView;
    /**
     * Maps each id_bet_match string to its position in betList.bet_match. Every clearFill rebuilds
     * it and openScorePicker reads it.
     */
    private Hashtable bet_match_to_index;
    private int bet_id;
    private Button sendButtonView;
    /**
     * Minute of the next automatic sync. It stays 0 until the first download, so any onSyncTick
     * before then starts a sync.
     */
    private int timeNextRefresh;
    private String bet_list_name;
    private String competition_name;
    private int competition_id;
    /**
     * Set by the send button and cleared by betList_downloaded when the save's reply shows its
     * toast.
     */
    private Boolean sendOnGoing = false;
    /**
     * id_user of the other player whose bets are shown next to the user's own; 0 means no one is
     * shown.
     */
    private int lastOtherBetId = 0;
    private static final int ACTIVITY_RESULT_USER_CLASSEMENT = 1;
    /**
     * Bets of the player picked on the ranking screen; while it is non-null, clearFill adds that
     * player's bet and name to each matching row.
     */
    private Entity_UserBets other_bet;
    /**
     * Starts true and is recomputed on every download; getView uses it to choose between showing
     * results and showing editable inputs.
     */
    private boolean isBetClosed = true;
    private Button hintOKButtonView;
    private LinearLayout list_open_infos;
    private ImageView hintOpenView;
    private LinearLayout result_infos;
    private LinearLayout scorePicker;

    /*
     * mémoire des pronos de l'utilisateur pour gérer l'affichage en liste
     * l'index est l'id_bet_match
     */
    private Map<String, Map> userbetsMap = new HashMap<String, Map>();

    /**
     * The arguments are read in onCreate under the keys bet_id, competition_name, bet_list_name
     * and competition_id.
     */
    public static BetListFragment newInstance(Bundle options) {
        BetListFragment fragment = new BetListFragment();
        fragment.setArguments(options);
        return fragment;
    }
    public BetListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Missing int keys read as 0, and a bet_id of 0 stops onCreateView from starting a
            // sync.
            bet_id = getArguments().getInt("bet_id");
            competition_name = getArguments().getString("competition_name");
            bet_list_name = getArguments().getString("bet_list_name");
            competition_id = getArguments().getInt("competition_id");
        }
    }
    /**
     * Switches the fragment to another list without recreating it. Unlike onCreateView, it syncs
     * whatever bet_id it receives.
     */
    public void setBetListData(Bundle args) {
        bet_id = args.getInt("bet_id");
        competition_name = args.getString("competition_name");
        bet_list_name = args.getString("bet_list_name");
        competition_id = args.getInt("competition_id");
        // On relance une synchro avec le web
        syncWithWeb();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragment_view = inflater.inflate(R.layout.fragment_bet_list, container, false);
        showWaiting(false, Gravity.CENTER, "");
        listView = (ListView) fragment_view.findViewById(R.id.list);
        sendButtonView = (Button) fragment_view.findViewById(R.id.send_button);
        hintOKButtonView = (Button) fragment_view.findViewById(R.id.hint_ok);
        this.result_infos = (LinearLayout) fragment_view.findViewById(R.id.result_infos);
        this.list_open_infos = (LinearLayout) fragment_view.findViewById(R.id.list_open_infos);
        hintOpenView = (ImageView) fragment_view.findViewById(R.id.hintOpen);
        // Click listeners
        sendButtonView.setOnClickListener(this);
        hintOKButtonView.setOnClickListener(this);
        hintOpenView.setOnClickListener(this);

        View ranking_layout = fragment_view.findViewById(R.id.ranking_layout);
        // The general ranking panel opens the ranking screen in mode 0, and the friends panel
        // below opens it in mode 1.
        ranking_layout.setOnClickListener(new View.OnClickListener() {
                                              public void onClick(View v) {
                                                  showClassement(0);
                                              }
                                          }
        );
        View friends_ranking = fragment_view.findViewById(R.id.friends_ranking);
        friends_ranking.setOnClickListener(new View.OnClickListener() {
                                               public void onClick(View v) {
                                                   showClassement(1);

                                               }
                                           }
        );
        // Only a known list is fetched; without a bet_id the list stays empty until setBetListData
        // is called.
        if(bet_id > 0) {
            syncWithWeb();
        }
        return fragment_view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws when the host does not implement the interface, so the rest of the class can call
        // mListener without checking its type.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener is what lets the network task drop replies that arrive after the
        // fragment is detached.
        mListener = null;
    }

    /*
     * Gère les clicks sur les boutons liés à cette vue
     */
    public void onClick(View v)  {
        // Each entry of userbetsMap becomes one JSON object holding id_bet_match and every stored
        // key, for example {id_bet_match:"57", res1:"2", res2:"1"}. A JSONException stops only the
        // remaining keys of that row, and the row is still added.
        if(v == sendButtonView) {
            showWaiting(false, Gravity.CENTER, "Enregistrement du pari en cours");
            sendOnGoing = true;
            JSONArray bets = new JSONArray();
            for (Map.Entry<String, Map> entry : userbetsMap.entrySet()) {
                String id_bet_match = entry.getKey();
                Map<String, String> values = entry.getValue();
                JSONObject row = new JSONObject();
                try {
                    row.put("id_bet_match", id_bet_match);
                    for (Map.Entry<String, String> _entry : values.entrySet()) {
                        row.put(_entry.getKey(), _entry.getValue());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                bets.put(row);
            }
            // Request 13 sends the list id and the whole array as one JSON string under matchs;
            // its reply is handled like a sync.
            Hashtable args = new Hashtable();
            args.put("bet_id", Integer.toString(bet_id));
            args.put("matchs", bets.toString());
            MyActivityNetworkManager postAsyncTask = new MyActivityNetworkManager(this.getActivity());
            postAsyncTask.execute(13, args);
        } else if(v == hintOKButtonView) {
            Log.d("mydebug", "CLICK");
            // The tag is the competition id that betList_downloaded stored on this button. It is
            // passed to setHintShowed before the hint panel is hidden.
            CompetitionDbHelper competitionDbHelper = new CompetitionDbHelper(this.getActivity().getApplicationContext());
            competitionDbHelper.setHintShowed((int)v.getTag());
            LinearLayout hintView = (LinearLayout) fragment_view.findViewById(R.id.hint);
            hintView.setVisibility(View.GONE);
        }else if(v == hintOpenView) {
            // The open icon only shows the hint again; it leaves the stored flag unchanged.
            LinearLayout hintView = (LinearLayout) fragment_view.findViewById(R.id.hint);
            hintView.setVisibility(View.VISIBLE);
        }
    }

    /*
     * MAJ de userbetMap en réponse à un changement de score depuis la vue Picker
     */
    public void onScoreChange(Hashtable bet_match) {
        // The picker's Hashtable must hold id_bet_match, my_res1 and my_res2 as strings. An
        // existing entry is updated in place, so keys such as res1N2 or keys copied from the
        // server stay. The adapter is created by betList_downloaded, so this expects a download to
        // have finished.
        String id_bet_match = (String)bet_match.get("id_bet_match");
        // Mémorisation des nouveaux paris dans le map
        Map<String, String> match = new HashMap<String, String>();
        if(userbetsMap.containsKey(id_bet_match)) {
            match = userbetsMap.get(id_bet_match);
        }
        match.put("res1", (String)bet_match.get("my_res1"));
        match.put("res2", (String)bet_match.get("my_res2"));
        userbetsMap.put(id_bet_match, match);
        // The redraw makes the score fields read the new values back from userbetsMap.
        adapter.notifyDataSetChanged();
    }

    /**
     * Starts request 12 with the list and competition ids, and the reply refreshes everything
     * through betList_downloaded. setBetListData and onSyncTick also call it.
     */
    public void syncWithWeb() {
        Log.d("mydebug", "syncWithWeb");
        showWaiting(false, Gravity.CENTER, "");
        Hashtable args = new Hashtable();
        args.put("bet_id", Integer.toString(bet_id));
        args.put("competition_id", Integer.toString(competition_id));
        MyActivityNetworkManager myAsyncTask = new MyActivityNetworkManager(this.getActivity());
        myAsyncTask.execute(12, args);
    }
    /**
     * mode is the request that produced the reply; here it matters only for the save toast. When
     * betList is null, the method only hides the waiting view and may show the toast.
     */
    public void betList_downloaded(int mode) {
        int row_layout;
        if(betList != null) {
            Hashtable toolbar_info = new Hashtable();
            toolbar_info.put("title", betList.getCompetitionName());
            toolbar_info.put("subtitle", betList.name);
            toolbar_info.put("sport", betList.getCompetitionIdSport());
            mListener.onBetListInfoChange(toolbar_info);
            row_layout = R.layout.list_row_match;
            // Server time in seconds is the device seconds plus the shift from the last reply,
            // e.g. 1700000000 + 45 gives 1700000045; isClosed checks the list against this value.
            int timestamp = (int)(System.currentTimeMillis()/1000) + Globals.server_time_shift;
            isBetClosed = betList.isClosed(timestamp);
            // A closed list hides the entry panel and shows the result panel, with a text that
            // depends on whether every match is over (isEnded) or some are still being played.
            if(isBetClosed == true) {
                this.list_open_infos.setVisibility(View.GONE);
                TextView list_close_text = (TextView) fragment_view.findViewById(R.id.list_close_text);
                if(betList.isEnded()) {
                    list_close_text.setText("Pari fermé.\nMatchs terminés.");
                } else {
                    list_close_text.setText("Pari fermé. Matchs en cours.");
                }
                this.result_infos.setVisibility(View.VISIBLE);
            } else {
                this.list_open_infos.setVisibility(View.VISIBLE);
                this.result_infos.setVisibility(View.GONE);
                TextView list_close_time = (TextView) fragment_view.findViewById(R.id.list_close_time);
                SimpleDateFormat sdf = new SimpleDateFormat("EEE dd LLL HH:mm", Locale.getDefault());
                // close_time is in seconds. Multiplying by 1000L makes the product a long, so a
                // value such as 1700000000 does not overflow int on its way to milliseconds for
                // Date.
                list_close_time.setText("Fermeture du pari\r\n" + sdf.format(new Date(betList.close_time*1000L)));
            }
            // A new adapter is made for each download, so rows from the previous list are not
            // kept; clearFill fills it from betList.bet_match.
            adapter = new MyAdapter(getActivity(), this, row_layout, new ArrayList());
            clearFill();
            if(betList.user_bets != null) {
                String list_score_text = "";
                TextView list_score = (TextView) fragment_view.findViewById(R.id.list_score);
                // Positive scores get a plus sign: 12 gives "+12 pts", 0 gives "0 pts" and -3
                // gives "-3 pts".
                if(betList.user_bets.score > 0) {
                    list_score_text = "+";
                }
                list_score_text += Integer.toString(betList.user_bets.score) + " pts";
                list_score.setText(list_score_text);

                if(classement != null) {
                    TextView ranking_num = (TextView) fragment_view.findViewById(R.id.ranking_num);
                    TextView friends_ranking_num = (TextView) fragment_view.findViewById(R.id.friends_ranking_num);
                    View friends_ranking = fragment_view.findViewById(R.id.friends_ranking);
                    ranking_num.setText(Integer.toString(classement.my_pos));
                    // A friends position of 0 or less hides the friends panel.
                    if(classement.friends_my_pos > 0) {
                        friends_ranking.setVisibility(View.VISIBLE);
                        friends_ranking_num.setText(Integer.toString(classement.friends_my_pos));
                    } else {
                        friends_ranking.setVisibility(View.GONE);
                    }
                }
                // Pré-remplissage des pronos effectifs
                Hashtable matchs = betList.user_bets.matchs;
                // Copies each saved prediction into userbetsMap as strings. res1_n2 is renamed
                // res1N2, the key the radios and the adapter read. Matches without id_bet_match
                // are skipped, and an existing entry with the same id is replaced, not merged.
                for (Object matchs_key : matchs.keySet()) {
                    Hashtable match = (Hashtable) betList.user_bets.matchs.get(matchs_key);
                    Map<String, String> matchMap = new HashMap<>();
                    String id_bet_match = null;
                    for (Object match_key : match.keySet()) {
                        if(((String) match_key).equals("id_bet_match")) {
                            id_bet_match = (String) match.get(match_key);
                        } else {
                            if (((String) match_key).equals("res1_n2")) {
                                matchMap.put("res1N2", (String) match.get(match_key));
                            } else {
                                // String.valueOf turns values such as an Integer 3 into "3", the
                                // form the score fields display and the send button posts.
                                matchMap.put((String) match_key, String.valueOf(match.get(match_key)));
                            }
                        }
                    }
                    if(id_bet_match != null) {
                        userbetsMap.put(id_bet_match, matchMap);
                    }
                }
            } else {
                // With no saved bets the map is replaced by an empty one, so nothing from an
                // earlier list is displayed or sent.
                userbetsMap = new HashMap<>();
            }
            // The adapter is attached after userbetsMap is filled, so the first drawing of the
            // rows already shows the saved predictions.
            listView.setAdapter(adapter);
            mListener.onStartBackgroundSyncThread();
            // timeNextRefresh counts in whole minutes since the epoch, while the other timestamps
            // here count in seconds. Adding MAX_REFRESH_TIME means onSyncTick starts a new sync once
            // ten minutes have passed, so a download at minute 28000000 schedules the next one for
            // minute 28000010.
            timeNextRefresh = (int)(System.currentTimeMillis()/60000) + Globals.MAX_REFRESH_TIME;
            // Mémorisation de l'état de ce pari en base
            BetListsDbHelper dbHelper = new BetListsDbHelper(getActivity().getApplicationContext());
            // Server time is recomputed here for the clock state, with the shift read through
            // Globals.getServerTimeShift.
            timestamp = (int)(System.currentTimeMillis()/1000) + Globals.getServerTimeShift();
            int betListState = betList.getClockState(timestamp);
            // Only CLOCK_OK and CLOCK_ENDED are written to the database, as filled and read. Any
            // other state leaves the stored flags as they are.
            if(betListState == Entity_BetList.CLOCK_OK) {
                dbHelper.setFilled(betList.id);
            } else if(betListState == Entity_BetList.CLOCK_ENDED) {
                dbHelper.setRead(betList.id);
            }
            // GESTION DU HINT (AIDE AUX PARIEURS)
            if(isBetClosed == false) {
                CompetitionDbHelper competitionDbHelper = new CompetitionDbHelper(this.getActivity().getApplicationContext());
                competitionDbHelper.readAll();
                Boolean show_hint = false;
                Hashtable competition_stats = competitionDbHelper.read(betList.competition.id);
                if(competition_stats.size() == 0) {
                    Log.d("mydebug", "COMPETITION NOT FOUND IN DB");
                    show_hint = true;
                } else if(competition_stats.containsKey("hint_showed")) {
                    if((int)competition_stats.get("hint_showed") == 0) {
                        Log.d("mydebug", "COMPETITION FOUND IN DB WITH SHOW = 0");
                        show_hint = true;
                    }
                }
                // Stores the competition id on the OK button, and onClick reads it when the hint
                // is dismissed.
                hintOKButtonView.setTag(betList.competition.id);
                // Gestion de l'affichage du message d'aide
                TextView hintTextView = (TextView) fragment_view.findViewById(R.id.hint_text);
                String hintText = "Pronostiquez !";
                // bet_mode 0 asks for a winner or a draw, worth 1 point; bet_mode 1 asks for the
                // exact score, worth 25 points minus the score gap. Any other mode keeps the short
                // default text.
                if(betList.competition.bet_mode == 0) {
                    hintText = "Pronostiquez le vainqueur de la rencontre ou le match nul.";
                    hintText += "\nVous gagnez 1 point par bon résultat.";
                } else if(betList.competition.bet_mode == 1) {
                    hintText = "Pronostiquez le score exact de la rencontre.";
                    hintText += "\nVous gagnez 25 points en cas de bon résultat.";
                    hintText += "\nIl est ensuite retiré l'écart de points entre le score de votre pronostic et le score final.";
                }
                hintTextView.setText(hintText);
                // This code only ever shows the hint; hiding it is left to the OK button.
                if(show_hint == true) {
                    LinearLayout hintView = (LinearLayout) fragment_view.findViewById(R.id.hint);
                    hintView.setVisibility(View.VISIBLE);
                }
            }
        }
        hideWaiting();
        // sendOnGoing is set only by the send button, and mode 13 is the save's own reply, so the
        // confirmation toast appears after a save and never after a plain or periodic sync.
        if(mode == 13 && sendOnGoing == true) {
            sendOnGoing = false;
            Toast toast = Toast.makeText(this.getActivity().getApplicationContext(), "Pari enregistré", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
    /**
     * Rebuilds every adapter row from betList.bet_match. Each row is a Hashtable whose main key
     * holds the match, plus other and othername when other_bet has a bet on the same id_bet_match.
     * It needs betList and adapter to be set.
     */
    public void clearFill() {
        adapter.clear();
        bet_match_to_index = new Hashtable();
        if(betList.bet_match != null) {
            for (int i = 0; i < betList.bet_match.size(); i++) {
                Hashtable row = new Hashtable();
                row.put("main", betList.bet_match.get(i));
                // The id is taken with toString, so the index keys are strings like the tags and
                // the userbetsMap keys, e.g. 57 becomes "57".
                String id_bet_match = ((Hashtable) row.get("main")).get("id_bet_match").toString();
                bet_match_to_index.put(id_bet_match, i);
                if (other_bet != null) {
                    // on ajoute le pari de l'autre utilisateur
                    if (other_bet.matchs.containsKey(id_bet_match)) {
                        row.put("other", other_bet.matchs.get(id_bet_match));
                        row.put("othername", other_bet.username);
                    }
                }
                adapter.add(row);
            }
        }
        adapter.notifyDataSetChanged();
    }
    /**
     * The id comes from a score view's tag and must be one that the last clearFill indexed. The
     * match's own Hashtable goes to the host, which opens the picker.
     */
    void openScorePicker(String id_bet_match) {
        int index = (int)bet_match_to_index.get(id_bet_match);
        Hashtable bet_match = (Hashtable)betList.bet_match.get(index);
        mListener.onOpenScorePicker(bet_match);
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onOpenScorePicker(Hashtable bet_match);
        void onConnexionFailed(int mode);
        void onStartBackgroundSyncThread();
        void onBetListInfoChange(Hashtable args);
    }

    /**
     * Compares whole minutes since the epoch with timeNextRefresh. Once the current minute reaches
     * it, a sync starts, and only betList_downloaded moves it forward.
     */
    public void onSyncTick() {
        int timestamp_new = (int)(System.currentTimeMillis()/60000);
        if(timestamp_new >= timeNextRefresh) {
            syncWithWeb();
        }
    }

    /*
     * Evenement qui ouvre la vue du classement
     */
    public void showClassement(int modeFriend) {
        Intent intent = new Intent(getActivity(), ClassementActivity.class);
        if(modeFriend == 1) {
            intent.putExtra("list", classement_friends_list);
        } else {
            intent.putExtra("list", classement_list);
        }
        intent.putExtra("classement", classement);
        intent.putExtra("bet_id", bet_id);
        intent.putExtra("mode", ClassementActivity.MODE_BETLIST);
        intent.putExtra("modeFriend", modeFriend);
        startActivityForResult(intent, ACTIVITY_RESULT_USER_CLASSEMENT);
    }
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Check which request we're responding to
        if (requestCode == ACTIVITY_RESULT_USER_CLASSEMENT) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                // The ranking screen returns the picked player's bets under userbet, or none to
                // end the comparison. Rows are rebuilt only when the shown player changes: picking
                // user 42 rebuilds them with that player's bets, picking 42 again does nothing,
                // and returning none after 42 resets lastOtherBetId to 0 and rebuilds the rows
                // without them.
                other_bet = data.getParcelableExtra("userbet");
                if(other_bet != null) {
                    if(other_bet.id_user != lastOtherBetId) {
                        lastOtherBetId = other_bet.id_user;
                        clearFill();
                    }
                } else {
                    if(lastOtherBetId != 0) {
                        lastOtherBetId = 0;
                        other_bet = null;
                        clearFill();
                    }
                }
            }
        }
    }

    /*
     * ListAdapter
     */
    private class MyAdapter extends ArrayAdapter<Hashtable> {
        Context context;
        int layoutResourceId;
        ArrayList data = null;
        BetListFragment fragment;
        public MyAdapter(Context context, BetListFragment fragment, int layoutResourceId, ArrayList data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.fragment = fragment;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            Boolean nullView;

            // nullView marks a newly inflated row. Listeners are attached only then, because a
            // reused row keeps its listeners and finds the current match through the tags set
            // below.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                view = inflater.inflate(this.layoutResourceId, parent, false);
                nullView = true;
            } else {
                view = convertView;
                nullView = false;
            }
            Hashtable item = getItem(position);
            Hashtable main_item = (Hashtable) item.get("main");
            Hashtable other_item = (Hashtable)item.get("other");
            String othername = "";
            if(item.containsKey("othername")) {
                othername = item.get("othername").toString();
            }
            String id_bet_match = (String) main_item.get("id_bet_match");
            RadioGroup1N2 score_1N2 = (RadioGroup1N2) view.findViewById(R.id.radios);
            LinearLayout score_exact = (LinearLayout) view.findViewById(R.id.numbers);
            TextView scoreAView = (TextView) view.findViewById(R.id.scoreA);
            TextView scoreBView = (TextView) view.findViewById(R.id.scoreB);
            ViewBetMatchInfo infos = (ViewBetMatchInfo) view.findViewById(R.id.infos);
            ViewBetMatchInfo infos_other = (ViewBetMatchInfo) view.findViewById(R.id.infos_other);
            ImageView logoA = (ImageView) view.findViewById(R.id.logoA);
            ImageView logoB = (ImageView) view.findViewById(R.id.logoB);
            // On affecte le tag pour identifier les élements dans les listener
            score_1N2.setTag(id_bet_match);
            scoreAView.setTag(id_bet_match);
            scoreBView.setTag(id_bet_match);
            // identification des équipes
            scoreAView.setEnabled(true);
            scoreBView.setEnabled(true);
            ((TextView) view.findViewById(R.id.id_bet_match)).setText(id_bet_match);
            ((TextView) view.findViewById(R.id.equipeA)).setText(Html.fromHtml((String) main_item.get("name1")));
            ((TextView) view.findViewById(R.id.equipeB)).setText(Html.fromHtml((String) main_item.get("name2")));
            // The host must be an ActivityTemplate; logos load under keys such as "teams-12" built
            // from the team id.
            if(main_item.containsKey("id_team1")) {
                ((ActivityTemplate) getActivity()).loadBitmap("teams-" + main_item.get("id_team1"), logoA);
            }
            if(main_item.containsKey("id_team2")) {
                ((ActivityTemplate) getActivity()).loadBitmap("teams-" + main_item.get("id_team2"), logoB);
            }
            /* Si le pari est clos, on affiche les infos du match mais pas le picker */
            if(isBetClosed == true) {
                infos.updateInfos(betList, main_item);
                infos.setVisibility(View.VISIBLE);
                score_1N2.setVisibility(View.GONE);
                score_exact.setVisibility(View.VISIBLE);
                scoreAView.setEnabled(false);
                scoreBView.setEnabled(false);
                if((int)main_item.get("etat") == 30) {
                    scoreAView.setText(Integer.toString((int) main_item.get("score1")));
                    scoreBView.setText(Integer.toString((int) main_item.get("score2")));
                } else {
                    scoreAView.setText("");
                    scoreBView.setText("");
                }
                // other bet
                if(other_item != null) {
                    infos_other.updateInfos(betList, other_item);
                    infos_other.setLabel(othername);
                    infos_other.setVisibility(View.VISIBLE);
                } else {
                    infos_other.setVisibility(View.GONE);
                }
            } else {
                infos.setVisibility(View.GONE);
                infos_other.setVisibility(View.GONE);
                // bet_mode 0 uses the three-way radio group, and every other mode uses the two
                // score fields.
                if(betList.competition.bet_mode == 0) {
                    score_1N2.setVisibility(View.VISIBLE);
                    score_exact.setVisibility(View.GONE);
                    // The check is cleared first because a reused row may still show another
                    // match's choice. Then "1" checks res1, "0" checks resN, "2" checks res2, and
                    // any other value leaves nothing checked.
                    score_1N2.clearCheck();
                    // champs joueur
                    if(userbetsMap.containsKey(id_bet_match)) {
                        Map<String, String> match = userbetsMap.get(id_bet_match);
                        if (match.containsKey("res1N2")) {
                            if (match.get("res1N2").equals("1")) {
                                score_1N2.check(R.id.res1);
                            } else if (match.get("res1N2").equals("0")) {
                                score_1N2.check(R.id.resN);
                            } else if (match.get("res1N2").equals("2")) {
                                score_1N2.check(R.id.res2);
                            }
                        }
                    }
                } else {
                    score_1N2.setVisibility(View.GONE);
                    score_exact.setVisibility(View.VISIBLE);
                    Log.d("mydebug", id_bet_match);
                    // champs joueur
                    scoreAView.setText("");
                    scoreBView.setText("");
                    if(userbetsMap.containsKey(id_bet_match)) {
                        Map<String, String> match = userbetsMap.get(id_bet_match);
                        if (match.containsKey("res1")) {
                            scoreAView.setText(match.get("res1"));
                        }
                        if(match.containsKey("res2")) {
                            scoreBView.setText(match.get("res2"));
                        }
                    }
                }
                // The score taps that open the picker are wired only on open lists and only on new
                // rows.
                if (nullView) {
                    // Click sur les scores
                    scoreAView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            fragment.openScorePicker((String)v.getTag());
                        }
                    });
                    scoreBView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            fragment.openScorePicker((String)v.getTag());
                        }
                    });
                }
            }
            if (nullView) {
                // Mise en place du listener de radio button trois états
                score_1N2.setRadioGroup1N2Listener(new RadioGroup1N2.RadioGroup1N2Listener() {
                    public void onRadioGroup1N2Change(RadioGroup1N2 group, String res1N2) {
                        String id_bet_match = (String)group.getTag();
                        // Mémorisation des nouveaux paris dans le map
                        Map<String, Map> userbetsMap = fragment.userbetsMap;
                        Map<String, String> match = new HashMap<String, String>();
                        if (userbetsMap.containsKey(id_bet_match)) {
                            match = userbetsMap.get(id_bet_match);
                        }
                        match.put("res1N2", res1N2);
                        userbetsMap.put(id_bet_match, match);
                    }
                });
            }
            return view;
        }
    }

    /*
     * BKG TASK
     */
    public class MyActivityNetworkManager extends MyNetworkManager {
        public MyActivityNetworkManager(Context _context) {
            super(_context);
        }

        // A reply that comes once the list has been left is dropped, as its views are gone.
        @Override
        protected void onPostExecute(Integer result) {
            if (mListener != null) super.onPostExecute(result);
        }

        // Cette méthode est appelée si la requête échoue
        protected void onDoInBackgroundFail() {
            // Background failures are reported with code 0.
            mListener.onConnexionFailed(0);
        }

        // Cette méthode est appelée si la requête réussit
        protected void onPostExecute_API(int result) {
            // A sync and a save both return the full list, the ranking data and the server clock
            // shift. The shift is kept in Globals so that the time checks in betList_downloaded
            // use server time.
            if(mode == 12 || mode == 13) {
                betList = (Entity_BetList)responseObject.get("bet_list");
                classement = (Entity_Classement) responseObject.get("classement");
                Globals.server_time_shift = (int)responseObject.get("server_time_shift");
                classement_list = (ArrayList)responseObject.get("classement_list");
                classement_friends_list = (ArrayList)responseObject.get("classement_friends_list");
                betList_downloaded(mode);
                hideWaiting();
            }
            if(mode == 13) {
                // After a save, the home screen is flagged for a resync and the rating prompt is
                // considered.
                Globals.resyncHomeNeeded = true;
                SharedPref pref = new SharedPref(context);
                BetListsDbHelper dbHelper = new BetListsDbHelper(this.context);
                // Test d'affichage du popup RATE US
                int user_rate_done = Integer.parseInt(pref.read("user_rate_done", "0"));
                if(user_rate_done == 0) {
                    int first_start_timestamp = Integer.parseInt(pref.read("first_start_timestamp", Integer.toString((int)(System.currentTimeMillis() / 1000))));
                    if((int)(System.currentTimeMillis()/1000) - first_start_timestamp >= Globals.USER_RATE_MIN_USED_TIME) {
                        int tot_count = dbHelper.countFilledList(0);
                        if(tot_count >= Globals.USER_RATE_MIN_BETS_DONE) {
                            int recent_count = dbHelper.countFilledList((int)(System.currentTimeMillis() / 1000) - Globals.USER_RATE_RECENT_TIME);
                            if(recent_count >= Globals.USER_RATE_MIN_RECENT_BETS_DONE) {
                                // rate_step chooses the delay in USER_RATE_STEP_RELAUNCH_TIME. It
                                // is final because the "later" listener reads it.
                                final int rate_step = Integer.parseInt(pref.read("user_rate_step", Integer.toString(0)));
                                int rate_msg_time = Integer.parseInt(pref.read("user_rate_msg_time", Integer.toString((int)(System.currentTimeMillis() / 1000))));
                                int diff = (int)(System.currentTimeMillis() / 1000) - rate_msg_time;
                                if(diff > Globals.USER_RATE_STEP_RELAUNCH_TIME[rate_step]) {
                                    // Affichage du message de demande d'avis
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle("Notez WelraRa");
                                    builder.setMessage("Nous souhaitons connaitre votre avis au sujet de l'application. Souhaitez-vous noter maintenant ?");
                                    // The rating is marked done before the store opens. The market
                                    // URI is tried first, and the web page is used when no
                                    // activity handles it.
                                    builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // On indique que l'utilisateur a déjà noté
                                            String appPackageName = getActivity().getPackageName();
                                            Hashtable<String, String> data = new Hashtable<String, String>();
                                            data.put("user_rate_done", "1");
                                            pref.update(data);
                                            // Lancement de l'app store
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                            } catch (ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                            }
                                        }
                                    });
                                    builder.setNegativeButton("Plus tard", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Hashtable<String, String> data = new Hashtable<String, String>();
                                            // The step goes up but stops at the last index: with a
                                            // three-entry array, step 2 stays 2, so later prompts
                                            // keep using the last delay.
                                            if(rate_step < Globals.USER_RATE_STEP_RELAUNCH_TIME.length - 1) {
                                                data.put("user_rate_step", Integer.toString(rate_step + 1));
                                            }
                                            // Saving the answer time restarts the delay count from
                                            // this refusal.
                                            data.put("user_rate_msg_time", Integer.toString((int)(System.currentTimeMillis()/1000)));
                                            pref.update(data);
                                        }
                                    });
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                            }
                        }
                    }
                }
            }
        }
        // Cette méthode est appelée si l'asynctask a été annulée durant son exécution
        protected void onCancelled() {
            // Cancellation is reported to the host with code 0, like a background failure.
            mListener.onConnexionFailed(0);
        }
        // Cette méthode est appelée si le serveur est en maintenance
        protected void onMaintenance() {
            // The maintenance dialog has only a title and a message, and the list is left as it
            // was.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Serveur en cours de maintenance");
            builder.setMessage("Le serveur est en cours de maintenance.\nNous vous prions de nous excuser pour la gêne occasionnée.");
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        // Cette méthode est appelée si la requête a échoué
        protected void onPostExecuteFail(int result) {
            // The result code of the failed reply is passed to the host unchanged.
            mListener.onConnexionFailed(result);
        }
    }
}
