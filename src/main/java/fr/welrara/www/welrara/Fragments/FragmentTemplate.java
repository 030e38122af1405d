/*
 * Base support fragment that gives subclasses a waiting overlay. showWaiting and hideWaiting look
 * for a waitLayout inside fragment_view, which only a subclass can set, since onCreateView here
 * returns no view.
 */
package fr.welrara.www.welrara.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.welrara.www.welrara.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class FragmentTemplate extends Fragment {
    /**
     * Must be set by a subclass before showWaiting or hideWaiting is called; they dereference it
     * directly.
     */
    protected View fragment_view;

    public static FragmentTemplate newInstance() {
        FragmentTemplate fragment = new FragmentTemplate();
        return fragment;
    }

    public FragmentTemplate() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Does nothing when the layout has no waitLayout; gravity_alignment places the overlay's
     * content.
     */
    public void showWaiting(Boolean transparent_unclickable, int gravity_alignment, String msg) {
        LinearLayout waiting = (LinearLayout)fragment_view.findViewById(R.id.waitLayout);
        if (waiting != null) {
            TextView waitMsg = (TextView)fragment_view.findViewById(R.id.waitMsg);
            if (msg != "") {
                waitMsg.setText(msg);
                waitMsg.setVisibility(View.VISIBLE);
            } else {
                waitMsg.setVisibility(View.GONE);
            }
            waiting.setGravity(gravity_alignment);
            // ARGB values: alpha 0 makes the overlay fully see-through, while alpha 0xc0 gives
            // about 75 percent opaque grey.
            if (transparent_unclickable) {
                waiting.setBackgroundColor(0x00ffffff);
            } else {
                waiting.setBackgroundColor(0xc0808080);
            }
            waiting.setVisibility(View.VISIBLE);
        }
    };

    public void hideWaiting() {
        // Like showWaiting, it does nothing when the layout has no overlay.
        LinearLayout waiting = (LinearLayout)fragment_view.findViewById(R.id.waitLayout);
        if (waiting != null) {
            waiting.setVisibility(View.GONE);
        }
    };
}
