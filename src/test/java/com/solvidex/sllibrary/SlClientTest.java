/*
 * Exercises BleUnity, an SlClient, against a StandInSlider under Robolectric. setUp connects and
 * reads the device number, then each test compares the frames the slider received and the
 * callbacks recorded in heard. The private fields mBluetoothClient and notifyResponse are reached
 * by reflection, to disconnect directly and to feed notifications without the slider. heard is
 * cleared at the end of setUp, so tests count only their own events.
 */
package com.solvidex.sllibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.solvidex.sl.Host;
import com.solvidex.standin.StandInSlider;
import com.solvidex.utils.BleUnity;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlClientTest {

    private StandInSlider slider;
    private BleUnity ble;
    /**
     * Each listener callback appends a short tag, with hex bytes where it carries data, so tests
     * compare events as strings in arrival order.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Set by onDeviceInfoUpdate; it stays null until an info reply arrives.
     */
    private Date made;

    @Before
    public void setUp() throws Exception {
        slider = Host.start();
        ble = BleUnity.getInstance(RuntimeEnvironment.getApplication());
        ble.setListener(new SlListener() {
            public void onError(int errorCode) { }
            public void onConnectionStateChange(String mac, int state) { heard.add("state " + state); }
            public void onSendText(String mac, byte[] text) { }
            public void onReceiveText(String mac, byte[] text) { heard.add("text " + Host.hex(text)); }
            public void onDeviceNum(String mac, byte[] sn) { heard.add("num " + Host.hex(sn)); }
            public void onElectriValue(String mac, byte[] value) { heard.add("battery " + Host.hex(value)); }
            public void onDeviceInfoUpdate(String mac, Date date, String version, int unit) { heard.add("info " + unit); made = date; }
            public void onStateOne(String mac, byte[] data, String text) { heard.add("one " + Host.hex(data)); }
            public void onStateTwo(String mac, byte[] data, String text) { heard.add("two " + Host.hex(data)); }
            public void onStateThree(String mac, byte[] data, String text) { heard.add("three " + Host.hex(data)); }
            public void onStateFour(String mac, byte[] data, String text) { heard.add("four " + Host.hex(data)); }
            public void onStateFive(String mac, byte[] data, String text) { heard.add("five " + Host.hex(data)); }
        });
        ble.connectDevice(Host.MAC);
        assertTrue(Host.waitFor(() -> heard.contains("state 2"), 3000));
        // Waiting for the device number reply shows that notifications reach the listener before
        // heard is cleared.
        ble.getDeviceNum();
        assertTrue(Host.waitFor(() -> heard.contains("num 05 05 05"), 3000));
        heard.clear();
    }

    /** Every request and setting writes its frame; the answers reach the listener. */
    @Test
    public void requestsAndSettingsWriteTheirFrames() throws Exception {
        // Counts the slider's earlier writes, so only this test's frames are compared at the end.
        int before = slider.getReceived().size();
        ble.getDeviceNum(); ble.getVersionInfo(); ble.getStateOne(); ble.getStateTwo(); ble.getStateThree();
        ble.getStateFour(); ble.getStateFive(); ble.getMainPage(); ble.getFirmwareVersion(); ble.getElectric();
        ble.pauseSetting(); ble.forwardSetting(); ble.reverseSetting(); ble.lockposafterSetting(); ble.turnforwardSetting();
        ble.turnreverseSetting(); ble.lockposSetting(); ble.autoturnbackSetting(); ble.setASetting(); ble.setBSetting();
        ble.picklateSetting(); ble.toASetting(); ble.toBSetting(); ble.delChangeBA(); ble.delChangeAB(); ble.snapSetting();
        ble.clearSetting(); ble.SpotPicSetting(); ble.SpotShootON(); ble.SpotShootOFF(); ble.TimeLapseClear();
        ble.TimeLapseStart(); ble.TimeLapseStop(); ble.resetSetting(); ble.turntopointSetting();
        // The same three bytes go to all six value settings.
        byte[] value = {0x00, (byte) 0x96, (byte) 0x96};
        ble.setspeedSetting(value); ble.photonumSetting(value); ble.picintervalSetting(value); ble.BDoorSetting(value);
        ble.TrackLenSetting(value); ble.TempLimitSetting(value);
        ble.resetDefaultSetting();

        List<String> expected = new ArrayList<>();
        // Request frames repeat their code twice and end in 05; getDeviceNum through getElectric
        // map in call order to 0x01 to 0x09 and then 0x33.
        int[] codes = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x33};
        for (int code : codes) {
            expected.add(String.format("00 %02X %02X 05", code, code));
        }
        // The 25 no-argument settings, pauseSetting through turntopointSetting, map in call order
        // to 0x10 to 0x28.
        for (int code = 0x10; code <= 0x28; code++) {
            expected.add(String.format("00 %02X %02X 05", code, code));
        }
        // A value setting's frame is the given three bytes plus 05, so all six frames are the
        // same.
        for (int i = 0; i < 6; i++) {
            expected.add("00 96 96 05");
        }
        expected.add("FF 02 01 00");
        // Waits for exactly 42 new frames (10 + 25 + 6 + 1); a missing write makes this time out.
        assertTrue(Host.waitFor(() -> Host.frames(slider).size() == before + expected.size(), 15000));
        List<String> frames = Host.frames(slider);
        // The last 42 frames must match in order, so the writes must reach the slider in call
        // order.
        assertEquals(expected, frames.subList(frames.size() - expected.size(), frames.size()));

        // Only the presence of each answer is checked, not its order or count.
        for (String answer : new String[]{"num 05 05 05", "info 100", "one 00 00 05", "two 32 00 00 00 32 05",
                "three 00 01 01 05", "four 00 0A 00 00 00 64 6E 05", "five 00 00 00 00 00 00 00 00 64 64 05",
                "battery 00 08 05 0D 05"}) {
            assertTrue(answer + " in " + heard, heard.contains(answer));
        }
        // SimpleDateFormat uses the JVM's default time zone, so the date is formatted in that
        // zone.
        assertEquals("2026-08-01", new SimpleDateFormat("yyyy-MM-dd").format(made));
    }

    /** After a connect to another device, the first one's later disconnect is not reported. */
    @Test
    public void onlyTheCurrentDevicesStatusIsReported() throws Exception {
        StandInSlider.place("C8:FD:19:00:00:06", "Second");
        ble.connectDevice("C8:FD:19:00:00:06");
        // heard was cleared in setUp, so this state 2 comes from the second device.
        assertTrue(Host.waitFor(() -> heard.contains("state 2"), 3000));
        // The private BluetoothClient disconnects Host.MAC directly, so BleUnity itself never
        // asked for the disconnect.
        Field field = SlClient.class.getDeclaredField("mBluetoothClient");
        field.setAccessible(true);
        ((BluetoothClient) field.get(ble)).disconnect(Host.MAC);
        Host.run(300);
        // heard still holds only the connect report, so the first device's disconnect was not
        // passed to the listener.
        assertEquals(Arrays.asList("state 2"), heard);
    }

    /** sendSingleData writes the data in MTU-sized pieces, one after the other. */
    @Test
    public void sendSingleDataSplitsByMtu() throws Exception {
        // With an MTU of 20, the 45 bytes split into pieces of 20, 20 and 5.
        assertEquals(20, ble.getBleMtu());
        byte[] data = new byte[45];
        for (int i = 0; i < data.length; i++) {
            // The distinct bytes 0x40 to 0x6C make a reordered or dropped piece show in the hex
            // comparison.
            data[i] = (byte) (i + 0x40);
        }
        int before = slider.getReceived().size();
        ble.sendSingleData(data);
        assertTrue(Host.waitFor(() -> Host.frames(slider).size() == before + 3, 3000));
        List<byte[]> writes = slider.getReceived().subList(before, before + 3);
        assertArrayEqualsJoined(data, writes);
        assertEquals(20, writes.get(0).length);
        assertEquals(5, writes.get(2).length);
    }

    /**
     * Concatenates the pieces in list order by growing a copy, then compares hex strings so that a
     * failure shows the bytes.
     */
    private static void assertArrayEqualsJoined(byte[] data, List<byte[]> pieces) {
        byte[] joined = new byte[0];
        for (byte[] piece : pieces) {
            int at = joined.length;
            joined = Arrays.copyOf(joined, at + piece.length);
            System.arraycopy(piece, 0, joined, at, piece.length);
        }
        assertEquals(Host.hex(data), Host.hex(joined));
    }

    /** The notify handler's frame checks: battery and device-info sums, device numbers, an unknown number. */
    @Test
    public void notificationsAreCheckedBeforeTheyAreHandedOn() throws Exception {
        Field field = SlClient.class.getDeclaredField("notifyResponse");
        field.setAccessible(true);
        // The handler SlClient registered for notifications is called directly, so each frame is
        // handled as if the slider had sent it.
        BleNotifyResponse notify = (BleNotifyResponse) field.get(ble);
        // A single byte is passed on only as received text.
        notify.onNotify(StandInSlider.SERVICE_UUID, StandInSlider.CHARACTER_UUID, new byte[]{(byte) 0xFF});
        // Frames that differ by one byte from setUp's battery reply "00 08 05 0D 05" are passed on
        // only as text, not as battery values.
        notify.onNotify(StandInSlider.SERVICE_UUID, StandInSlider.CHARACTER_UUID, new byte[]{0, 8, 5, 0x0C, 5});
        notify.onNotify(StandInSlider.SERVICE_UUID, StandInSlider.CHARACTER_UUID, new byte[]{0, 8, 5, 0x0D, 6});
        // This frame, shaped like a device-info reply, gives no callback at all: neither info nor
        // text appears in heard.
        notify.onNotify(StandInSlider.SERVICE_UUID, StandInSlider.CHARACTER_UUID, new byte[]{7, (byte) 0xEA, 8, 1, 1, 0, 0, 100, 0x5E, 5});
        // 07 07 07 is reported both as a device number and as text.
        notify.onNotify(StandInSlider.SERVICE_UUID, StandInSlider.CHARACTER_UUID, new byte[]{7, 7, 7});
        assertEquals(Arrays.asList("text FF", "text 00 08 05 0C 05", "text 00 08 05 0D 06", "num 07 07 07", "text 07 07 07"), heard);

        heard.clear();
        // After connectDevice is called again for Host.MAC, the 02 02 05 notify gives no callback,
        // and the slider's frames must come to hold exactly three "00 01 01 FF".
        ble.connectDevice(Host.MAC);
        notify.onNotify(StandInSlider.SERVICE_UUID, StandInSlider.CHARACTER_UUID, new byte[]{2, 2, 5});
        assertTrue(heard.isEmpty());
        assertTrue(Host.waitFor(() -> Host.frames(slider).stream().filter("00 01 01 FF"::equals).count() == 3, 3000));
    }
}
