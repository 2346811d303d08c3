/*
 * Holds one shared SlClient, which the first getInstance call creates with that call's context.
 */
package com.solvidex.utils;

import android.content.Context;

import com.solvidex.sllibrary.SlClient;

public class BleUnity extends SlClient {

    private static Context context;

    private BleUnity(Context context) {
        super(context);
    }

    public void setAppContext(Context context) {
        BleUnity.context = context;
    }

    //DoubleCheckLock
    private volatile static BleUnity instance = null;
    public static BleUnity getInstance(Context context) {
        // The lock and the second null check stop two threads from both constructing it. Later
        // calls skip locking and ignore their context argument.
        if (instance == null) {
            synchronized (BleUnity.class) {
                if (instance == null) {
                    instance = new BleUnity(context);
                }
            }
        }
        return instance;
    }

}
