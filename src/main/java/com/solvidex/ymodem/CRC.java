/*
 * Checksum strategy: computes a value and reports its length in bytes.
 */
package com.solvidex.ymodem;

public interface CRC {

    long calcCRC(byte[] data);
    int getCRCLength();
}
