/*
 * Lets the user pick a predicted score for each of two teams from two grids of the numbers 0 to
 * 99, for the match table passed in the arguments under "bet_match". onCreate builds the number
 * list and two adapters preselected from the stored my_res1 and my_res2. onCreateView fills in the
 * team names, current scores and logos, then wires up the grids. Each tap writes the chosen number
 * back into that same table and hands it to the host through OnFragmentInteractionListener, and
 * the OK button pops the back stack.
 */
package fr.welrara.www.welrara.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.welrara.www.welrara.Activities.ActivityTemplate;
import fr.welrara.www.welrara.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ScorePickerFragment extends Fragment {
    /**
     * Match data read through the keys name1, name2, id_team1, id_team2, my_res1 and my_res2; taps
     * overwrite my_res1 and my_res2 in place, so the listener gets this same object each time.
     */
    Hashtable bet_match;
    /**
     * The strings "0" to "99" in order, so a grid position equals the score it shows; both
     * adapters share this list.
     */
    ArrayList<String> values;
    MyArrayAdapter adapterA;
    MyArrayAdapter adapterB;
    GridView listA;
    GridView listB;
    TextView scoreA;
    TextView scoreB;

    private ScorePickerFragment.OnFragmentInteractionListener mListener;

    public static ScorePickerFragment newInstance(String param1, String param2) {
        ScorePickerFragment fragment = new ScorePickerFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires an arguments bundle holding a serializable Hashtable under "bet_match"; without
        // one this line throws.
        bet_match = (Hashtable) this.getArguments().getSerializable("bet_match");
        // -1 means no highlighted cell, which is what remains when no score is stored or the
        // stored string is not exactly one of "0".."99", for example "03" or "100".
        int selectedA = -1;
        int selectedB = -1;

        values = new ArrayList<String>();

        // Builds the list and finds the preselected positions in one pass: a stored my_res1 of "7"
        // equals Integer.toString(7), giving selectedA = 7.
        for (int i = 0; i <= 99; i++) {
            values.add(Integer.toString(i));
            if (bet_match.containsKey("my_res1")) {
                if(((String)bet_match.get("my_res1")).equals(Integer.toString(i)) ){
                    selectedA = i;
                }
            }
            if (bet_match.containsKey("my_res2")) {
                if(((String)bet_match.get("my_res2")).equals(Integer.toString(i)) ) {
                    selectedB = i;
                }
            }
        }

        adapterA = new MyArrayAdapter(getActivity(), R.layout.score_picker_element, values);
        adapterA.setSelectedItem(selectedA);
        adapterB = new MyArrayAdapter(getActivity(), R.layout.score_picker_element, values);
        adapterB.setSelectedItem(selectedB);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_score_picker, container, false);

        LinearLayout header = (LinearLayout) (view.findViewById(R.id.radios));
        LinearLayout numbers = (LinearLayout) (view.findViewById(R.id.numbers));
        ImageView logoA = (ImageView) (view.findViewById(R.id.logoA));
        ImageView logoB = (ImageView) (view.findViewById(R.id.logoB));
        TextView equipeA = (TextView) (view.findViewById(R.id.equipeA));
        TextView equipeB = (TextView) (view.findViewById(R.id.equipeB));
        scoreA = (TextView) (view.findViewById(R.id.scoreA));
        scoreB = (TextView) (view.findViewById(R.id.scoreB));
        listA = (GridView) (view.findViewById(R.id.listA));
        listB = (GridView) (view.findViewById(R.id.listB));

        // Shows the number grids and hides the radios block of the layout.
        header.setVisibility(View.GONE);
        numbers.setVisibility(View.VISIBLE);

        equipeA.setText((String) (bet_match.get("name1")));
        equipeB.setText((String) (bet_match.get("name2")));
        if (bet_match.containsKey("my_res1")) {
            scoreA.setText((String) (bet_match.get("my_res1")));
        } else {
            scoreA.setText("");
        }
        if (bet_match.containsKey("my_res2")) {
            scoreB.setText((String) (bet_match.get("my_res2")));
        } else {
            scoreB.setText("");
        }
        // The logo key is "teams-" plus the team id, so id 12 gives "teams-12"; the cast requires
        // the host to be an ActivityTemplate, and without an id the view is set transparent.
        if (bet_match.containsKey("id_team1")) {
            ( (ActivityTemplate) getActivity()).loadBitmap("teams-" + (bet_match.get("id_team1")), logoA);
        } else {
            logoA.setImageResource(android.R.color.transparent);
        }
        if (bet_match.containsKey("id_team2")) {
            ( (ActivityTemplate) getActivity()).loadBitmap("teams-" + (bet_match.get("id_team2")), logoB);
        } else {
            logoB.setImageResource(android.R.color.transparent);
        }

        listA.setAdapter(adapterA);
        listB.setAdapter(adapterB);
        listA.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Stores the selection before notifyDataSetChanged below, so the redraw moves the
                // highlight to the tapped cell.
                adapterA.setSelectedItem(position);
                String item = (String) parent.getItemAtPosition(position);
                scoreA.setText(item);
                Log.d("mydebug", Long.toString(listA.getSelectedItemId()));
                // Written into the shared table before notifying, so the listener sees the new
                // score.
                bet_match.put("my_res1", item);
                // mListener is null after onDetach, and then a tap only updates this screen.
                if (mListener != null) {
                    mListener.onScoreChange(bet_match);
                }

                adapterA.notifyDataSetChanged();
            }
        });

        listB.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Same steps as grid A, for the second team's score under my_res2.
                adapterB.setSelectedItem(position);
                String item = (String) parent.getItemAtPosition(position);
                scoreB.setText(item);
                bet_match.put("my_res2", item);
                if (mListener != null) {
                    mListener.onScoreChange(bet_match);
                }

                adapterB.notifyDataSetChanged();
            }
        });

        Button okButton = (Button) (view.findViewById(R.id.ok));
        okButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing is saved here; each score was already handed to the listener
                        // when it was tapped.
                        getFragmentManager().popBackStack();
                    }
                }
        );

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time when the host lacks the callback, rethrowing with a message
            // naming the activity.
            mListener = (ScorePickerFragment.OnFragmentInteractionListener) activity;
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


    /**
     * Receives the whole match table after each tap, not just the changed value.
     */
    public interface OnFragmentInteractionListener {
        public void onScoreChange(Hashtable _bet_match);
    }


    private class MyArrayAdapter extends ArrayAdapter {
        /**
         * Position to highlight, -1 for none; setSelectedItem does not redraw, so callers follow
         * it with notifyDataSetChanged.
         */
        private int selectedItem = -1;

        public MyArrayAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result;
            if (convertView == null) {
                result = LayoutInflater.from(parent.getContext()).inflate(R.layout.score_picker_element, parent, false);
            } else {
                result = convertView;
            }
            highlightItem(position, result);

            ((TextView) result.findViewById(android.R.id.text1)).setText((String) getItem(position));
            return result;
        }


        public void setSelectedItem(int _selectedItem) {
            selectedItem = _selectedItem;
        }

        private void highlightItem(int position, View result) {
            TextView textView = (TextView) result.findViewById(android.R.id.text1);
            // Both branches set both colours, so a recycled cell that was highlighted before loses
            // its highlight.
            if (position == selectedItem) {
                textView.setTextColor(Color.WHITE);
                textView.setBackgroundColor(getResources().getColor(R.color.my_blue));
            } else {
                textView.setTextColor(getResources().getColor(R.color.my_blue));
                textView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

    }

}
