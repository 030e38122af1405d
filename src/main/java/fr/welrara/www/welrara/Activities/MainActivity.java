/*
 * Entry screen: it makes sure the stored preferences exist, shows the ConnexionFragment and has it
 * attempt a login each time the activity starts. On success the fragment calls onConnexionSuccess,
 * which hands the received bet lists, rankings, friend counts and the current server time shift to
 * HomeActivity and closes this screen.
 */
package fr.welrara.www.welrara.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import fr.welrara.www.welrara.Fragments.ConnexionFragment;
import fr.welrara.www.welrara.Globals;
import fr.welrara.www.welrara.Preferences.SharedPrefMng_V1;
import fr.welrara.www.welrara.R;

import java.util.ArrayList;
import java.util.Hashtable;

public class MainActivity extends ActivityTemplate implements ConnexionFragment.OnFragmentInteractionListener {

    private ConnexionFragment connexion_form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("mydebug", "------------------------------");
        super.onCreate(savedInstanceState);

        //On check que toutes les préférences ont bien été créées dans le cas d'une nouvelle installation
        SharedPrefMng_V1 pref = new SharedPrefMng_V1(this);
        // Runs before setContentView, so the preferences are checked before the connexion fragment
        // is created.
        pref.checkCoherency();


        setContentView(R.layout.activity_main);
        connexion_form =
            (ConnexionFragment) getSupportFragmentManager().findFragmentById(R.id.connexion_form);
        connexion_form.mode = 0;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including a return from the background, so a login attempt follows
        // each time the screen becomes visible.
        tryConnexion();
    }


    private void tryConnexion() {
            connexion_form.tryConnexion();
    }

    @Override
    protected void retryConnexion() {
        tryConnexion();
    }

    private void startOauthVerifyTask(String provider, String user_id, String token) {
    }

    @Override
    public void onConnexionSuccess(Hashtable params) {
        Intent intent = new Intent(MainActivity.this, HomeActivity.class);
        // With finish() below, the login screen leaves the stack and Back from HomeActivity does
        // not return to it; the server_time_shift extra makes HomeActivity skip its immediate
        // sync.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putParcelableArrayListExtra("bet_lists", (ArrayList)params.get("bet_lists"));
        intent.putParcelableArrayListExtra("competitions_classement_lists", (ArrayList)params.get("competitions_classement_lists"));
        intent.putExtra("friends_invite_opened", (Integer)params.get("friends_invite_opened"));
        intent.putExtra("friends_number", (Integer)params.get("friends_number"));
        intent.putExtra("server_time_shift", Globals.server_time_shift);
        startActivity(intent);
        finish();
    }

}
