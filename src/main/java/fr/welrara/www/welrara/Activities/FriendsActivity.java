package fr.welrara.www.welrara.Activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import fr.welrara.www.welrara.Fragments.FriendsListFragment;
import fr.welrara.www.welrara.Fragments.FriendsSearchFragment;
import fr.welrara.www.welrara.R;

/**
 * Friends screen: the list of friends and invitations, and the search that Back leaves.
 */
public class FriendsActivity extends ActivityTemplate implements FriendsListFragment.OnFragmentInteractionListener, FriendsSearchFragment.OnFragmentInteractionListener {

    /**
     * Set after an invitation is sent, so the list is fetched again when it shows.
     */
    public boolean friendsListResyncNeeded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Amis");

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.friends_container, new FriendsListFragment()).commit();
        }
    }

    @Override
    public void onFriendAddBtClick() {
        getSupportFragmentManager().beginTransaction().replace(R.id.friends_container, new FriendsSearchFragment()).addToBackStack(null).commit();
    }
}
