/*
 * Lets the user search other users by a typed pattern and invite them as friends, inside a
 * FriendsActivity host. The search button shows the host's waiting indicator and starts a search
 * request through the inner network manager subclass. When results arrive, clearFill runs on the
 * UI thread: it hides the keyboard and replaces the adapter's rows. Each row's invite button
 * carries the user id in its tag, and clicking it sends a manage-friends request. The result of
 * that request hides the indicator, flags the host's friends list for resync and shows a toast.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.welrara.www.welrara.Activities.FriendsActivity;
import fr.welrara.www.welrara.R;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FriendsSearchFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FriendsSearchFragment extends Fragment {
    private OnFragmentInteractionListener mListener;
    /**
     * Host cast in onAttach and kept after onDetach; the click handlers, clearFill and the network
     * callbacks all call into it, so the fragment must be attached before a search starts.
     */
    private FriendsActivity activity;
    private ListView search_result;
    private Button search_friend;
    private EditText search_pattern;
    /**
     * Holds the search rows; created empty in onCreateView and refilled only by clearFill, so
     * clearFill needs the view to exist first.
     */
    private MyAdapter adapter;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment FriendsSearchFragment.
     */
    public static FriendsSearchFragment newInstance() {
        FriendsSearchFragment fragment = new FriendsSearchFragment();
        return fragment;
    }

    public FriendsSearchFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_friends_search, container, false);

        search_friend = (Button) view.findViewById(R.id.search);
        search_pattern = (EditText) view.findViewById(R.id.pattern);
        search_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The indicator is hidden again only by a network callback, so it stays up until
                // the request reports back.
                activity.showWaiting(false, Gravity.CENTER, "");

                // A new manager for each click; the typed text is sent unchanged as the "pattern"
                // option, even when it is empty.
                FriendsNetworkManager nm = new FriendsNetworkManager(getContext());
                Hashtable options = new Hashtable();
                options.put("pattern", search_pattern.getText().toString());
                nm.execute(FriendsNetworkManager.MODE_SEARCH_FRIENDS, options);
            }
        });

        search_result = (ListView) view.findViewById(R.id.search_result);
        adapter = new MyAdapter(getActivity(), R.layout.list_row_friend_search, new ArrayList());
        search_result.setAdapter(adapter);

        return view;
    }

    /**
     * Receives result rows, each a Hashtable with a "name" string and an Integer "id". The
     * keyboard is hidden only when some view has focus, since the window token comes from that
     * view. Old rows are cleared before the new ones are added, so an empty list leaves an empty
     * result view.
     */
    public void clearFill(ArrayList list) {
        // Hides keyboard
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focusedView = activity.getCurrentFocus();
        if(focusedView != null){
            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        adapter.clear();
        adapter.addAll(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // The host must also be a FriendsActivity, beyond implementing the listener, or this cast
        // throws ClassCastException.
        this.activity = (FriendsActivity)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * user_id is the string form of the row's id, read from the invite button's tag at click time.
     */
    private void sendInvite(String user_id){
        FriendsNetworkManager nm = new FriendsNetworkManager(getContext());
        Hashtable options = new Hashtable();
        options.put("user_id", user_id);
        options.put("friend_action", FriendsNetworkManager.STATE_ASK);
        nm.execute(FriendsNetworkManager.MODE_MANAGE_FRIENDS, options);
    }

    private class MyAdapter extends ArrayAdapter{

        Context context;
        int layoutResourceId;
        ArrayList data = null;

        public MyAdapter(Context context, int layoutResourceId, ArrayList data){
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            Boolean nullView = false;
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                view = inflater.inflate(layoutResourceId, parent, false);
                nullView = true;
            }

            Hashtable user = (Hashtable) getItem(position);
            TextView viewPattern = (TextView) view.findViewById(R.id.username);
            viewPattern.setText((String)user.get("name"));

            Button bt_invite = (Button) view.findViewById(R.id.bt_invite);
            // id must be stored as an Integer, because the cast to int unboxes it; its string form
            // becomes the tag that sendInvite receives.
            bt_invite.setTag(Integer.toString((int)user.get("id")));

            // The listener is attached only when the row is first inflated, and recycled rows keep
            // it. It reads the tag at click time, so it always invites the user bound to the row
            // at that moment.
            if(nullView){
                bt_invite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.showWaiting(false, Gravity.CENTER, "");
                        sendInvite((String) v.getTag());
                    }
                });
            }

            return view;
        }
    }

    private class FriendsNetworkManager extends fr.welrara.www.welrara.NetWork.FriendsNetworkManager {
        public FriendsNetworkManager(Context _context) {
            super(_context);
        }

        @Override
        protected Integer onSearchFriend(final ArrayList list) {
            // Network callbacks may arrive off the main thread, and views may only be touched on
            // the UI thread. The host kept from onAttach is used, as the fragment may be detached.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    clearFill(list);
                    activity.hideWaiting();
                }
            });
            return null;
        }

        /**
         * Friends-list results are not used by this screen.
         */
        @Override
        protected Integer onGetFriends(ArrayList list) {
            return null;
        }

        @Override
        protected Integer onManageFriendResult(Integer result) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.hideWaiting();
                    // Tells the host its friends list must be reloaded, because an invitation
                    // changes it.
                    activity.friendsListResyncNeeded = true;
                    Toast toast = Toast.makeText(activity.getApplicationContext(), "Invitation envoyée", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
            return null;
        }
    }
}
