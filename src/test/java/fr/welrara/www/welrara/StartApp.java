/*
 * Launches MainActivity under Robolectric and prints the visible text of its screen, walking the
 * decor view tree depth first.
 */
package fr.welrara.www.welrara;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fr.welrara.www.welrara.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start command (README): launches MainActivity and prints what its screen shows. */
public class StartApp extends AppTest {

    @Test
    public void start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("=== " + main.getClass().getSimpleName() + " ===");
        print(main.getWindow().getDecorView());
    }

    /**
     * Skips a view that is not VISIBLE along with all its children. EditText is tested first
     * because it is also a TextView, and prints as its hint and text in brackets. Other TextViews
     * print only when they hold text.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
