/*
 * Shows the user's friends and invitations in one list divided into sections, and lets the user
 * accept or refuse new invitations. The list is fetched when the fragment attaches and fetched
 * again on resume when the host sets its resync flag. Each row is a Hashtable whose mode picks its
 * section title and whether its accept and refuse buttons show. Accepting or refusing sends a
 * manage request, then fetches the whole list again. The host must be a FriendsActivity that
 * implements the listener, as it supplies the waiting overlay and the resync flag.
 */
package fr.welrara.www.welrara.Fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.welrara.www.welrara.Activities.FriendsActivity;
import fr.welrara.www.welrara.Globals;
import fr.welrara.www.welrara.NetWork.FriendsNetworkManager;
import fr.welrara.www.welrara.R;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface.
 */
public class FriendsListFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    /**
     * The same host as mListener, typed so the fragment can reach showWaiting, hideWaiting and
     * friendsListResyncNeeded.
     */
    private FriendsActivity activity;

    /**
     * Indexed by a row's mode: 0 new invitations, 1 friends, 2 invitations still pending.
     */
    private ArrayList<String> section_title_list;

    private ListView friend_list;
    private MyAdapter adapter;


    public static FriendsListFragment newInstance() {
        FriendsListFragment fragment = new FriendsListFragment();
        return fragment;
    }

    public FriendsListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        section_title_list = new ArrayList<String>();
        section_title_list.add("Nouvelles invitations");
        section_title_list.add("Amis");
        section_title_list.add("Invitations en cours");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends_list, container, false);

        Button add_friend = (Button)view.findViewById(R.id.add_friend);
        add_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reaches the host only while attached; after onDetach the listener is null.
                mListener.onFriendAddBtClick();
            }
        });

        friend_list = (ListView)view.findViewById(R.id.friend_list);
        // Starts empty; clearFill fills it once the list request answers.
        adapter = new MyAdapter(getActivity(),R.layout.list_row_friend, new ArrayList<Hashtable>());
        friend_list.setAdapter(adapter);
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A failing FriendsActivity cast also reports the listener message. The fetch starts here,
        // before onCreateView has made the adapter that clearFill fills.
        try {
            mListener = (OnFragmentInteractionListener) context;
            activity = (FriendsActivity)context;
            getFriendsList();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches again only when the host asks; the flag is cleared once the new list is shown.
        if (activity.friendsListResyncNeeded) {
            getFriendsList();
        }
    }

    private void getFriendsList() {
        // The overlay shows without a message until the list arrives.
        activity.showWaiting(false, Gravity.CENTER, "");
        // The host kept from onAttach, as an accept or a refusal may answer once the fragment is
        // detached.
        FriendsNetworkManager nm = new FriendsNetworkManager(activity) {
            @Override
            protected Integer onSearchFriend(ArrayList tab) {
                return null;
            }

            @Override
            protected Integer onGetFriends(final ArrayList list) {
                // runOnUiThread keeps the view changes on the UI thread wherever this callback
                // runs.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.hideWaiting();
                        clearFill(list);
                        // Cleared only after the rows are in, so a failed fetch leaves the resync
                        // pending for the next onResume.
                        activity.friendsListResyncNeeded = false;
                    }
                 });
                return null;
            }

            @Override
            protected Integer onManageFriendResult(Integer code) {
                return null;
            }
        };
        // The list request sends no parameters.
        Hashtable args = new Hashtable();
        // 12 : liste des amis
        nm.execute(FriendsNetworkManager.MODE_GET_FRIENDS, args);
    }

    /**
     * Replaces every row; the list must not be null.
     */
    public void clearFill(ArrayList list) {
        adapter.clear();
        adapter.addAll(list);
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends an accept for one friend id. Once the server answers, the whole list is fetched again,
     * whatever code comes back, and that fetch also hides the overlay shown on click.
     */
    private void acceptInvite(final Integer friend_id) {
        FriendsNetworkManager nm = new FriendsNetworkManager(getContext()) {
            @Override
            protected Integer onSearchFriend(ArrayList tab) {
                return null;
            }

            @Override
            protected Integer onGetFriends(final ArrayList list) {
               return null;
            }

            @Override
            protected Integer onManageFriendResult(final Integer code) {
                getFriendsList();
                return null;
            }
        };

        Hashtable args = new Hashtable();
        args.put("friend_id", Integer.toString(friend_id));
        // Only the action value differs from cancelInvite.
        args.put("friend_action", FriendsNetworkManager.STATE_ACCEPTED);
        // 11 : gestion des amis
        nm.execute(FriendsNetworkManager.MODE_MANAGE_FRIENDS, args);
    }

    /**
     * Same as acceptInvite but refuses the invitation, sending STATE_REFUSED.
     */
    private void cancelInvite(final Integer friend_id) {
        FriendsNetworkManager nm = new FriendsNetworkManager(getContext()) {
            @Override
            protected Integer onSearchFriend(ArrayList tab) {
                return null;
            }

            @Override
            protected Integer onGetFriends(final ArrayList list) {
                return null;
            }

            @Override
            protected Integer onManageFriendResult(final Integer code) {
                getFriendsList();
                return null;
            }
        };

        Hashtable args = new Hashtable();
        args.put("friend_id", Integer.toString(friend_id));
        args.put("friend_action", FriendsNetworkManager.STATE_REFUSED);
        // 11 : gestion des amis
        nm.execute(FriendsNetworkManager.MODE_MANAGE_FRIENDS, args);
    }

    private class MyAdapter extends ArrayAdapter {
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
            // Listeners are attached only to new rows. Recycled rows keep theirs and read the
            // friend id from the tag, which is set again on every bind.
            boolean newView = (row == null);
            if (newView) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
            }

            TextView section_title = (TextView)row.findViewById(R.id.section_title);
            ImageView accept = (ImageView)row.findViewById(R.id.accept);
            ImageView cancel = (ImageView)row.findViewById(R.id.cancel);

            Hashtable user = (Hashtable)getItem(position);

            // section title
            if (user.get("first") == Integer.valueOf(1)) {
                // A row flagged first opens a section, and its mode picks the title above it.
                section_title.setVisibility(View.VISIBLE);
                section_title.setText(section_title_list.get((int)user.get("mode")));

            } else {
                section_title.setVisibility(View.GONE);
            }

            // buttons
            switch ((int)user.get("mode")) {
                // Only new invitations (mode 0) get buttons; any mode other than 0, 1 or 2 leaves
                // them as a recycled row had them.
                case 0:
                    ((View) accept.getParent()).setVisibility(View.VISIBLE);
                    ((View) cancel.getParent()).setVisibility(View.VISIBLE);
                    break;
                case 1:
                    ((View) accept.getParent()).setVisibility(View.GONE);
                    ((View) cancel.getParent()).setVisibility(View.GONE);
                    break;
                case 2:
                    ((View) accept.getParent()).setVisibility(View.GONE);
                    ((View) cancel.getParent()).setVisibility(View.GONE);
                    break;
            }

            // name
            TextView username = (TextView) row.findViewById(R.id.username);
            username.setText((String)user.get("name"));

            // The id goes into the tags so the click listeners of a recycled row act on the friend
            // shown now.
            accept.setTag(user.get("id"));
            cancel.setTag(user.get("id"));

            if (newView) {
                // Shows the overlay, flags the home screens for resync, then sends the accept; the
                // refuse listener below does the same with a refusal.
                accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Affichage du loader
                        activity.showWaiting(false, Gravity.CENTER,"");

                        // si les home sont affichées à ce moment, il faut resynchroniser
                        Globals.resyncHomeNeeded = true;

                        // acceptation de l'invitation
                        acceptInvite((Integer)view.getTag());
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Affichage du loader
                        activity.showWaiting(false, Gravity.CENTER,"");

                        // si les home sont affichées à ce moment, il faut resynchroniser
                        Globals.resyncHomeNeeded = true;

                        // annulation de l'invitation
                        cancelInvite((Integer)view.getTag());
                    }
                });
            }


            return row;
        }
    }



    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called when the add-friend button is pressed.
         */
        public void onFriendAddBtClick();
    }
}
