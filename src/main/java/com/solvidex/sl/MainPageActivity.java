/*
 * Runs one screen that controls a Bluetooth LE device whose MAC and name arrive in the launching
 * intent. onCreate connects and shows a progress dialog. After the connect callback, a
 * handler-posted runnable first polls for the device number, then requests the five state reports
 * until each has answered once, then alternates battery and state refreshes every second. Replies
 * arrive through the SlListener callbacks, which update the shared Statement model and the views.
 * Button handlers read that model and send commands through the BleUnity singleton. Video and
 * timelapse modes share the screen through the static modeFlag, and multi-write sequences run on
 * background threads with sleeps between writes.
 */
package com.solvidex.sl;

import android.app.Dialog;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvidex.View.BatteryImageView;
import com.solvidex.View.SLProgress;
import com.solvidex.base.BaseActivity;
import com.solvidex.db.BleBean;
import com.solvidex.sllibrary.SlClient;
import com.solvidex.sllibrary.SlListener;
import com.solvidex.sllibrary.utils.ByteUtils;
import com.solvidex.sllibrary.utils.ThreadPoolManager;
import com.solvidex.utils.BleUnity;
import com.solvidex.utils.DialogUnity;
import com.solvidex.utils.LogToFile;
import com.solvidex.utils.Statement;

import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainPageActivity extends BaseActivity implements SlListener {


	/**
	 * getSystemLanguage stores one of these values in curLType; any language other than Chinese
	 * maps to 0.
	 */
	static class languageType{
		static int lan_default = 0;
		static int lan_zh = 1;
	}

	/**
	 * These values go into lastCmd to record the last motion command, so startstopClick can resume
	 * in the same direction and autoturnbackClick can ignore a repeated press.
	 */
	static class cmdType {
		static int cmd_default = 0;
		static int cmd_Pause = 7;
		static int cmd_autoturnbackClick = 4;
		static int cmd_snapClick = 3;
		static int cmd_AtoBClick = 5;
		static int cmd_BtoAClick = 6;

	}


	/**
	 * onConnectionStateChange compares the MAC in the callback against this value before saving
	 * the device to the database.
	 */
	private String devmac;
	private String devname;
	private Statement statement;

	private int curLType;
	/**
	 * onDeviceInfoUpdate picks this from the reported firmware length. It stays null until that
	 * callback runs, and onOTAAction then falls back to a default.
	 */
	private String otaFilePath;
	private String curVersion;
	private int curLen;
	private Date createDate;
	private Dialog progressDialog;

	LinearLayout lay1;
	LinearLayout lay2;
	LinearLayout lay3;
	LinearLayout lay4;
	LinearLayout lay5;
	LinearLayout lay6;
	LinearLayout lay7;
	TextView video_btn;
	TextView AtoB_btn;
	TextView BtoA_btn;
	TextView Wangfan_btn;
	TextView Kuaimen_btn;
	TextView delay_btn;
	TextView textView_speed;
	TextView textView_num;
	TextView textView_percent;
	EditText editText2;
	EditText editText3;
	EditText editText4;
	SLProgress slProgress;
	ProgressBar progressBar;
	TextView icon_ba;
	TextView icon_ab;

	private TextView powerTextView;
	private TextView upgradeTextView;
	/**
	 * onDeviceInfoUpdate sets this from checkNewVersion.
	 */
	private boolean isHasNew;
	/**
	 * True while a timelapse pause or start sequence is writing. refreshStatement checks it before
	 * each request and stops early so polling writes don't land in the middle of that sequence.
	 * The sequences also use it to refuse to start while another one runs.
	 */
	private boolean isSendDelayCMD;

	/**
	 * These are compared against the firmware's reported version. For example, a device that
	 * reports "0.0.0" gets isHasNew true, because the third segment 1 is greater than 0.
	 */
	private final String version60 = "0.0.1";
	private final String version80 = "0.0.1";
	private final String version100 = "0.0.1";
	private final String filePath60 = "A.bin";
	private final String filePath80 = "B.bin";
	private final String filePath100 = "C.bin";
	/**
	 * Stops the polling runnable so no state requests go out while UpgradeActivity is open. If
	 * device info never arrived, it sends C.bin with version "0.0.0" so the upgrade screen still
	 * receives both extras.
	 */
	public void onOTAAction(View v) {
		upgradeTextView.setVisibility(View.GONE);
		Intent intent = new Intent(this, UpgradeActivity.class);
		handler.removeCallbacks(runnable);
		if (otaFilePath == null) {
			otaFilePath = "C.bin";
			curVersion = "0.0.0";
		}
		intent.putExtra("otaFile", otaFilePath);
		intent.putExtra("version", curVersion);
		startActivity(intent);
	}
	
	/**
	 * Uses contains on the locale's language code, caches the result in curLType and also returns
	 * it. onCreate ignores the return value and relies on the field.
	 */
	public int getSystemLanguage() {
		
		Locale locale=this.getResources().getConfiguration().locale;
		
		String language =locale.getLanguage();
		
		if (language.contains("en")) {
			curLType = languageType.lan_default;
		} else if (language.contains("zh")) {
			curLType = languageType.lan_zh;
		} else {
			curLType = languageType.lan_default;
		}
		
		return curLType;
		
	}


	/**
	 * devmacFlag is set by onDeviceNum and stateFlag1 to stateFlag5 by the matching onStateX
	 * callbacks. All six are reset on each connect, and runnable keeps requesting the initial
	 * state until every one is true.
	 */
	private boolean devmacFlag = false;
	private boolean stateFlag1 = false;
	private boolean stateFlag2 = false;
	private boolean stateFlag3 = false;
	private boolean stateFlag4 = false;
	private boolean stateFlag5 = false;

	/**
	 * Refreshes only states two, three and five; states one and four are read only by
	 * initStatement. The requests run on a pool thread and are spaced 150 ms apart.
	 */
	private void refreshStatement() {
		ThreadPoolManager.getNormalThreadPoolProxy().execute(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// This check sits before every write because a timelapse sequence can set the flag
				// during any of the sleeps.
				if (isSendDelayCMD)
					return;
				BleUnity.getInstance(getApplicationContext()).getStateTwo();
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (isSendDelayCMD)
					return;
				BleUnity.getInstance(getApplicationContext()).getStateThree();

				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (isSendDelayCMD)
					return;
				BleUnity.getInstance(getApplicationContext()).getStateFive();

			}
		});

	}
	/**
	 * Set by AtoBClick, BtoAClick and autoturnbackClick, and cleared by stopVideoMode.
	 */
	private int lastCmd = cmdType.cmd_default;
	
	/**
	 * Requests all five state reports in order on a pool thread, 100 ms and then 150 ms apart,
	 * about 700 ms of sleeps in total. runnable calls it every 1200 ms until all five stateFlags
	 * are set, so it can run several times. Unlike refreshStatement, it does not check
	 * isSendDelayCMD.
	 */
	private void initStatement() {

		ThreadPoolManager.getNormalThreadPoolProxy().execute(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				BleUnity.getInstance(getApplicationContext()).getStateOne();

				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				BleUnity.getInstance(getApplicationContext()).getStateTwo();

				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				BleUnity.getInstance(getApplicationContext()).getStateThree();



				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				BleUnity.getInstance(getApplicationContext()).getStateFour();

				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				BleUnity.getInstance(getApplicationContext()).getStateFive();

			}
		});

	}


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration comes before the connect so the EventBus connect and A/B commands are
		// received from the start.
		EventBus.getDefault().register(this);
		getSystemLanguage();
		Intent intent = getIntent();
		devmac = intent.getStringExtra("mac");
		devname = intent.getStringExtra("name");


		LogToFile.log(TAG,"onCreate ble set connectDevice");
		// Any existing connection is dropped first so the new MAC gets a fresh connection.
		if (BleUnity.getInstance(getApplicationContext()).getConnectState() != BluetoothProfile.STATE_DISCONNECTED) {
			BleUnity.getInstance(getApplicationContext()).disConnectDevice();
		}
		BleUnity.getInstance(getApplicationContext()).connectDevice(devmac);

		BleUnity.getInstance(getApplicationContext()).setListener(this);

		// The dialog stays up until onStateOne reports a mode, a disconnect arrives, or Back
		// cancels in dispatchKeyEvent. The dialog holds the focus, so it hands Back on there.
		progressDialog = DialogUnity.createProgressDialog(this,getResources().getString(R.string.connecting));
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_BACK && dispatchKeyEvent(event);
			}
		});

		progressDialog.show();
		initView();

		statement = new Statement();
		statement.setDevMac(devmac);
		// The pause bit uses three values. 1 means the timelapse is running and 0 means paused. 3
		// means the next start must clear the device and send the parameters again, so the first
		// start always takes that path.
		statement.setPauseOrRunBit(3);
	}
	
	 /**
	  * Releasing Back while the connecting dialog is showing cancels the whole connect: it
	  * disconnects, stops polling, finishes and consumes the event. Any other Back falls through
	  * to onBackPressed and then backClick.
	  */
	 @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
          if (event.getAction() == KeyEvent.ACTION_UP && progressDialog.isShowing()) {
			  progressDialog.dismiss();
			  if (BleUnity.getInstance(getApplicationContext()).getConnectState() != BluetoothProfile.STATE_DISCONNECTED) {
				  BleUnity.getInstance(getApplicationContext()).disConnectDevice();
			  }

			  LogToFile.log(TAG,"dispatchKeyEvent ble set disConnectDevice");
			  handler.removeCallbacks(runnable);
			  finish();
              return true;
          }
      }
      return super.dispatchKeyEvent(event);
  }
	/**
	 * These equal the mode byte of the state-one report; onStateOne compares stateOne[0] against
	 * them directly.
	 */
	private final static int VideoMode = 2;
	private final static int PicDelayMode = 3;

	/**
	 * Being static, this is shared across instances. initView resets it to VideoMode on each
	 * create.
	 */
	private static int modeFlag = VideoMode;

	/**
	 * Sets the header image to the video picture, then shows or hides both modes' layouts to match
	 * modeFlag.
	 */
	private void refreshView() {
		findViewById(R.id.image).setBackgroundResource(R.mipmap.ph_video);
		initVideoMode();
		initPicDelayMode();
	}


	/**
	 * Binds the views, hooks up the speed bar and the two mode toggles, and always starts in video
	 * mode.
	 */
	private void initView() {
		lay1 = (LinearLayout) findViewById(R.id.layout1);
		lay2 = (LinearLayout) findViewById(R.id.layout2);
		lay3 = (LinearLayout) findViewById(R.id.layout3);
		lay4 = (LinearLayout) findViewById(R.id.layout4);
		lay5 = (LinearLayout) findViewById(R.id.layout5);
		lay6 = (LinearLayout) findViewById(R.id.layout6);
		lay7 = (LinearLayout) findViewById(R.id.layout7);

		video_btn = (TextView) findViewById(R.id.video_start_btn);
		AtoB_btn = (TextView) findViewById(R.id.video_ba_btn);
		BtoA_btn = (TextView) findViewById(R.id.video_ab_btn);
		Wangfan_btn = (TextView) findViewById(R.id.wangfan_btn);
		Kuaimen_btn = (TextView) findViewById(R.id.kuaimen_btn);
		delay_btn = (TextView) findViewById(R.id.timelapse_pause);
		textView_speed = (TextView) findViewById(R.id.id_text_speed);
		icon_ba = (TextView) findViewById(R.id.icon_ba);
		icon_ab = (TextView) findViewById(R.id.icon_ab);
		editText2 = (EditText) findViewById(R.id.id_edit2);
		editText3 = (EditText) findViewById(R.id.id_edit3);
		editText4 = (EditText) findViewById(R.id.id_edit4);

		textView_percent = (TextView) findViewById(R.id.id_percent);
		textView_num = (TextView) findViewById(R.id.id_num);

		slProgress = (SLProgress) findViewById(R.id.progress_speed);
		slProgress.setClickable(true);

		slProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags send a speed. onStateTwo's setProgress reports fromUser as
                // false, so showing the device's own speed does not echo it back. Every step of a
                // drag sends a command.
                if (fromUser){
					((TextView)findViewById(R.id.id_text_speed)).setText(""+progress);
					slpSpeedClick(progress);
				}

            }

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

		   @Override
           public void onStopTrackingTouch(SeekBar seekBar) {
               
           }
		 });


		progressBar = (ProgressBar) findViewById(R.id.progressbar_spotshoot);

		modeFlag = VideoMode;

		findViewById(R.id.image).setBackgroundResource(R.mipmap.ph_video);

		powerTextView =  (TextView) findViewById(R.id.id_power_text);
		initVideoMode();

		initPicDelayMode();
		// Pressing the active mode does nothing. Switching to video first pauses a running
		// timelapse, then refreshes both layouts.
		findViewById(R.id.videomode_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (modeFlag == VideoMode) {
					return;
				}
				stopTimelapseMode();
				modeFlag = VideoMode;
				initVideoMode();
				initPicDelayMode();
				findViewById(R.id.videomode_btn).setBackgroundResource(R.mipmap.left_red);
				findViewById(R.id.delayomode_btn).setBackgroundResource(R.mipmap.right_brown);
				findViewById(R.id.image).setBackgroundResource(R.mipmap.ph_video);

			}
		});

		// Before showing the timelapse layouts, this switch pauses video motion unless onStateTwo
		// reported it already stopped.
		findViewById(R.id.delayomode_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (modeFlag == PicDelayMode) {
					return;
				}
				stopVideoMode();
				modeFlag = PicDelayMode;
				initVideoMode();
				initPicDelayMode();
				findViewById(R.id.videomode_btn).setBackgroundResource(R.mipmap.left_brown);
				findViewById(R.id.delayomode_btn).setBackgroundResource(R.mipmap.right_red);
				findViewById(R.id.image).setBackgroundResource(R.mipmap.ph_yanshisheying);

			}
		});
		upgradeTextView =  (TextView) findViewById(R.id.upgrade_btn);
	}


	/**
	 * Created lazily once and then reused. Its starting speed is set only on creation; later calls
	 * change only the target.
	 */
	private SpeedMoveRunnable moveRunnable;
	private int currentSpeed;
	/**
	 * Ramps from the current speed to targetSpeed in steps through SpeedMoveRunnable. If a ramp is
	 * already looping, the new target just redirects it instead of submitting a second copy.
	 */
	public void startChangeSpeed(int targetSpeed,int curSpeed){
		if(moveRunnable==null){
			moveRunnable = new SpeedMoveRunnable();
			moveRunnable.setCurSpeed(curSpeed);
		}

		moveRunnable.setTargetSpeed(targetSpeed);

		if(!moveRunnable.isRun()){
			ThreadPoolManager.getNormalThreadPoolProxy().execute(moveRunnable);
		}
	}

	/**
	 * Always called together with initPicDelayMode after modeFlag changes, so only one mode's
	 * controls and highlighted tab are visible.
	 */
	private void initVideoMode() {
		if (modeFlag == VideoMode) {
			lay6.setVisibility(View.VISIBLE);
			lay7.setVisibility(View.VISIBLE);
			video_btn.setVisibility(View.VISIBLE);
			findViewById(R.id.videomode_btn).setBackgroundResource(R.mipmap.left_red);

		} else {
			lay6.setVisibility(View.GONE);
			lay7.setVisibility(View.GONE);
			video_btn.setVisibility(View.GONE);
			findViewById(R.id.videomode_btn).setBackgroundResource(R.mipmap.left_brown);

		}
	}

	private void initPicDelayMode() {
		if (modeFlag == PicDelayMode) {
			lay1.setVisibility(View.VISIBLE);
			lay2.setVisibility(View.VISIBLE);
			lay3.setVisibility(View.VISIBLE);
			lay4.setVisibility(View.VISIBLE);
			lay5.setVisibility(View.VISIBLE);

			findViewById(R.id.delayomode_btn).setBackgroundResource(R.mipmap.right_red);
		} else {
			lay1.setVisibility(View.GONE);
			lay2.setVisibility(View.GONE);
			lay3.setVisibility(View.GONE);
			lay4.setVisibility(View.GONE);
			lay5.setVisibility(View.GONE);

			findViewById(R.id.delayomode_btn).setBackgroundResource(R.mipmap.right_brown);
		}
	}

	/**
	 * onStateTwo sets this to true when the device reports repeat mode on and motion stopped. In
	 * that case stopVideoMode sends no pause.
	 */
	boolean video_btn_stop = false;
	public void stopVideoMode() {
		if (!video_btn_stop) {
			BleUnity.getInstance(getApplicationContext()).pauseSetting();
		}
		lastCmd = cmdType.cmd_default;
	}

	/**
	 * Sends a pause only while the bit says running. The bit itself is left for the next
	 * onStateFive report to update.
	 */
	public void stopTimelapseMode() {
		if (statement.getPauseOrRunBit() == 1) {
			BleUnity.getInstance(getApplicationContext()).pauseSetting();
		}
	}

	/**
	 * Ignored while the timelapse runs. The progress bar toggles between 100 and 0 and serves as
	 * the spot-shoot on/off value that setTimelapse_setparam later reads. Setting bit 3 makes the
	 * next start send it again.
	 */
	public void spotshootClick(View view) {
		if (statement.getPauseOrRunBit() == 1) {
			return;
		}

		statement.setPauseOrRunBit(3);

		if(progressBar.getProgress()!=100){
			progressBar.setProgress(100);
			BleUnity.getInstance(getApplicationContext()).SpotShootON();
		}else{
			progressBar.setProgress(0);
			BleUnity.getInstance(getApplicationContext()).SpotShootOFF();
		}
	}

	public void stateFiveClick(View view) {
		BleUnity.getInstance(getApplicationContext()).getStateFive();
	}

	public void electriClick(View view) {
		BleUnity.getInstance(getApplicationContext()).getElectric();
	}

	/**
	 * Only local state and icons change here; nothing goes to the device until the next start,
	 * which bit 3 forces through the clear-and-resend path. Pressing the direction already
	 * selected does nothing.
	 */
	public void delBtoAClick(View view) {
		if (statement.getPauseOrRunBit() == 1) {
			return;
		}
		if (statement.isMoveToAB_DelayMode()) {

			statement.setPauseOrRunBit(3);
			statement.setMoveToAB_DelayMode(false);

			icon_ba.setBackgroundResource(R.mipmap.icon_ab);
			icon_ab.setBackgroundResource(R.mipmap.icon_ba_default);
		}
	}

	public void delAtoBClick(View view) {
		if (statement.getPauseOrRunBit() == 1) {
			return;
		}
		if (!statement.isMoveToAB_DelayMode()) {
			statement.setPauseOrRunBit(3);
			statement.setMoveToAB_DelayMode(true);

			icon_ba.setBackgroundResource(R.mipmap.icon_ab_default);
			icon_ab.setBackgroundResource(R.mipmap.icon_ba);
		}

	}

	@Override
	public void onBackPressed() {
		backClick(null);
	}

	/**
	 * Clears a running timelapse, always pauses motion and opens LocateActivity. This activity is
	 * not finished here.
	 */
	public void backClick(View view) {
		if (statement.getPauseOrRunBit() == 1) {
			BleUnity.getInstance(getApplicationContext()).TimeLapseClear();
		}

		BleUnity.getInstance(getApplicationContext()).pauseSetting();
		startActivity(new Intent(MainPageActivity.this, LocateActivity.class));
	}

	/**
	 * Highlights A-to-B and records it in lastCmd so a later resume in startstopClick sends
	 * toBSetting again.
	 */
	public void AtoBClick(View view) {
		BtoA_btn.setBackgroundResource(R.mipmap.vidovidoicon_ab_default);
		Wangfan_btn.setBackgroundResource(R.mipmap.automation_default);
		lastCmd = cmdType.cmd_AtoBClick;
		AtoB_btn.setBackgroundResource(R.mipmap.vidovidoicon_ba_secelt);
		BleUnity.getInstance(getApplicationContext()).toBSetting();
		isPause = false;
		video_btn.setBackgroundResource(R.mipmap.vidovidoicon_stop);
	}

	/**
	 * Tracks whether video motion is paused, as seen by startstopClick. onStateTwo overwrites it
	 * from the device while repeat mode is on.
	 */
	private boolean isPause = false;

	/**
	 * Runs on the worker thread started by timelapse_pauseClick. It sends direction, spot shoot,
	 * picture count, interval and B-door time in that order, with 100 to 200 ms gaps between
	 * writes.
	 */
	private void setTimelapse_setparam() {
		if (statement.isMoveToAB_DelayMode())
			BleUnity.getInstance(getApplicationContext()).delChangeAB();
		else
			BleUnity.getInstance(getApplicationContext()).delChangeBA();

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if(progressBar.getProgress()==100){
			BleUnity.getInstance(getApplicationContext()).SpotShootON();
		}else{
			BleUnity.getInstance(getApplicationContext()).SpotShootOFF();
		}

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}


		// Each field is copied into statement before it is sent, which makes checkClearDelay
		// return false until the user edits again. The copy happens even when the send is skipped
		// for an out-of-range value.
		statement.setPicNum(editText3.getText().toString());
		photonumClick(statement.getPicNum());
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		statement.setIntervalTime(editText2.getText().toString());
		picintervalClick(statement.getIntervalTime());
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		statement.setBDoorTime(editText4.getText().toString());
		BDoorClick(statement.getBDoorTime());

	}


	/**
	 * Compares each edit field with the value last copied into statement. For example, if interval
	 * "10" was sent and the field now reads "12", this returns true and the next press clears and
	 * resends.
	 */
	private boolean checkClearDelay() {
		if (!editText2.getText().toString().equals(statement.getIntervalTime())) {
			return true;
		}
		if (!editText3.getText().toString().equals(statement.getPicNum())) {
			return true;
		}
		if (!editText4.getText().toString().equals(statement.getBDoorTime())) {
			return true;
		}
		return false;
	}


	/**
	 * Chooses among three actions. With bit 0 and progress below 100%, it resumes with
	 * TimeLapseStart. With bit 1, it pauses. Anything else restarts: bit 3 after edits or setting
	 * changes, or a finished run at 100% with bit 0.
	 */
	public void timelapse_pauseClick(View view) {

		if (checkClearDelay()) {
			statement.setPauseOrRunBit(3);
		}
		if (!"100%".equals(textView_percent.getText().toString()) && statement.getPauseOrRunBit() == 0) {
			Log.e(TAG, "MainPageActivity: >>> 暂停开始或100%");
			delay_btn.setBackgroundResource(R.mipmap.icon_start);
			BleUnity.getInstance(getApplicationContext()).TimeLapseStart();
			statement.setPauseOrRunBit(1);
		} else if (statement.getPauseOrRunBit() == 1) {
			delay_btn.setBackgroundResource(R.mipmap.icon_stop);
			// The bit changes right away on the UI thread. Pause is then sent twice, 50 ms apart,
			// on a pool thread while isSendDelayCMD holds off polling. If another sequence holds
			// the flag, nothing is sent.
			statement.setPauseOrRunBit(0);
			ThreadPoolManager.getNormalThreadPoolProxy().execute(new Runnable() {
				@Override
				public void run() {
					if (isSendDelayCMD)return;
					isSendDelayCMD = true;
					try {
						Thread.sleep(150);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					BleUnity.getInstance(getApplicationContext()).pauseSetting();
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					BleUnity.getInstance(getApplicationContext()).pauseSetting();
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					isSendDelayCMD = false;
				}
			});

		} else {
			delay_btn.setBackgroundResource(R.mipmap.icon_start);
			statement.setPauseOrRunBit(1);

			// The restart clears the device, sends all parameters, then starts. Its sleeps add up
			// to 1000 ms: 150 + 600 in setTimelapse_setparam + 150 + 100. isSendDelayCMD keeps
			// refreshStatement quiet for that whole time.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (isSendDelayCMD)
						return;

					isSendDelayCMD = true;
					Log.e(TAG, "MainPageActivity: >>>清除延时数据");
					BleUnity.getInstance(getApplicationContext()).TimeLapseClear();

					try {
						Thread.sleep(150);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					setTimelapse_setparam();

					try {
						Thread.sleep(150);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					BleUnity.getInstance(getApplicationContext()).TimeLapseStart();

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					isSendDelayCMD = false;
				}
			}).start();

		}

	}

	/**
	 * Besides highlighting B-to-A and recording it for resume, this sets bit 3 so the next
	 * timelapse start clears and resends its parameters.
	 */
	public void BtoAClick(View view) {
		Wangfan_btn.setBackgroundResource(R.mipmap.automation_default);
		AtoB_btn.setBackgroundResource(R.mipmap.vidovidoicon_ba_default);
		lastCmd = cmdType.cmd_BtoAClick;
		BtoA_btn.setBackgroundResource(R.mipmap.vidovidoicon_ab_secelt);
		BleUnity.getInstance(getApplicationContext()).toASetting();
		statement.setPauseOrRunBit(3);
		isPause = false;

		video_btn.setBackgroundResource(R.mipmap.vidovidoicon_stop);
	}

	public void snapClick(View view) {
		BleUnity.getInstance(getApplicationContext()).snapSetting();
	}


	/**
	 * A repeated press is ignored through lastCmd. Otherwise it starts the round-trip motion and
	 * highlights the round-trip button.
	 */
	public void autoturnbackClick(View view) {
		if (lastCmd==cmdType.cmd_autoturnbackClick) return;
		BtoA_btn.setBackgroundResource(R.mipmap.vidovidoicon_ab_default);
		AtoB_btn.setBackgroundResource(R.mipmap.vidovidoicon_ba_default);
		lastCmd = cmdType.cmd_autoturnbackClick;
		Wangfan_btn.setBackgroundResource(R.mipmap.automation_press);
		isPause = false;
		video_btn.setBackgroundResource(R.mipmap.vidovidoicon_stop);
		BleUnity.getInstance(getApplicationContext()).autoturnbackSetting();
		statement.setPauseOrRunBit(3);
	}


	/**
	 * In manual mode, as reported by onStateTwo, the button toggles pause. Resuming sends the last
	 * direction again; if the last command was neither A-to-B nor B-to-A, the resume press sends
	 * nothing and isPause stays true. Outside manual mode, a stopped device with repeat on gets
	 * round-trip again, and otherwise it is paused.
	 */
	public void startstopClick(View view) {

		if (statement.isManual_VideoMode()) {
			if (!isPause) {
				isPause = true;

				BleUnity.getInstance(getApplicationContext()).pauseSetting();
				video_btn.setBackgroundResource(R.mipmap.vidovidoicon_start);
			} else {
				if (lastCmd==cmdType.cmd_AtoBClick) {
					isPause = false;
					BleUnity.getInstance(getApplicationContext()).toBSetting();
					video_btn.setBackgroundResource(R.mipmap.vidovidoicon_stop);
				} else if (lastCmd==cmdType.cmd_BtoAClick) {
					isPause = false;
					BleUnity.getInstance(getApplicationContext()).toASetting();
					video_btn.setBackgroundResource(R.mipmap.vidovidoicon_stop);
				}
			}
		} else {
			if (statement.isRepeatSwitch_VideoMode() && !statement.isStateBit_VideoMode()) {

				BleUnity.getInstance(getApplicationContext()).autoturnbackSetting();
				statement.setPauseOrRunBit(3);
				isPause = false;
				video_btn.setBackgroundResource(R.mipmap.vidovidoicon_stop);
				Wangfan_btn.setBackgroundResource(R.mipmap.automation_press);
			} else {
				BleUnity.getInstance(getApplicationContext()).pauseSetting();
				video_btn.setBackgroundResource(R.mipmap.vidovidoicon_start);
			}
		}
	}

	public void speedClick(View view) {
		BleUnity.getInstance(getApplicationContext()).getStateTwo();
	}

	/**
	 * Accepts 0 to 100. The Toast goes through runOnUiThread because SpeedMoveRunnable also calls
	 * this off the UI thread. For example, s = 50 gives 150, which is hex "96" and one byte, so
	 * sel becomes {0x00, 0x96, 0x96}.
	 */
	public void slpSpeedClick(int s) {

		LogToFile.log(TAG,"slpSpeedClick set data:"+s);
		byte[] sel = new byte[3];
		sel[0]=0;
		byte[] data = new byte[1];
		try {
			if (s < 0 || s > 100) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MainPageActivity.this.getBaseContext(), getResources().getString(R.string.invalidnum), Toast.LENGTH_SHORT).show();
					}
				});
					return;
			}

			// the device expects the speed offset by 100
			String hex = Integer.toHexString(s + 100);
			// Pads an odd-length hex string with a leading zero so ByteUtils.stringToBytes gets
			// whole bytes.
			String numHex = hex.length() % 2 == 1 ? "0"+hex : hex;
			data = ByteUtils.stringToBytes(numHex);

		} catch (Exception e) {
			LogToFile.log(TAG," slpSpeedClick 参数有误"+s);
			return;
		}


		// For any s in 0 to 100, s + 100 is at most 200 (0xC8), so data has one byte. The third
		// byte is the sum of the first two, as in the other setters.
		if (data.length==1) {
			sel[0] = 0;
			sel[1] = data[0];
			sel[2] = data[0];
		}
		else {
			sel[0] = data[0];
			sel[1] = data[1];
			sel[2] = (byte) ((data[0]&0xff) + (data[1]&0xff));
		}
		Log.e("调整速度","呆发送的数独："+(sel[1]&0xff));
		BleUnity.getInstance(getApplicationContext()).setspeedSetting(sel);
	}

	public void powerClick(View view) {
		BleUnity.getInstance(getApplicationContext()).getElectric();
	}

	private void devnumClick() {
		BleUnity.getInstance(getApplicationContext()).getDeviceNum();
	}


	/**
	 * The parameter setters below also run on the timelapse start thread, so, as in slpSpeedClick,
	 * the toast goes through runOnUiThread.
	 */
	private void showInvalidToast(final String pstr) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getBaseContext(), ""+getResources().getString(R.string.invalidnum)+"("+pstr+")", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Accepts 1 to 10000 pictures. Out-of-range input shows a Toast and parse failures are only
	 * logged; neither sends anything. For example, 100 becomes 1100, or 0x044C, so sel is {0x04,
	 * 0x4C, 0x50}, with the last byte being the 8-bit sum.
	 */
	private void photonumClick(String pstr) {

		int p = 0;

		try {
			p = Integer.parseInt(pstr);
			if (p<1||p>10000) {
				showInvalidToast(pstr);
				return;
			}
		} catch (Exception e) {
			LogToFile.log(TAG,"photonumClick 参数有误");
			return;
		}

		p = p+1000;
		byte[] sel = new byte[3];
		sel[0] = (byte) ((p&0xff00)>>8);
		sel[1] = (byte) (p&0x00ff);
		// The cast keeps only the low 8 bits of the sum, so a total above 255 wraps around.
		sel[2] = (byte) ((sel[0]&0xff) + (sel[1]&0xff));
		BleUnity.getInstance(getApplicationContext()).photonumSetting(sel);
	}


	/**
	 * Accepts 1 to 5400. For example, 10 becomes 11010, or 0x2B02, so sel is {0x2B, 0x02, 0x2D}.
	 * The largest value, 16400, still fits in two bytes.
	 */
	public void picintervalClick(String pstr) {

		int p = 0;

		try {

			p = Integer.parseInt(pstr);
			if (p<1||p>5400) {
				showInvalidToast(pstr);
				return;
			}
		} catch (Exception e) {
			LogToFile.log(TAG,"photonumClick 参数有误");
			return;
		}

		p = p+11000;
		byte[] sel = new byte[3];
		sel[0] = (byte) ((p&0xff00)>>8);
		sel[1] = (byte) (p&0x00ff);
		sel[2] = (byte) ((sel[0]&0xff) + (sel[1]&0xff));
		BleUnity.getInstance(getApplicationContext()).picintervalSetting(sel);
	}

	/**
	 * Unlike the other setters this accepts 0, with a range of 0 to 1800. For example, 0 becomes
	 * 14601, or 0x3909, so sel is {0x39, 0x09, 0x42}.
	 */
	public void BDoorClick(String pstr) {

		int p = 0;

		try {
			p = Integer.parseInt(pstr);
			if (p<0||p>1800) {
				showInvalidToast(pstr);
				return;
			}
		} catch (Exception e) {
			LogToFile.log(TAG,"photonumClick 参数有误");
			return;
		}
		p = p+14601;
		byte[] sel = new byte[3];
		sel[0] = (byte) ((p&0xff00)>>8);
		sel[1] = (byte) (p&0x00ff);
		sel[2] = (byte) ((sel[0]&0xff) + (sel[1]&0xff));
		BleUnity.getInstance(getApplicationContext()).BDoorSetting(sel);
	}

	/**
	 * Saves or updates the row keyed by mac, so reconnecting to the same device does not add a
	 * duplicate row.
	 */
	private void updateBLEDB() {
		BleBean bean = new BleBean();
		bean.setMac(devmac);
		bean.setName(devname);
		bean.saveOrUpdate("mac=?", bean.getMac());
	}

	
	private final static String TAG = "MainPageActivity";

	
	/**
	 * Created on the UI thread and used only to schedule runnable with postDelayed, so runnable
	 * always runs on the main thread.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	/**
	 * Works in three phases. First it requests the device number every 1000 ms until onDeviceNum
	 * answers. Then it runs initStatement every 1200 ms until all five state flags are set.
	 * Finally it alternates battery and refreshStatement each second. A count other than 61 or 62
	 * posts nothing, which ends the loop.
	 */
	Runnable runnable = new Runnable() {

		private int count = 0;
		private int countUnion1 = 61;
		private int countUnion2 = 62;
		private int countUnion3 = 63;

		public void run() {
			//this will be looping
			if (!devmacFlag) {
				devnumClick();
				handler.postDelayed(this,1000);
			} else if (!stateFlag1 || !stateFlag2 || !stateFlag3 || !stateFlag4|| !stateFlag5) {
				initStatement();
				handler.postDelayed(this,1200);
				// Setting count on every phase-two pass means phase three always begins with the
				// battery request.
				count = countUnion1;
				LogToFile.log(TAG,"initStatement in Runnable");
			} else {
				switch (count) {
					case 61:
						handler.postDelayed(this,1000);
						BleUnity.getInstance(getApplicationContext()).getElectric();
						count = countUnion2;
						break;

					case 62:
						handler.postDelayed(this,1000);
						refreshStatement();
						count = countUnion1;
						break;

					default:
						break;
				}
			}
		}
	};

	private boolean isReadRun = false;
	/**
	 * While isReadRun is true, this requests the full state every 3 seconds on whichever thread
	 * runs it.
	 */
	Runnable readStateRunable = new Runnable() {
		@Override
		public void run() {
			isReadRun = true;
			while (isReadRun) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				initStatement();
			}
		}
	};

	@Override
	public void onError(int err) {
		Log.e(TAG, "onError " + err);
	}
	
	/**
	 * On connect, all readiness flags reset and polling restarts after 1 s, so a reconnect repeats
	 * the whole initial read. On disconnect, the screen closes and polling stops.
	 */
	@Override
	public void onConnectionStateChange(String devMac, final int status) {
		Log.e(TAG, "onConnectionStateChange " + " " + status);
		if (status == BluetoothProfile.STATE_CONNECTED) {
			stateFlag1 = false;
			stateFlag2 = false;
			stateFlag3 = false;
			stateFlag4 = false;
			stateFlag5 = false;
			devmacFlag = false;
			if (devMac.equals(devmac)) {
				statement.setDevMac(devmac);
				updateBLEDB();
			}
			handler.postDelayed(runnable,1000);

			Toast.makeText(this, "Connected", Toast.LENGTH_SHORT).show();
		} else if (status == BluetoothProfile.STATE_DISCONNECTED) {

			LogToFile.log(TAG,"onConnectionStateChange STATE_DISCONNECTED");
			progressDialog.dismiss();
			finish();
			handler.removeCallbacks(runnable);
			Toast.makeText(this, "DisConnected", Toast.LENGTH_SHORT).show();
		} else if (status == BluetoothProfile.STATE_CONNECTING) {
			Toast.makeText(this, "Connecting", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Outgoing four-byte frames whose first three bytes match one of these patterns are not
	 * logged; every other write goes to the log file.
	 */
	@Override
	public void onSendText(String t, byte[] data) {
		if (data.length==4) {
			if (data[0]==0x00&&data[1]==0x03&&data[2]==0x03) return;
			if (data[0]==0x00&&data[1]==0x04&&data[2]==0x04) return;
			if (data[0]==0x00&&data[1]==0x05&&data[2]==0x05) return;
			if (data[0]==0x00&&data[1]==0x06&&data[2]==0x06) return;
			if (data[0]==0x00&&data[1]==0x07&&data[2]==0x07) return;
			if (data[0]==0x00&&data[1]==0x33&&data[2]==0x33) return;
		}
		LogToFile.log(TAG,">>> " + t + "【"+ByteUtils.byte2Hex(data)+"】");
	}
	
	@Override
	public void onReceiveText(String t, byte[] data) {
		LogToFile.log(TAG,"<<< " + t + " 【"+ByteUtils.byte2Hex(data)+"】");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Attaches this activity as the listener again each time it returns to the foreground,
		// then asks for the firmware version.
		BleUnity.getInstance(getApplicationContext()).setListener(this);
		BleUnity.getInstance(getApplicationContext()).getFirmwareVersion();

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Must match the register call in onCreate, or a closed page keeps acting on each command
		// and polling the device.
		handler.removeCallbacks(runnable);
		EventBus.getDefault().unregister(this);
	}

	@Override
	public int getLayoutID() {
		return R.layout.activity_mainpage;
	}

	/**
	 * Only the first byte is used, stored as its decimal string; byte 5, for example, becomes "5".
	 * The state callbacks compare each frame's last byte against it with Integer.parseInt.
	 */
	@Override
	public void onDeviceNum(String devMac, byte[] deviceNum) {
		byte snum = deviceNum[0];

		statement.setDevNum(String.valueOf(snum));
		devmacFlag = true;
		LogToFile.log(TAG,"");
		BleUnity.getInstance(getApplicationContext()).getFirmwareVersion();

	}
	

	@Override
	public void onElectriValue(String devMac, byte[] eleValue) {

		LogToFile.log(TAG,"onElectriValue: 【"+ByteUtils.byte2Hex(eleValue)+"】");
		// The three bytes are read as hundreds, tens and units digits. For example, {0, 8, 5}
		// gives 85, and any total over 100 is shown as 100.
		int a = 100*(eleValue[0]);
		int b = 10*(eleValue[1]);
		int c = eleValue[2];
		int value = a+b+c;
		if (value>100) {
			value = 100;
		}
		((TextView) findViewById(R.id.id_electric)).setText(getString(R.string.powerstr, value));
		powerTextView.setText(value+"% ");
		((ProgressBar) findViewById(R.id.progressbar)).setProgress(value);
		
		SLProgress slpElec = (SLProgress) findViewById(R.id.progress_power);
		slpElec.setProgress(value);
		slpElec.setClickable(false);

		BatteryImageView batteryImageView =  (BatteryImageView)findViewById(R.id.id_image_power);
		batteryImageView.setBatteryValue(value);
		
	}

	/**
	 * Frames whose three bytes are all equal are rejected. Only the first accepted frame acts.
	 * Mode 0 or 1 closes the dialog and opens LocateActivity if no firmware version has arrived
	 * yet. Modes 2 and 3 select video or timelapse, and any other value falls back to video.
	 */
	@Override
	public void onStateOne(String devMac, byte[] stateOne, String sl) {
		if (stateOne[0]==stateOne[1]&&stateOne[1]==stateOne[2] || stateOne.length!=3) {
			LogToFile.log(TAG,"onStateOne recv error:" + ByteUtils.byte2Hex(stateOne));
			return;
		}
		LogToFile.log(TAG,"onStateOne:" + ByteUtils.byte2Hex(stateOne)+"=>" + sl);
		if (!stateFlag1) {
			stateFlag1 = true;
			LogToFile.log(TAG,"onStateOne recv:" + ByteUtils.byte2Hex(stateOne));
			statement.setCurMode(stateOne[0]);
			if(stateOne[0]==0x00 || stateOne[0]==0x01){
				progressDialog.dismiss();
				if (curVersion==null) {
					startActivity(new Intent(this,LocateActivity.class));
				}
			}
			else if (stateOne[0]==VideoMode) {
				modeFlag = VideoMode;
				refreshView();
				progressDialog.dismiss();
			} else if (stateOne[0]==PicDelayMode) {
				modeFlag = PicDelayMode;
				refreshView();
				progressDialog.dismiss();
			} else {
				modeFlag = VideoMode;
				refreshView();
				progressDialog.dismiss();
				LogToFile.log(TAG,"onStateOne mode error:" + ByteUtils.byte2Hex(stateOne));
			}
		}
	}

	// the second-to-last byte holds the low byte of the sum of all bytes before it
	private boolean checkSum(byte[] data) {
		// For {10, 20, 30, 60, 5}, the bytes before index 3 sum to 60, which matches data[3]. The
		// last byte, which the state callbacks compare to the device number, is not part of the
		// sum.
		boolean a = false;
		int cc = 0;
		for (int i=0;i<data.length-2;i++) {
			cc += (data[i]&0xff);
		}
		if ((data[data.length-2]&0xff)==(cc&0xff)) a = true;
		return a;
	}

	/**
	 * Byte 0 is the speed and bytes 1 to 3 are the repeat, manual and running flags, followed by
	 * checksum and device number. The shown speed updates only when no ramp is running, so polling
	 * doesn't push the bar back during a ramp.
	 */
	@Override
	public void onStateTwo(String devMac, byte[] stateTwo,String sl) {

		if (!checkSum(stateTwo)) return;
		if (stateTwo[stateTwo.length-1]!=Integer.parseInt(statement.getDevNum())) return;

		stateFlag2 = true;

		if(moveRunnable==null || !moveRunnable.isRun()){
			textView_speed.setText(""+stateTwo[0]);
			slProgress.setProgress(stateTwo[0]);
			currentSpeed = stateTwo[0];
		}
		statement.setSpeed_VideoMode(stateTwo[0]);
		statement.setRepeatSwitch_VideoMode(stateTwo[1]==0x01);
		statement.setManual_VideoMode(stateTwo[2]==0x01);
		statement.setStateBit_VideoMode(stateTwo[3]==0x01);
		// Only in repeat mode does the device's running bit drive the start/stop button; otherwise
		// the local isPause stands.
		if (statement.isRepeatSwitch_VideoMode()) {
			if (stateTwo[3]==0x01) {
				video_btn_stop = false;
				video_btn.setBackgroundResource(R.mipmap.vidovidoicon_stop);
				isPause = false;
			} else {
				isPause = true;
				video_btn_stop = true;
				video_btn.setBackgroundResource(R.mipmap.vidovidoicon_start);
			}
		}

	}

	/**
	 * Spot shoot and direction are copied into the UI only from the first valid frame. Later
	 * refreshes just set the flag, so local direction changes waiting for the next start are not
	 * overwritten.
	 */
	@Override
	public void onStateThree(String devMac, byte[] stateThree,String sl) {
		if (!checkSum(stateThree)) return;
		if (stateThree[stateThree.length-1]!=Integer.parseInt(statement.getDevNum())) return;

		if (!stateFlag3) {
			if (stateThree[0]==0x01) {
				progressBar.setProgress(100);
			}else{
				progressBar.setProgress(0);
			}

			if (stateThree[1]==0x01) {
				icon_ba.setBackgroundResource(R.mipmap.icon_ab_default);
				icon_ab.setBackgroundResource(R.mipmap.icon_ba);
			} else {
				icon_ba.setBackgroundResource(R.mipmap.icon_ab);
				icon_ab.setBackgroundResource(R.mipmap.icon_ba_default);
			}
			statement.setMoveToAB_DelayMode(stateThree[1]==0x01?true:false);
		}
		stateFlag3 = true;

	}


	/**
	 * Reads three big-endian pairs: interval at bytes 0 and 1, B-door at 2 and 3, picture count at
	 * 4 and 5. The values fill the edit fields but not statement, so checkClearDelay still
	 * compares against whatever statement last held.
	 */
	@Override
	public void onStateFour(String devMac, byte[] stateFour,String sl) {
		if (!checkSum(stateFour)) return;
		if (stateFour[stateFour.length-1]!=Integer.parseInt(statement.getDevNum())) return;

		stateFlag4 = true;
		LogToFile.log(TAG,"onStateFour sl="+sl);

		byte[] intervalb = new byte[]{stateFour[0],stateFour[1]};
		byte[] bDoorb = new byte[]{stateFour[2],stateFour[3]};
		byte[] picNumb = new byte[]{stateFour[4],stateFour[5]};
		String ss = "间隔时间:"+SlClient.byteArrayToShort(intervalb)
				+",B门时间:"+ SlClient.byteArrayToShort(bDoorb)
				+",拍摄张数:"+SlClient.byteArrayToShort(picNumb);
		editText2.setText(""+SlClient.byteArrayToShort(intervalb));
		editText3.setText(""+SlClient.byteArrayToShort(picNumb));
		editText4.setText(""+SlClient.byteArrayToShort(bDoorb));
		LogToFile.log(TAG,"onStateFour"+ss);
	}

	/**
	 * Bytes 4 and 5 hold pictures taken, bytes 7 and 8 the total, and byte 6 the running flag. The
	 * percentage uses integer division, so 30 of 120 shows 25%. While running, the edit fields are
	 * locked.
	 */
	@Override
	public void onStateFive(String devMac, byte[] stateFive,String sl) {
		if (!checkSum(stateFive)) return;
		if (stateFive[stateFive.length-1]!=Integer.parseInt(statement.getDevNum())) return;

		stateFlag5 = true;
		byte[] used = new byte[]{stateFive[4],stateFive[5]};
		byte[] total = new byte[]{stateFive[7],stateFive[8]};

		int all = BleUnity.getInstance(getApplicationContext()).byteArrayToShort(total);
		// A total of 0 (no pictures set) shows 0%.
		int p = all == 0 ? 0 : (BleUnity.getInstance(getApplicationContext()).byteArrayToShort(used)*100)/all;
		textView_percent.setText(p+"%");
		int us = BleUnity.getInstance(getApplicationContext()).byteArrayToShort(used);
		textView_num.setText(us+(String)MainPageActivity.this.getResources().getText(R.string.sheets));

		if (stateFive[6]==0x01) {
			statement.setPauseOrRunBit(1);
			delay_btn.setBackgroundResource(R.mipmap.icon_start);
			editText2.setEnabled(false);
			editText3.setEnabled(false);
			editText4.setEnabled(false);
		} else {
			// When the device reports not running, the bit becomes 0 unless it is 3. A pending 3
			// is kept so edited parameters still force the clear-and-restart path.
			if (statement.getPauseOrRunBit()!=3) {
				statement.setPauseOrRunBit(0);
			}else if (statement.getPauseOrRunBit()==0){
				return;
			}

			delay_btn.setBackgroundResource(R.mipmap.icon_stop);
			editText2.setEnabled(true);
			editText3.setEnabled(true);
			editText4.setEnabled(true);
		}
		LogToFile.log(TAG,"onStateFive:" + sl+"  used=" + us);
	}

	/**
	 * Firmware lengths 60, 80 and 100 each choose their own target version and file. Any other
	 * length leaves otaFilePath and isHasNew unchanged.
	 */
	@Override
	public void onDeviceInfoUpdate(String devMAC,Date date ,String curVersion,int len) {
		this.curVersion =curVersion;
		this.curLen = len;
		this.createDate =date;
		if (curLen==60) {
			this.isHasNew =checkNewVersion(this.curVersion, version60);
			getString(R.string.dialog_newmessage,this.curVersion,version60);
			otaFilePath = filePath60;
		}else if (curLen==80) {
			this.isHasNew =checkNewVersion(this.curVersion,version80);
			getString(R.string.dialog_newmessage,this.curVersion,version80);
			otaFilePath = filePath80;
		}else if (curLen==100) {
			this.isHasNew =checkNewVersion(this.curVersion,version100);
			getString(R.string.dialog_newmessage,this.curVersion,version100);
			otaFilePath = filePath100;
		}
		LogToFile.log(TAG,"date="+date+", curVersion="+curVersion+", len="+len);

	}

	/**
	 * Compares dot-separated segments as integers from left to right. "0.0.0" against "0.0.1"
	 * returns true at the third segment. "1.2" against "1.2.0" returns true because the cloud
	 * version has more segments. An empty current version always counts as outdated.
	 */
	private boolean checkNewVersion(String curVersion, String version) {

		if (curVersion==null||curVersion.isEmpty()) {			
			return true;			
		}
		
		if (version==null||version.isEmpty()) {
			return false;
		}
		
		String[] currentVersion = curVersion.split("\\.");
		String[] cloudVersion = version.split("\\.");
		int i=0;
		for (i=0;i<Math.min(currentVersion.length, cloudVersion.length);i++) {

			
			
			int cl = Integer.parseInt(cloudVersion[i]);
			int cu = Integer.parseInt(currentVersion[i]);
			if (cl>cu) {				
				return true;	
			} else if (cl<cu) {				
				return false;				
			}
			
		}
		
		if (cloudVersion.length>currentVersion.length) {
			
			return true;
			
		}
		
		return false;
	}

	/**
	 * Moves curSpeed toward targetSpeed one step every 500 ms and sends each step with
	 * slpSpeedClick. isRun is read and written through synchronized methods because the UI thread
	 * checks it.
	 */
	private class SpeedMoveRunnable implements Runnable {

		private boolean isRun;
		private int curSpeed;
		private int targetSpeed;

		public synchronized boolean isRun() {
			return isRun;
		}

		public synchronized void setRun(boolean run) {
			Log.e("moveManager","isRun = "+isRun);
			isRun = run;
		}

		public int getCurSpeed() {
			return curSpeed;
		}

		public void setCurSpeed(int curSpeed) {
			this.curSpeed = curSpeed;
		}

		public int getTargetSpeed() {
			return targetSpeed;
		}

		public void setTargetSpeed(int targetSpeed) {
			this.targetSpeed = targetSpeed;
		}

		@Override
		public void run() {
			setRun(true);
			while (isRun()){
				Log.e("moveManager","move");
				int cha = targetSpeed-curSpeed;
				// It stops once it is at the target. Above 85 with a target over 97, the steps are
				// 5 and capped at the target. Otherwise it climbs by 10 while the gap exceeds 10.
				// It drops by 10 below 91, and by 101 - curSpeed at 91 or above. A gap of 10 or
				// less jumps straight to the target. For example, 40 to 80 goes 50, 60, 70, 80 and
				// then stops; 95 to 50 goes 89, 79, 69, 59, 50.
				if(cha ==0){
					setRun(false);
					return;
				}else if(curSpeed>85&& targetSpeed>97){
					curSpeed +=5;
					if(curSpeed > targetSpeed)
						curSpeed = targetSpeed;
				}else if(cha >10){
					curSpeed+=10;
				}else if(cha < -10){
					int p = 91-curSpeed;
					if(p>0)
						p=0;
					curSpeed = curSpeed-(10+p);
				}else{
					curSpeed = targetSpeed;
				}
				slpSpeedClick(curSpeed);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs on the main thread. Code 1 connects to the MAC carried in the message, and codes 2 and
	 * 3 send the A and B point settings.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventManagerReceive(EventBusMessage event) {
		switch (event.getCode()) {
			case EventBusMessage.EVENT_CONNECT_BLE:
				LogToFile.log(TAG,"onEventManagerReceive ble set connectDevice");

				LogToFile.log(TAG,"EventBusMessage.EVENT_CONNECT_BLE");
				BleUnity.getInstance(getApplicationContext()).connectDevice(event.getMessage());
				break;

			case EventBusMessage.EVENT_LOCATE_A:
				BleUnity.getInstance(getApplicationContext()).setASetting();
				break;

			case EventBusMessage.EVENT_LOCATE_B:
				BleUnity.getInstance(getApplicationContext()).setBSetting();
				break;

			default:
				LogToFile.log(TAG,"error message.getCode():"+event.getCode());
		}
	}
	
}
