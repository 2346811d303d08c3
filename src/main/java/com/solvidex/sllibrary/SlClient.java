/*
 * Drives one BLE accessory through the inuker BluetoothClient: it connects by MAC address,
 * negotiates the MTU, subscribes to every notifying characteristic of one GATT service, and offers
 * a public method for each device command. Most commands are four-byte frames ending in the device
 * number learned from the device; sendBleData queues them on the shared WorkerDispatcher and
 * echoes each one to the SlListener. Replies arrive in onNotify, which records the device number,
 * asks for it again while it is unknown, and then sorts frames by length and checksum into
 * battery, device-info and state callbacks. connectDevice must run before any command, because
 * curMAC chooses the target of every write, read and status query. Raw payloads can also be split
 * into MTU-sized chunks and written one after another without going through the queue.
 */
package com.solvidex.sllibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.response.BleChangeMtuResponse;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.utils.ByteUtils;
import com.solvidex.sllibrary.common.ErrorCode;
import com.solvidex.sllibrary.dataBean.DataAnalyse;
import com.solvidex.sllibrary.dataBean.DataBean;
import com.solvidex.sllibrary.request.BLEReadRequest;
import com.solvidex.sllibrary.request.BLEWriteRequest;
import com.solvidex.sllibrary.worker.WorkerDispatcher;

import java.util.Calendar;
import java.util.UUID;

/**
 * Each instance holds one current MAC, device number and MTU. setFlag is static, so every instance
 * shares it.
 */
public class SlClient {

    /**
     * Log tag
     */
    private static final String TAG = "SLLibrary";

    /**
     * GATT service UUID
     */
    private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

    /**
     * All six characteristic strings are the same value, so every version, battery, state and
     * setting command goes to one characteristic; the separate names only group the commands.
     */
    private static final String CHARACTER_VERSION_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTER_EQ_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
    //读取电量命令CMD
    private static final String CHARACTER_BATTERY_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
    //俩个按钮功能状态查询CMD
    private static final String CHARACTER_BUTTON_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
    //读取设置CMD
    private static final String CHARACTER_READSET_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
    //所有设置的CMD的GATT UUID
    private static final String CHARACTER_SETING_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";

    /**
     * Default Flag not set
     */
    private static final int FlagNormal = 0;
    /**
     * Values stored in setFlag to record which kind of request was sent last.
     */
    private static final int FlagElectric = 1;
    private static final int FlagDevNum = 2;
    private static final int FlagState  = 3;
    private static final int FlagState1  = 4;
    private static final int FlagState2  = 5;
    private static final int FlagState3  = 6;
    private static final int FlagState4  = 7;
    private static final int FlagState5  = 8;

    /**
     * Static and shared by all clients. The getters below overwrite it before sending, and
     * onNotify prints it in its log line.
     */
    private static int setFlag  = FlagNormal;
    /**
     * Context variable
     */
    private Context mContext;

    /**
     * Listener for user
     */
    private SlListener mListener;

    /**
     * Work dispatcher for ble stack
     */
    final WorkerDispatcher workerDispatcher = WorkerDispatcher.getInstance();

    /**
     * Debug flag
     */
    private boolean isDebug = true;
    /**
     * Every call on this client passes curMAC to pick the device, so it acts on whichever MAC
     * connectDevice set last.
     */
    private BluetoothClient mBluetoothClient;

    /**
     * MAC address of the current device
     */
    private String curMAC;

    /**
     * new Handler() binds to the Looper of the thread running the constructor, so the constructor
     * must run on a thread that has one, such as the main thread.
     */
    private Handler mHandler;

    /**
     * self-defined data format for transmission
     */
    private DataTransfer mDataTransfer;

    /**
     * the size of maxinum transferable ble data frame
     */
    private int bleMtu;

    /**
     * the device num information
     */
    private int mDevNum;

    /**
     * the user battery
     */
    private int leftBattery;
    private int rightBattery;
    private int boxBattery;

    private boolean isLeftCharge;
    private boolean isRightCharge;
    private boolean isBoxCharge;

    /**
     * Bluetooth system service
     */
    private BluetoothManager mBluetoothManager;

    /**
     * BluetoothAdapter through BluetoothManager.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Field initializers run before this body, so transferListener already exists when it is
     * passed to DataTransfer.
     */
    public SlClient(Context context) {
        log("new Instance");

        // Default payload size until the MTU callback in connectDevice replaces it.
        bleMtu = 20;
        initLibrary(context);
        mDataTransfer = DataTransfer.getInstance();
        mHandler = new Handler();
        mBluetoothClient = new BluetoothClient(context);
        mDataTransfer.setListener(transferListener);

        // -1 marks the device number as unknown. Until a reply sets it, every command frame ends
        // in 0xFF, because -1 & 0xFF is 255.
        mDevNum = -1;
        log("new Instance end");
    }

    /**
     * Print debug info
     *
     * @param text text to print
     */
    private void log(String text) {
        if (isDebug) {
            Log.d(TAG, text);
        }
    }

    /**
     * disconnect the current device.
     *
     * @return always true
     */
    public boolean disConnectDevice() {

        // Clearing the device number means that after a reconnect onNotify asks for it again
        // before it accepts other frames.
        mBluetoothClient.disconnect(curMAC);
        mDevNum = -1;
        log("disconnect Device error: difference mac.");
        return true;
    }

    /**
     * get the maxinum transferable ble data frame
     */
    public int getBleMtu() {
        // Payload bytes per chunk for sendSingleData. This is the negotiated MTU minus 3, never
        // less than 20.
        return bleMtu;
    }

    /**
     * connect a special device
     *
     * @param mac MAC address of device to connected.
     * @return True, if a connection was started or already exists, otherwise false
     */
    public boolean connectDevice(String mac) {
        // curMAC and the device number change before the checks, so a call that returns false
        // still replaces the current MAC, with null if mac was null.
        mDevNum = -1;
        curMAC = mac;
        if (!checkContext()) {
            log("connect device no init.");
            return false;
        }
        if (mac == null) {
            return false;
        }
        log("connect device " + mac);
        // When already connected, only the device number is requested. Otherwise a full connect
        // runs, and discovery, MTU and notifications follow in its callback.
        if (!isBleConnected()) {
            try {
                // Removing the listener first keeps repeated connects from registering it twice;
                // an exception from a MAC that never had a listener is ignored.
                mBluetoothClient.unregisterConnectStatusListener(curMAC, connectStatusChangeListener);
            } catch (Exception e) {

            }
            mBluetoothClient.registerConnectStatusListener(curMAC, connectStatusChangeListener);
            // The connect callback does its work only when the profile contains SERVICE_UUID; the
            // response code is not checked.
            mBluetoothClient.connect(curMAC, new BleConnectResponse() {
                @Override
                public void onResponse(int code, BleGattProfile data) {
                    if (data != null) {
                        BleGattService service = data.getService(SERVICE_UUID);
                        if (service != null) {

                            //设置MTU
                            mBluetoothClient.changeMTU(curMAC, new BleChangeMtuResponse() {
                                @Override
                                public void onResponse(int code, Integer data) {
                                    // Three bytes of each ATT packet are header. For example, a
                                    // reported MTU of 185 gives 182 payload bytes, while 23 gives
                                    // exactly 20 and anything smaller is raised to 20.
                                    bleMtu = data - 3;
                                    if (bleMtu < 20) {
                                        bleMtu = 20;
                                    }
                                }
                            });

                            // For each characteristic that can notify, any old subscription is
                            // dropped before a new one is made, so notifyResponse ends up as its
                            // receiver.
                            for (BleGattCharacter character : service.getCharacters()) {
                                if ((character.getProperty() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                    mBluetoothClient.unnotify(curMAC, SERVICE_UUID, character.getUuid(), unnotifyResponse);
                                    mBluetoothClient.notify(curMAC, SERVICE_UUID, character.getUuid(), notifyResponse);
                                }
                            }
                        }
                    }
                }
            });
        } else {
            log("get device num:" + mac);
            // Connected already: the reply carries three equal bytes, which onNotify stores as
            // mDevNum.
            getDeviceNum();
        }
        return true;
    }


    /**
     * get the num of device
     */
    public void getDeviceNum() {
        setFlag = FlagDevNum;
        // Command frame layout: a zero byte, the command code twice, then the low byte of the
        // device number.
        byte[] buffdadta = new byte[]{0x00, 0x01, 0x01, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_READSET_UUID,buffdadta);
    }

    /**
     * get the electric of device
     */
    public void getElectric() {
        // The device answers with a five-byte frame that onNotify checks and passes to
        // onElectriValue.
        setFlag = FlagElectric;
        byte[] buffdadta = new byte[]{0x00, 0x33, 0x33, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_BATTERY_UUID,buffdadta);
    }

    /**
     * get the version of device
     */
    public void getVersionInfo() {
        // Unlike the state and battery getters, this leaves setFlag unchanged; getMainPage and
        // getFirmwareVersion also leave it unchanged.
        byte[] buffdadta = new byte[]{0x00, 0x02, 0x02, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_VERSION_UUID,buffdadta);
    }

    /**
     * request the main page of device
     */
    public void getMainPage() {
        byte[] buffdadta = new byte[]{0x00, 0x08, 0x08, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_READSET_UUID,buffdadta);
    }

    /**
     * request state one of device
     */
    public void getStateOne() {
        // The five state getters all store FlagState; they differ only in the command code, 0x03
        // to 0x07.
        setFlag = FlagState;
        byte[] buffdadta = new byte[]{0x00, 0x03, 0x03, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_READSET_UUID,buffdadta);
    }

    /**
     * request state two of device
     */
    public void getStateTwo() {
        setFlag = FlagState;
        byte[] buffdadta = new byte[]{0x00, 0x04, 0x04, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_READSET_UUID,buffdadta);
    }

    /**
     * request state three of device
     */
    public void getStateThree() {
        setFlag = FlagState;
        byte[] buffdadta = new byte[]{0x00, 0x05, 0x05, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_READSET_UUID,buffdadta);
    }


    /**
     * get the firmware version of device
     */
    public void getFirmwareVersion() {
        byte[] buffdadta = new byte[]{0x00, 0x09, 0x09, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_VERSION_UUID,buffdadta);
    }

    /**
     * request state four of device
     */
    public void getStateFour() {
        setFlag = FlagState;
        byte[] buffdadta = new byte[]{0x00, 0x06, 0x06, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_READSET_UUID,buffdadta);
    }

    /**
     * request state five of device
     */
    public void getStateFive() {
        setFlag = FlagState;
        byte[] buffdadta = new byte[]{0x00, 0x07, 0x07, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_READSET_UUID,buffdadta);
    }

    /**
     * Initialize library
     *
     * @param context application context
     */
    private void initLibrary(Context context) {
        log("initLibrary");
        mContext = context;

        // initLibrary runs from the constructor, so the adapter is looked up once and never
        // refreshed.
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        checkBLEFeature();
    }


    /**
     * get current device
     *
     * @return MAC address of the current device
     */
    public String getCurrentDeviceMAC() {
        return curMAC;
    }

    /**
     * resetDefaultSetting
     */
    public void resetDefaultSetting() {
        // Unlike the other settings, this frame comes from DataAnalyse without a device-number
        // byte and skips sendBleData, so onSendText is not called for it.
        byte[] datas = DataAnalyse.getSendData(new byte[][]{DataBean.getResetDefaultCMD()});
        BLEWriteRequest invoker = new BLEWriteRequest(curMAC, mBluetoothClient, CHARACTER_SETING_UUID, datas);
        workerDispatcher.addWorkerToLast(invoker);
    }

    /**
     * pauseSetting
     */
    public void pauseSetting() {
        byte[] buffData = new byte[]{0x00, 0x10, 0x10, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,buffData);
    }

    /**
     * forwardSetting
     */
    public void forwardSetting() {
        byte[] buffData = new byte[]{0x00, 0x11, 0x11, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,buffData);
    }

    /**
     * reverseSetting
     */
    public void reverseSetting() {
        byte[] buffData = new byte[]{0x00, 0x12, 0x12, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,buffData);
    }

    /**
     * lockposafterSetting
     */
    public void lockposafterSetting() {
        byte[] buffData = new byte[]{0x00, 0x13, 0x13, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,buffData);
    }

    /**
     * turnforwardSetting
     */
    public void turnforwardSetting() {
        byte[] buffData = new byte[]{0x00, 0x14, 0x14, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,buffData);
    }

    /**
     * turnreverseSetting
     */
    public void turnreverseSetting() {
        byte[] buffData = new byte[]{0x00, 0x15, 0x15, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,buffData);
    }


    /**
     * lockposSetting
     */
    public void lockposSetting() {
        byte[] buffData = new byte[]{0x00, 0x16, 0x16, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,buffData);
    }

    /**
     * autoturnbackSetting
     */
    public void autoturnbackSetting() {
        byte[] buffData = new byte[]{0x00, 0x17, 0x17, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,buffData);
    }

    /**
     * setASetting
     */
    public void setASetting() {
        byte[] buffData = new byte[]{0x00, 0x18, 0x18, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,buffData);
    }
    /**
     * setBSetting
     */
    public void setBSetting() {
        byte[] buffData = new byte[]{0x00, 0x19, 0x19, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,buffData);
    }

    /**
     * picklateSetting
     */
    public void picklateSetting() {
        byte[] buffData = new byte[]{0x00, 0x1A, 0x1A, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,buffData);
    }

    /**
     * toASetting
     */
    public void toASetting() {
        byte[] buffData = new byte[]{0x00, 0x1B, 0x1B, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,buffData);
    }

    /**
     * toBSetting
     */
    public void toBSetting() {
        byte[] buffData = new byte[]{0x00, 0x1C, 0x1C, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,buffData);
    }
    /**
     * delChangeBA
     */
    public void delChangeBA() {
        byte[] buffData = new byte[]{0x00, 0x1D, 0x1D, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,buffData);
    }

    /**
     * delChangeAB
     */
    public void delChangeAB() {
        byte[] buffData = new byte[]{0x00, 0x1E, 0x1E, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,buffData);
    }

    /**
     * snapSetting
     */
    public void snapSetting() {
        byte[] buffData = new byte[]{0x00, 0x1F, 0x1F, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,buffData);
    }

    /**
     * clearSetting
     */
    public void clearSetting() {
        byte[] buffData = new byte[]{0x00, 0x20, 0x20, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,buffData);
    }

    /**
     * SpotPicSetting
     */
    public void SpotPicSetting() {
        byte[] buffData = new byte[]{0x00, 0x21, 0x21, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,buffData);
    }

    /**
     * SpotShootON
     */
    public void SpotShootON() {
        byte[] buffData = new byte[]{0x00, 0x22, 0x22, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,buffData);
    }

    /**
     * SpotShootOFF
     */
    public void SpotShootOFF() {
        byte[] buffData = new byte[]{0x00, 0x23, 0x23, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,buffData);
    }

    /**
     * TimeLapseClear
     */
    public void TimeLapseClear() {
        byte[] buffData = new byte[]{0x00, 0x24, 0x24, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,buffData);
    }

    /**
     * TimeLapseStart
     */
    public void TimeLapseStart() {
        byte[] buffData = new byte[]{0x00, 0x25, 0x25, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,buffData);
    }

    /**
     * TimeLapseStop
     */
    public void TimeLapseStop() {
        byte[] buffData = new byte[]{0x00, 0x26, 0x26, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,buffData);
    }

    /**
     * resetSetting
     */
    public void resetSetting() {
        byte[] buffData = new byte[]{0x00, 0x27, 0x27, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,buffData);
    }

    /**
     * turntopointSetting
     */

    public void turntopointSetting() {
        byte[] buffData = new byte[]{0x00, 0x28, 0x28, (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,buffData);
    }
    /**
     * setspeedSetting
     */
    public void setspeedSetting(byte[] buffData) {
        // buffData needs at least three bytes; only the first three are sent, and the fourth byte
        // is always replaced by the device number. A shorter array throws
        // ArrayIndexOutOfBoundsException.
        byte[] sendData = new byte[]{buffData[0],buffData[1], buffData[2], (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,sendData);
    }
    /**
     * photonumSetting
     */
    public void photonumSetting(byte[] buffData) {
        byte[] sendData = new byte[]{buffData[0],buffData[1], buffData[2], (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,sendData);
    }
    /**
     * picintervalSetting
     */
    public void picintervalSetting(byte[] buffData) {
        byte[] sendData = new byte[]{buffData[0],buffData[1], buffData[2], (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,sendData);
    }
    /**
     * BDoorSetting
     */
    public void BDoorSetting(byte[] buffData) {
        byte[] sendData = new byte[]{buffData[0],buffData[1], buffData[2], (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,sendData);
    }
    /**
     * TrackLenSetting
     */
    public void TrackLenSetting(byte[] buffData) {
        byte[] sendData = new byte[]{buffData[0],buffData[1], buffData[2], (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,sendData);
    }
    /**
     * TempLimitSetting
     */
    public void TempLimitSetting(byte[] buffData) {
        byte[] sendData = new byte[]{buffData[0],buffData[1], buffData[2], (byte) (mDevNum & 0xFF)};
        sendBleData(CHARACTER_SETING_UUID,sendData);
    }

    /**
     * Get the current device connection status
     *
     * @return connection status of the current device
     */
    public int getConnectState() {

        // Status of curMAC as the client reports it; isBleConnected compares it with
        // BluetoothProfile.STATE_CONNECTED.
        int state = mBluetoothClient.getConnectStatus(curMAC);
        return state;
    }

    /**
     * Check BLE connection
     *
     * @return true if the current device is connected
     */
    private boolean isBleConnected() {
        return (getConnectState() == BluetoothProfile.STATE_CONNECTED);
    }

    /**
     * Check if mContext is initiated.
     *
     * @return true if mContext is set
     */
    private boolean checkContext() {
        // Reports Error_NoInit to the listener, if one is set, before returning false.
        if (mContext == null) {
            errorHandler(ErrorCode.Error_NoInit);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Handle error
     *
     * @param code error code
     */
    private void errorHandler(int code) {
        if (mListener != null) {
            mListener.onError(code);
        }
    }

    /**
     * Check ble feature
     */
    private void checkBLEFeature() {
        // Three conditions report Error_Unspupport: no BLE system feature, no adapter, or an
        // adapter that is switched off. When called from the constructor no listener can be set
        // yet, so errorHandler drops these codes.
        if (!checkContext()) {
            return;
        }

        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            errorHandler(ErrorCode.Error_Unspupport);
            return;
        }

        if (mBluetoothAdapter == null) {
            errorHandler(ErrorCode.Error_Unspupport);
            return;
        }
        if (mBluetoothAdapter.isEnabled() == false) {
            errorHandler(ErrorCode.Error_Unspupport);
            return;
        }
    }

    /**
     * Set listener
     */
    public void setListener(SlListener listener) {
        mListener = listener;
    }

    /**
     * Enable debug
     *
     * @param enable true to print debug info
     */
    public void setDebug(boolean enable) {
        isDebug = enable;
    }

    /**
     * Read data from device
     *
     * @param characterUUID characteristic to read
     * @param listener receiver of the read data
     */
    private void readBleData(String characterUUID, BLEReadRequest.BLEDataRead listener) {
        // Reads go through the same queue as writes, so they run in order behind any commands
        // queued earlier.
        BLEReadRequest invoker = new BLEReadRequest(curMAC, mBluetoothClient, characterUUID);
        invoker.setDataListener(listener);
        workerDispatcher.addWorkerToLast(invoker);
    }

    /**
     * Send data to device
     *
     * @param characterUUID characteristic to write
     * @param data data to send
     */
    private void sendBleData(String characterUUID, byte[] data) {
        // Writes are appended to the dispatcher queue, and the listener gets the frame right after
        // it is queued; no write result is passed to it here.
        BLEWriteRequest invoker = new BLEWriteRequest(curMAC, mBluetoothClient, characterUUID, data);
        workerDispatcher.addWorkerToLast(invoker);

        if (mListener != null) {
            mListener.onSendText(curMAC,data);
        }
    }

    /**
     * send single-frame data
     *
     * @param curCount offset
     * @param orignData data
     */
    private void sendSingleFramData(final int curCount, final byte[] orignData) {
        // Writes one chunk of at most bleMtu bytes and starts the next one from the write
        // callback, so chunks go out in order with one write in flight at a time. With 45 bytes
        // and an MTU of 20, the offsets are 0, 20 and 40 and the chunk sizes 20, 20 and 5.
        if (curCount < orignData.length) {
            final byte[] sendData = new byte[Math.min(orignData.length - curCount, bleMtu)];
            System.arraycopy(orignData, curCount, sendData, 0, sendData.length);

            Log.w("DataTranfer", ">> " + ByteUtils.byteToString(sendData));
            // The next offset moves by a full bleMtu; once it reaches or passes the length, the
            // check above stops the chain.
            final int finalCurCount = curCount + bleMtu;

            mBluetoothClient.write(curMAC, SERVICE_UUID, UUID.fromString(CHARACTER_SETING_UUID),
                    sendData, new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {
                            // The chain goes on after each response whatever its code, and it
                            // bypasses the worker queue.
                            sendSingleFramData(finalCurCount, orignData);
                        }
                    });
        }
    }


    /**
     * self-defined data format sending
     */
    public void sendSingleData(byte[] data) {
        // Starts the chunk chain at offset zero. An empty array sends nothing.
        sendSingleFramData(0, data);
    }

    /**
     * self-defined monitoring class for data interaction
     */
    private DataTransfer.TransferListener transferListener = new DataTransfer.TransferListener() {
        @Override
        public void onDateWritaRequest(String uuid, byte[] data) {

            // Writes that DataTransfer asks for take the same queued path as the built-in
            // commands, including the onSendText echo.
            sendBleData(uuid, data);
        }
    };
    /**
     * Response of unnotify
     */
    private BleUnnotifyResponse unnotifyResponse = new BleUnnotifyResponse() {
        // The result of dropping a subscription is ignored; connectDevice subscribes again right
        // after.
        @Override
        public void onResponse(int i) {

        }
    };


    /**
     * Receiver of notifications from the device
     */
    private BleNotifyResponse notifyResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] data) {
            // With no listener, incoming frames are dropped, and the device number is not learned
            // either.
            if (mListener == null) {
                return;
            }
            Log.d(TAG, "mDevNum:" + mDevNum);
            Log.d(TAG, "onNotify value:" + data.toString() + "   setFlag=" + setFlag);
            // A single 0xFF byte is passed on raw, before any device-number handling.
            if ((data.length == 1) && (data[0] == (byte) 255)) {
                mListener.onReceiveText(curMAC, data);
                return;
            }
            // Three equal bytes carry the device number; such a frame then also reaches setState
            // and onReceiveText, because its length matches neither 5 nor 10.
            if ((data.length == 3) && (data[0] == data[1]) && (data[1] == data[2])) {
                //设备号
                mDevNum = (data[0] & 0xFF);
                Log.d(TAG, "mDevNum=" + mDevNum);
                mListener.onDeviceNum(curMAC, data);
            } else {
                // Other frames are dropped until the device number is known, and each dropped
                // frame sends another device-number request.
                if (mDevNum < 0) {
                    Log.d(TAG, "mDevNum < 0:" + mDevNum);
                    getDeviceNum();
                    return;
                } else {
                    Log.d(TAG, "else mDevNum=" + mDevNum);
                }
            }


            // Battery frame: the low four bits of the sum of bytes 0 to 2 must equal byte 3, and
            // byte 4 must be the device number. For example, 0x10, 0x20, 0x05 sum to 0x35, so byte
            // 3 must be 5.
            if ((data.length == 5) && ((data[0] + data[1] + data[2]) & 0x0F) == data[3] && ((data[4] & 0xFF) == (mDevNum & 0xFF))) { //电量
                mListener.onElectriValue(curMAC,data);
            } else if (data.length == 10 && ((data[9] & 0xFF) == (mDevNum & 0xFF))) {   //设备的生产日期和硬件版本号以及控制单元设备号 10BYTE sum前一位
                // The year is big-endian in bytes 0 and 1; for example, 0x01 and 0x00 give 256.
                int year = ((data[0] & 0xFF) << 8) + (data[1]&0xFF);
                int month = (data[2] & 0xff);
                int day = (data[3] & 0xff);
                String version =String.format("",(int)(data[4]&0xFF),(int)(data[5]&0xFF),(int)(data[6]&0xFF));
                int unitID = (data[7] & 0xff);
                int temp = 0;
                // Byte 8 must equal the low byte of the sum of bytes 0 to 7; a sum of 300 needs
                // 44. A frame that fails this check is dropped without any callback.
                for (int i = 0; i < 8; i++) {   //前8个相加校验
                    temp += (data[i] & 0xFF);
                }
                if ((data[8] & 0xFF) == (temp & 0xFF)) {
                    Calendar cd = Calendar.getInstance();
                    // the device counts months from 1, Calendar from 0
                    cd.set(year, month - 1, day);
                    mListener.onDeviceInfoUpdate(curMAC,cd.getTime(), version, unitID);
                }
            } else{
                // Frames not taken above are decoded by length in setState, and every one of them
                // is also passed raw to onReceiveText.
                setState(data);
                mListener.onReceiveText(curMAC,data);
            }
        }




        // Picks a state callback from the frame length alone: 3 goes to onStateOne, 4 to
        // onStateThree, 6 to onStateTwo, 8 to onStateFour and 11 to onStateFive. Other lengths are
        // only logged.
        private void setState(byte[] data) {

            String text = "";
            switch (data.length) {
                case 3: {
                    // three equal bytes carry the device number, not a state
                    if (data[0] == data[1] && data[1] == data[2]) {
                        break;
                    }
                    // Byte 0 picks the text for values 0 to 3; any other value leaves the text
                    // empty, but onStateOne is still called.
                    if (data[0] == 0) {
                        text += "";
                    } else if (data[0] == 1) {
                        text += "";
                    } else if (data[0] == 2) {
                        text += "";
                    } else if (data[0] == 3) {
                        text += "";
                    }
                    mListener.onStateOne(curMAC,data,text);
                    break;
                }

                // Bytes 0 and 1 are each tested against 1 for the summary text.
                case 4:
                    text += "";
                    if (data[0] == 1) {
                        text +=  "延时模式:(定点拍摄:";
                    } else {
                        text += "延时模式:(定点拍摄:";
                    }
                    if (data[1] == 1) {
                        text += "";
                    } else {
                        text += "";
                    }
                    mListener.onStateThree(curMAC,data,text);
                    break;

                // Byte 0 is printed as a number, and bytes 1 to 3 are each tested against 1.
                case 6:
                    text += data[0] + "";
                    if (data[1] == 1) {
                        text += "";
                    } else {
                        text += "";
                    }
                    if (data[2] == 1) {
                        text += "";
                    } else {
                        text += "关,运行状态位:";
                    }

                    if (data[3] == 1) {
                        text += "";
                    } else {
                        text += "";
                    }
                    mListener.onStateTwo(curMAC,data,text);
                    break;

                // Three big-endian unsigned 16-bit values in bytes 0 to 5; bytes 6 and 7 are not
                // read.
                case 8:
                    byte[] intervalBytes = new byte[2];
                    intervalBytes[0] = data[0];
                    intervalBytes[1] = data[1];

                    byte[] bDoorBytes = new byte[2];
                    bDoorBytes[0] = data[2];
                    bDoorBytes[1] = data[3];

                    byte[] picNumBytes = new byte[2];
                    picNumBytes[0] = data[4];
                    picNumBytes[1] = data[5];
                    text += byteArrayToShort(intervalBytes) + "" + byteArrayToShort(bDoorBytes) + "" + byteArrayToShort(picNumBytes);
                    mListener.onStateFour(curMAC,data,text);
                    break;
                case 11:
                    // A big-endian 32-bit value in bytes 0 to 3, a 16-bit value in 4 and 5, byte 6
                    // as is, and a 16-bit value in 7 and 8. picCountBytes is reused for both
                    // 16-bit fields, and bytes 9 and 10 are not read.
                    byte[] timeUsedBytes = new byte[4];
                    timeUsedBytes[0] = data[0];
                    timeUsedBytes[1] = data[1];
                    timeUsedBytes[2] = data[2];
                    timeUsedBytes[3] = data[3];
                    byte[] picCountBytes = new byte[2];
                    text += byteArrayToInt(timeUsedBytes) + "";
                    System.arraycopy(data, 4, picCountBytes, 0, 2);
                    text += byteArrayToShort(picCountBytes) + "" + data[6] + "";
                    System.arraycopy(data, 7, picCountBytes, 0, 2);
                    text += byteArrayToShort(picCountBytes);
                    mListener.onStateFive(curMAC,data,text);
                    break;
                // Lengths such as 5, or 10 with a failed check, land here and produce no state
                // callback.
                default:
                    Log.d(TAG, "setState data length=" + data.length);
                    break;
            }

            Log.d(TAG, "setState text:" + text);
        }

        @Override
        public void onResponse(int i) {

        }
    };

    /**
     * Register the listener of BLE's connection status
     */
    private BleConnectStatusListener connectStatusChangeListener = new BleConnectStatusListener() {

        @Override
        public void onConnectStatusChanged(String macAddress, int status) {
            // A device connected before keeps its registration; only the current one is reported.
            if (mListener == null || !macAddress.equalsIgnoreCase(curMAC)) {
                return;
            }
            // Only status 16, reported as connected, and 32, reported as disconnected, reach the
            // listener; any other value is ignored.
            if (status == 16) {
                mListener.onConnectionStateChange(curMAC,BluetoothProfile.STATE_CONNECTED);
            } else if (status == 32) {

                mListener.onConnectionStateChange(curMAC,BluetoothProfile.STATE_DISCONNECTED);
            }
        }
    };


    /**
     * Convert the first four bytes (big-endian) to int
     *
     * @param bArr
     *         Byte array
     * @return the converted value
     */
    public static int byteArrayToInt(byte[] bArr) {
        // Bytes 0x00, 0x00, 0x01, 0x00 give 256. A first byte of 0x80 or more gives a negative
        // int, and only the first four bytes are read.
        return ((bArr[0] & 0xff) << 24)
                | ((bArr[1] & 0xff) << 16)
                | ((bArr[2] & 0xff) << 8)
                | ((bArr[3] & 0xff) << 0);
    }

    /**
     * Convert the first two bytes (big-endian) to short
     *
     * @param bArr
     *         Byte array
     * @return the converted value
     */
    public static int byteArrayToShort(byte[] bArr) {
        // The value is not sign-extended, so it ranges from 0 to 65535. For example, 0x01 and 0x2C
        // give 300, and 0xFF and 0xFF give 65535.
        return ((bArr[0] & 0xff) << 8)
                | ((bArr[1] & 0xff) << 0);
    }

}
