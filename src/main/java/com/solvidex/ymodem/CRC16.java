/*
 * Computes the CRC bit by bit, high bit first, and reports its two-byte length; an empty array
 * yields 0.
 */
package com.solvidex.ymodem;

/**
 * CRC-16 as YModem uses it: polynomial 0x1021, initial value 0, two bytes.
 */
class CRC16 implements CRC {

    @Override
    public long calcCRC(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021;
                } else {
                    crc <<= 1;
                }
            }
        }
        // Shifts let bits climb past bit 15 in the int, and the mask keeps only the low 16.
        return crc & 0xFFFF;
    }

    @Override
    public int getCRCLength() {
        return 2;
    }
}
