/*
 * Shows a paged leaderboard of user bets, either for a bet list or for a competition, and loads
 * the next or previous page when the user scrolls to either end of the list. The host sets it up
 * through setMode, the id setters and setNbUsers, then gives it the first rows with clearFill.
 * After that, onScroll starts one of the two inner network tasks for page − 1 or page + 1, and
 * each task's success callback passes the rows to populate, which inserts them above or below the
 * rows already shown. The shared onGoingAccess flag allows only one request at a time, and every
 * callback of both tasks clears it. The loading header and footer rows are removed for good once
 * page 1 or the last page is shown, and that also stops fetching at that end.
 */
package fr.welrara.www.welrara.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.welrara.www.welrara.Entities.Entity_UserBets;
import fr.welrara.www.welrara.Globals;
import fr.welrara.www.welrara.NetWork.MyNetworkManager;
import fr.welrara.www.welrara.R;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Gets scroll events to page the data and item clicks to report the chosen row to the host
 * activity.
 */
public class BetListClassementFragment extends Fragment implements
        AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener {

    // les différents modes de leaderboard
    private static int MODE_COMPETITION = 0;
    /**
     * Only MODE_BETLIST is ever tested, so any other value of mode, including the default 0, takes
     * the competition path.
     */
    private static int MODE_BETLIST = 1;
    private int mode;

    /**
     * Sent as id_betlist, but only in bet-list mode.
     */
    private int betId;
    /**
     * competitionId and modeFriend are sent only in competition mode, as competition_id and mode.
     */
    private int competitionId;
    private int modeFriend;

    private OnFragmentInteractionListener mListener;
    private MyAdapter adapter;
    private ListView mListView;
    /**
     * Highest page number, derived in setNbUsers; it stays 0 until that is called.
     */
    private int max_page;
    /**
     * onScroll fires many times during one gesture, so this flag blocks new requests from the
     * moment one is launched until one of its callbacks ends.
     */
    private Boolean onGoingAccess = false;
    /**
     * The header and footer loading rows are also real list positions, so the header shifts every
     * list position by one while it is attached.
     */
    View headerLoadingView;
    boolean headerVisible = true;
    View footerLoadingView;
    boolean footerVisible = true;

    /**
     * Returns a fragment with nothing set up; mode, ids, user count and rows are supplied
     * afterwards through the setters and clearFill.
     */
    public static BetListClassementFragment newInstance(ArrayList data, int mode) {
        BetListClassementFragment fragment = new BetListClassementFragment();
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public BetListClassementFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_betlist_classement, container, false);
        mListView = (ListView) view.findViewById(android.R.id.list);
        footerLoadingView = inflater.inflate(R.layout.list_loading, null);
        // The loading rows are not items, so a tap on them selects nobody.
        mListView.addFooterView(footerLoadingView, null, false);
        // Both loading rows are added before setAdapter, which older ListView versions require; as
        // non-selectable rows they take no clicks.
        headerLoadingView = inflater.inflate(R.layout.list_loading, null);
        mListView.addHeaderView(headerLoadingView, null, false);

        // The adapter keeps the list it is given as data, and ArrayAdapter changes that same list
        // on add, insert and clear, so onScroll and populate read exactly the rows on screen.
        adapter = new MyAdapter(getActivity(),R.layout.list_row_betlist_classement, new ArrayList<Entity_UserBets>());
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that lacks the interface fails here at attach time with a readable message,
            // not later on the first click.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host lets onItemClick see that nothing can receive the row after detach.
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != mListener) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            // The position counts the loading header while it is shown.
            mListener.onRowSelected((Entity_UserBets) parent.getItemAtPosition(position));
        }
    }

    /**
     * The default content for this Fragment has a TextView that is shown when
     * the list is empty. If you would like to change the text, call this method
     * to supply the text it should use.
     */
    public void setEmptyText(CharSequence emptyText) {
        // Needs the view from onCreateView; with no empty view set, the instanceof test fails and
        // nothing changes.
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A request is already running, so this scroll event is dropped; no second request for the
        // same page can start.
        if (onGoingAccess)
            return;
        // 16 : classement d'une betlist, 15 : classement d'une compétition
        if (headerVisible && firstVisibleItem == 0 && adapter.data.size() > 0) {
            // The first row holds the lowest page loaded; if it is 3, page 2 is requested, and
            // page 1 has nothing above it.
            Entity_UserBets userbet = (Entity_UserBets)adapter.data.get(0);
            if (userbet.page > 1) {
                onGoingAccess = true;
                Hashtable args = new Hashtable();
                args.put("page", Integer.toString(userbet.page - 1));
                // Both branches send the same page argument; only the id keys and the request code
                // differ.
                if (mode == MODE_BETLIST) {
                    args.put("id_betlist", Integer.toString(betId));
                    NetworkManagerBetClassement mAuthTask = new NetworkManagerBetClassement(getActivity());
                    mAuthTask.execute(16, args);
                } else {
                    args.put("competition_id", Integer.toString(competitionId));
                    args.put("mode", Integer.toString(modeFriend));
                    NetworkManagerCompetitionClassement mAuthTask = new NetworkManagerCompetitionClassement(getActivity());
                    mAuthTask.execute(15, args);
                }
            }
        } else if (footerVisible && firstVisibleItem + visibleItemCount == totalItemCount && adapter.data.size() > 0) {
            // The last row holds the highest page loaded; with max_page 5 and a last page of 4,
            // page 5 is requested.
            Entity_UserBets userbet = (Entity_UserBets)adapter.data.get(adapter.data.size() - 1);
            if (userbet.page < max_page) {
                onGoingAccess = true;
                Hashtable args = new Hashtable();
                args.put("page", Integer.toString(userbet.page + 1));
                if (mode == MODE_BETLIST) {
                    args.put("id_betlist", Integer.toString(betId));
                    NetworkManagerBetClassement mAuthTask = new NetworkManagerBetClassement(getActivity());
                    mAuthTask.execute(16, args);
                } else {
                    args.put("competition_id", Integer.toString(competitionId));
                    args.put("mode", Integer.toString(modeFriend));
                    NetworkManagerCompetitionClassement mAuthTask = new NetworkManagerCompetitionClassement(getActivity());
                    mAuthTask.execute(15, args);
                }
            }
        }
    }

    public void setBetId(int bet_id) {
        this.betId = bet_id;
    }
    public void setCompetitionId(int comp_id) {
        this.competitionId = comp_id;
    }
    public void setModeFriend(int mode_friend) {
        this.modeFriend = mode_friend;
    }

    public void setNbUsers(int nb_users) {
        // Rounds up the number of pages: with a page size of 20, 41 users give 40/20+1 = 3 and 40
        // users give 39/20+1 = 2. Call it before clearFill, which compares pages against this
        // value.
        max_page = (nb_users - 1) / Globals.CLASSEMENT_PAGE_SIZE + 1;
    }

    /**
     * Replaces all rows with the given page. A null list just empties the list.
     */
    public void clearFill(ArrayList betlist) {
        adapter.clear();
        if (betlist != null) {
            for (int i = 0; i < betlist.size(); ++i) {
                adapter.add((Entity_UserBets)betlist.get(i));
            }
            if (betlist.size() > 0) {
                // Starting on page 1 leaves nothing above, so the header goes. Otherwise selection
                // 1 puts the first real row at the top with the header just above it, and only an
                // upward scroll shows it and loads the page before.
                if (((Entity_UserBets) betlist.get(0)).page == 1) {
                    hideHeader();
                    mListView.setSelection(0);
                } else {
                    mListView.setSelection(1);
                }
                // Only the first row's page is tested, so the footer goes only when that page is
                // also max_page.
                update_wait_icons_state(((Entity_UserBets) betlist.get(0)).page);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Expects both the shown rows and the new rows to be non-empty; each request asks for a page
     * next to the rows already shown.
     */
    private void populate(ArrayList leaderboard) {
        Entity_UserBets userbet = (Entity_UserBets)adapter.data.get(0);
        if (((Entity_UserBets) leaderboard.get(0)).page == userbet.page - 1) {
            // Inserting from the last new row to the first, each at index 0, keeps the page's
            // order above the old rows.
            for (int i = leaderboard.size() - 1; i >= 0; --i) {
                adapter.insert((Entity_UserBets)(leaderboard.get(i)), 0);
            }
            update_wait_icons_state(((Entity_UserBets) leaderboard.get(0)).page);
            adapter.notifyDataSetChanged();
            // Both choices put the last new row at the top. With a page size of 20 and the header
            // still attached, position 20 is the header plus 19 new rows. Once page 1 has removed
            // the header, position 19 is the same row.
            if (headerVisible) {
                mListView.setSelection(Globals.CLASSEMENT_PAGE_SIZE);
            } else {
                mListView.setSelection(Globals.CLASSEMENT_PAGE_SIZE - 1);
            }
        } else {
            // A page matching neither end, for example a late repeat of one already loaded, is not
            // added.
            Entity_UserBets userbet2 = (Entity_UserBets)adapter.data.get(adapter.data.size() - 1);
            if (((Entity_UserBets) leaderboard.get(0)).page == userbet2.page + 1) {
                adapter.addAll(leaderboard);
                update_wait_icons_state(((Entity_UserBets) leaderboard.get(0)).page);
                adapter.notifyDataSetChanged();

            }
        }
    }

    /**
     * Both ends can close at once when max_page is 1.
     */
    private void update_wait_icons_state(int page) {
        if (page == 1) {
            hideHeader();
        }
        if (page == max_page) {
            hideFooter();
        }
    }

    private void hideHeader() {
        // No code in this class adds the row back, so after this the header flag permanently stops
        // onScroll from checking the top.
        mListView.removeHeaderView(headerLoadingView);
        headerVisible = false;
    }

    private void hideFooter() {
        mListView.removeFooterView(footerLoadingView);
        footerVisible = false;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated to
     * the activity and potentially other fragments contained in that activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the row the user tapped.
         */
        public void onRowSelected(Entity_UserBets ub);
    }


    //
    // Network
    //
    public class NetworkManagerBetClassement extends MyNetworkManager {
        private String acess_token, refresh_token;
        private int expires_in;
        /**
         * Fetches one bet-list leaderboard page (request code 16) and feeds it to populate.
         */
        public NetworkManagerBetClassement(Context _context) {
            super(_context);
        }

        @Override
        protected void onDoInBackgroundFail(){
            connexionFailed(0);
        }

        @Override
        protected void onPostExecute_API(int code) {
            // The rows come from the inherited responseObject under classement_list; an empty page
            // adds nothing.
            ArrayList leaderboard = (ArrayList)responseObject.get("classement_list");
            if (leaderboard.size() > 0) {
                populate(leaderboard);
            }
            // Cleared only after populate, so a scroll event fired while rows are being inserted
            // cannot start a request.
            onGoingAccess = false;
        }

        @Override
        protected void onMaintenance() {
            // Shows a maintenance notice, then frees the flag so scrolling can try again later.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Serveur en cours de maintenance");
            builder.setMessage("Le serveur est en cours de maintenance.\nNous vous prions de nous excuser pour la gêne occasionnée.");
            // Create the AlertDialog
            AlertDialog dialog = builder.create();
            dialog.show();
            onGoingAccess = false;
        }
        @Override
        protected void onPostExecuteFail(int code){
            connexionFailed(code);
        }

        @Override
        protected void onCancelled() {
            connexionFailed(0);
        }

        /**
         * Every failure path ends here. The server code goes unread, and clearing the flag lets
         * the next scroll event retry.
         */
        private void connexionFailed(int serverError) {
            Log.d("mydebug", "Connexion internet impossible");
            onGoingAccess = false;
        }
    }




    /**
     * Same flow as the bet-list task, but for a competition leaderboard page (request code 15),
     * filtered by the friend mode.
     */
    public class NetworkManagerCompetitionClassement extends MyNetworkManager {
        private String acess_token, refresh_token;
        private int expires_in;
        public NetworkManagerCompetitionClassement(Context _context) {
            super(_context);
        }

        @Override
        protected void onDoInBackgroundFail(){
            connexionFailed(0);
        }

        @Override
        protected void onPostExecute_API(int code) {
            // Reads classement_list and hands a non-empty page to the shared populate method, as
            // the bet-list task does.
            ArrayList leaderboard = (ArrayList)responseObject.get("classement_list");
            if (leaderboard.size() > 0) {
                populate(leaderboard);
            }
            onGoingAccess = false;
        }

        @Override
        protected void onMaintenance() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Serveur en cours de maintenance");
            builder.setMessage("Le serveur est en cours de maintenance.\nNous vous prions de nous excuser pour la gêne occasionnée.");
            // Create the AlertDialog
            AlertDialog dialog = builder.create();
            dialog.show();
            onGoingAccess = false;
        }
        @Override
        protected void onPostExecuteFail(int code){
            connexionFailed(code);
        }

        @Override
        protected void onCancelled() {
            connexionFailed(0);
        }

        /**
         * Every failure path ends here, clearing the flag so the next scroll event can retry.
         */
        private void connexionFailed(int serverError) {
            Log.d("mydebug", "Connexion internet impossible");
            onGoingAccess = false;
        }
    }

    /**
     * Binds rank, name and score of each row and highlights the signed-in user's row.
     */
    private class MyAdapter extends ArrayAdapter<Entity_UserBets> {
        int layoutResourceId;
        Context context;
        ArrayList data = null;
        public MyAdapter(Context _context, int layoutResourceId, ArrayList _data) {
            super(_context, layoutResourceId,_data);
            this.layoutResourceId = layoutResourceId;
            this.context = _context;
            this.data = _data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Rows are recycled, so a row is inflated only when there is none to reuse.
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
            }

            Entity_UserBets userbet = getItem(position);

            TextView position_view = (TextView) row.findViewById(R.id.position);
            position_view.setText(Integer.toString(userbet.pos));

            TextView username = (TextView) row.findViewById(R.id.username);
            username.setText(userbet.username);
            TextView score = (TextView) row.findViewById(R.id.score);
            score.setText(Integer.toString(userbet.score));

            // The else branch is needed because a recycled row may still carry the highlight from
            // another user.
            if (userbet.id_user == Globals.user_id) {
                row.setBackgroundColor(ContextCompat.getColor(context, R.color.classement_item_selected));
            } else {
                row.setBackgroundColor(Color.TRANSPARENT);
            }
            return row;
        }
    }
}
