/*
 * Drives the login screen: tryConnexion either reveals the form or logs in with the stored user
 * and password, and the form's button logs in with what was typed. Each login is two chained
 * requests on ConnexionNetworkManager: the token request (MODE_LOGIN) saves the tokens and then
 * starts the home request (mode 11), whose reply is packed into a Hashtable for the host's
 * onConnexionSuccess. The storedLogin flag travels with both requests, so a refused stored login
 * is wiped while a refused typed login is not. onAttach requires the host activity to implement
 * the listener.
 */
package fr.welrara.www.welrara.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fr.welrara.www.welrara.Activities.ActivityTemplate;
import fr.welrara.www.welrara.Globals;
import fr.welrara.www.welrara.NetWork.MyNetworkManager;
import fr.welrara.www.welrara.Preferences.SharedPrefMng_V1;
import fr.welrara.www.welrara.Preferences.SharedPref_V1;
import fr.welrara.www.welrara.R;

import java.util.Hashtable;

/**
 * Login form. It logs in with the stored login (mode 0, the launch) or with the one typed in the
 * form, loads the home data, then hands it to the activity through onConnexionSuccess.
 */
public class ConnexionFragment extends FragmentTemplate {
    /**
     * Inside ConnexionNetworkManager the name mode resolves to the network manager's own inherited
     * field, not to this one.
     */
    public int mode = 0;

    private OnFragmentInteractionListener mListener;
    private View login_form;
    private EditText login_user;
    private EditText login_pass;
    private TextView login_error;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragment_view = inflater.inflate(R.layout.fragment_connexion, container, false);
        login_form = fragment_view.findViewById(R.id.login_form);
        login_user = (EditText) fragment_view.findViewById(R.id.login_user);
        login_pass = (EditText) fragment_view.findViewById(R.id.login_pass);
        login_error = (TextView) fragment_view.findViewById(R.id.login_error);
        // The form starts hidden and appears only through showLoginForm, after tryConnexion finds
        // no stored login or a request is refused.
        login_form.setVisibility(View.GONE);
        fragment_view.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error from a previous attempt is hidden before the new request, and
                // storedLogin is false so a refusal keeps whatever login is already stored.
                login_error.setVisibility(View.GONE);
                login(login_user.getText().toString(), login_pass.getText().toString(), false);
            }
        });
        return fragment_view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity is the listener; any other host fails here at attach time with a
            // message naming it.
            mListener = (OnFragmentInteractionListener) context;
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

    /**
     * Logs in with the stored login, or shows the form when there is none.
     */
    public void tryConnexion() {
        SharedPref_V1 pref = new SharedPref_V1();
        pref.readFromSharedPref(getActivity());
        // An empty user or an empty password both count as no stored login.
        if (pref.user.equals("") || pref.pass.equals("")) {
            showLoginForm();
        } else {
            login(pref.user, pref.pass, true);
        }
    }

    public void showLoginForm() {
        hideWaiting();
        login_form.setVisibility(View.VISIBLE);
    }

    private void login(String user, String pass, boolean storedLogin) {
        showWaiting(false, Gravity.CENTER, "Connexion en cours");
        // execute_API appends these two entries after the grant type and client fields that it
        // adds in MODE_LOGIN.
        Hashtable args = new Hashtable();
        args.put("username", user);
        args.put("password", pass);
        new ConnexionNetworkManager(getActivity(), user, pass, storedLogin).execute(MyNetworkManager.MODE_LOGIN, args);
    }

    public interface OnFragmentInteractionListener {
        void onConnexionSuccess(Hashtable params);
    }

    private class ConnexionNetworkManager extends MyNetworkManager {
        private String user;
        private String pass;
        private boolean storedLogin;

        ConnexionNetworkManager(Context _context, String user, String pass, boolean storedLogin) {
            super(_context);
            this.user = user;
            this.pass = pass;
            this.storedLogin = storedLogin;
        }

        @Override
        protected void onPostExecute_API(int result) {
            // After the token reply the tokens are saved, then a new task is started for the home
            // (mode 11) with the same user, pass and storedLogin; its null args become empty
            // options in startNetworkAccess. The return keeps this task out of the home handling
            // below.
            if (mode == MODE_LOGIN) {
                new SharedPrefMng_V1(context).saveOauthTokens("NORMAL", (String) responseObject.get("access_token"),
                        (String) responseObject.get("refresh_token"), user, pass);
                // 11 : données de la home
                new ConnexionNetworkManager(context, user, pass, storedLogin).execute(11, null);
                return;
            }
            // Reached only for the home reply; parseKey computed server_time_shift from the
            // server_time key while the reply was read.
            Globals.server_time_shift = (int) responseObject.get("server_time_shift");
            Hashtable params = new Hashtable();
            params.put("bet_lists", responseObject.get("bet_lists"));
            params.put("competitions_classement_lists", responseObject.get("competitions_classement_lists"));
            params.put("friends_invite_opened", responseObject.get("friends_invite_opened"));
            // friends_number is not taken from responseObject: parseInputStream_regular stored it
            // in Globals during the parse.
            params.put("friends_number", Globals.friends_number);
            // The waiting view is hidden before the listener receives the bet lists, the
            // competition rankings, the open invitations and the friends count.
            hideWaiting();
            mListener.onConnexionSuccess(params);
        }

        @Override
        protected void onPostExecuteFail(int result) {
            // A stored login that the server refuses is forgotten.
            if (storedLogin) {
                new SharedPrefMng_V1(context).clear();
            }
            // Any refused code other than 503 ends here, from the token request or from the home
            // request, and is shown as wrong credentials.
            showLoginForm();
            login_error.setText("Identifiant ou mot de passe incorrect");
            login_error.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onMaintenance() {
            // Reached on HTTP 503 from either request.
            hideWaiting();
            ((ActivityTemplate) getActivity()).showAlertDialog("Serveur en cours de maintenance",
                    "Le serveur est en cours de maintenance.\nNous vous prions de nous excuser pour la gêne occasionnée.");
        }

        @Override
        protected void onDoInBackgroundFail() {
            // Reached on RESULT_FAILED: no network, no answer, or a reply that could not be
            // parsed.
            hideWaiting();
            ((ActivityTemplate) getActivity()).connexionFailed(0);
        }
    }
}
