/*
 * Mutable static transfer state: update flag, acknowledged-block count, expected total.
 */
package com.solvidex.ymodem;

public class Constants {

    public static boolean sUpdateing = false;
    public static int sCurrentPro = 0;
    public static int sCountPro = 0;
}
