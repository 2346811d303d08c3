/*
 * Byte channel used by Modem: non-blocking reads, raw command writes.
 */
package com.solvidex.ymodem;

public interface DataTranferInterface {

    byte[] read();

    void sendCmd(byte[] data);
}
