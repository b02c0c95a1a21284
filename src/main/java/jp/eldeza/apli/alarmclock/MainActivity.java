/*
 * Runs an alarm clock screen with two modes. Normally the user keys in an hour and minute on a
 * digit pad and registers it as a daily alarm. When a stored time-up flag is set at start, it
 * instead lists the alarms that have arrived while looping a chosen sound and optionally
 * vibrating. Alarms, sound choice, volume and the vibration switch are kept in the "alarmclock"
 * shared preferences, written through saveData and the editor and read back by onStart and
 * reloadData. planDates keeps a null at index 0 so that list indexes, adapter rows and stored keys
 * line up, with stored key i holding entry i+1. Registering schedules a repeating wake-up of
 * MainService, and two background threads poll the heartbeat preference and replay the sound, with
 * label updates posted back through a Handler.
 */
package jp.eldeza.apli.alarmclock;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * アプリのメインアクティビティ
 *
 */
public class MainActivity extends Activity
{
	/**
	 * FP and WC are used as the width and height of the table rows built in dspSet.
	 */
	private static final int FP = LinearLayout.LayoutParams.FILL_PARENT;
	private static final int MAX_STREAMS = 1;
	private static final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;

	/**
	 * HOUR and MINUTE are indexes into timeText and nowTime and are also the two values selectText
	 * may hold.
	 */
	private final int HOUR = 0;
	private final int MINUTE = 1;

	/** ボタン表示 */
	private final String buttonDsp[][] = {
					{" １ "," ２ "," ３ ","アラーム"},
					{" ４ "," ５ "," ６ ","バイブ"},
					{" ７ "," ８ "," ９ ","現在時刻"},
					{" ０ ","登録","音切替:"}
	};

	private final Activity activity = this;

	private ServiceConnection serviceConnection;
	private TableLayout setLayout  = null;			// テーブルレイアウト(ここにボタンをベタ表示)
	private Button alarmchgbtn;						// アラーム切り替えボタン
	private TextView tvHour = null;					// 時間
	private TextView tvMinute = null;				// 分
	private int selectText = HOUR;					// 選択テキスト
	/**
	 * Each entry stays exactly two characters, because digit presses drop the first character and
	 * append one. The value can therefore read above 23 or 59 until the register button checks it.
	 */
	private String timeText[] = {"00","00"};		// 時分保持テキスト
	private int nowTime[]  = {0,0};					// 時分保持整数
	private ArrayList<Button> buttons = null;		// ボタン群
	private TextView tvAlert = null;				// アラーム有効テキスト
	private AudioManager audioManager = null;		// オーディオマネージャ
	/**
	 * vol is kept on the stream's own volume scale, not as a percentage; -1 is the marker dspSet
	 * uses for "not yet stored".
	 */
	private float vol = -1;							// ボリューム
	private float volMax = 0;						// ボリュームMAX
	private SeekBar seekBar = null;					// シークバー
	private int ringVolume = 0;						// リングボリューム
	/**
	 * These flags are volatile because the UI thread writes them while the sound and alert threads
	 * read them in their loop conditions.
	 */
	private volatile boolean soundLoopFlg = false;	// アラーム音再生スレッドループ監視フラグ
	private volatile boolean alertLoopFlg = false;	// アラーム有効テキスト表示スレッドループ監視フラグ
	private Thread soundThread = null;				// アラーム音再生処理
	private Thread alertThread = null;				// アラーム有効テキスト表示
	private Handler hndl = null;					// ハンドラー
	private boolean heartbeatFlg = false;			// ハートビートフラグ
	/**
	 * num is incremented as each of the nine digit buttons is built, and each listener copies it
	 * once when created, giving labels 1 to 9.
	 */
	private int num = 0;							// ボタン採番
	private int planMax = 0;						// 予定数
	private SoundPool mSePlayer;					// サウンド再生クラス
	private int mSoundVoice;						// サウンド再生ID
	private PlanDate inputPlanDate = null;			// 入力用予定
	/**
	 * Index 0 is always null and is shown as the header row of the alarm list.
	 */
	private ArrayList<PlanDate> planDates = null;	// 予定集合
	/**
	 * The array is used only as a monitor object, and only reloadData synchronizes on it.
	 */
	private int lock[] = new int[10];				// 同期用オブジェクト
	private int alarm_kind = 0;						// アラームの種類
	/**
	 * arrivalPlanDates also starts with a null at index 0, which becomes the header row in
	 * dspTimeup.
	 */
	private ArrayList<PlanDate> arrivalPlanDates = null;	// 到来済み予定集合
	private SharedPreferences preferences = null;			// プリファレンス
	private SharedPreferences.Editor editor = null;			// プリファレンスのエディタ
	private boolean timeupFlg = false;						// 時間通知フラグ
	/**
	 * SendPlanNum is a comma-separated list of planDates indexes read from preferences, for
	 * example "1,3".
	 */
	private String SendPlanNum = null;						// 時間到来した予定番号
	private boolean vibFlg = false;							// バイブ用フラグ
	private Vibrator vib = null;							// バイブ用クラス
	private Window window = null;							// ウィンドウ(スクリーンオン用)

	/**
	 * Creates a service connection whose callbacks do nothing.
	 */
	public MainActivity()
	{
		serviceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {}

			@Override
			public void onServiceDisconnected(ComponentName name) {}
		};
	}

	/** 削除位置 */
	private int delPos = 0;

	/**
	 * Sets window flags so that launching this activity turns the screen on, keeps it on and shows
	 * it above the lock screen, and hides the status bar. The content views are built later in
	 * onStart, not here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		//強制非フルスクリーンを解除する
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		//スクリーンのステータスバー非表示にする
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//スクリーンオン(タイマー起動時)
		getWindow().addFlags(		WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						|			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						|			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
 						|			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		//アンドロイド背景をホロにする
		setTheme(android.R.style.Theme_Holo);
	}

	/**
	 * Rebuilds all state from preferences on every start. It then chooses between the time-up
	 * screen, which plays sound and vibrates, and the normal setting screen, based on the stored
	 * timeupFlg.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// オーディオマネージャ取得(音の制御用)
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		// 予定集合
		planDates = new ArrayList<PlanDate>();
		// The null at index 0 makes planDates entry i match list row i and stored key i-1.
		planDates.add(null);

		// 到来済み予定集合
		arrivalPlanDates = new ArrayList<PlanDate>();
		arrivalPlanDates.add(null);

		// MODE_MULTI_PROCESS is requested so that values committed from another process are read
		// afresh.
		preferences = getApplicationContext().getSharedPreferences("alarmclock", Context.MODE_MULTI_PROCESS);
		editor = preferences.edit();

		// バイブレーションフラグ取得
		vibFlg = preferences.getBoolean("vibFlg", false);
		// アラームの種類
		alarm_kind = preferences.getInt("alarm_kind",0);

		// 予定数
		planMax = preferences.getInt("planMax",0);

		// 予定が登録されている場合、
		if(planMax > 0)
		{
			// An entry that fails to build is printed and skipped, so planDates can end up shorter
			// than planMax+1.
			for(int i = 0; i < planMax; i++)
			{
				try
				{
					planDates.add(new PlanDate(preferences.getInt("hour"+i,-1),
							preferences.getInt("minute"+i,-1),
							preferences.getInt("status"+i,PlanDate.STATUS_STILL)));
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		// 時間通知フラグ
		timeupFlg = preferences.getBoolean("timeupFlg", false);

		// フラグクリア
		editor.putBoolean("timeupFlg", false);
		// The flag is cleared before it is acted on, so the next start shows the normal screen
		// unless the flag is set true again.
		editor.commit();

		// 予定時間が来ている場合、時間通知処理へ
		if(timeupFlg == true)
		{
			// Rebuilds planDates from preferences so that the indexes in SendPlanNum refer to the
			// stored order.
			reloadData();

			// 到来している予定番号を,区切りで分割する。
			SendPlanNum = preferences.getString("SendPlanNum", "");
			String strArray[] = null;
			// A value without a comma becomes a one-element array; for example "2" gives ["2"],
			// while "1,3" splits to ["1","3"].
			if(SendPlanNum.indexOf(",") == -1)
			{
				strArray = new String[1];
				strArray[0] = SendPlanNum;
			}
			else
			{
				strArray = SendPlanNum.split(",");
			}

			// 到来した予定を集合に
			for(int i = 0; i < strArray.length; i++)
			{
				try
				{
					// Each arrival is the same PlanDate object held in planDates, so the status
					// change in dspTimeup is persisted by saveData. A bad or out-of-range index is
					// printed and skipped; an empty SendPlanNum fails parseInt and adds nothing.
					arrivalPlanDates.add(planDates.get(Integer.parseInt(strArray[i])));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			if(vibFlg == true)
			{
				vib = (Vibrator)getSystemService(VIBRATOR_SERVICE); // バイブレータオブジェクト取得

				// The waveform waits 500 ms and then vibrates for 1000 ms; a repeat index of -1
				// means it plays once.
				long[] pattern = {500, 1000};
				VibrationEffect effect = VibrationEffect.createWaveform(pattern,-1);

				vib.vibrate(effect);					// バイブレーション開始
			}

			// サウンド再生クラスのインスタンス化と設定
			mSePlayer = new SoundPool(MAX_STREAMS,AudioManager.STREAM_MUSIC,0);
			alarm_kind = preferences.getInt("alarm_kind",0);
			// alarm_kind 0 to 49 selects sound1 to sound50. Any other value loads nothing and
			// leaves mSoundVoice unchanged.
			switch(alarm_kind)
			{
			case 0:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound1,1);
				break;
			case 1:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound2,1);
				break;
			case 2:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound3,1);
				break;
			case 3:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound4,1);
				break;
			case 4:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound5,1);
				break;
			case 5:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound6,1);
				break;
			case 6:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound7,1);
				break;
			case 7:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound8,1);
				break;
			case 8:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound9,1);
				break;
			case 9:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound10,1);
				break;
			case 10:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound11,1);
				break;
			case 11:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound12,1);
				break;
			case 12:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound13,1);
				break;
			case 13:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound14,1);
				break;
			case 14:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound15,1);
				break;
			case 15:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound16,1);
				break;
			case 16:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound17,1);
				break;
			case 17:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound18,1);
				break;
			case 18:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound19,1);
				break;
			case 19:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound20,1);
				break;
			case 20:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound21,1);
				break;
			case 21:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound22,1);
				break;
			case 22:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound23,1);
				break;
			case 23:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound24,1);
				break;
			case 24:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound25,1);
				break;
			case 25:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound26,1);
				break;
			case 26:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound27,1);
				break;
			case 27:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound28,1);
				break;
			case 28:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound29,1);
				break;
			case 29:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound30,1);
				break;
			case 30:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound31,1);
				break;
			case 31:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound32,1);
				break;
			case 32:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound33,1);
				break;
			case 33:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound34,1);
				break;
			case 34:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound35,1);
				break;
			case 35:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound36,1);
				break;
			case 36:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound37,1);
				break;
			case 37:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound38,1);
				break;
			case 38:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound39,1);
				break;
			case 39:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound40,1);
				break;
			case 40:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound41,1);
				break;
			case 41:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound42,1);
				break;
			case 42:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound43,1);
				break;
			case 43:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound44,1);
				break;
			case 44:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound45,1);
				break;
			case 45:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound46,1);
				break;
			case 46:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound47,1);
				break;
			case 47:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound48,1);
				break;
			case 48:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound49,1);
				break;
			case 49:
				mSoundVoice = mSePlayer.load(getApplicationContext(),R.raw.sound50,1);
				break;
			}

			// The flag is raised before the thread is built so that its loop condition is already
			// true when it starts.
			soundLoopFlg = true;
			// タイマーThread
			if(soundThread == null)
			{
				// A new thread is created only when none exists. The arrival header tap stops the
				// loop and clears soundThread, so a later arrival builds a fresh one.
				soundThread = new Thread(new Runnable()
				{
					public void run()
					{
						// Plays the sound again every 500 ms until the arrival list header row,
						// or onDestroy when the screen is left, sets soundLoopFlg to false.
						while(soundLoopFlg)
						{
							try
							{
								// MAX_STREAMS is 1, so each replay competes for the single stream
								// the pool allows.
								mSePlayer.play(mSoundVoice,1.0f,1.0f,0,0,1.0f);

								Thread.sleep(500);

							} 
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				});

				// 変更前の音量を保持
				ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				// The stored float is truncated when applied; for example 7.5 becomes volume 7.
				// ringVolume is restored when the header row is tapped or in onDestroy.
				vol = preferences.getFloat("vol", 0);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,(int)vol, 0);

				// タイマースタート
				soundThread.start();
			}

			// スクリーンオン表示開始
			window = getWindow();
			// Keeps the screen on while the arrival list is shown; onPause clears this only once
			// the sound loop has stopped.
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// 時間通知リスト表示
			dspTimeup();
		}
		else
		{
			// 現在時刻を取得
			setTime(Calendar.getInstance());
			// 通常表紙
			dspSet();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Starts the once-per-second heartbeat poll only when the setting screen has been built,
	 * because tvAlert is created only in dspSet.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		alertLoopFlg = true;
		// ハンドラーリロード
		if(tvAlert != null)
		{
			// The stored heartbeat is reset to false first, so the label stays empty until the key
			// is set true again.
			editor.putBoolean("heartbeatFlg", false);
			editor.commit();
			// アラーム表示設定
			hndl = new Handler();
			alertThread = new Thread(new Runnable() 
			{
				public void run() 
				{
					while(alertLoopFlg)
					{
						try
						{
							// Preferences are fetched again on each pass so that a value committed
							// from another process is picked up.
							preferences = getApplicationContext().getSharedPreferences("alarmclock", Context.MODE_MULTI_PROCESS);
							heartbeatFlg = preferences.getBoolean("heartbeatFlg", false);
							// The label change is posted through the Handler because only the UI
							// thread may touch the views.
							hndl.post(new Runnable()
							{
								public void run()
								{
									if(heartbeatFlg == true)
									{
										tvAlert.setText("アラーム有効");
									}
									else
									{
										tvAlert.setText("");
									}
								}
							});
							Thread.sleep(1000);
						} 
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			});
			// タイマースタート
			alertThread.start();
		}

		// スクリーンオン処理(スタートしたら、ずっとスクリーンオン処理)
		window = getWindow();
		// スクリーンオン表示開始
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override  
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{  
		// Activityが破棄される前に呼び出される。  
		super.onSaveInstanceState(savedInstanceState);  
	}  

	/**
	 * Ends the heartbeat loop after its current sleep. The screen is released from staying on only
	 * when no alarm sound is looping.
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		alertLoopFlg = false;
		// スクリーンオフ
		if(soundLoopFlg == false)	{	window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	}
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
	}

	/**
	 * If the activity is destroyed while an alarm sound exists, the loop is stopped and the music
	 * volume is set back to the value saved before ringing.
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// 鳴動中に画面を離れた場合、スレッド終了と音量戻し
		if(soundThread != null)
		{
			soundLoopFlg = false;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,ringVolume, 0);
		}
		// サウンド再生クラス解放
		if(mSePlayer != null)	{	mSePlayer.release();	}
	}

	protected void onRestart() 
	{
		super.onRestart();
	}

	/**
	 * 現在時刻を設定
	 * 
	 * @param cal
	 */
	private void setTime(Calendar cal)
	{
		// 時
		timeText[HOUR] = ""+ cal.get(Calendar.HOUR_OF_DAY);
		// Pads single digits with a leading zero, so 7 o'clock becomes "07".
		if(timeText[HOUR].length() == 1)
		{
			timeText[HOUR] = "0"+ timeText[HOUR];
		}
		nowTime[HOUR] = cal.get(Calendar.HOUR_OF_DAY);

		// 分
		timeText[MINUTE] = ""+ cal.get(Calendar.MINUTE);
		if(timeText[MINUTE].length() == 1)
		{
			timeText[MINUTE] = "0"+ timeText[MINUTE];
		}
		nowTime[MINUTE] = cal.get(Calendar.MINUTE);
	}

	/**
	 * データ保存
	 */
	private void saveData()
	{
		// planMax is the list size minus the null header. For [null, A, B], planMax is 2, key
		// "hour0" holds A and key "hour1" holds B.
		planMax = (planDates.size()-1);
		editor.putInt("planMax", planMax);
		for(int i = 0; i < planMax; i++)	// 先頭は空データなので抜ける
		{
			editor.putInt("hour"+i, planDates.get(i+1).getHour());
			editor.putInt("minute"+i, planDates.get(i+1).getMinute());
			editor.putInt("status"+i, planDates.get(i+1).getStatus());
		}
		// バイブレーションフラグ
		editor.putBoolean("vibFlg", vibFlg);

		editor.commit();
	}

	/**
	 * データ再読み込み
	 */
	public void reloadData()
	{
		// The number of entries read comes from planMax as last loaded or saved, not from
		// preferences. A missing status reads as -1 here, whereas onStart defaults it to
		// STATUS_STILL.
		synchronized (lock)
		{
			planDates = new ArrayList<PlanDate>();
			planDates.add(null);
			for(int i = 0; i < planMax; i++)
			{
				try
				{
					preferences = getApplicationContext().getSharedPreferences("alarmclock", Context.MODE_MULTI_PROCESS);
					PlanDate pd = new PlanDate(preferences.getInt("hour"+i,-1),
							preferences.getInt("minute"+i,-1),
							preferences.getInt("status"+i,-1));
					planDates.add(pd);
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 設定画面表示
	 */
	private void dspSet()
	{
		// ボタン類を一度破棄
		buttons = new ArrayList<Button>();

		// Rebuilds the whole setting screen each time it is called, discarding earlier buttons and
		// resetting the selection to the hour field.
		setLayout = new TableLayout(this);
		setLayout.setBackgroundColor(Color.WHITE);
		//センタリングでボタン表示
		setLayout.setGravity(Gravity.CENTER);//レイアウトの方

		// 選択テキスト初期化
		selectText = HOUR;
		// ボタン採番初期化
		num = 0;
		// 時
		tvHour = new TextView(this);
		tvHour.setText(timeText[HOUR]+"時");	// 初期表示
		tvHour.setGravity(Gravity.CENTER);
		tvHour.setSingleLine();
		tvHour.setBackgroundColor(Color.RED);	// 背景色
		tvHour.setTextColor(Color.BLACK);	// 文字色
		tvHour.setTextSize(20);
		// 時間設定用テキストフォーカス
		tvHour.setOnClickListener(new OnClickListener()
		{
			// Selecting the hour field marks it red, marks the minute field green, and re-enables
			// the nine digit buttons and the zero button.
			@Override
			public void onClick(View view) 
			{
				// 時間設定
				TextView tv = (TextView)view;
				tv.setText(timeText[HOUR]+"時");
				tv.setBackgroundColor(Color.RED);

				// 文字色戻す
				tvMinute.setBackgroundColor(Color.GREEN);

				// 選択テキスト初期化
				selectText = HOUR;

				int outLooper = 0;
				// outLooper reaches 9, which is buttons.size()-1, after row 2 column 2, so only
				// the nine digit buttons are relabelled and the zero button is handled below.
				for(int i = 0; i < 4; i++)
				{
					for(int j = 0; j < 3; j++)
					{
						// ボタン表記
						buttons.get(outLooper).setText(buttonDsp[i][j]);
						buttons.get(outLooper).setEnabled(true); 	// 有効
						buttons.get(outLooper).setVisibility(Button.VISIBLE);	// 表示
						outLooper++;
						if(outLooper == buttons.size()-1)
						{
							break;
						}
					}
					if(outLooper == buttons.size()-1)
					{
						break;
					}
				}
				// ０ボタン
				buttons.get(buttons.size()-1).setEnabled(true);
				buttons.get(buttons.size()-1).setVisibility(Button.VISIBLE);
			}
		});
		setLayout.addView(tvHour);

		br(setLayout);

		// 分
		tvMinute = new TextView(this);
		tvMinute.setText(timeText[MINUTE]+"分");	// 初期表示
		tvMinute.setGravity(Gravity.CENTER);
		tvMinute.setSingleLine();
		tvMinute.setBackgroundColor(Color.GREEN);	// 背景色
		tvMinute.setTextColor(Color.BLACK);	// 文字色
		tvMinute.setTextSize(20);
		// 分設定用テキストフォーカス
		tvMinute.setOnClickListener(new View.OnClickListener()
		{
			// Mirrors the hour handler, but selects the minute field and marks the hour field
			// green.
			@Override
			public void onClick(View view) 
			{
				// 時間設定
				TextView tv = (TextView)view;
				tv.setText(timeText[MINUTE]+"分");	// 初期表示
				tv.setBackgroundColor(Color.RED);

				// 文字色戻す
				tvHour.setBackgroundColor(Color.GREEN);

				// 選択テキスト設定
				selectText = MINUTE;

				int outLooper = 0;
				for(int i = 0; i < 4; i++)
				{
					for(int j = 0; j < 3; j++)
					{
						// ボタン表記
						buttons.get(outLooper).setText(buttonDsp[i][j]);
						buttons.get(outLooper).setEnabled(true);
						buttons.get(outLooper).setVisibility(Button.VISIBLE);
						outLooper++;
						if(outLooper == buttons.size()-1)
						{
							break;
						}
					}
					if(outLooper == buttons.size()-1)
					{
						break;
					}
				}
				// ０ボタン
				buttons.get(buttons.size()-1).setEnabled(true);
				buttons.get(buttons.size()-1).setVisibility(Button.VISIBLE);
			}
		});
		setLayout.addView(tvMinute);

		br(setLayout);

		br(setLayout);

		// アラーム設定中表示文字
		tvAlert = new TextView(this);
		tvAlert.setText("");	// 初期表示
		tvAlert.setGravity(Gravity.CENTER);
		tvAlert.setSingleLine();
		tvAlert.setBackgroundColor(Color.WHITE);	// 背景色
		tvAlert.setTextColor(Color.RED);	// 文字色
		tvAlert.setTextSize(10);
		setLayout.addView(tvAlert);

		br(setLayout);

		// Three rows of four: columns 0 to 2 are digit buttons, and column 3 holds Alarm list,
		// Vibration or Current time, depending on the row.
		for(int i = 0; i < 3; i++)
		{
			// 1行セット
			TableRow row = new TableRow(this);
			row.setLayoutParams(new TableRow.LayoutParams(FP,WC));
			row.setGravity(Gravity.CENTER);
			setLayout.addView(row);

			for(int j = 0; j < 4; j++)
			{
				Button btn = new Button(this);
				btn.setText(buttonDsp[i][j]);
				if(j == 3)
				{
					switch (i)
					{
					// アラーム表示
					case 0:
						btn.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// The list is reloaded from preferences before checking it, and it
								// is shown only when at least one alarm exists beyond the null
								// header.
								reloadData();
								if(planDates.size() > 1)
								{
									dspList();
								}
								else
								{
									Toast.makeText(activity, "アラームは設定されてません。", Toast.LENGTH_SHORT).show();
								}
							}
						});
						break;
					case 1:
						// The button colour reflects the stored switch: red when on, black when
						// off.
						vibFlg = preferences.getBoolean("vibFlg", false);
						// バイブレーション設定
						if(vibFlg)
						{
							btn.setTextColor(Color.RED);
						}
						else
						{
							btn.setTextColor(Color.BLACK);
						}
						btn.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Toggling commits at once, so onStart and the time-up path read
								// the new value.
								vibFlg = !vibFlg;
								editor.putBoolean("vibFlg", vibFlg);
								editor.commit();
								if(vibFlg == true)
								{
									((Button)v).setTextColor(Color.RED);
								}
								else
								{
									((Button)v).setTextColor(Color.BLACK);
								}
							}
						});
						break;
					case 2:
						btn.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// 再読み込み
								setTime(Calendar.getInstance());
								tvHour.setText(timeText[HOUR]+"時");
								tvMinute.setText(timeText[MINUTE]+"分");
							}
						});
						break;
					}
				}
				else
				{
					// Only digit buttons are counted and kept in buttons; function buttons are
					// not.
					num++;
					buttons.add(btn);
					// 数値ボタン
					btn.setOnClickListener(new View.OnClickListener()
					{
						// ボタンナンバー
						String strNum = ""+ num;
						@Override
						public void onClick(View view) 
						{
							// Digit entry shifts left; for example "07" followed by pressing 3
							// gives "73".
							switch (selectText)
							{
							case HOUR:
							case MINUTE:
								// 左から1桁削除して、後ろに押された数字を入れる。
								timeText[selectText] = timeText[selectText].substring(1)+ strNum;
								break;
							}

							// 表示
							tvHour.setText(timeText[HOUR]+"時");
							tvMinute.setText(timeText[MINUTE]+"分");
						}
					});
				}
				row.addView(btn);
			}
		}

		// 最後の行2マス
		TableRow row = new TableRow(this);
		TableRow.LayoutParams params = new TableRow.LayoutParams(FP, WC);
		// ０ボタン
		Button btn = new Button(this);
		btn.setText(buttonDsp[3][0]);
		buttons.add(btn);
		// The zero button is added last to buttons, which is why the field handlers treat the
		// final list entry as zero.
		btn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (selectText)
				{
				case HOUR:
				case MINUTE:
					// 左から1桁削除して、削除された分後ろに0を入れる。
					timeText[selectText] = timeText[selectText].substring(1)+ "0";
					break;
				}

				// 表示
				tvHour.setText(timeText[HOUR]+"時");
				tvMinute.setText(timeText[MINUTE]+"分");
			}
		});
		row.addView(btn, params);
		row.setGravity(Gravity.CENTER);

		// 登録ボタン
		params = new TableRow.LayoutParams(FP, WC);
		params.span = 2;
		btn = new Button(this);
		btn.setText(buttonDsp[3][1]);
		btn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// Hours above 23 or minutes above 59 raise an exception, so the catch shows
					// the invalid-time toast and stops, for example for "73".
					if(Integer.parseInt(timeText[HOUR]) > 23 || Integer.parseInt(timeText[MINUTE]) > 59)
					{
						throw new Exception();
					}
					inputPlanDate = new PlanDate(Integer.parseInt(timeText[HOUR]),Integer.parseInt(timeText[MINUTE]),PlanDate.STATUS_STILL);
				} 
				catch (Exception e1)
				{
					Toast.makeText(activity, "入力した日時に異常があります。", Toast.LENGTH_SHORT).show();
					e1.printStackTrace();
					return;
				}
				Calendar calNow = Calendar.getInstance();
				// Only a compareTo result of 1, meaning the plan's calendar is later than now, is
				// accepted; an equal or earlier time is rejected.
				if(inputPlanDate.getCalendar().compareTo(calNow) != 1)
				{
					Toast.makeText(activity, "入力した日時は既に過ぎています。", Toast.LENGTH_SHORT).show();
					return;
				}
				// 予定リストに追加
				planDates.add(inputPlanDate);
				// データ保存
				saveData();

				// リピートアラームセット
				if(planDates.size()>=2)
				{
					// The intent names MainService explicitly and is limited to this package.
					Intent intent = new Intent(activity,MainService.class);
					//ペンディングIntentを作成する
					intent.setPackage("jp.eldeza.apli.alarmclock");
					// Because the intent and request code are identical on every registration,
					// FLAG_UPDATE_CURRENT reuses one pending intent instead of adding another.
					PendingIntent pending = PendingIntent.getService(activity,-1,intent,PendingIntent.FLAG_UPDATE_CURRENT);
					// The service is scheduled to start now and then roughly every 15 seconds,
					// inexactly and waking the device.
					AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
					//繰り返しのアラームで継続的にずっとサービスを起動させる。
					alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 15000, pending);
				}
				Toast.makeText(activity, "アラームを登録しました。", Toast.LENGTH_SHORT).show();
			}
		});
		row.addView(btn, params);

		params = new TableRow.LayoutParams(FP, WC);
		params.span = 1;
		// アラーム種類
		btn = new Button(this);
		alarmchgbtn = btn;
		btn.setText(buttonDsp[3][2]+(alarm_kind+1));
		btn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cycles through 0 to 49 and wraps back to 0; the label shows the value plus one,
				// giving 1 to 50.
				alarm_kind++;
				if(alarm_kind >= 50)
				{
					alarm_kind = 0;
				}

				editor.putInt("alarm_kind", alarm_kind);
				editor.commit();

				alarmchgbtn.setText(buttonDsp[3][2]+(alarm_kind+1));
			}
		});
		row.addView(btn, params);
		setLayout.addView(row);

		br(setLayout);

		// The seek bar runs from 0 to 100 and is mapped linearly onto the stream's maximum volume.
		volMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		seekBar = new SeekBar(this);
		seekBar.setMax(100);
		vol = preferences.getFloat("vol", -1);
		if(vol == -1)
		{
			// With no stored value the default is half; for example, volMax 15 gives vol 7.5 and
			// progress 50.
			vol = (volMax / 100)*50;
			seekBar.setProgress(50);

			editor.putFloat("vol", vol);
			editor.commit();
		}
		else
		{
			// Reverses the mapping; for example, vol 7.5 with volMax 15 gives progress 50.
			seekBar.setProgress((int)(vol*100/volMax));
		}

		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				int setVol = seekBar.getProgress();
				// The value is stored only when the user releases the bar; for example, progress
				// 20 with volMax 15 gives 3.0.
				vol = (volMax / 100)*setVol;

				editor.putFloat("vol", vol);
				editor.commit();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{ 
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
			}
		});
		setLayout.addView(seekBar);

		setContentView(setLayout);
	}

	/**
	 * リスト表示
	 */
	private void dspList()
	{
		// Shows every alarm with the null header as row 0, which the adapter draws as a
		// tap-to-return title.
		PlanArrayAdapter adapter = new PlanArrayAdapter(this, R.layout.listview2);

		for(int i = 0; i < planDates.size(); i++)
		{
			adapter.add(planDates.get(i));
		}

		ListView listView = new ListView(this);
		listView.setAdapter(adapter);

		setContentView(listView);
	}

	/**
	 * 到来済み通知表示
	 */
	private void dspTimeup()
	{
		// The adapter is filled in reverse, but its getView reads arrivalPlanDates by position, so
		// rows appear in arrival order with the header at row 0.
		ArrivalArrayAdapter adapter = new ArrivalArrayAdapter(this, R.layout.listview);
		for(int i = 0; i < arrivalPlanDates.size(); i++)
		{
			adapter.add(arrivalPlanDates.get(arrivalPlanDates.size()-i-1));
		}
		ListView listView = new ListView(this);
		listView.setAdapter(adapter);
		// 到来済みステータス設定
		for(int i = 1; i < arrivalPlanDates.size(); i++)
		{
			// Index 0 is skipped because it is null. Marking each arrival past and saving persists
			// the new status through the shared PlanDate objects.
			arrivalPlanDates.get(i).setStatus(PlanDate.STATUS_PAST);
		}
		// データ保存
		saveData();

		setContentView(listView);
	}

	/**
	 * 通知文字列取得
	 * @param pd
	 * @return
	 */
	private String getPlanText(PlanDate pd)
	{
		// Numbers are not padded; for example, 7:05 reads "毎日 7時5分".
		return "毎日 "+pd.getHour()+"時"+pd.getMinute()+"分";
	}

	/**
	 * 削除確認ダイアログ表示
	 * @param position
	 */
	private void dspDialogDel(int position)
	{
		// delPos is read by the OK listener's field initializer, so it must be set before that
		// listener is created.
		delPos = position;

		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setTitle("アラーム削除");
		alertDlg.setMessage("このアラームを削除します。\nよろしいですか？");
		alertDlg.setPositiveButton("OK",new DialogInterface.OnClickListener()
		{
			// pos is fixed when the dialog is built, so a later change to delPos does not affect
			// this dialog.
			private int pos = delPos;

			public void onClick(DialogInterface dialog, int which) 
			{
				// List positions equal planDates indexes because of the null at index 0, so the
				// removed entry is the row that was tapped.
				planDates.remove(pos);
				saveData();

				// The alarm list stays open while alarms remain; otherwise the setting screen is
				// rebuilt.
				if(planDates.size() > 1)
				{
					dspList();
				}
				else
				{
					dspSet();
				}
			}
		});
		alertDlg.setNegativeButton("キャンセル",new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		});
		alertDlg.show();
	}

	/**
	 * 改行 
	 */
	public void br(ViewGroup layout)
	{
		// Adds an empty single-line text view to serve as vertical spacing.
		TextView text = new TextView(this);
		text.setText("");
		text.setSingleLine();
		layout.addView(text);
	}

	/*
	 * (非 Javadoc)
	 * <br><br>
	 * メニュー生成
	 *
	 * @param menu
	 * @return
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// Item ids 1 and 2 are the ones matched in onOptionsItemSelected.
		menu.add(0, 1, Menu.NONE, "プライバシーポリシー");
		menu.add(0, 2, Menu.NONE, "Developer Home Page");
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return true;
	}

	/*
	 * (非 Javadoc)
	 * <br><br>
	 * メニュー選択
	 *
	 * @param item
	 * @return
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Both items replace the current screen with the main layout and load a web page into its
		// web view; only the second enables JavaScript.
		switch (item.getItemId()) 
		{
		case 1:
			setContentView(R.layout.main);
			WebView policyWebView = findViewById(R.id.webview);
			policyWebView.loadUrl("https://apps.example/android_appli/ex/privacy_policy.html"); 
			break;
		case 2:
			setContentView(R.layout.main);
			WebView webView = findViewById(R.id.webview);
			webView.getSettings().setJavaScriptEnabled(true); 
			webView.loadUrl("https://apps.example/home/"); 
			break;
		}
		return true;
	}

	/**
	 * Draws the alarm list from its own copy of the added entries, with row 0 as a tap-to-return
	 * header and the remaining rows offering a delete button.
	 */
	private class PlanArrayAdapter extends ArrayAdapter<PlanDate>
	{
		private LayoutInflater inflater;
		private int layout;
		/**
		 * This field shadows the activity's planDates; getView reads this copy, which add fills in
		 * the same order as the adapter.
		 */
		private ArrayList<PlanDate> planDates = new ArrayList<PlanDate>();

		public PlanArrayAdapter(Context context, int layout)
		{
			super(context,layout);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layout = layout;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			if (convertView != null)
			{
				view = convertView;
			} 
			else
			{
				view = inflater.inflate(layout, null);
			}
			// Row 0 holds the null entry, so its delete button is hidden and disabled, and tapping
			// the text rebuilds the setting screen.
			if(position == 0)
			{
				// アラーム削除ボタン
				((Button) view.findViewById(R.id.btnDel)).setEnabled(false);
				((Button) view.findViewById(R.id.btnDel)).setVisibility(TableRow.INVISIBLE);
				// 予定
				((TextView) view.findViewById(R.id.tvPlan)).setText("《アラーム一覧》\n"+"※この行をタッチすると戻ります");
				// 予定
				((TextView) view.findViewById(R.id.tvPlan)).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0) 
					{
						dspSet();
					}
				});
			}
			else
			{
				// アラーム削除ボタン
				((Button) view.findViewById(R.id.btnDel)).setEnabled(true);
				((Button) view.findViewById(R.id.btnDel)).setVisibility(TableRow.VISIBLE);
				((TextView) view.findViewById(R.id.tvPlan)).setOnClickListener(null);
				// delPos is set just before the listener is created so that its pos field captures
				// this row's position.
				delPos = position;
				((Button) view.findViewById(R.id.btnDel)).setText("削除");
				((Button) view.findViewById(R.id.btnDel)).setOnClickListener(new OnClickListener()
				{
					private int pos = delPos;
					@Override
					public void onClick(View arg0) 
					{
						dspDialogDel(pos);
					}
				});
				// 予定
				((TextView) view.findViewById(R.id.tvPlan)).setText(getPlanText(planDates.get(position)));

			}

			return view;
		}

		/**
		 * Keeps the local list in step with the adapter's own items, so positions match in
		 * getView.
		 */
		public void add(PlanDate pd)
		{
			super.add(pd);
			planDates.add(pd);
		}
	}

	/**
	 * 到来済み予定アダプター
	 */
	private class ArrivalArrayAdapter extends ArrayAdapter<PlanDate>
	{
		private LayoutInflater inflater;
		private int layout;
		private ArrayList<PlanDate> arPlanDates = new ArrayList<PlanDate>();

		public ArrivalArrayAdapter(Context context, int layout)
		{
			super(context,layout);
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layout = layout;
		}

		/**
		 * Row 0 is the header, which stops the alarm when tapped; every other row shows
		 * arrivalPlanDates at the same position, with a tap that does nothing.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			if (convertView != null)
			{
				view = convertView;
			} 
			else
			{
				view = inflater.inflate(layout, null);
			}

			TextView textView = view.findViewById(R.id.TextView01);
			if(position == 0)
			{
				textView.setText("《到来済みアラーム一覧》\n"+"※この行をタッチすると音が停止し戻ります");
				textView.setBackgroundColor(Color.BLACK);
				textView.setTextColor(Color.WHITE);
				// 予定
				textView.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0) 
					{
						// Tapping the header persists the plans, stops the sound loop, restores
						// the music volume, cancels any vibration and returns to the setting
						// screen at the current time.
						saveData();

						// スレッド終了
						soundLoopFlg = false;
						// soundThread is cleared so that the next arrival in onStart builds and starts
						// a new one.
						soundThread = null;
						// 音量戻す
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,ringVolume, 0);
						// バイブレーション中の場合、バイブレーション停止
						if(vib != null)	{	vib.cancel();	vib = null;	}

						// 現在時刻を取得
						setTime(Calendar.getInstance());
						// 通常表紙
						dspSet();
					}
				});
			}
			else
			{
				// Reads from the activity's arrivalPlanDates, not from the adapter's items, so the
				// reverse fill order in dspTimeup does not change which plan appears here.
				textView.setText(getPlanText(arrivalPlanDates.get(position)));
				textView.setBackgroundColor(Color.YELLOW);
				textView.setTextColor(Color.BLACK);
				textView.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
					}
				});
			}

			return view;
		}

		public void add(PlanDate pd)
		{
			super.add(pd);
			arPlanDates.add(pd);
		}
	}

}
