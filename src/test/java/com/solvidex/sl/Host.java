package com.solvidex.sl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.solvidex.base.BaseActivity;
import com.solvidex.sllibrary.utils.ThreadPoolManager;
import com.solvidex.standin.StandInSlider;
import com.solvidex.utils.BleUnity;
import com.solvidex.utils.DialogUnity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper playing the host: resets the app's statics between tests (Robolectric keeps them),
 * places the stand-in slider and runs the main looper alongside real time.
 */
public final class Host {

    public static final String MAC = "C8:FD:19:00:00:05";
    public static final String NAME = "SL-Slider";

    private Host() {
    }

    /** A fresh app state with a slider placed at MAC and Bluetooth permissions granted. */
    public static StandInSlider start() throws Exception {
        // sequences a previous test left on the pool would write to this test's slider
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadPoolManager.getNormalThreadPoolProxy();
        for (int i = 0; i < 250 && pool.getActiveCount() > 0; i++) {
            Thread.sleep(20);
        }
        StandInSlider.clearAll();
        setStatic(BleUnity.class, "instance", null);
        setStatic(EventBus.class, "defaultInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        setStatic(BaseActivity.class, "context", app);
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        setStatic(DialogUnity.class, "mBluetoothManager", manager);
        setStatic(DialogUnity.class, "mBluetoothAdapter", manager.getAdapter());
        setStatic(DialogUnity.class, "isScanning", false);
        setStatic(DialogUnity.class, "lastDialog", null);
        for (String list : new String[]{"mbleListDataSelect", "umbleListDataSelect", "mbleListDataFind", "umbleListDataFind"}) {
            ((List<?>) getStatic(DialogUnity.class, list)).clear();
        }
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION);
        return StandInSlider.place(MAC, NAME);
    }

    /** Runs the main looper, with its clock kept to real time, until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs the main looper alongside real time for the given time. */
    public static void run(long millis) throws InterruptedException {
        waitFor(() -> false, millis);
    }

    /** Every frame the slider received, as "00 10 10 05". */
    public static List<String> frames(StandInSlider slider) {
        List<String> result = new ArrayList<>();
        for (byte[] frame : slider.getReceived()) {
            result.add(hex(frame));
        }
        return result;
    }

    public static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(text.length() == 0 ? "" : " ").append(String.format("%02X", b));
        }
        return text.toString();
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
