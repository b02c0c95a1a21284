/*
 * Robolectric tests that drive MainActivity only through what its screens show: each helper finds
 * a view by its exact text, taps it or answers the latest dialog, then checks the "alarmclock"
 * preferences, the shadow AlarmManager, toasts, sound playbacks and vibration. setUp shifts the
 * default time zone so the local clock reads noon, which keeps every time built by now() on the
 * same day and within the current minute. Each activity made by start() is recorded so tearDown
 * can pause it. The static helpers atNoon, prefs, saveAlarms and now are also used by
 * MainServiceTest and StartReceiverTest.
 */
package jp.eldeza.apli.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds every activity built through start(), so tearDown can pause each one; activities built
     * directly are not added.
     */
    private final ArrayList<ActivityController<MainActivity>> started = new ArrayList<>();

    /**
     * Moves the default time zone so that the local clock has just struck noon: every test then has a
     * whole minute before the next one, and an hour ahead lies on the same day, whatever the real hour.
     */
    static void atNoon() {
        // Milliseconds in a day; the long literal keeps the products from overflowing int.
        long day = 24 * 3600000L;
        // System.currentTimeMillis() % day is the UTC time of day, so offset is the shift that
        // turns it into 12:00, with + day keeping the remainder non-negative. Example: at 15:00
        // UTC, (12h - 15h + 24h) % 24h = 21h.
        long offset = (12 * 3600000L - System.currentTimeMillis() % day + day) % day;
        // Offsets above half a day are wrapped to negative ones, so the 21h example becomes -3h,
        // keeping the raw offset within ±12 hours.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "noon"));
    }

    static SharedPreferences prefs() {
        // The file every assertion reads and every saveAlarms call writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("alarmclock", Context.MODE_PRIVATE);
    }

    /** Saves daily alarms as 登録 does, each {hour, minute, status}. */
    static void saveAlarms(int[]... alarms) {
        // planMax holds the count, and entries are keyed hourN, minuteN and statusN with N
        // counting from 0.
        SharedPreferences.Editor editor = prefs().edit().putInt("planMax", alarms.length);
        for (int i = 0; i < alarms.length; i++) {
            editor.putInt("hour" + i, alarms[i][0]).putInt("minute" + i, alarms[i][1]).putInt("status" + i, alarms[i][2]);
        }
        // commit writes synchronously, so an activity or service built right after sees the
        // alarms.
        editor.commit();
    }

    /** This minute, or minutes ahead: {hour, minute}. */
    static int[] now(int minutesAhead) {
        // Calendar uses the zone set by atNoon, so now(61) is 13:01 on the same day; the trailing
        // 0 is a status, letting the result go straight to saveAlarms.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, minutesAhead);
        return new int[] {cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 0};
    }

    @Before
    public void setUp() {
        atNoon();
    }

    /** Stops the screen's polling thread, as leaving the app does. */
    @After
    public void tearDown() {
        // Covers each activity from start(), including those replaced later in a test.
        for (ActivityController<MainActivity> controller : started) controller.pause();
    }

    private MainActivity start() {
        // setup runs the activity through create, start and resume, so its screen is built and
        // showing.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        return controller.get();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so posted UI changes land before anything is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, at most five seconds, for what the app's own threads do (they pause 0.5 s or 1 s per pass). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms; on timeout it returns quietly, so each caller asserts the condition
        // again afterwards.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle();
        }
    }

    /** The view that shows exactly this text on the activity's screen. */
    private static TextView find(MainActivity activity, String text) {
        idle();
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text that merely contains the search, so the loop below keeps
        // only an exact match; the cast assumes every hit is a TextView.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text)) return (TextView) view;
        }
        throw new AssertionError("no view shows " + text);
    }

    private static void tap(MainActivity activity, String text) {
        find(activity, text).performClick();
        idle();
    }

    private static void answer(int button) {
        // Clicks a button of the most recently shown dialog, then lets the click's UI work finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static ViewGroup screen(MainActivity activity) {
        // The root layout of whichever screen the activity is showing now.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The hour (0) or minute (1) field of the setup screen; spacer rows stand between them. */
    private static TextView field(MainActivity activity, int which) {
        // Hour sits at child 0 and minute at child 2.
        return (TextView) screen(activity).getChildAt(which * 2);
    }

    private static String time(MainActivity activity) {
        // Field texts carry their own 時 and 分 suffixes, so the join matches hhmm's format.
        return field(activity, 0).getText() + "" + field(activity, 1).getText();
    }

    private static String hhmm(int[] time) {
        // Zero-padded with ASCII digits, for example {9, 5} gives 09時05分.
        return String.format(Locale.ROOT, "%02d時%02d分", time[0], time[1]);
    }

    private static int background(View view) {
        // Works only while the background is a plain ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static void key(MainActivity activity, int which, String digits) {
        field(activity, which).performClick();
        for (char digit : digits.toCharArray()) {
            // Keypad labels are full-width digits padded by spaces: '7' - '0' + '０' gives '７', so
            // the tapped text is " ７ ".
            tap(activity, " " + (char) (digit - '0' + '０') + " ");
        }
    }

    @Test
    public void startShowsSetupScreenAtCurrentTime() {
        MainActivity activity = start();

        assertEquals(hhmm(now(0)), time(activity));
        for (String text : new String[] {" １ ", " ９ ", " ０ ", "アラーム", "バイブ", "現在時刻", "登録", "音切替:1"}) {
            find(activity, text);
        }
        // The volume bar is the last child of the setup screen.
        assertTrue(screen(activity).getChildAt(screen(activity).getChildCount() - 1) instanceof SeekBar);
    }

    @Test
    public void keypadShiftsDigitsIntoTheTappedField() {
        MainActivity activity = start();
        String hour = hhmm(now(0)).substring(0, 2);

        // Digits shift in from the right and are not range-checked here, so minute can read 72;
        // the tapped field turns red and the other green.
        key(activity, 1, "72");
        assertEquals(Color.RED, background(field(activity, 1)));
        assertEquals(Color.GREEN, background(field(activity, 0)));
        assertEquals(hour + "時72分", time(activity));

        // At noon the hour is 12; keying 0 shifts the 2 left and appends 0, giving 20.
        key(activity, 0, "0");
        assertEquals(Color.RED, background(field(activity, 0)));
        assertEquals(Color.GREEN, background(field(activity, 1)));
        assertEquals(hour.charAt(1) + "0時72分", time(activity));
    }

    @Test
    public void registerSavesFutureTimeAndSchedulesPolling() {
        MainActivity activity = start();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

        // An hour of 24 is refused with a toast.
        key(activity, 0, "24");
        tap(activity, "登録");
        assertEquals("入力した日時に異常があります。", ShadowToast.getTextOfLatestToast());

        // The current minute is already past, so nothing is saved and no polling is scheduled.
        tap(activity, "現在時刻");
        tap(activity, "登録");
        assertEquals("入力した日時は既に過ぎています。", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs().getInt("planMax", 0));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Sixty-one minutes ahead of noon is 13:01, strictly later on the same day.
        int[] ahead = now(61);
        key(activity, 0, String.format(Locale.ROOT, "%02d", ahead[0]));
        key(activity, 1, String.format(Locale.ROOT, "%02d", ahead[1]));
        tap(activity, "登録");
        assertEquals("アラームを登録しました。", ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs().getInt("planMax", 0));
        assertEquals(ahead[0], prefs().getInt("hour0", -1));
        assertEquals(ahead[1], prefs().getInt("minute0", -1));
        assertEquals(0, prefs().getInt("status0", -1));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // Registering arms a repeating alarm every 15 seconds that starts MainService.
        assertEquals(15000, alarm.getIntervalMs());
        assertEquals(MainService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void listShowsSavedAlarmsAndHeaderGoesBack() {
        MainActivity activity = start();
        tap(activity, "アラーム");
        // With no saved alarms, the list screen is not opened and a toast is shown instead.
        assertEquals("アラームは設定されてません。", ShadowToast.getTextOfLatestToast());

        saveAlarms(new int[] {7, 5, 0}, new int[] {21, 30, 0});
        // A fresh activity is built after saving so its list includes the two alarms.
        activity = start();
        tap(activity, "アラーム");
        // Rows show the hour and minute without zero padding.
        find(activity, "毎日 7時5分");
        find(activity, "毎日 21時30分");
        tap(activity, "《アラーム一覧》\n※この行をタッチすると戻ります");
        find(activity, "登録");
    }

    @Test
    public void deleteRemovesOnlyTheConfirmedAlarm() {
        saveAlarms(new int[] {7, 5, 0}, new int[] {21, 30, 0});
        MainActivity activity = start();
        tap(activity, "アラーム");
        // Child 1 of each row is the control that opens the delete dialog.
        ViewGroup row = (ViewGroup) find(activity, "毎日 7時5分").getParent();

        row.getChildAt(1).performClick();
        assertEquals("アラーム削除", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Cancelling leaves both alarms.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, prefs().getInt("planMax", 0));

        row.getChildAt(1).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // The remaining alarm moves down to index 0.
        assertEquals(1, prefs().getInt("planMax", 0));
        assertEquals(21, prefs().getInt("hour0", -1));
        assertEquals(30, prefs().getInt("minute0", -1));

        ((ViewGroup) find(activity, "毎日 21時30分").getParent()).getChildAt(1).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // Deleting the last alarm leaves a count of 0 and returns to the setup screen.
        assertEquals(0, prefs().getInt("planMax", -1));
        find(activity, "登録");
    }

    @Test
    public void vibrationSwitchIsSavedAndShownAfterRestart() {
        MainActivity activity = start();
        assertEquals(Color.BLACK, find(activity, "バイブ").getCurrentTextColor());

        tap(activity, "バイブ");
        assertTrue(prefs().getBoolean("vibFlg", false));
        assertEquals(Color.RED, find(activity, "バイブ").getCurrentTextColor());
        // A new activity shows red too, since the switch is read back from vibFlg.
        assertEquals(Color.RED, find(start(), "バイブ").getCurrentTextColor());

        tap(activity, "バイブ");
        assertFalse(prefs().getBoolean("vibFlg", true));
        assertEquals(Color.BLACK, find(activity, "バイブ").getCurrentTextColor());
    }

    @Test
    public void currentTimeButtonResetsBothFields() {
        MainActivity activity = start();
        key(activity, 0, "03");
        key(activity, 1, "07");

        tap(activity, "現在時刻");
        assertEquals(hhmm(now(0)), time(activity));
    }

    @Test
    public void soundSwitchStepsWrapsAndIsShownAfterRestart() {
        MainActivity activity = start();
        // The label shows the stored kind plus one, so tapping label 1 stores 1 and shows 2.
        tap(activity, "音切替:1");
        assertEquals(1, prefs().getInt("alarm_kind", -1));
        find(activity, "音切替:2");

        // Kind 49 is shown as 50, and the next tap wraps to 0, shown as 1.
        prefs().edit().putInt("alarm_kind", 49).commit();
        activity = start();
        tap(activity, "音切替:50");
        assertEquals(0, prefs().getInt("alarm_kind", -1));
        find(activity, "音切替:1");
    }

    @Test
    public void volumeBarSavesItsShareOfTheMaximum() {
        MainActivity activity = start();
        float max = ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // With nothing saved, the volume starts at half the music stream's maximum.
        assertEquals(max / 2, prefs().getFloat("vol", -1), 0.001);

        SeekBar bar = (SeekBar) screen(activity).getChildAt(screen(activity).getChildCount() - 1);
        bar.setProgress(40);
        // setProgress does not fire onStopTrackingTouch, so the listener is called directly;
        // progress 40 saves 40 % of the maximum.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(max * 40 / 100, prefs().getFloat("vol", -1), 0.001);
    }

    @Test
    public void activeSignShowsOnceTheServiceHasPolled() throws Exception {
        saveAlarms(now(30));
        MainActivity activity = start();
        // Child 5 of the setup screen is the sign; it stays empty until the service has polled.
        TextView sign = (TextView) screen(activity).getChildAt(5);
        assertEquals("", sign.getText().toString());

        Robolectric.buildService(MainService.class).create().get().onStartCommand(null, 0, 1);
        // The sign is updated by the activity's own thread, hence the wait.
        await(() -> sign.getText().length() > 0);
        assertEquals("アラーム有効", sign.getText().toString());
    }

    @Test
    public void ringingPlaysChosenSoundUntilHeaderIsTapped() throws Exception {
        // Alarm 0 lies 30 minutes ahead and alarm 1 is due now.
        saveAlarms(now(30), now(0));
        // These keys mirror what the service leaves after a poll: SendPlanNum holds the one-based
        // number of the due alarm, kind 4 selects sound5, and a volume of 6.5 is applied as 6.
        prefs().edit().putBoolean("timeupFlg", true).putString("SendPlanNum", "2").putBoolean("vibFlg", true)
                .putInt("alarm_kind", 4).putFloat("vol", 6.5f).commit();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        MainActivity activity = start();
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(activity, "mSePlayer"));

        find(activity, "毎日 " + now(0)[0] + "時" + now(0)[1] + "分");
        // Only the due alarm is marked rung, and timeupFlg is cleared so the ring is not repeated.
        assertEquals(1, prefs().getInt("status1", -1));
        assertEquals(0, prefs().getInt("status0", -1));
        assertFalse(prefs().getBoolean("timeupFlg", true));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // At least two playbacks show that the sound repeats rather than playing once.
        await(() -> sounds.getResourcePlaybacks(R.raw.sound5).size() >= 2);
        assertTrue(sounds.getResourcePlaybacks(R.raw.sound5).size() >= 2);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        tap(activity, "《到来済みアラーム一覧》\n※この行をタッチすると音が停止し戻ります");
        // Tapping the header restores the volume found before ringing and stops the vibration.
        assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(shadowOf(vibrator).isVibrating());
        find(activity, "登録");
    }

    @Test
    public void leavingTheRingingScreenStopsTheSound() throws Exception {
        saveAlarms(now(0));
        prefs().edit().putBoolean("timeupFlg", true).putString("SendPlanNum", "1").putFloat("vol", 6.5f).commit();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Built directly rather than through start(), so tearDown does not pause an activity this
        // test has already destroyed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Thread sound = ReflectionHelpers.getField(controller.get(), "soundThread");

        controller.pause().stop().destroy();
        // Waits at most five seconds for the sound thread to end after destroy.
        sound.join(5000);
        assertFalse(sound.isAlive());
        assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void menuOpensThePagesInTheWebView() {
        MainActivity activity = start();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        // Each menu title loads its page into the WebView.
        activity.onOptionsItemSelected(menu.findMenuItem("プライバシーポリシー"));
        WebView web = activity.findViewById(R.id.webview);
        assertEquals("https://apps.example/android_appli/ex/privacy_policy.html", shadowOf(web).getLastLoadedUrl());

        activity.onOptionsItemSelected(menu.findMenuItem("Developer Home Page"));
        web = activity.findViewById(R.id.webview);
        assertEquals("https://apps.example/home/", shadowOf(web).getLastLoadedUrl());
        // The developer page is loaded with JavaScript enabled.
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }
}
