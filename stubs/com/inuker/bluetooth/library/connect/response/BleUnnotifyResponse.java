// Stand-in for the BLE client library com.inuker.bluetooth.library: only the members this app
// calls, talking to the stand-in slider in stubs/com/solvidex/standin/StandInSlider.java.
package com.inuker.bluetooth.library.connect.response;

/**
 * Answer to BluetoothClient.unnotify.
 */
public interface BleUnnotifyResponse {

    void onResponse(int code);
}
