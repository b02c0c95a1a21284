/*
 * On each received broadcast, reads the stored plan count and, only when it is positive, schedules
 * a repeating wake-up alarm that starts MainService roughly every 15 seconds.
 */
package jp.eldeza.apli.alarmclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class StartReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    SharedPreferences settings = context.getApplicationContext().getSharedPreferences("alarmclock",
        Context.MODE_MULTI_PROCESS);
    // A missing key yields 0, so no alarm is scheduled.
    int planMax = settings.getInt("planMax", 0);
    if (planMax > 0) {
      PendingIntent pendingIntent;
      Intent serviceLauncher;
      AlarmManager am;
      // サービス監視を開始する
      serviceLauncher = new Intent(context, MainService.class);
      serviceLauncher.setPackage("jp.eldeza.apli.alarmclock");
      // Using the same request code and intent each time means a repeat broadcast replaces the
      // existing alarm rather than adding another.
      pendingIntent = PendingIntent.getService(context, -1, serviceLauncher,
          PendingIntent.FLAG_UPDATE_CURRENT);
      am = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));
      // The first run is due immediately and then every 15000 ms, though inexact timing lets the
      // system shift deliveries.
      am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
          1000 * 15, pendingIntent);
    }
  }
}
