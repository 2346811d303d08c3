/*
 * Runs one BLE characteristic read as a queued worker. process records the dispatcher listener and
 * reads the characteristic under the fixed service UUID. It then signals completion and hands the
 * bytes to an optional BLEDataRead listener.
 */
package com.solvidex.sllibrary.request;

import android.util.Log;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.solvidex.sllibrary.worker.IWorkerListener;

import java.util.UUID;

public class BLEReadRequest extends BLERequest {

    private BLEDataRead dataListener;

    /**
     * BLE 读取数据流程
     *
     * @param mac          mac 地址
     * @param bluetoothClient   ble 连接 mClient
     * @param uuidString   读取数据所需的 UUID
     */
    public BLEReadRequest(String mac, BluetoothClient bluetoothClient, String uuidString) {
        super(mac, bluetoothClient, uuidString);
    }

    public void setDataListener(BLEDataRead dataListener) {
        this.dataListener = dataListener;
    }

    @Override
    public void process(IWorkerListener iWorkerListener) {
        super.process(iWorkerListener);

        try {
            mClient.read(Mac, SERVICE_UUID, UUID.fromString(uuidString), new BleReadResponse() {
                @Override
                public void onResponse(int code, byte[] data) {
                    Log.e("WorkList", "read complete");

                    // Completion is signalled before the data listener runs, but the dispatcher
                    // only posts its next step, so the next request does not start inside this
                    // callback. The response code is not checked, so data is delivered whatever
                    // the code.
                    onComplete();
                    if (BLEReadRequest.this.dataListener != null) {
                        BLEReadRequest.this.dataListener.onRead(Mac, uuidString, data);
                    }
                }
            });
        } catch (Exception e) {
            // A thrown exception, such as one from a malformed UUID string, still completes the
            // worker so the queue moves on, but the data listener is never called.
            onComplete();
        }
    }

    public interface BLEDataRead {
        void onRead(String mac, String uuid, byte[] data);
    }
}
