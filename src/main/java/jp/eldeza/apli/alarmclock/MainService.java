/*
 * Runs the alarm check as a foreground service. Each pass of process loads entries from the shared
 * preferences file "alarmclock" into planDates through reloadData, finds those ringing now, and
 * resets past entries whose time is ahead again, saving them through saveData. For due entries it
 * wakes the screen, lifts the keyguard, commits flags and the entries' indices to the preferences,
 * and starts MainActivity. A planMax of zero stops the service instead.
 */
package jp.eldeza.apli.alarmclock;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Calendar;

public class MainService extends IntentService {
    private SharedPreferences preferences = null;
    private SharedPreferences.Editor editor = null;
    private int planMax = 0;
    private ArrayList<PlanDate> planDates = null;
    private Intent activity = null;
    private Context context = null;
    /**
     * Serves only as a monitor, keeping reloadData and the scan in process from working on
     * planDates at the same time; its contents are never read.
     */
    private int[] lock = new int[10];
    /**
     * List positions of the entries due in the current pass; they are joined into SendPlanNum and
     * then cleared.
     */
    private ArrayList<Integer> planDatesNum = null;
    private PendingIntent pendingIntent = null;
    private PowerManager.WakeLock wakelock;
    private KeyguardManager.KeyguardLock keylock;
    public MainService() {
        super("AlarmClockService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // アラーム処理
        process();
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }
    /**
     * Posts a silent low-importance notification on channel "service" and goes foreground with id
     * 1, then runs process directly in this callback rather than through super.onStartCommand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // サービス常駐化のおまじない
        NotificationManager manager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE) ;
        NotificationChannel notificationChannel = new NotificationChannel("service", "目覚ましアラーム", NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setDescription("");
        notificationChannel.setSound(null, null);
        notificationChannel.enableLights(false);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.enableVibration(false);
        if (manager != null) {
            manager.createNotificationChannel(notificationChannel);

            Notification notification = new Notification.Builder(getApplicationContext(), "service")
                    .setContentTitle("目覚ましアラーム")
                    .setSmallIcon(R.drawable.ic_launcher_background)
                    .setContentText("アプリを開始しました")
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .build();

            startForeground(1, notification);
        }

        process();

        // 強制終了された場合は再起動しない
        return START_NOT_STICKY;
    }
    public void process()  {
        context = getApplicationContext();
        preferences = getApplicationContext().getSharedPreferences("alarmclock", Context.MODE_MULTI_PROCESS);
        editor = preferences.edit();

        Intent intent = new Intent(context, MainService.class);
        intent.setPackage("jp.eldeza.apli.alarmclock");
        // A fixed request code of -1 gives a matching PendingIntent on every call, so
        // AlarmManager.cancel below can remove an alarm set with an equal intent.
        pendingIntent = PendingIntent.getService(context,-1,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(ALARM_SERVICE);

        planMax = preferences.getInt("planMax",0);
        if (planMax == 0) {
            editor.putBoolean("heartbeatFlg", false);
            editor.commit();
            alarmManager.cancel(pendingIntent);
            stopSelf();
            return;
        }

        reloadData();
        Calendar calNow = Calendar.getInstance();
        planDatesNum = new ArrayList<>();
        boolean update = false;
        boolean timeup = false;
        synchronized(lock) {
            // Index 0 of planDates is a null placeholder that is skipped before i grows, so i
            // equals each entry's list position, starting at 1.
            int i = 1;
            editor.putBoolean("heartbeatFlg",true);
            editor.commit();
            for (PlanDate item : planDates) {
                if (item == null) continue;
                Calendar cal2 =item.getCalendar();
                int year = item.getCalendar().get(Calendar.YEAR);
                int month = item.getCalendar().get(Calendar.MONTH);
                int day = item.getCalendar().get(Calendar.DATE);
                int hour = item.getCalendar().get(Calendar.HOUR_OF_DAY);
                int minutes = item.getCalendar().get(Calendar.MINUTE);
                int seconds = item.getCalendar().get(Calendar.SECOND);

                // 予定時刻の1分後
                Calendar calEnd = Calendar.getInstance();
                calEnd.set(year, month, day, hour, minutes, seconds);
                calEnd.add(Calendar.MINUTE,1);

                // An entry is due when it is still pending and now lies between the scheduled time
                // and one minute after it, both ends included. For example, a 07:00 entry checked
                // at 07:00:30 has cal2 not after now and calEnd 07:01:00 not before it.
                if (item.getStatus() == PlanDate.STATUS_STILL && cal2.compareTo(calNow) != 1 && calEnd.compareTo(calNow) != -1) {
                    timeup = true;
                    planDatesNum.add(i);
                } else if (item.getStatus() == PlanDate.STATUS_PAST && cal2.compareTo(calNow) == 1 && calEnd.compareTo(calNow) == 1) {
                    update = true;
                    item.setStatus(PlanDate.STATUS_STILL);
                }
                i++;
            }
            if (update) {
                saveData();
            }
        }
        if (timeup) {
            // Wakes the screen dimly and lifts the keyguard before the activity starts; both are
            // given back as soon as startActivity returns.
            PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
            wakelock = powerManager.newWakeLock ( PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE,
                    "alarmclock:disableLock"
            );
            wakelock.acquire();
            KeyguardManager keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
            keylock = keyguardManager.newKeyguardLock("disableLock");
            keylock.disableKeyguard();

            // Builds the comma-joined indices, so entries 1 and 3 give "1,3"; the empty check
            // keeps a comma off the front.
            String strSend = "";
            for (Integer item : planDatesNum) {
                if (!"".equals(strSend)) strSend += ",";
                strSend += item.toString();
            }
            planDatesNum.clear();
            editor.putBoolean("timeupFlg", true);
            editor.putString("SendPlanNum",strSend);
            editor.commit();

            // アクティビティ起動
            activity = new Intent(context ,MainActivity.class);
            activity.setPackage("jp.eldeza.apli.alarmclock");
            // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP clears any
            // activities above an existing MainActivity in its task.
            activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
            System.gc();
            context.startActivity(activity);

            wakelock.release();
            keylock.reenableKeyguard();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Writes the list back under the keys reloadData reads, shifted past the placeholder. For
     * [null, A, B], planMax becomes 2, A goes to hour0/minute0/status0 and B to
     * hour1/minute1/status1.
     */
    private void saveData()  {
        planMax = this.planDates.size()-1;
        editor.putInt("planMax", planMax);
        for (int i=0; i< (this.planDates.size()-1); i++) {
            editor.putInt("hour"+i, this.planDates.get(i+1).getHour());
            editor.putInt("minute"+i, this.planDates.get(i+1).getMinute());
            editor.putInt("status" + i, this.planDates.get(i + 1).getStatus());
        }
        editor.commit();
    }
    /**
     * Rebuilds planDates from keys 0 to planMax-1, reading -1 for any missing key, so planMax must
     * be set first. An entry whose constructor throws is logged and left out, which shortens the
     * list.
     */
    public void reloadData()  {
        synchronized(lock) {
            planDates = new ArrayList<>();
            planDates.add(null);
            for (int i = 0; i < planMax; i++) {
                try {
                    preferences = getApplicationContext().getSharedPreferences("alarmclock", Context.MODE_MULTI_PROCESS);
                    PlanDate planItem = new PlanDate(preferences.getInt("hour" + i, -1),
                            preferences.getInt("minute" + i, -1),
                            preferences.getInt("status" + i, -1));
                    planDates.add(planItem);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onRebind(Intent intent) {
    }
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
