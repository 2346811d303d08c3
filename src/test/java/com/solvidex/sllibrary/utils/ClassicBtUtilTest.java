/*
 * Tests ClassicBtUtil's connect, disconnect and connected-device lookup against Robolectric's
 * Bluetooth shadows. setUp grants the Bluetooth permissions, registers shadow headset and A2DP
 * proxies, requests them through getProfileProxy and idles the main looper, so the listener has
 * filled headset and a2dp before any test runs. Each test builds its device from MAC, calls the
 * static helpers with MAC, adapter and both proxies, then checks the headset proxy's
 * connected-device list.
 */
package com.solvidex.sllibrary.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** ClassicBtUtil on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class ClassicBtUtilTest {

    /**
     * The helpers take the address as a string, so bonded() and getRemoteDevice use this same
     * value to reach the device the helpers look up.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private BluetoothAdapter adapter;
    /**
     * Set only by the listener in setUp; stays null until the main looper has been idled.
     */
    private BluetoothHeadset headset;
    private BluetoothA2dp a2dp;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants both the runtime Bluetooth permissions and the legacy ones, so the app holds
        // whichever set the SDK level under test checks.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN");
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Robolectric's real getProfileProxy never calls back, so the proxies are registered first.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // Only HEADSET and A2DP are requested, so every profile other than HEADSET is cast
                // to the A2DP proxy.
                if (profile == BluetoothProfile.HEADSET) headset = (BluetoothHeadset) proxy;
                else a2dp = (BluetoothA2dp) proxy;
            }

            public void onServiceDisconnected(int profile) {
            }
        };
        adapter.getProfileProxy(app, listener, BluetoothProfile.HEADSET);
        adapter.getProfileProxy(app, listener, BluetoothProfile.A2DP);
        // Runs the pending onServiceConnected calls, which fills headset and a2dp before the tests
        // use them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets both the device's own bond state and the adapter's bonded set; the new set replaces any
     * earlier one, so this device is the only bonded one.
     */
    private BluetoothDevice bonded() {
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(List.of(device)));
        return device;
    }

    /** A bonded device is connected, then disconnected via the headset proxy (despite setPriority missing on SDK 35). */
    @Test
    public void connectsAndDisconnectsBondedHeadset() {
        BluetoothDevice device = bonded();
        ClassicBtUtil.connectHeadsetAndA2dp(MAC, adapter, headset, a2dp);
        // List equality demands exactly one connected device, this one.
        assertEquals(List.of(device), headset.getConnectedDevices());
        ClassicBtUtil.disconnectHeadsetAndA2dp(MAC, adapter, headset, a2dp);
        assertTrue(headset.getConnectedDevices().isEmpty());
    }

    /** An unbonded device is neither connected nor disconnected. */
    @Test
    public void unbondedDeviceIsLeftAlone() {
        // Only looked up, never marked bonded, so its bond state is left at the shadow's default.
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        ClassicBtUtil.connectHeadsetAndA2dp(MAC, adapter, headset, a2dp);
        assertTrue(headset.getConnectedDevices().isEmpty());
        // The device is put into the connected list directly, so the check after disconnect shows
        // it was skipped rather than that there was nothing to remove.
        shadowOf(headset).addConnectedDevice(device);
        ClassicBtUtil.disconnectHeadsetAndA2dp(MAC, adapter, headset, a2dp);
        assertEquals(List.of(device), headset.getConnectedDevices());
    }

    /** getConnectedBT is null for a null adapter, no bonded device, or an adapter state other than 2 (Robolectric: 0). */
    @Test
    public void getConnectedBtNullCases() {
        assertNull(ClassicBtUtil.getConnectedBT(null));
        // Empty bonded set gives the first null case.
        shadowOf(adapter).setBondedDevices(new HashSet<>());
        assertNull(ClassicBtUtil.getConnectedBT(adapter));
        // Now a bonded, connected device exists, yet the result stays null because the adapter
        // state is not 2.
        shadowOf(bonded()).setConnected(true);
        assertNull(ClassicBtUtil.getConnectedBT(adapter));
        // An empty address yields false.
        assertFalse(ClassicBtUtil.isClassicBtConnected("", adapter));
        assertFalse(ClassicBtUtil.isClassicBtConnected(MAC, null));
    }
}
