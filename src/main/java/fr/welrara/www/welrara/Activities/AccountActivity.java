/*
 * Hosts a login form fragment and, when launched with the "returnOnSuccess" extra, returns an OK
 * result to the caller once a login succeeds. onCreate reads that flag, sets the fragment to mode
 * 1 and shows its login form; the fragment then reports back through onConnexionSuccess.
 */
package fr.welrara.www.welrara.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import fr.welrara.www.welrara.Fragments.ConnexionFragment;
import fr.welrara.www.welrara.R;

import java.util.Hashtable;

public class AccountActivity extends ActivityTemplate implements ConnexionFragment.OnFragmentInteractionListener {
    private Boolean returnOnSuccess;
    private ConnexionFragment connexion_form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("mydebug", "------------------------------");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        // Defaults to false, so without the extra a successful login leaves this screen open.
        returnOnSuccess = getIntent().getBooleanExtra("returnOnSuccess", false);
        // The fragment is declared in the layout, so it can only be looked up after
        // setContentView.
        connexion_form = (ConnexionFragment)getSupportFragmentManager().findFragmentById(R.id.connexion_form);
        connexion_form.mode = 1;
        connexion_form.showLoginForm();
    }

    private void tryConnexion() {
        connexion_form.tryConnexion();
    }

    private void startOauthVerifyTask(String provider, String user_id, String token) {}

    /**
     * The params table is not read, and the result intent carries no extras; the caller learns
     * only that the result is RESULT_OK.
     */
    public void onConnexionSuccess(Hashtable params) {
        if (returnOnSuccess) {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
