package jp.eldeza.apli.alarmclock;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String hhmm(Calendar cal) {
        return String.format(Locale.ROOT, "%02d時%02d分", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    /** The view showing exactly this text on the activity's screen. */
    static TextView find(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text)) return (TextView) view;
        }
        throw new AssertionError("no view shows " + text);
    }

    /** The hour (0) or minute (1) field of the setup screen; spacer rows stand between them. */
    static TextView field(MainActivity activity, int which) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(which * 2);
    }

    static String time(MainActivity activity) {
        return field(activity, 0).getText() + "" + field(activity, 1).getText();
    }

    @Test
    public void startShowsSetupScreenAtCurrentTime() {
        String before = hhmm(Calendar.getInstance());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String after = hhmm(Calendar.getInstance());

        assertTrue(time(activity), time(activity).equals(before) || time(activity).equals(after));
        for (String text : new String[] {" １ ", " ９ ", " ０ ", "アラーム", "バイブ", "現在時刻", "登録", "音切替:1"}) {
            find(activity, text);
        }
    }
}
