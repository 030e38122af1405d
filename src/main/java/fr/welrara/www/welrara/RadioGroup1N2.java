/*
 * A radio group of three buttons, inflated from its own layout, that reports the chosen outcome to
 * one registered listener. The buttons start disabled and become enabled when a listener is set. A
 * click then maps the first, middle and last buttons to the codes "1", "0" and "2".
 */
package fr.welrara.www.welrara;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class RadioGroup1N2 extends RadioGroup implements View.OnClickListener {

    private RadioButton res1;
    private RadioButton resN;
    private RadioButton res2;

    public RadioGroup1N2(Context context) {
        this(context,null);
    }

    public RadioGroup1N2(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the inflated buttons as children of this group, which is what
        // lets the findViewById calls below find them.
        inflater.inflate(R.layout.radio_button_1n2, this, true);

        res1 = (RadioButton)findViewById(R.id.res1);
        resN = (RadioButton)findViewById(R.id.resN);
        res2 = (RadioButton)findViewById(R.id.res2);

        res1.setOnClickListener(this);
        resN.setOnClickListener(this);
        res2.setOnClickListener(this);

        // Keeps the buttons unclickable until setRadioGroup1N2Listener supplies a listener.
        setEnabled(false);
    }

    /**
     * Only the three buttons change; super.setEnabled is not called, so the group view's own
     * enabled state stays as it was.
     */
    @Override public void setEnabled(boolean b) {
        res1.setEnabled(b);
        resN.setEnabled(b);
        res2.setEnabled(b);
    }

    public interface RadioGroup1N2Listener {
        public void onRadioGroup1N2Change(RadioGroup1N2 radio, String score);
    }
    private RadioGroup1N2Listener listener = null;

    @Override public void onClick(View v) {
        if (listener != null) {
            switch (v.getId()) {
                case R.id.res1: listener.onRadioGroup1N2Change(this, "1"); break;
                // The middle button reports "0", so listeners receive "1", "0" or "2".
                case R.id.resN: listener.onRadioGroup1N2Change(this, "0"); break;
                case R.id.res2: listener.onRadioGroup1N2Change(this, "2"); break;
            }
        }
    }

    /**
     * Replaces any earlier listener, since only one is kept, and enables the buttons.
     */
    public void setRadioGroup1N2Listener(RadioGroup1N2Listener listener) {
        this.listener = listener;
        setEnabled(true);
    }
}
