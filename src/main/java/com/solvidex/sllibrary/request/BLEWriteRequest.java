/*
 * Writes a byte array to one characteristic as a queued worker. It signals completion after the
 * write response or after a failure, so the dispatcher can start the next request.
 */
package com.solvidex.sllibrary.request;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.solvidex.sllibrary.worker.IWorkerListener;

import java.util.UUID;

public class BLEWriteRequest extends BLERequest {

    byte[] requestData;

    /**
     * Ble 方式向 UUID 写数据
     *
     * @param mac          mac地址
     * @param bluetoothClient   ble 连接 mClient
     * @param uuidString   写数据所需的 UUID
     * @param data         写入的数据
     */
    public BLEWriteRequest(String mac, BluetoothClient bluetoothClient, String uuidString, byte[] data) {
        super(mac, bluetoothClient, uuidString);
        // The array reference is kept, so changes the caller makes before process runs show up in
        // the write.
        this.requestData = data;
    }

    @Override
    public void process(IWorkerListener iWorkerListener) {
        super.process(iWorkerListener);
        try {
            mClient.write(Mac, SERVICE_UUID, UUID.fromString(uuidString), requestData, new BleWriteResponse() {
                @Override
                public void onResponse(int code) throws InterruptedException {
                    try {
                        // The 100 ms pause blocks the callback thread, so the next queued request
                        // starts at least that long after this response; the response code is
                        // ignored.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    onComplete();
                }
            });
        } catch (Exception e) {
            // If the write cannot be started, for example because of a bad UUID string, it also
            // waits 100 ms and then completes, which keeps the queue moving.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            onComplete();
        }
    }
}
