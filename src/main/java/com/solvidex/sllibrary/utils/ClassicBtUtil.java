/*
 * Checks and changes classic Bluetooth headset and A2DP connections, reaching hidden platform
 * methods through reflection. getConnectedBT scans bonded devices with isClassicBtConnected, which
 * checks the adapter state before asking the device. The connect and disconnect helpers act only
 * on bonded devices and try each profile proxy separately, so a failure on one does not stop the
 * other. disconnect also sets both priorities through setPriority before it disconnects. Every
 * reflection failure is caught and printed rather than thrown.
 */
package com.solvidex.sllibrary.utils;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Set;

public class ClassicBtUtil {

    private static final String TAG = "ClassicBtUtil";

    /**
     * Returns the first bonded device that reports a classic connection, or null when the adapter
     * is null or no bonded device is connected.
     */
    public static BluetoothDevice getConnectedBT(BluetoothAdapter adapter) {
        if (adapter == null) {
            return null;//手机不支持蓝牙
        } else {

            // Only bonded devices are checked, so a connected but unbonded device is never
            // returned.
            Set<BluetoothDevice> bluetoothDevices = adapter.getBondedDevices();
            for (BluetoothDevice device : bluetoothDevices) {
                String address = device.getAddress();
                //如果配对列表的地址有处于连接中的,则返回这个device
                if (isClassicBtConnected(address, adapter)) {
                    return device;
                }
            }
            return null;
        }
    }


    /**
     * Returns true only when the address is non-empty, the adapter is non-null, the adapter
     * reports STATE_CONNECTED and the device itself reports connected; any reflection failure
     * gives false.
     */
    public static boolean isClassicBtConnected(String macAddress, BluetoothAdapter adapter) {
        if (!TextUtils.isEmpty(macAddress) && adapter != null) {
            BluetoothDevice device = adapter.getRemoteDevice(macAddress);
            try {
                //判断BluetoothProfile的状态
                Method method = BluetoothAdapter.class.getDeclaredMethod("getConnectionState", (Class[]) null);
                method.setAccessible(true);
                // The hidden getConnectionState takes no arguments, hence the null parameter and
                // argument arrays.
                int state = (int) method.invoke(adapter, (Object[]) null);

                // Per-device checks run only while the adapter reports a connection.
                if (state == BluetoothAdapter.STATE_CONNECTED) {
                    Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
                    method.setAccessible(true);
                    // The device-level check means an adapter connected to some other device still
                    // gives false for this address.
                    return (boolean) isConnectedMethod.invoke(device, (Object[]) null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * 连接蓝牙a2dp和headset
     *
     * @param macAddress       设备地址
     */
    public static void connectHeadsetAndA2dp(String macAddress, BluetoothAdapter adapter, BluetoothHeadset bluetoothHeadset, BluetoothA2dp a2dp) {

        // A null adapter or an empty address makes the call do nothing.
        if (!TextUtils.isEmpty(macAddress) && adapter != null) {
            final BluetoothDevice device = adapter.getRemoteDevice(macAddress);

            // Unbonded devices are only logged.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                Log.d(TAG, macAddress + " don't bonded");
            } else {
                //连接设备
                if (bluetoothHeadset != null) {

                    try {
                        // connect is looked up on the proxy's runtime class; a lookup or invoke
                        // failure is only logged, and the A2DP attempt below still runs.
                        Method method = bluetoothHeadset.getClass().getDeclaredMethod("connect", BluetoothDevice.class);
                        method.setAccessible(true);
                        method.invoke(bluetoothHeadset, device);
                    } catch (Exception e) {
                        Log.e(TAG, "connect exception:" + e);
                        e.printStackTrace();
                    }

                }

                if (a2dp != null) {
                    try {
                        Method method = a2dp.getClass().getDeclaredMethod("connect", BluetoothDevice.class);
                        method.setAccessible(true);
                        method.invoke(a2dp, device);
                        // This log line runs only when invoke returned without throwing.
                        Log.d(TAG, "开始连接 " + device.getAddress());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }
        }
    }

    /**
     * Mirrors the connect helper, but first sets priority 0 on both profiles, so it applies before
     * the disconnect calls; 0 is the value of BluetoothProfile.PRIORITY_OFF.
     */
    public static void disconnectHeadsetAndA2dp(String macAddress, BluetoothAdapter adapter, BluetoothHeadset headset, BluetoothA2dp a2DP) {
        if (!TextUtils.isEmpty(macAddress) && adapter != null) {

            BluetoothDevice remoteDevice = adapter.getRemoteDevice(macAddress);

            // An unbonded device is only logged, and its priorities and connections are left
            // unchanged.
            if (remoteDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                Log.d(TAG, macAddress + " don't bonded");
            } else {
                setPriority(remoteDevice, headset, a2DP, 0);

                if (headset != null) {
                    try {
                        Method method = headset.getClass().getDeclaredMethod("disconnect", BluetoothDevice.class);
                        method.setAccessible(true);
                        method.invoke(headset, remoteDevice);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (a2DP != null) {
                    try {
                        // Failures are caught separately for each profile, so an A2DP disconnect
                        // is still tried after a headset failure.
                        Method method = a2DP.getClass().getDeclaredMethod("disconnect", BluetoothDevice.class);
                        method.setAccessible(true);
                        method.invoke(a2DP, remoteDevice);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Looks up the public setPriority on the declared profile classes, not on the runtime class.
     * Integer.TYPE matches the primitive int parameter, and a null proxy is skipped.
     */
    public static void setPriority(BluetoothDevice remoteDevice, BluetoothHeadset headset, BluetoothA2dp a2DP, int priority) {
        if (headset != null) {
            try {
                Method method = BluetoothHeadset.class.getMethod("setPriority", BluetoothDevice.class, Integer.TYPE);
                method.invoke(headset, remoteDevice, priority);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (a2DP != null) {
            try {
                Method method = BluetoothA2dp.class.getMethod("setPriority", BluetoothDevice.class, Integer.TYPE);
                method.invoke(a2DP, remoteDevice, priority);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
