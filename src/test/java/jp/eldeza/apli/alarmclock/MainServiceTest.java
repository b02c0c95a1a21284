/*
 * Checks one MainService poll: a due alarm sets the ring flags and starts MainActivity, while an
 * already rung alarm that is not yet due is set back to 0.
 */
package jp.eldeza.apli.alarmclock;

import static jp.eldeza.apli.alarmclock.MainActivityTest.now;
import static jp.eldeza.apli.alarmclock.MainActivityTest.prefs;
import static jp.eldeza.apli.alarmclock.MainActivityTest.saveAlarms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    @Test
    public void pollRingsDueAlarmsAndRearmsRungOnes() {
        MainActivityTest.atNoon();
        int[] rungAhead = now(30);
        // Status 1 marks alarm 0 as already rung.
        rungAhead[2] = 1;
        saveAlarms(rungAhead, now(0));

        Robolectric.buildService(MainService.class).create().get().onStartCommand(null, 0, 1);

        assertTrue(prefs().getBoolean("timeupFlg", false));
        // The due alarm is saved second, so its one-based number is "2".
        assertEquals("2", prefs().getString("SendPlanNum", null));
        assertEquals(0, prefs().getInt("status0", -1));
        assertTrue(prefs().getBoolean("heartbeatFlg", false));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
