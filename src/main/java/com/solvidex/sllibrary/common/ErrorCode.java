/*
 * Collects int error codes as constants: the general codes run from -1 to -5, and the two OTA
 * codes are 101 and 102.
 */
package com.solvidex.sllibrary.common;

public class ErrorCode {

    public static final int Error_NoInit = -1;
    public static final int Error_Unspupport = -2;
    public static final int Error_Bluetooth_Close = -3;
    public static final int Error_NO_Server = -4;
    public static final int Error_NO_WriteChar = -5;

    public static final int Error_OTA_NOServer = 101;
    public static final int Error_OTA_CHECK = 102;


}
