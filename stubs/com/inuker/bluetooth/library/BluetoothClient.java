// Stand-in for the BLE client library com.inuker.bluetooth.library: only the members this app
// calls, talking to the stand-in slider in stubs/com/solvidex/standin/StandInSlider.java.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.response.BleChangeMtuResponse;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.solvidex.standin.StandInSlider;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * BLE client whose only peers are StandInSlider instances placed at a MAC. State changes happen
 * on the calling thread; every callback is posted to the main looper, never called inline.
 */
public class BluetoothClient {

    public static final int REQUEST_SUCCESS = 0;
    public static final int REQUEST_FAILED = -1;
    public static final int STATUS_CONNECTED = 16;
    public static final int STATUS_DISCONNECTED = 32;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** Upper-case MACs currently connected. */
    private final Set<String> mConnected = ConcurrentHashMap.newKeySet();
    private final Map<String, List<BleConnectStatusListener>> mStatusListeners =
            new ConcurrentHashMap<>();
    /** MAC -> characteristic -> registered notify responses. */
    private final Map<String, Map<UUID, List<BleNotifyResponse>>> mNotifyResponses =
            new ConcurrentHashMap<>();

    /**
     * The context is not needed: the peers are the sliders StandInSlider has placed.
     */
    public BluetoothClient(Context context) {
    }

    public void connect(String mac, final BleConnectResponse response) {
        if (StandInSlider.at(mac) == null) {
            post(() -> {
                if (response != null) {
                    response.onResponse(REQUEST_FAILED, null);
                }
            });
            return;
        }
        boolean changed = mConnected.add(key(mac));
        final BleGattProfile profile = sliderProfile();
        post(() -> {
            if (response != null) {
                response.onResponse(REQUEST_SUCCESS, profile);
            }
        });
        if (changed) {
            postStatus(mac, STATUS_CONNECTED);
        }
    }

    /**
     * Disconnects a connected MAC and drops its notify registrations; a null or unknown MAC is a
     * no-op.
     */
    public void disconnect(String mac) {
        if (mac == null || !mConnected.remove(key(mac))) {
            return;
        }
        mNotifyResponses.remove(key(mac));
        postStatus(mac, STATUS_DISCONNECTED);
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        if (mac == null || listener == null) {
            return;
        }
        mStatusListeners.computeIfAbsent(key(mac), k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        if (mac == null) {
            return;
        }
        List<BleConnectStatusListener> listeners = mStatusListeners.get(key(mac));
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Answers the MTU of the slider at the MAC (code 0 while connected).
     */
    public void changeMTU(String mac, final BleChangeMtuResponse response) {
        StandInSlider slider = StandInSlider.at(mac);
        final int code = isConnected(mac) && slider != null ? REQUEST_SUCCESS : REQUEST_FAILED;
        final int mtu = slider != null ? slider.getMtu() : 23;
        post(() -> response.onResponse(code, mtu));
    }

    public void notify(String mac, UUID service, UUID character, final BleNotifyResponse response) {
        if (mac == null || character == null || response == null) {
            return;
        }
        mNotifyResponses.computeIfAbsent(key(mac), k -> new ConcurrentHashMap<>())
                .computeIfAbsent(character, k -> new CopyOnWriteArrayList<>()).add(response);
        post(() -> response.onResponse(REQUEST_SUCCESS));
    }

    public void unnotify(String mac, UUID service, UUID character, final BleUnnotifyResponse response) {
        if (mac != null && character != null) {
            Map<UUID, List<BleNotifyResponse>> byCharacter = mNotifyResponses.get(key(mac));
            if (byCharacter != null) {
                byCharacter.remove(character);
            }
        }
        post(() -> {
            if (response != null) {
                response.onResponse(REQUEST_SUCCESS);
            }
        });
    }

    /**
     * Hands the bytes to the slider on the calling thread, then posts the write response and,
     * in order, each frame the slider answers to every notify response of the characteristic.
     */
    public void write(String mac, final UUID service, final UUID character, byte[] value,
                      final BleWriteResponse response) {
        StandInSlider slider = connectedSlider(mac, service, character);
        if (slider == null || value == null) {
            post(() -> answerWrite(response, REQUEST_FAILED));
            return;
        }
        // holding the slider's lock while posting keeps the answers of concurrent writers in order
        synchronized (slider) {
            List<byte[]> frames = slider.receive(value);
            final List<BleNotifyResponse> listeners = notifyResponses(mac, character);
            post(() -> answerWrite(response, REQUEST_SUCCESS));
            for (final byte[] frame : frames) {
                post(() -> {
                    for (BleNotifyResponse listener : listeners) {
                        listener.onNotify(service, character, frame.clone());
                    }
                });
            }
        }
    }

    /**
     * Answers code 0 and the last frame the slider sent, or a failure code and null.
     */
    public void read(String mac, UUID service, UUID character, final BleReadResponse response) {
        StandInSlider slider = connectedSlider(mac, service, character);
        final int code = slider != null ? REQUEST_SUCCESS : REQUEST_FAILED;
        final byte[] value = slider != null ? slider.getLastValue() : null;
        post(() -> response.onResponse(code, value));
    }

    /**
     * @return BluetoothProfile.STATE_CONNECTED or BluetoothProfile.STATE_DISCONNECTED
     */
    public int getConnectStatus(String mac) {
        return isConnected(mac) ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
    }

    private boolean isConnected(String mac) {
        return mac != null && mConnected.contains(key(mac));
    }

    /**
     * @return the slider at the MAC if it is connected and the UUIDs are the slider's, else null
     */
    private StandInSlider connectedSlider(String mac, UUID service, UUID character) {
        if (!isConnected(mac) || !StandInSlider.SERVICE_UUID.equals(service)
                || !StandInSlider.CHARACTER_UUID.equals(character)) {
            return null;
        }
        return StandInSlider.at(mac);
    }

    private List<BleNotifyResponse> notifyResponses(String mac, UUID character) {
        Map<UUID, List<BleNotifyResponse>> byCharacter = mNotifyResponses.get(key(mac));
        List<BleNotifyResponse> listeners = byCharacter != null ? byCharacter.get(character) : null;
        return listeners != null ? listeners : Collections.<BleNotifyResponse>emptyList();
    }

    /**
     * The slider's profile: service 0000ffe0 with characteristic 0000ffe1 (notify, write, read).
     */
    private static BleGattProfile sliderProfile() {
        int property = BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_READ;
        BleGattCharacter character = new BleGattCharacter(StandInSlider.CHARACTER_UUID, property);
        BleGattService service = new BleGattService(StandInSlider.SERVICE_UUID,
                Collections.singletonList(character));
        return new BleGattProfile(Collections.singletonList(service));
    }

    private void postStatus(final String mac, final int status) {
        List<BleConnectStatusListener> listeners = mStatusListeners.get(key(mac));
        if (listeners == null) {
            return;
        }
        for (final BleConnectStatusListener listener : listeners) {
            post(() -> listener.onConnectStatusChanged(mac, status));
        }
    }

    private static void answerWrite(BleWriteResponse response, int code) {
        if (response == null) {
            return;
        }
        try {
            response.onResponse(code);
        } catch (InterruptedException e) {
            // nothing waits on the main thread, so there is nobody to pass the interrupt to
        }
    }

    private void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    private static String key(String mac) {
        return mac.toUpperCase(Locale.ROOT);
    }
}
