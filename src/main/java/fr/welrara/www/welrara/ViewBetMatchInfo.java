/*
 * A linear layout, inflated from its own layout, that shows one bet line: a label, then either a
 * 1/N/2 radio choice or a two-number result, and the points earned. updateInfos uses the my_ keys
 * of the params table when any of the three my_ result keys is present, and otherwise the plain
 * keys. The competition's bet mode then decides whether the radios or the result text is shown.
 */
package fr.welrara.www.welrara;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.welrara.www.welrara.Entities.Entity_BetList;

import java.util.Hashtable;

public class ViewBetMatchInfo extends LinearLayout {

    public ViewBetMatchInfo(Context context) {
        this(context,null);
    }

    public ViewBetMatchInfo(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_bet_match_infos, this, true);
    }

    public void setLabel(String label) {
        TextView info_label = (TextView)findViewById(R.id.info_label);
        info_label.setText(label);
    }

    /**
     * params must hold id_bet_match, or the toString call throws NullPointerException. Result
     * codes are compared as strings, and the score value must be an Integer for the int cast.
     */
    public void updateInfos(Entity_BetList betList, Hashtable params) {
        ////////////////
        // INIT VARS

        String id_bet_match = params.get("id_bet_match").toString();

        TextView info_score = (TextView)findViewById(R.id.info_score);
        RadioGroup1N2 info_radios = (RadioGroup1N2)findViewById(R.id.info_radios);
        TextView myScoreView = (TextView)findViewById(R.id.my_score);

        String label_my_res1_n2 = "my_res1_n2";
        String label_my_res1 = "my_res1";
        String label_my_res2 = "my_res2";
        String label_my_score = "my_score";

        // If none of the three my_ result keys is present, all four labels switch together, the
        // score key included.
        if (!params.containsKey(label_my_res1_n2) && !params.containsKey(label_my_res1) && !params.containsKey(label_my_res2)) {
            label_my_res1_n2 = "res1_n2";
            label_my_res1 = "res1";
            label_my_res2 = "res2";
            label_my_score = "score";
        }

        // if simple mode
        if (betList.competition.bet_mode == 0) {
            info_score.setVisibility(View.GONE);
            info_radios.setVisibility(View.VISIBLE);

            // Cleared first so a reused view drops an earlier choice when the code is missing or
            // is not 1, 0 or 2.
            info_radios.clearCheck();
            if (params.containsKey(label_my_res1_n2)) {
                if (params.get(label_my_res1_n2).equals("1"))
                    info_radios.check(R.id.res1);
                else if (params.get(label_my_res1_n2).equals("0"))
                    info_radios.check(R.id.resN);
                else if (params.get(label_my_res1_n2).equals("2"))
                    info_radios.check(R.id.res2);
            }
        }
        // if mult mode
        else {
            info_radios.setVisibility(View.GONE);
            info_score.setVisibility(View.VISIBLE);
        }

        // Set in both modes, though hidden in simple mode; a missing value appears as the text
        // null.
        info_score.setText((String)params.get(label_my_res1) + " - " + (String)params.get(label_my_res2));

        String my_score = "";
        int my_score_int = 0;
        // A missing score leaves the points text empty.
        if (params.get(label_my_score) != null) {
            my_score_int = (int)params.get(label_my_score);
            my_score = Integer.toString(my_score_int) + " pts";
        }
        // Example: 3 gives "+3 pts" in blue; 0 gives "0 pts" and -2 gives "-2 pts", both in red,
        // and a missing score also sets red.
        if (my_score_int > 0) {
            my_score = "+" + my_score;
            myScoreView.setTextColor(getResources().getColor(R.color.my_blue));
        } else {
            myScoreView.setTextColor(getResources().getColor(R.color.my_red));
        }

        myScoreView.setText(my_score);
    }
}
