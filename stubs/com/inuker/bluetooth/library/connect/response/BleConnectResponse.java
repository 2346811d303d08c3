// Stand-in for the BLE client library com.inuker.bluetooth.library: only the members this app
// calls, talking to the stand-in slider in stubs/com/solvidex/standin/StandInSlider.java.
package com.inuker.bluetooth.library.connect.response;

import com.inuker.bluetooth.library.model.BleGattProfile;

/**
 * Answer to BluetoothClient.connect: code 0 and the GATT profile, or a failure code and null.
 */
public interface BleConnectResponse {

    void onResponse(int code, BleGattProfile data);
}
