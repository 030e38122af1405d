/*
 * Shows the user's bet lists grouped by competition in a scrolling list, each row having an
 * upcoming section and a past section. clearFill groups a flat list of bet lists into a
 * LinkedHashMap keyed by competition id and indexes rankings by competition id. It also builds a
 * leading hot entry under key 0, which collects ended lists validated in the last 48 hours and
 * upcoming lists in the warning state; this entry is dropped when both its sections are empty. The
 * adapter renders each map entry and rebuilds both sections' child rows on every bind. Bet list
 * clicks, ranking clicks and scrolling past a threshold are reported to the host through the
 * listener interface.
 */
package fr.welrara.www.welrara.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.welrara.www.welrara.Activities.ActivityTemplate;
import fr.welrara.www.welrara.Activities.FriendsActivity;
import fr.welrara.www.welrara.Entities.Entity_BetList;
import fr.welrara.www.welrara.Entities.Entity_Classement;
import fr.welrara.www.welrara.Entities.Entity_Competition;
import fr.welrara.www.welrara.Globals;
import fr.welrara.www.welrara.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class GlobalListsFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    // Modes for the global fragment
    public static final int MODE_COMPETITION = 0;
    public static final int MODE_BETLIST = 1;

    // The fragment's ListView/GridView.
    private AbsListView competitionListView;

    // List details modes
    private static final int COMPETITION_DETAIL_COMPETITION = 0;
    /**
     * Indices into each entry's three-element list: slot 0 holds the competition, or Integer 0 for
     * the hot entry; slot 1 holds the upcoming bet lists and slot 2 the past ones. The value of
     * slot 0's index is also used as the hot entry's map key.
     */
    private static final int COMPETITION_DETAIL_LIST_NEXT = 1;
    private static final int COMPETITION_DETAIL_LIST_PREV = 2;

    private CompetitionListAdpater competitionListAdpater;

    private OnFragmentInteractionListener mListener;
    /**
     * The last map built by clearFill and handed to the adapter; each refill replaces it as a
     * whole rather than editing it.
     */
    private LinkedHashMap<Integer, ArrayList> competitionDetailList;

    private Bitmap sprite;
    private HashMap spriteConfig;
    private int mode;

    /**
     * Rankings keyed by competition id; rebuilt by clearFill and read by the adapter when binding
     * a competition row.
     */
    private HashMap<Integer, Entity_Classement> competition_classements = new HashMap<>();

    /**
     * Whether the list counts as scrolled to the top; onScroll flips it and reports each change to
     * the host once.
     */
    private Boolean scrollOnTop = true;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment GlobalListsFragment.
     */
    public static GlobalListsFragment newInstance(ArrayList competitionsList) {
        GlobalListsFragment fragment = new GlobalListsFragment();
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public GlobalListsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mainlist, container, false);

        // Set the adapter
        competitionListView = (AbsListView) view.findViewById(R.id.competition_list);
        // The adapter starts without data, so getCount is 0 until clearFill supplies a map.
        competitionListAdpater = new CompetitionListAdpater(getActivity(), R.layout.list_row_betlist_competition, null);
        competitionListView.setAdapter(competitionListAdpater);
        competitionListView.setOnScrollListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener makes the cast fail, and it is rethrown
            // with the host's name.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    public void setEmptyText(CharSequence emptyText) {
    }

    /**
     * list holds Entity_BetList objects and competition_classements_raw holds Entity_Classement
     * objects, and either may be null. A null list gives an empty map and so an empty view, and a
     * null ranking list shows every competition at 0 points. The map is built in a local variable
     * and stored in the field only once it is complete, then handed to the adapter.
     */
    public void clearFill(ArrayList list, ArrayList competition_classements_raw) {
        LinkedHashMap<Integer, ArrayList> competitionDetailList = new LinkedHashMap<>();
        if (list != null) {
            /*
             * ArrayList.get(x)'s keys:
             * => 0: Entity_Competition (or 0 for hot lists)
             * => 1: list of Entity_BetList to display in AVAILABLE BETS section
             * => 2: list of Entity_BetList to display in PLACED BETS section
             */
            if (!competitionDetailList.containsKey(COMPETITION_DETAIL_COMPETITION)) {
                // The hot entry is inserted first so it shows as the top row, because a
                // LinkedHashMap keeps insertion order. Slot 0 holds Integer 0 instead of a
                // competition, which is how getView tells this entry apart. On the freshly created
                // map the containsKey check always passes.
                ArrayList competitionDetail = new ArrayList();
                competitionDetail.add(COMPETITION_DETAIL_COMPETITION, 0);
                competitionDetail.add(COMPETITION_DETAIL_LIST_NEXT, new ArrayList());
                competitionDetail.add(COMPETITION_DETAIL_LIST_PREV, new ArrayList());
                competitionDetailList.put(COMPETITION_DETAIL_COMPETITION, competitionDetail);
            }

            for (int i = 0; i < list.size(); i++) {
                Entity_BetList betList = (Entity_BetList) list.get(i);
                ArrayList competitionDetail;

                // The first bet list of a competition creates its entry, and later ones reuse it.
                // Rows therefore follow the order in which competitions first appear in list.
                if (!competitionDetailList.containsKey(betList.competition.id)) {
                    competitionDetail = new ArrayList();
                    competitionDetail.add(COMPETITION_DETAIL_COMPETITION, betList.competition);
                    competitionDetail.add(COMPETITION_DETAIL_LIST_NEXT, new ArrayList());
                    competitionDetail.add(COMPETITION_DETAIL_LIST_PREV, new ArrayList());
                    competitionDetailList.put(betList.competition.id, competitionDetail);
                } else {
                    competitionDetail = competitionDetailList.get(betList.competition.id);
                }

                ArrayList competitionDetailNext = (ArrayList) competitionDetail.get(COMPETITION_DETAIL_LIST_NEXT);
                ArrayList competitionDetailPrev = (ArrayList) competitionDetail.get(COMPETITION_DETAIL_LIST_PREV);

                // Device time in seconds plus the server offset from Globals, so clock states are
                // judged on server time; it is read again for each bet list.
                int currentTime = (int) (System.currentTimeMillis() / 1000) + Globals.getServerTimeShift();
                int clockState = betList.getClockState(currentTime);

                // CLOCK_ENDED goes to the previous-bets section; every other state goes to the
                // upcoming section.
                if (clockState == Entity_BetList.CLOCK_ENDED) {
                    competitionDetailPrev.add(betList);
                    // Add to hot list if validated in the last 48 hours
                    if ((currentTime - betList.validation_time) < 48 * 60 * 60) {
                        // 48 * 60 * 60 = 172800 seconds. For example, currentTime 1000000 and
                        // validation_time 900000 differ by 100000, so the list is also copied here
                        // and appears both under its competition and in the hot row.
                        ArrayList hotCompetitionDetailPrev = (ArrayList) competitionDetailList.get(COMPETITION_DETAIL_COMPETITION).get(COMPETITION_DETAIL_LIST_PREV);
                        hotCompetitionDetailPrev.add(betList);
                    }
                } else {
                    competitionDetailNext.add(betList);
                    // Add to hot list if the clock is red
                    if (clockState == Entity_BetList.CLOCK_WARNING) {
                        // Only CLOCK_WARNING is copied into the hot entry's upcoming section.
                        ArrayList hotCompetitionDetailNext = (ArrayList) competitionDetailList.get(COMPETITION_DETAIL_COMPETITION).get(COMPETITION_DETAIL_LIST_NEXT);
                        hotCompetitionDetailNext.add(betList);
                    }
                }
            }

            ArrayList hotCompetitionDetailPrev = (ArrayList) competitionDetailList.get(COMPETITION_DETAIL_COMPETITION).get(COMPETITION_DETAIL_LIST_PREV);
            ArrayList hotCompetitionDetailNext = (ArrayList) competitionDetailList.get(COMPETITION_DETAIL_COMPETITION).get(COMPETITION_DETAIL_LIST_NEXT);
            // Removing the empty hot entry keeps a "Hot list" row from appearing when no bet list
            // qualifies.
            if (hotCompetitionDetailPrev.size() == 0 && hotCompetitionDetailNext.size() == 0) {
                competitionDetailList.remove(COMPETITION_DETAIL_COMPETITION);
            }
        }

        // A new map on each call means no ranking from an earlier call remains; if a competition
        // id repeats, its last ranking wins.
        competition_classements = new HashMap();
        if (competition_classements_raw != null) {
            for (int i = 0; i < competition_classements_raw.size(); i++) {
                Entity_Classement classement = (Entity_Classement) competition_classements_raw.get(i);
                competition_classements.put(classement.competition_id, classement);
            }
        }

        this.competitionDetailList = competitionDetailList;
        // setData must come before the notify, so the adapter's key array matches the map when the
        // rows are rebound.
        competitionListAdpater.setData(this.competitionDetailList);
        competitionListAdpater.notifyDataSetChanged();
    }

    /**
     * Rebinds the rows without new data. Clock states and time left are computed at bind time, so
     * this refreshes them.
     */
    public void refreshView() {
        competitionListAdpater.notifyDataSetChanged();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onBetListSelected(int betlist_id);

        /**
         * scope is 0 from the general ranking block and 1 from the friends ranking block in
         * getView.
         */
        public void onCompetitionRankingClick(int competition_id, int scope);

        /**
         * Receives 1 when the list leaves the top and 0 when it returns near the top.
         */
        public void onListScrollStateChange(int state);
    }

    private class CompetitionListAdpater extends BaseAdapter {

        Context context;
        int layoutResourceId;
        // Maps competition ids to lists [competition, list_next, list_prev]
        private LinkedHashMap<Integer, ArrayList> data = new LinkedHashMap<>();
        /**
         * Snapshot of the map's keys in insertion order that turns a row position into a map key.
         * It is refreshed only by setData, so the map must not be changed without calling setData
         * again.
         */
        private Integer[] keys;

        public CompetitionListAdpater(Context context, int layoutResourceId, LinkedHashMap<Integer, ArrayList> data) {
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            if (data != null)
                this.setData(data);
        }

        public void setData(LinkedHashMap<Integer, ArrayList> _data) {
            this.data = _data;
            this.keys = _data.keySet().toArray(new Integer[_data.size()]);
        }

        @Override
        public int getCount() {
            return this.data.size();
        }

        @Override
        public Object getItem(int position) {
            // For example, position 0 gives keys[0], which is the hot entry when one exists.
            return this.data.get(this.keys[position]);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Entity_Competition competition = null;
            boolean hotMode;
            View view = convertView;
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                view = inflater.inflate(layoutResourceId, parent, false);
            }

            ArrayList competitionDetail = (ArrayList) this.getItem(position);
            // The hot entry is recognized by slot 0 not being an Entity_Competition. competition
            // then stays null, which selects the hot branch below.
            if (competitionDetail.get(COMPETITION_DETAIL_COMPETITION) instanceof Entity_Competition) {
                competition = (Entity_Competition) competitionDetail.get(COMPETITION_DETAIL_COMPETITION);
                hotMode = false;
            } else {
                hotMode = true;
            }

            TextView viewCompetitionTitle = (TextView) view.findViewById(R.id.competition_title);
            ImageView logoView = (ImageView) view.findViewById(R.id.logo);
            TextView scoreView = (TextView) view.findViewById(R.id.competition_points);
            View ranking_layout = view.findViewById(R.id.ranking_layout);
            TextView ranking_num = (TextView) view.findViewById(R.id.competition_ranking_num);
            ImageView sportImgView = (ImageView) view.findViewById(R.id.sport);
            ImageView friensRankingAdd = (ImageView) view.findViewById(R.id.friends_ranking_add);
            LinearLayout friends_ranking = (LinearLayout) view.findViewById(R.id.friends_ranking);
            TextView friends_ranking_num = (TextView) view.findViewById(R.id.competition_friends_ranking_num);

            // The add-friends prompt's parent is shown only while the friends count is 0, so the
            // whole block hides once the user has friends.
            if (Globals.friends_number == 0) {
                ((View) friensRankingAdd.getParent()).setVisibility(View.VISIBLE);
            } else {
                ((View) friensRankingAdd.getParent()).setVisibility(View.GONE);
            }

            if (competition != null) {
                scoreView.setVisibility(View.VISIBLE);
                ranking_layout.setVisibility(View.VISIBLE);
                sportImgView.setVisibility(View.VISIBLE);

                viewCompetitionTitle.setText(competition.name);
                switch (competition.id_sport) {
                    case Globals.SPORT_FOOT:
                        sportImgView.setImageResource(R.drawable.sport_foot);
                        break;
                    case Globals.SPORT_RUGBY:
                        sportImgView.setImageResource(R.drawable.sport_rugby);
                        break;
                }

                // The host must be an ActivityTemplate, which loads the logo under the key
                // "leagues-" plus the league id. A non-positive league clears the logo so a
                // recycled row does not show another competition's image.
                if (competition.id_league > 0) {
                    ((ActivityTemplate) getActivity()).loadBitmap("leagues-" + competition.id_league, logoView);
                } else {
                    logoView.setImageDrawable(null);
                }

                if (competition_classements.containsKey(competition.id)) {
                    Entity_Classement classement = competition_classements.get(competition.id);

                    String text = "";
                    // Only positive scores get a plus sign: 12 gives "+12 pts", 0 gives "0 pts"
                    // and -3 gives "-3 pts".
                    if (classement.my_score > 0)
                        text = "+";

                    text += Integer.toString(classement.my_score);
                    text += " pts";
                    scoreView.setText(text);
                    ranking_num.setText(Integer.toString(classement.my_pos));

                    friends_ranking.setVisibility(View.VISIBLE);
                    friends_ranking_num.setText(Integer.toString(classement.friends_position));
                } else {
                    scoreView.setText("0 pts");
                    ranking_num.setText("0");
                    friends_ranking.setVisibility(View.GONE);
                }

                // Both ranking listeners are replaced on every bind and read the competition id
                // from the tag at click time, so a recycled row reports the competition it
                // currently shows.
                ranking_layout.setTag(competition.id);
                ranking_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onCompetitionRankingClick((int) v.getTag(), 0);
                    }
                });

                friends_ranking.setTag(competition.id);
                friends_ranking.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onCompetitionRankingClick((int) v.getTag(), 1);
                    }
                });
            } else {
                // The hot row hides score, ranking and sport, and uses a fixed title and logo.
                scoreView.setVisibility(View.GONE);
                ranking_layout.setVisibility(View.GONE);

                sportImgView.setVisibility(View.GONE);
                viewCompetitionTitle.setText("Hot list");
                logoView.setImageResource(R.drawable.hot_lists);
            }

            // Both sections are rebuilt on every bind from the entry's slots 1 and 2.
            this.manageNext((LinearLayout) view, competitionDetail, hotMode);
            this.managePrev((LinearLayout) view, competitionDetail, hotMode);

            // This listener does not depend on the row, so setting it once on inflation is enough
            // for recycled views.
            if (convertView == null) {
                friensRankingAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), FriendsActivity.class);
                        startActivity(intent);
                    }
                });
            }

            return view;
        }

        /**
         * removeAllViews is needed because a recycled row still holds the children of the entry it
         * showed before, and without it rows would pile up.
         */
        private void manageNext(LinearLayout view, ArrayList competitionDetail, boolean hotMode) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.list_next);
            layout.removeAllViews();

            ArrayList listNext = (ArrayList) competitionDetail.get(COMPETITION_DETAIL_LIST_NEXT);
            int size = listNext.size();
            for (int i = 0; i < size; i++) {
                final Entity_BetList betList = (Entity_BetList) listNext.get(i);
                View child = inflater.inflate(R.layout.list_row_betlist_competition_next, layout, false);

                TextView viewBetListName = (TextView) child.findViewById(R.id.betlist_name);
                viewBetListName.setText(betList.name);

                TextView competitionNameView = (TextView) child.findViewById(R.id.competition_name);
                // Hot mode shows each bet list's competition name, because the hot row mixes
                // competitions.
                if (hotMode) {
                    competitionNameView.setVisibility(View.VISIBLE);
                    competitionNameView.setText(betList.competition.name);
                } else {
                    competitionNameView.setVisibility(View.GONE);
                }

                // Time is read again at render, so a bet list sorted as upcoming in clearFill may
                // now report CLOCK_ENDED, which then shows its score instead of a clock.
                int currentTime = (int) (System.currentTimeMillis() / 1000) + Globals.getServerTimeShift();
                ImageView clockView = (ImageView) child.findViewById(R.id.clock);
                TextView clockTextView = (TextView) child.findViewById(R.id.clock_text);
                // Ended lists show the user's score instead of a clock. Closed lists show the
                // closed icon with no text. Open, warning and ok lists show their own icon and the
                // time left to close.
                switch (betList.getClockState(currentTime)) {
                    case Entity_BetList.CLOCK_ENDED:
                        clockView.setVisibility(View.GONE);
                        String score = "-";
                        // A score of 5 shows "+5" in blue, and a score of 0 or less shows in red
                        // without a sign; a list with no user bets shows "-".
                        if (betList.user_bets != null) {
                            score = Integer.toString(betList.user_bets.score);
                            if (betList.user_bets.score > 0) {
                                clockTextView.setTextColor(getResources().getColor(R.color.my_blue));
                                score = "+" + score;
                            } else {
                                clockTextView.setTextColor(getResources().getColor(R.color.my_red));
                            }

                            clockTextView.setText(score);
                        } else {
                            score = "-";
                            clockTextView.setText(score);
                        }

                        clockTextView.setTypeface(null, Typeface.BOLD);
                        break;
                    case Entity_BetList.CLOCK_CLOSED:
                        clockView.setVisibility(View.VISIBLE);
                        clockView.setImageResource(R.drawable.clock_closed);
                        clockTextView.setText("");
                        break;
                    case Entity_BetList.CLOCK_OPEN:
                        clockView.setVisibility(View.VISIBLE);
                        clockView.setImageResource(R.drawable.clock_open);
                        clockTextView.setText(betList.getTimeLeftToClose(currentTime));
                        break;
                    case Entity_BetList.CLOCK_WARNING:
                        clockView.setVisibility(View.VISIBLE);
                        clockView.setImageResource(R.drawable.clock_red);
                        clockTextView.setText(betList.getTimeLeftToClose(currentTime));
                        break;
                    case Entity_BetList.CLOCK_OK:
                        clockView.setVisibility(View.VISIBLE);
                        clockView.setImageResource(R.drawable.clock_ok);
                        clockTextView.setText(betList.getTimeLeftToClose(currentTime));
                        break;
                }

                layout.addView(child);

                // The bet list id goes in the tag, and the click handler reads it back from there.
                child.setTag(betList.id);
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onBetListSelected((int) v.getTag());
                    }
                });
            }
        }

        /**
         * Rebuilds the past section the same way, showing for each ended bet list the user's
         * points and the ranking positions stored in its tags.
         */
        private void managePrev(LinearLayout view, ArrayList competitionDetail, boolean hotMode) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.list_prev);
            layout.removeAllViews();

            ArrayList listPrev = (ArrayList) competitionDetail.get(COMPETITION_DETAIL_LIST_PREV);
            int size = listPrev.size();
            for (int i = 0; i < size; i++) {
                final Entity_BetList betList = (Entity_BetList) listPrev.get(i);
                View child = inflater.inflate(R.layout.list_row_betlist_competition_prev, layout, false);

                TextView viewBetListName = (TextView) child.findViewById(R.id.betlist_name);
                viewBetListName.setText(betList.name);

                TextView competitionNameView = (TextView) child.findViewById(R.id.competition_name);
                if (hotMode) {
                    competitionNameView.setVisibility(View.VISIBLE);
                    competitionNameView.setText(betList.competition.name);
                } else {
                    competitionNameView.setVisibility(View.GONE);
                }

                TextView score = (TextView) child.findViewById(R.id.betlist_points);
                if (betList.user_bets != null) {
                    String text = "";
                    // A score of 7 shows "+7 pts" on the good background; 0 or less uses the bad
                    // background without a sign, and so does a list with no user bets.
                    if (betList.user_bets.score > 0) {
                        text = "+";
                        score.setBackgroundResource(R.drawable.competition_list_betlist_user_score_good);
                    } else {
                        score.setBackgroundResource(R.drawable.competition_list_betlist_user_score_bad);
                    }
                    text += Integer.toString(betList.user_bets.score);
                    text += " pts";
                    score.setText(text);
                } else {
                    score.setText("-");
                    score.setBackgroundResource(R.drawable.competition_list_betlist_user_score_bad);
                }

                TextView ranking_num = (TextView) child.findViewById(R.id.ranking_num);

                // Positions come as strings in the bet list's tags; a missing general position
                // shows "-".
                if (betList.tags.containsKey("classement_my_pos")) {
                    String text = (String) betList.tags.get("classement_my_pos");
                    ranking_num.setText(text);
                } else {
                    ranking_num.setText("-");
                }

                TextView competition_friends_ranking_num = (TextView) child.findViewById(R.id.competition_friends_ranking_num);
                if (betList.tags.containsKey("classement_friends_my_pos")) {
                    String text = (String) betList.tags.get("classement_friends_my_pos");

                    // A friends position of "0" shows "-", and a missing friends position leaves
                    // the field blank.
                    if (text.equals("0")) {
                        text = "-";
                    }

                    competition_friends_ranking_num.setText(text);
                } else {
                    competition_friends_ranking_num.setText("");
                }

                layout.addView(child);

                child.setTag(betList.id);
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onBetListSelected((int) v.getTag());
                    }
                });
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only the first visible child is measured to estimate the scroll offset; while the list
        // has no children nothing is reported.
        View c = view.getChildAt(0);

        if (c != null) {
            // The offset is estimated as the first visible position times the first child's
            // height, minus its top. For example, position 2, height 100 and top -30 give 230,
            // which counts as scrolled away.
            int scrolly = -c.getTop() + view.getFirstVisiblePosition() * c.getHeight();
            // Leaving the top needs more than 80 and returning needs less than 60, so an offset
            // such as 70 keeps the current state and small movements near the limit do not toggle
            // it.
            if (scrollOnTop && scrolly > 80) {
                scrollOnTop = false;
                mListener.onListScrollStateChange(1);
            } else if (!scrollOnTop && scrolly < 60) {
                scrollOnTop = true;
                mListener.onListScrollStateChange(0);
            }
        }
    }
}
