// Stand-in for the BLE client library com.inuker.bluetooth.library: only the members this app
// calls, talking to the stand-in slider in stubs/com/solvidex/standin/StandInSlider.java.
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

/**
 * Registered by BluetoothClient.notify: onResponse answers the registration, onNotify gets every
 * value the device sends on the characteristic.
 */
public interface BleNotifyResponse {

    void onNotify(UUID service, UUID character, byte[] value);

    void onResponse(int code);
}
