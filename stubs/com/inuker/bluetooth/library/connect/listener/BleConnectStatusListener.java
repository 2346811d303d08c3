// Stand-in for the BLE client library com.inuker.bluetooth.library: only the members this app
// calls, talking to the stand-in slider in stubs/com/solvidex/standin/StandInSlider.java.
package com.inuker.bluetooth.library.connect.listener;

/**
 * Receives connection changes of one MAC: status 16 connected, 32 disconnected.
 */
public interface BleConnectStatusListener {

    void onConnectStatusChanged(String mac, int status);
}
