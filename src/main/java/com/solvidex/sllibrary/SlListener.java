/*
 * Callback set for device events, each keyed by the device's MAC address. UpgradeActivity hands
 * one to BleUnity.setListener and uses only onReceiveText, queueing the received bytes for its
 * YModem transfer.
 */
package com.solvidex.sllibrary;

import java.util.Date;

public interface SlListener {

    void onError(int errorCode);

    void onConnectionStateChange(String macAddress, int state);

    void onSendText(String macAddress, byte[] text);

    void onReceiveText(String macAddress, byte[] text);

    void onDeviceNum(String macAddress, byte[] sn);

    void onElectriValue(String macAddress, byte[] Electri);

    void onDeviceInfoUpdate(String macAddress, Date updateTime, String version, int unitLength);

    /**
     * The five state callbacks hand over the raw frame plus a text label built from it.
     */
    void onStateOne (String macAddress, byte[] data, String text);

    void onStateTwo (String macAddress,byte[] data,String text);

    void onStateThree (String macAddress,byte[] data,String text);

    void onStateFour (String macAddress,byte[] data,String text);

    void onStateFive (String macAddress,byte[] data,String text);

}
