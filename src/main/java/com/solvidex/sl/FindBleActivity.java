/*
 * Start screen that, once the Bluetooth helper exists, polls every second until the Bluetooth
 * connect and scan permissions are held and the adapter is on. It turns the adapter on when it is
 * off, then shows the device selection dialog and stops polling. The two dialog listeners pass
 * control between dialogs: OK on the selection dialog opens the find dialog, and cancelling the
 * find dialog reopens the selection one. Picking a device in either starts MainPageActivity with
 * the chosen address under "mac" and its name under "name".
 */
package com.solvidex.sl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.solvidex.base.BaseActivity;
import com.solvidex.utils.BleUnity;
import com.solvidex.utils.DialogUnity;
import com.solvidex.utils.LogToFile;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FindBleActivity extends BaseActivity {
    private static String TAG="FindBleActivity";
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private SwipeRefreshLayout refreshLayout;

    ArrayList<HashMap<String, String>> bleData;
    DialogUnity.selectBleDialogListener selectBleDialogListener;
    ArrayList<HashMap<String, String>> ubleData;
    DialogUnity.findBleDialogListener findBleDialogListener;
    /**
     * Created on the thread building the activity, so messages run on the main thread. Message 1
     * shows the selection dialog and removes the runnable's pending repost, which ends the poll.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    DialogUnity.selectBleDialog(FindBleActivity.this,selectBleDialogListener).show();
                    handler.removeCallbacks(runnable);
                    break;
            }
        }
    };

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Reposts before any check, so the early returns and swallowed exceptions below still
            // retry a second later; only the handler's removeCallbacks stops the loop.
            handler.postDelayed(this, 1000);
            try {

                // Either permission missing ends this tick without touching the adapter. As in
                // onCreate, only API 31 and above have these permissions.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && ActivityCompat.checkSelfPermission(BaseActivity.getContext(), "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && ActivityCompat.checkSelfPermission(BaseActivity.getContext(), "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                if (mBluetoothAdapter.isEnabled()) {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                } else {
                    // Enabling is asynchronous, so the next tick checks isEnabled again rather
                    // than showing the dialog now.
                    mBluetoothAdapter.enable();
                }
            }catch (Exception e){

            }
        }
    };


    private void devnumClick(){
        BleUnity.getInstance(getApplicationContext()).getDeviceNum();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Registered before the helper check, so events are received even when setup below returns
        // early.
        EventBus.getDefault().register(this);

        // Only on API 31 and above; request code 0 goes to the base class's default branch, so
        // this answer does not change mPermissionState.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.R){
            requestPermissions(new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"},0);
        }

        try {

            // On failure the adapter, listeners and poll are never set up, leaving the dialog
            // listeners null.
            if (!initSLClient()) {
                Toast.makeText(this, "SLClient init failed!", Toast.LENGTH_SHORT).show();
                return;
            }

            // The adapter must be assigned before initBle, since the poll it schedules reads it
            // 800 ms later.
            mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            initBle();
        }catch (Exception e){
        }
    }

    private boolean initSLClient() {

        if(BleUnity.getInstance(getApplicationContext())!=null){
            return true;
        }else {
            return false;
        }
    }

    private void initBle(){
        handler.postDelayed(runnable, 800);
        bleData=new ArrayList<>();
        ubleData=new ArrayList<>();

        findBleDialogListener = new DialogUnity.findBleDialogListener() {
            @Override
            public void onSelected(String selectValue,String selectDevice) {
                LogToFile.log(TAG,"connectDevice : "+selectDevice);
                Intent intent = new Intent(FindBleActivity.this,MainPageActivity.class);
                intent.putExtra("mac",selectDevice);
                intent.putExtra("name",selectValue);
                startActivity(intent);
            }
            @Override
            public void onCancel() {
                DialogUnity.selectBleDialog(FindBleActivity.this,selectBleDialogListener).show();
            }
        };

        selectBleDialogListener = new DialogUnity.selectBleDialogListener() {
            @Override
            public void onSelected(String selectValue,String selectDevice) {
                LogToFile.log(TAG,"connectDevice : "+selectDevice);

                Intent intent = new Intent(FindBleActivity.this,MainPageActivity.class);
                intent.putExtra("mac",selectDevice);
                intent.putExtra("name",selectValue);
                startActivity(intent);
            }
            @Override
            public void onOk() {
                // Only reports the sizes of the two lists, which initBle created empty.
                LogToFile.log(TAG,"selectBleDialogListener onOk "+bleData.size()+"   "+ubleData.size());
                DialogUnity.findBleDialog(FindBleActivity.this,findBleDialogListener).show();
            }
            @Override
            public void onCancel() {
                LogToFile.log(TAG,"selectBleDialogListener onCancel ");
            }
        };
    }

    /**
     * Opens the find dialog directly, using the listener initBle assigns.
     */
    public  void onDialogClick(View view){
        DialogUnity.findBleDialog(FindBleActivity.this,findBleDialogListener).show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Acting on key-up only and returning true handles one back press once and skips the
        // default back handling; any non-zero connection state is disconnected before closing.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction()== KeyEvent.ACTION_UP) {
            if (BleUnity.getInstance(getApplicationContext()).getConnectState() != BluetoothProfile.STATE_DISCONNECTED) {
                BleUnity.getInstance(getApplicationContext()).disConnectDevice();
            }
            LogToFile.log(TAG,"dispatchKeyEvent ble set disConnectDevice");
            finish();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Must match the register call in onCreate; a poll that never reached the dialog ends here.
        handler.removeCallbacks(runnable);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_findble;
    }

    /**
     * Delivered on the main thread; EVENT_CONNECTED_BLE is accepted without action and every other
     * code is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventManagerReceive(EventBusMessage msg) {
        switch (msg.getCode()) {
            case EventBusMessage.EVENT_CONNECTED_BLE:
                break;
            default:
                LogToFile.log(TAG,"error message.getCode():"+msg.getCode());
        }
    }
}
