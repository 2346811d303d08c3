/*
 * Holds the device address, client and characteristic UUID that the read and write workers share,
 * all under one fixed GATT service UUID.
 */
package com.solvidex.sllibrary.request;

import com.inuker.bluetooth.library.BluetoothClient;
import com.solvidex.sllibrary.worker.BaseWorker;

import java.util.UUID;

public class BLERequest extends BaseWorker {
    static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

    String Mac;
    String uuidString;
    BluetoothClient mClient;

    /**
     * Package-private, so only classes in this package can extend it.
     */
    BLERequest(String mac, BluetoothClient bluetoothClient, String uuidString) {
        this.Mac = mac;
        this.mClient = bluetoothClient;
        this.uuidString = uuidString;
    }

}
