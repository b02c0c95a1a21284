/*
 * Checks that StartReceiver arms MainService polling on boot only when alarms are saved, and that
 * a poll finding none left cancels that polling, clears heartbeatFlg and stops the service.
 */
package jp.eldeza.apli.alarmclock;

import static jp.eldeza.apli.alarmclock.MainActivityTest.prefs;
import static jp.eldeza.apli.alarmclock.MainActivityTest.saveAlarms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class StartReceiverTest {

    @Test
    public void bootArmsPollingThatTheServiceCancelsWhenNoAlarmIsLeft() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);

        // With no saved alarms, boot schedules nothing.
        new StartReceiver().onReceive(app, boot);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        saveAlarms(new int[] {7, 0, 0});
        new StartReceiver().onReceive(app, boot);
        // A second boot replaces the first alarm rather than adding one, so the count stays at 1.
        new StartReceiver().onReceive(app, boot);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(15000, alarm.getIntervalMs());
        assertEquals(MainService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // With no alarms left and heartbeatFlg set, the next poll must cancel the repeating alarm.
        prefs().edit().putInt("planMax", 0).putBoolean("heartbeatFlg", true).commit();
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
        service.get().onStartCommand(null, 0, 1);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(prefs().getBoolean("heartbeatFlg", true));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
