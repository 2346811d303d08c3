package com.solvidex.sllibrary;

import java.util.Date;

/**
 * Callbacks from the BLE layer; each carries the MAC address of the device that raised it.
 */
public interface SlListener {

    void onError(int errorCode);

    void onConnectionStateChange(String macAddress, int state);

    void onSendText(String macAddress, byte[] text);

    void onReceiveText(String macAddress, byte[] text);

    void onDeviceNum(String macAddress, byte[] sn);

    void onElectriValue(String macAddress, byte[] Electri);

    void onDeviceInfoUpdate(String macAddress, Date updateTime, String name, int RSSI);

    /**
     * The five state callbacks hand over raw bytes plus the device name.
     */
    void onStateOne (String macAddress, byte[] date, String name);

    void onStateTwo (String macAddress,byte[] date,String name);

    void onStateThree (String macAddress,byte[] date,String name);

    void onStateFour (String macAddress,byte[] date,String name);

    void onStateFive (String macAddress,byte[] date,String name);

}
