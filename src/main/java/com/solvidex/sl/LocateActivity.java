/*
 * Screen for setting two points on the connected device. The A and B buttons toggle between
 * turnforwardSetting or turnreverseSetting and pauseSetting, and the A-end and B-end buttons send
 * setASetting and setBSetting through the main-thread handler. Finish closes the screen only after
 * A-end was followed directly by B-end. Button and step state live in static fields that onCreate
 * resets, and every command first checks that the device is connected, otherwise it toasts and
 * closes.
 */
package com.solvidex.sl;

import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solvidex.base.BaseActivity;
import com.solvidex.utils.BleUnity;
import com.solvidex.utils.LogToFile;

public class LocateActivity extends BaseActivity {
    private static String TAG="LocateActivity";

    /**
     * locateA and locateB hold locate_none (0) or locate_press (1); the switches below test these
     * as the literals 0 and 1.
     */
    private static int locate_press=1;
    private static int locate_press2=2;
    private static int locate_none=0;
    /**
     * Static, so shared by every instance and kept across recreation until onCreate resets them.
     */
    private static  int locateA=locate_none;
    private static  int locateB=locate_none;

    /**
     * curState and lastState record the last two end-button steps, which finishClick checks.
     */
    private static int state_a=0;
    private static int state_b=1;
    private static int state_none=2;

    private static int curState=state_none;
    private static int lastState=state_none;

    TextView btn_a;
    TextView btn_b;
    TextView btn_a_end;
    TextView btn_b_end;
    TextView btn_finish;

    /**
     * Created on the activity's thread, so runnableA and runnableB run synchronously on the main
     * thread from handleMessage, sleep included.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 0:{
                    //A
                    runnableA.run();
                    break;
                }
                case 1:{
                    //B
                    runnableB.run();
                    break;
                }
            }
        }
    };

    Runnable runnableA = new Runnable() {
        @Override
        public void run() {
            try {
                // Blocks the main thread for 100 ms before the command is sent.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            BleUnity.getInstance(getApplicationContext()).setASetting();

            // After the command, any button still in the pressed state returns to its idle look
            // and value, so no toggle stays active.
            if(locate_press==locateA){
                btn_a.setBackgroundResource(R.drawable.shape_border_black);
                btn_a.setText(getResources().getString(R.string.a_locate));
                locateA=locate_none;
            }

            if(locate_press==locateB){
                btn_b.setBackgroundResource(R.drawable.shape_border_black);
                btn_b.setText(getResources().getString(R.string.b_locate));
                locateB=locate_none;
            }
        }
    };

    Runnable runnableB = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Same as runnableA except it sends setBSetting.
            BleUnity.getInstance(getApplicationContext()).setBSetting();

            if(locate_press==locateA){
                btn_a.setBackgroundResource(R.drawable.shape_border_black);
                btn_a.setText(getResources().getString(R.string.a_locate));
                locateA=locate_none;
            }

            if(locate_press==locateB){
                btn_b.setBackgroundResource(R.drawable.shape_border_black);
                btn_b.setText(getResources().getString(R.string.b_locate));
                locateB=locate_none;
            }
        }
    };
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resets the shared static state so a new screen starts with nothing pressed and no end
        // step taken.
        locateA=locate_none;
        locateB=locate_none;

        curState=state_none;
        lastState=state_none;

        btn_a=findViewById(R.id.id_a);
        btn_b=findViewById(R.id.id_b);
        btn_a_end=findViewById(R.id.id_a_end);
        btn_b_end=findViewById(R.id.id_b_end);
        btn_finish=findViewById(R.id.id_finished);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Same back handling as FindBleActivity: disconnect if the state is non-zero, close, and
        // consume the key-up.
        if (keyCode == KeyEvent.KEYCODE_BACK  && event.getAction()== KeyEvent.ACTION_UP) {
            if (BleUnity.getInstance(getApplicationContext()).getConnectState() != BluetoothProfile.STATE_DISCONNECTED) {
                BleUnity.getInstance(getApplicationContext()).disConnectDevice();
            }
            finish();
            LogToFile.log(TAG,"dispatchKeyEvent ble set disConnectDevice");
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    public void setAClick(View view) {
        LogToFile.log(TAG,"setAClick turnforwardSetting");

        // A and B are exclusive: while B is active, A is refused with a toast naming B.
        if(locateB==locate_press){
            Toast.makeText(this, "B"+getResources().getString(R.string.dislocated), Toast.LENGTH_SHORT).show();
            return;
        }

        // Any A or B toggle sets the finish button back to black; only a successful B-end step
        // colours it red.
        btn_finish.setBackgroundResource(R.drawable.shape_radius_border_black);

        // From none: mark pressed, show the pause text, send turnforwardSetting. From pressed:
        // return to idle and send pauseSetting. The button changes before the connection check, so
        // when disconnected it still flips just before the screen closes.
        switch (locateA){
            case 0:{
                //A
                locateA=locate_press;
                btn_a.setBackgroundResource(R.drawable.shape_border_red);
                btn_a.setText(getResources().getString(R.string.pause));

                if (BleUnity.getInstance(getApplicationContext()).getConnectState() == BluetoothProfile.STATE_CONNECTED) {
                    BleUnity.getInstance(getApplicationContext()).turnforwardSetting();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.disconected), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
            case 1:{
                locateA=locate_none;
                btn_a.setBackgroundResource(R.drawable.shape_border_black);
                btn_a.setText(getResources().getString(R.string.a_locate));

                if (BleUnity.getInstance(getApplicationContext()).getConnectState() == BluetoothProfile.STATE_CONNECTED) {
                    BleUnity.getInstance(getApplicationContext()).pauseSetting();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.disconected), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
        }
    }

    public void setBClick(View view) {
        LogToFile.log(TAG,"setBClick turnreverseSetting");

        // Mirror of setAClick for B, using turnreverseSetting and refusing while A is active.
        if(locateA==locate_press){
            Toast.makeText(this, "A"+getResources().getString(R.string.dislocated), Toast.LENGTH_SHORT).show();
            return;
        }

        btn_finish.setBackgroundResource(R.drawable.shape_radius_border_black);
        switch (locateB){
            case 0:{
                locateB=locate_press;
                btn_b.setBackgroundResource(R.drawable.shape_border_red);
                btn_b.setText(getResources().getString(R.string.pause));

                if (BleUnity.getInstance(getApplicationContext()).getConnectState() == BluetoothProfile.STATE_CONNECTED) {
                    BleUnity.getInstance(getApplicationContext()).turnreverseSetting();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.disconected), Toast.LENGTH_SHORT).show();
                    finish();
                }

                break;

            }
            case 1:{
                //B
                locateB=locate_none;
                btn_b.setBackgroundResource(R.drawable.shape_border_black);
                btn_b.setText(getResources().getString(R.string.b_locate));

                if (BleUnity.getInstance(getApplicationContext()).getConnectState() == BluetoothProfile.STATE_CONNECTED) {
                    BleUnity.getInstance(getApplicationContext()).pauseSetting();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.disconected), Toast.LENGTH_SHORT).show();
                    finish();
                }

                break;

            }
        }
    }

    public void setAEndClick(View view) {
        if (BleUnity.getInstance(getApplicationContext()).getConnectState() == BluetoothProfile.STATE_CONNECTED) {
            Message message = new Message();
            message.what = 0;
            handler.sendMessage(message);
        } else {
            Toast.makeText(this, getResources().getString(R.string.disconected), Toast.LENGTH_SHORT).show();
            finish();
        }

        btn_finish.setBackgroundResource(R.drawable.shape_radius_border_black);
        // The step is recorded even when disconnected and the screen is closing; e.g. from
        // state_none this leaves lastState = state_none and curState = state_a.
        lastState=curState;
        curState=state_a;
    }

    public void setBEndClick(View view) {
        // B-end is accepted only directly after A-end; otherwise it toasts the hint to set A and
        // changes nothing.
        if(curState==state_a){
            if (BleUnity.getInstance(getApplicationContext()).getConnectState() == BluetoothProfile.STATE_CONNECTED) {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            } else {
                Toast.makeText(this, getResources().getString(R.string.disconected), Toast.LENGTH_SHORT).show();
                finish();
            }

            lastState=curState;
            curState=state_b;
            // Red marks that finish will now succeed.
            btn_finish.setBackgroundResource(R.drawable.shape_radius_border_red);
        }else {
            Toast.makeText(this, getResources().getString(R.string.tip_setA), Toast.LENGTH_SHORT).show();
        }
    }

    public void finishClick(View view) {
        // Example: A-end then B-end gives lastState = state_a, curState = state_b, so the screen
        // closes; A-end, B-end, A-end gives lastState = state_b, curState = state_a, so only the
        // hint is shown.
        if(lastState==state_a&&curState==state_b){
            finish();
        }else {
            Toast.makeText(this, getResources().getString(R.string.tip_setA), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_locate;
    }
}
