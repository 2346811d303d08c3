/*
 * Runs a firmware upgrade over Bluetooth LE by sending a firmware file, copied from the app
 * assets, to the device with YModem on a worker thread. The activity acts as YModem's
 * DataTranferInterface: sendCmd writes bytes through BleUnity, and read takes device replies that
 * the SlListener's onReceiveText callback pushes into receiveDataBuf. Progress and success arrive
 * as EventBus messages handled on the main thread, and an IOException from the transfer shows the
 * failure layout instead. The user starts the flow with startUpgradeAction, which creates the
 * receive buffer before the transfer thread begins reading.
 */
package com.solvidex.sl;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.utils.ByteUtils;
import com.solvidex.View.CircleProgress;
import com.solvidex.base.BaseActivity;
import com.solvidex.sllibrary.SlListener;
import com.solvidex.utils.BleUnity;
import com.solvidex.utils.FileStorageHelper;
import com.solvidex.ymodem.Constants;
import com.solvidex.ymodem.DataTranferInterface;
import com.solvidex.ymodem.YModem;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UpgradeActivity extends BaseActivity implements DataTranferInterface {

    private Context mContext;
    private UUID serviceUUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private UUID charUUID = UUID.fromString("0000ffe1-0000-1000-8000-00805F9B34FB");
    private int bleMtu = 20;

    private ConstraintLayout newFirmwareLayout;
    private ConstraintLayout upgradeLayout;
    private ConstraintLayout successLayout;
    private ConstraintLayout failLayout;
    private ConstraintLayout lastLayout;
    private CircleProgress circleProgress;
    private TextView progressTextView;
    private TextView titleTextView;
    private TextView logTextView;
    /**
     * Firmware file name relative to <filesDir>/otafile/, taken from the "otaFile" intent extra.
     */
    private String otaFilePath;
    private String curVersion;
    /**
     * Filled by the notification callback and emptied by the YModem thread, so it is a concurrent
     * deque.
     */
    private ConcurrentLinkedDeque<byte[]> receiveDataBuf;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        // Keeps the screen on while this window is visible, so the display does not time out
        // during a long transfer.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // startUpgradeAction builds its path under getFilesDir() + "/otafile/", so the bundled
        // files must be copied there before an upgrade can find them.
        FileStorageHelper.copyFilesFromAssets(this,"otafile/",getFilesDir() + "/otafile/");

        initView();

        // Only onReceiveText does any work; the other callbacks are ignored on this screen.
        BleUnity.getInstance(getApplicationContext()).setListener(new SlListener() {

            @Override
            public void onError(int errorCode) {

            }

            @Override
            public void onConnectionStateChange(String macAddress, int state) {

            }

            @Override
            public void onSendText(String macAddress, byte[] data) {

            }

            @Override
            public void onReceiveText(String macAddress, byte[] data) {
                Log.e("DataTranfer", "<< " + ByteUtils.byteToString(data));
                // receiveDataBuf stays null until an upgrade starts, so replies that arrive
                // earlier are logged and dropped rather than queued.
                if(receiveDataBuf != null){
                    receiveDataBuf.add(data);
                }
            }

            @Override
            public void onDeviceNum(String macAddress, byte[] sn) {

            }

            @Override
            public void onElectriValue(String macAddress, byte[] Electri) {

            }

            @Override
            public void onDeviceInfoUpdate(String macAddress, Date updateTime, String version, int unitLength) {

            }

            @Override
            public void onStateOne(String macAddress, byte[] data, String text) {

            }

            @Override
            public void onStateTwo(String macAddress, byte[] data, String text) {

            }

            @Override
            public void onStateThree(String macAddress, byte[] data, String text) {

            }

            @Override
            public void onStateFour(String macAddress, byte[] data, String text) {

            }

            @Override
            public void onStateFive(String macAddress, byte[] data, String text) {

            }
        });
        bleMtu = BleUnity.getInstance(this).getBleMtu();
        otaFilePath = getIntent().getStringExtra("otaFile");
        // Paired with the unregister call in onDestroy; messageReceive gets events only while
        // registered.
        EventBus.getDefault().register(this);

        curVersion = getIntent().getStringExtra("version");

        // The first screen offers the new firmware; the other layouts appear only as the upgrade
        // moves on.
        lastLayout.setVisibility(View.GONE);
        newFirmwareLayout.setVisibility(View.VISIBLE);

    }

    private boolean isNewVersion(String oldV, String newV) {
        if (oldV == null || newV == null) {
            return false;
        }
        String[] oldVS = oldV.split("\\.");
        String[] newVS = newV.split("\\.");
        int len = Math.min(oldVS.length, newVS.length);
        for (int i = 0; i < len; i++) {
            String s1 = oldVS[i];
            String s2 = newVS[i];
            if (s1.compareTo(s2) < 0) {
                return true;
            }
        }
        if (oldVS.length < newVS.length) {
            return true;
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * ThreadMode.MAIN delivers events on the UI thread, so views can be updated here directly; a
     * value of 42 shows as "42%".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void messageReceive(EventBusMessage message) {
        if (message.getCode() == EventBusMessage.EVENT_OTA_PROGRESS) {
            Log.e("UpdataProgress", "" + message.getValue());
            circleProgress.setProgressValue(message.getValue());
            progressTextView.setText(String.format("%s%%", message.getValue()));
        } else if (message.getCode() == EventBusMessage.EVENT_OTA_SUCCESS) {
            successView();
            Log.e("UpdataProgress", "升级哼过了");
        }

    }


    private void initView() {

        newFirmwareLayout = (ConstraintLayout) findViewById(R.id.newversion_layout);
        upgradeLayout = (ConstraintLayout) findViewById(R.id.upgradeing_layout);
        successLayout = (ConstraintLayout) findViewById(R.id.success_layout);
        failLayout = (ConstraintLayout) findViewById(R.id.fail_layout);
        lastLayout = (ConstraintLayout) findViewById(R.id.lastversion_layout);
        circleProgress = (CircleProgress) findViewById(R.id.circle_progress);
        progressTextView = (TextView) findViewById(R.id.progress_text);
        titleTextView = (TextView) findViewById(R.id.title_txt);
        logTextView = (TextView) findViewById(R.id.log_text);

    }


    /**
     * Resets the shared Constants.sCurrentPro and sCountPro counters to 0 before each transfer. A
     * successful end is shown only through the EVENT_OTA_SUCCESS branch of messageReceive, not
     * here.
     */
    private void upgradeAction(final File upgradeFile) {

        Constants.sCurrentPro = 0;
        Constants.sCountPro = 0;

        Log.e("DataTranfer", "ccccccccc");

        // A null or missing file shows the failure layout and returns without starting the
        // transfer thread.
        if (upgradeFile == null || !upgradeFile.exists()) {
            failLayout.setVisibility(View.VISIBLE);
            newFirmwareLayout.setVisibility(View.GONE);
            lastLayout.setVisibility(View.GONE);
            upgradeLayout.setVisibility(View.GONE);
            return;
        }

        Log.e("DataTranfer", "bbbbbbbbbbbb");

        // YModem.send runs on a new thread, so it does not block the main thread that draws
        // progress.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new YModem(UpgradeActivity.this).send(upgradeFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed transfer shows the failure layout in place of the progress.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            upgradeLayout.setVisibility(View.GONE);
                            failLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });

        thread.start();

    }

    private void writeData() {

        String str = "1";
        sendCmd(str.getBytes());

    }

    /**
     * Called by YModem to fetch the next device reply; returns an empty array if no buffer exists
     * yet or nothing has arrived, so that Modem's timer decides how long to wait.
     */
    @Override
    public byte[] read() {
        if(receiveDataBuf == null)
            return new byte[0];

        if(receiveDataBuf.isEmpty()){
            return new byte[0];
        }
        // Replies come out first-in first-out, in the order onReceiveText added them.
        return receiveDataBuf.removeFirst();
    }

    /**
     * Every byte YModem sends goes out through BleUnity.sendSingleData.
     */
    @Override
    public void sendCmd(byte[] cmd) {
        BleUnity.getInstance(this).sendSingleData(cmd);
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_upgrade;
    }

    /**
     * Order matters: the progress layout and Constants.sUpdateing are set, and a fresh deque
     * replaces any old one, so stale replies are dropped. The deque must exist before
     * upgradeAction starts the thread that calls read.
     */
    public void startUpgradeAction(View v) {
        byte[] dataToWrite = {0,60,60};
        BleUnity.getInstance(getApplicationContext()).photonumSetting(dataToWrite);
        upgradeingView();
        Constants.sUpdateing = true;
        receiveDataBuf = new ConcurrentLinkedDeque<>();
        // For example, an "otaFile" extra of fw.bin gives <filesDir>/otafile/fw.bin; without the
        // extra the path ends in "null" and the failure layout is shown.
        upgradeAction(new File(getFilesDir().getPath() + "/otafile/" + otaFilePath));
    }

    /**
     * Shows only the progress layout; lastLayout is not touched here or in successView.
     */
    private void upgradeingView(){
        newFirmwareLayout.setVisibility(View.GONE);
        upgradeLayout.setVisibility(View.VISIBLE);
        successLayout.setVisibility(View.GONE);
        failLayout.setVisibility(View.GONE);
    }

    private void successView(){
        newFirmwareLayout.setVisibility(View.GONE);
        upgradeLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.VISIBLE);
        failLayout.setVisibility(View.GONE);
    }


    /**
     * Closes the activity once the user confirms the success screen.
     */
    public void upgradeSuccessAction(View v) {
        finish();
    }

    public void onBackClick(View v) {
        onBackPressed();
    }


    private BleConnectStatusListener connectStatusListener = new BleConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(String mac, int status) {
            // 16: connected, 32: disconnected
            if (status == 16) {
                receiveDataBuf = new ConcurrentLinkedDeque<>();
                titleTextView.setText("已连接蓝牙设备");
            } else if (status == 32) {
                titleTextView.setText("已断开蓝牙设备");
            }
        }
    };

    private BleConnectResponse connectResponse = new BleConnectResponse() {
        @Override
        public void onResponse(int code, BleGattProfile data) {

        }
    };
}
