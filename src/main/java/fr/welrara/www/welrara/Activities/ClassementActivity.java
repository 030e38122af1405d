/*
 * Shows a ranking in BetListClassementFragment, either for a competition or for a bet list, as
 * chosen by the "mode" extra. onCreate reads the rows, ids, Entity_Classement and friend flag from
 * the intent, shows the header only for bet lists, and, when rows were passed, sets the fragment's
 * user count, rows, id and mode. In bet-list mode, tapping a row returns that user's bets to the
 * caller as an OK result and closes the screen.
 */
package fr.welrara.www.welrara.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import fr.welrara.www.welrara.Entities.Entity_Classement;
import fr.welrara.www.welrara.Entities.Entity_UserBets;
import fr.welrara.www.welrara.Fragments.BetListClassementFragment;
import fr.welrara.www.welrara.R;

import java.util.ArrayList;

public class ClassementActivity extends Activity implements BetListClassementFragment.OnFragmentInteractionListener {
    private BetListClassementFragment betlist_classement_fragment;
    private ArrayList list;
    private Entity_Classement classement;
    private int bet_id;
    private int competition_id;
    private int mode;
    private int modeFriend;

    public static final int MODE_COMPETITION = 0;
    public static final int MODE_BETLIST = 1;
    private TextView header_activity_classement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classement);
        betlist_classement_fragment = (BetListClassementFragment) getFragmentManager().findFragmentById(R.id.betlist_classement);

        // When no "list" extra is present, the fragment is left unconfigured.
        list = getIntent().getParcelableArrayListExtra("list");
        bet_id = getIntent().getIntExtra("bet_id", 0);
        competition_id = getIntent().getIntExtra("competition_id",0);
        classement = getIntent().getParcelableExtra("classement");
        mode=getIntent().getIntExtra("mode",0);
        modeFriend=getIntent().getIntExtra("modeFriend",0);

        ///Affichage header en fonction du mode
        header_activity_classement= (TextView) findViewById(R.id.header_activity_classement);
        // Every mode other than MODE_BETLIST hides the header.
        if (mode==MODE_BETLIST){   header_activity_classement.setVisibility(View.VISIBLE);}
        else{           header_activity_classement.setVisibility(View.GONE);}

        if (list != null) {
            // A bet list's friends ranking pages among the friends only.
            betlist_classement_fragment.setNbUsers(mode == MODE_BETLIST && modeFriend == 1 ? classement.friends_nb_users : classement.nb_users);
            betlist_classement_fragment.clearFill(list);

            if (mode == MODE_BETLIST) {
                betlist_classement_fragment.setBetId(bet_id);
                betlist_classement_fragment.setMode(MODE_BETLIST);
            } else {
                betlist_classement_fragment.setCompetitionId(competition_id);
                betlist_classement_fragment.setMode(MODE_COMPETITION);
                // Only competition mode passes the friend flag on to the fragment.
                betlist_classement_fragment.setModeFriend(modeFriend);
            }
        }
    }

    @Override
    public void onRowSelected(Entity_UserBets userbet) {
        // In competition mode a tap does nothing.
        if (mode==MODE_BETLIST) {
            Log.d("mydebug", "onRowSelected");
            // Reuses the launching intent, so the result carries the original extras plus
            // "userbet".
            Intent intent = getIntent();
            intent.putExtra("userbet", userbet);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
