package com.solvidex.sl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvidex.db.BleBean;
import com.solvidex.standin.StandInSlider;
import com.solvidex.utils.BleUnity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainPageActivityTest {

    /**
     * The requests the page sends repeatedly while polling; commands() drops every copy so they
     * cannot interleave with the sequences under test.
     */
    private static final List<String> POLLS = Arrays.asList("00 03 03 05", "00 04 04 05", "00 05 05 05",
            "00 06 06 05", "00 07 07 05", "00 09 09 05", "00 33 33 05");

    private StandInSlider slider;
    private ActivityController<MainPageActivity> controller;
    private MainPageActivity page;

    @Before
    public void setUp() throws Exception {
        slider = Host.start();
    }

    private MainPageActivity build() {
        Intent intent = new Intent().putExtra("mac", Host.MAC).putExtra("name", Host.NAME);
        // Each call builds a new activity and replaces controller and page, so the helpers always
        // act on the newest one.
        controller = Robolectric.buildActivity(MainPageActivity.class, intent).setup();
        page = controller.get();
        return page;
    }

    /** Opens the main page and waits until the slider's state shows. */
    private void open() throws Exception {
        build();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Host.waitFor(() -> text(R.id.id_power_text).startsWith("85") && text(R.id.id_edit3).length() > 0, 15000));
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        page.findViewById(id).performClick();
    }

    private void type(int id, String value) {
        ((EditText) page.findViewById(id)).setText(value);
    }

    private boolean visible(int id) {
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The frames the page sent besides the polling requests. */
    private List<String> commands() {
        List<String> result = new ArrayList<>(Host.frames(slider));
        // removeAll drops every occurrence of each polling frame, not only the first.
        result.removeAll(POLLS);
        return result;
    }

    private boolean sent(String... frames) {
        // True when the newest commands equal the given frames in order; with commands [x, y, z],
        // sent(y, z) holds and sent(x, z) does not.
        List<String> all = commands();
        return all.size() >= frames.length
                && all.subList(all.size() - frames.length, all.size()).equals(Arrays.asList(frames));
    }

    private void awaitSent(String... frames) throws Exception {
        // The current command list is the failure message, so a failed wait shows what was sent
        // instead.
        assertTrue(commands().toString(), Host.waitFor(() -> sent(frames), 5000));
    }

    private static byte[] stateTwo(int speed, int repeat, int manual, int running) {
        // Four values, then their sum cut to a byte, then 5, which the page checks as the device
        // number; for 50, 1, 0, 1 the fifth byte is 52.
        return new byte[]{(byte) speed, (byte) repeat, (byte) manual, (byte) running, (byte) (speed + repeat + manual + running), 5};
    }

    /** Connects, saves the device, polls and shows battery, speed, mode and timelapse fields. */
    @Test
    public void connectShowsTheSlidersState() throws Exception {
        open();
        // The connecting dialog closes once the state has arrived.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("85% ", text(R.id.id_power_text));
        assertEquals("50", text(R.id.id_text_speed));
        assertTrue(visible(R.id.layout6));
        assertFalse(visible(R.id.layout1));
        assertEquals("10", text(R.id.id_edit2));
        assertEquals("100", text(R.id.id_edit3));
        assertEquals("0", text(R.id.id_edit4));
        assertEquals("0%", text(R.id.id_percent));
        // Connecting stored the device as exactly one BleBean row with the MAC and name from the
        // intent.
        List<BleBean> saved = DataSupport.findAll(BleBean.class);
        assertEquals(1, saved.size());
        assertEquals(Host.MAC, saved.get(0).getMac());
        assertEquals(Host.NAME, saved.get(0).getName());
    }

    /** Back on the connecting dialog cancels the connect; a disconnect closes the page. */
    @Test
    public void backWhileConnectingCancelsAndADisconnectClosesThePage() throws Exception {
        build();
        // The result is not asserted; the test goes on after at most 3 s either way.
        Host.waitFor(() -> BleUnity.getInstance(page).getConnectState() == 2, 3000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both DOWN and UP are sent because a Dialog acts on Back only at the key-up of a press
        // whose key-down it tracked.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        assertTrue(page.isFinishing());
        assertEquals(0, BleUnity.getInstance(page).getConnectState());
        // No frame may reach the slider for 2.5 s after the cancel, which shows polling stopped as
        // well.
        int received = slider.getReceived().size();
        Host.run(2500);
        assertEquals(received, slider.getReceived().size());

        slider = Host.start();
        open();
        // A disconnect started from BleUnity must finish the open page.
        BleUnity.getInstance(page).disConnectDevice();
        assertTrue(Host.waitFor(() -> page.isFinishing(), 3000));

        // a page closed while still connected stops polling
        slider = Host.start();
        open();
        // The page is destroyed while still connected, and the received count must stay the same
        // for 2.5 s.
        controller.pause().stop().destroy();
        received = slider.getReceived().size();
        Host.run(2500);
        assertEquals(received, slider.getReceived().size());
    }

    /** A to B, B to A, round trip, shutter, start/stop, the speed slider and the speed ramp. */
    @Test
    public void videoModeDrivesTheSlider() throws Exception {
        open();
        // BA, AB, round trip and shutter each send one frame, in click order; round trip sets the
        // slider's repeat to 1 and shutter counts one shot.
        click(R.id.video_ba_btn);
        click(R.id.video_ab_btn);
        click(R.id.wangfan_btn);
        click(R.id.kuaimen_btn);
        awaitSent("00 1C 1C 05", "00 1B 1B 05", "00 17 17 05", "00 1F 1F 05");
        assertEquals(1, slider.getRepeat());
        assertEquals(1, slider.getShutterCount());
        // Reports running as 1, so start/stop pauses with 00 10 10 05 and the slider stops.
        page.onStateTwo(Host.MAC, stateTwo(50, 1, 0, 1), "");
        click(R.id.video_start_btn);
        awaitSent("00 10 10 05");
        assertEquals(0, slider.getRunning());

        SeekBar speed = page.findViewById(R.id.progress_speed);
        // Calls the seek bar's listener as a user change to 70. In these speed frames the second
        // byte is the speed plus 100, so 70 gives 0xAA.
        shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 70, true);
        assertEquals("70", text(R.id.id_text_speed));
        awaitSent("00 AA AA 05");
        // over 97 the last steps are 5, and the ramp stops at its target
        page.startChangeSpeed(100, 70);
        // Ramping up from 70 to 100 goes 80, 90, 95, 100, read from the second bytes 0xB4, 0xBE,
        // 0xC3 and 0xC8.
        awaitSent("00 B4 B4 05", "00 BE BE 05", "00 C3 C3 05", "00 C8 C8 05");
        // After 1.2 s more there is still a single 100 frame and the slider's speed is 100, so the
        // ramp did not repeat.
        Host.run(1200);
        assertEquals(1, Collections.frequency(commands(), "00 C8 C8 05"));
        assertEquals(100, slider.getSpeed());
        // moveRunnable is private, so its isRun flag is read by reflection; it must be false after
        // the ramp ends.
        Field ramp = MainPageActivity.class.getDeclaredField("moveRunnable");
        ramp.setAccessible(true);
        Method isRun = ramp.getType().getDeclaredMethod("isRun");
        isRun.setAccessible(true);
        assertFalse((Boolean) isRun.invoke(ramp.get(page)));
    }

    /** The ramp down: above 91 it first steps to 89, then by 10, and the last gap goes straight to the target. */
    @Test
    public void speedRampStepsDown() throws Exception {
        open();
        // From 95 down to 50: 89, 79, 69, 59, then 50 directly, read as the second byte minus 100.
        page.startChangeSpeed(50, 95);
        awaitSent("00 BD BD 05", "00 B3 B3 05", "00 A9 A9 05", "00 9F 9F 05", "00 96 96 05");
        // After 700 ms more, the 50 frame is still the newest command, so nothing followed it.
        Host.run(700);
        assertTrue(sent("00 96 96 05"));
    }

    /** The parameters, the start sequence, progress and pictures taken, fields locked while running. */
    @Test
    public void timelapseRunsToTheEnd() throws Exception {
        open();
        click(R.id.delayomode_btn);
        // Fields 1, 2 and 0 are entered before the start press.
        type(R.id.id_edit2, "1");
        type(R.id.id_edit3, "2");
        type(R.id.id_edit4, "0");
        click(R.id.timelapse_pause);
        // The values of the three fields travel in the frames between 00 23 23 05 and 00 25 25 05,
        // and the slider ends in mode 3.
        awaitSent("00 24 24 05", "00 1E 1E 05", "00 23 23 05", "03 EA ED 05", "2A F9 23 05", "39 09 42 05", "00 25 25 05");
        assertEquals(3, slider.getMode());
        // The fields lock only once the page sees the run, so the test waits for that instead of
        // asserting at once.
        assertTrue(Host.waitFor(() -> !page.findViewById(R.id.id_edit2).isEnabled(), 5000));
        assertFalse(page.findViewById(R.id.id_edit3).isEnabled());
        // With 2 pictures the run reaches 100% within 10 s, and at the end the fields unlock
        // again.
        assertTrue(Host.waitFor(() -> text(R.id.id_percent).equals("100%"), 10000));
        assertEquals("2 pictures", text(R.id.id_num));
        assertTrue(page.findViewById(R.id.id_edit2).isEnabled());
    }

    /** The "invalid" toasts: each parameter out of range is refused, also from the start sequence's thread. */
    @Test
    public void parametersOutOfRangeAreRefusedWithAToast() throws Exception {
        open();
        // 101 is one above 100, so it is refused with the plain toast.
        page.slpSpeedClick(101);
        Host.run(100);
        assertEquals("Invalid number", ShadowToast.getTextOfLatestToast());
        // The picture interval and B-end calls are refused one above their limits, 5400 and 1800,
        // and then send nothing. 5400 and 0 are accepted and sent in call order, so they are the
        // last two commands.
        page.picintervalClick("5401");
        assertEquals("Invalid number(5401)", ShadowToast.getTextOfLatestToast());
        page.picintervalClick("5400");
        page.BDoorClick("1801");
        assertEquals("Invalid number(1801)", ShadowToast.getTextOfLatestToast());
        page.BDoorClick("0");
        awaitSent("40 10 50 05", "39 09 42 05");

        // An out-of-range total inside the start sequence: that sequence runs on a pool thread,
        // yet the toast still shows, the total's frame is left out and the slider keeps its total
        // of 100.
        type(R.id.id_edit3, "10001");
        click(R.id.timelapse_pause);
        awaitSent("00 24 24 05", "00 1E 1E 05", "00 23 23 05", "2B 02 2D 05", "39 09 42 05", "00 25 25 05");
        assertEquals("Invalid number(10001)", ShadowToast.getTextOfLatestToast());
        assertEquals(100, slider.getTotal());
    }

    /** timelapse_pauseClick: restart after edits, pause while running, resume without clearing. */
    @Test
    public void timelapseButtonRestartsPausesAndResumes() throws Exception {
        open();
        // The field is edited before the first press, so that press runs the full start sequence.
        type(R.id.id_edit3, "1000");
        click(R.id.timelapse_pause);
        awaitSent("00 24 24 05", "00 1E 1E 05", "00 23 23 05", "07 D0 D7 05", "2B 02 2D 05", "39 09 42 05", "00 25 25 05");
        Host.run(300);
        click(R.id.timelapse_pause);
        awaitSent("00 25 25 05", "00 10 10 05", "00 10 10 05");
        assertFalse(slider.isTimelapseRunning());
        Host.run(300);
        // The third press adds only 00 25 25 05, resuming without the setup frames of a restart.
        click(R.id.timelapse_pause);
        awaitSent("00 10 10 05", "00 10 10 05", "00 25 25 05");
        assertTrue(slider.isTimelapseRunning());
    }

    /** startstopClick: manual pause and resume in the last direction, repeat restarts the round trip, else pause. */
    @Test
    public void startStopFollowsTheReportedMotion() throws Exception {
        open();
        page.onStateTwo(Host.MAC, stateTwo(50, 0, 1, 1), "");
        click(R.id.video_ba_btn);
        click(R.id.video_start_btn);
        click(R.id.video_start_btn);
        click(R.id.wangfan_btn);
        click(R.id.video_start_btn);
        click(R.id.video_start_btn);
        page.onStateTwo(Host.MAC, stateTwo(50, 1, 0, 0), "");
        click(R.id.video_start_btn);
        page.onStateTwo(Host.MAC, stateTwo(50, 0, 0, 1), "");
        click(R.id.video_start_btn);
        awaitSent("00 1C 1C 05", "00 10 10 05", "00 1C 1C 05", "00 17 17 05", "00 10 10 05",
                "00 17 17 05", "00 10 10 05");
    }

    /** Each tab shows its controls and pauses the other mode's motion; the active tab does nothing. */
    @Test
    public void modeTabsSwitchAndPause() throws Exception {
        open();
        // The video tab is already showing, so the first click sends nothing. Switching to
        // timelapse sends one 00 10 10 05 and swaps which layouts are visible.
        click(R.id.videomode_btn);
        click(R.id.delayomode_btn);
        awaitSent("00 10 10 05");
        assertTrue(visible(R.id.layout1) && visible(R.id.layout5));
        assertFalse(visible(R.id.layout6) || visible(R.id.layout7) || visible(R.id.video_start_btn));

        click(R.id.timelapse_pause);
        awaitSent("00 25 25 05");
        // With a timelapse started, switching back to video appends 00 10 10 05 after the run's
        // last frame.
        click(R.id.videomode_btn);
        awaitSent("00 25 25 05", "00 10 10 05");
        assertTrue(visible(R.id.layout6) && visible(R.id.video_start_btn));
        assertFalse(visible(R.id.layout1));
    }

    /** Back clears a running timelapse, pauses and opens the points screen. */
    @Test
    public void backClearsPausesAndOpensLocate() throws Exception {
        open();
        // Back with nothing running sends 00 10 10 05 and starts LocateActivity.
        page.onBackPressed();
        awaitSent("00 10 10 05");
        assertEquals(LocateActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        click(R.id.timelapse_pause);
        awaitSent("00 25 25 05");
        Host.run(200);
        // With a timelapse running, Back adds 00 24 24 05 and 00 10 10 05 after the run's frames,
        // and the page stays open.
        page.onBackPressed();
        awaitSent("00 25 25 05", "00 24 24 05", "00 10 10 05");
        assertFalse(page.isFinishing());
    }

    /** EventBus code 1 connects to the message's MAC, 2 sets A, 3 sets B; a closed page no longer acts. */
    @Test
    public void eventBusCommandsReachTheSlider() throws Exception {
        open();
        // A first page is closed by a disconnect and destroyed, then a second one opens. The
        // single 00 18 18 05 shows that the destroyed page no longer reacts to events.
        BleUnity.getInstance(page).disConnectDevice();
        assertTrue(Host.waitFor(() -> page.isFinishing(), 3000));
        controller.pause().stop().destroy();
        open();
        EventBus.getDefault().post(new EventBusMessage(EventBusMessage.EVENT_LOCATE_A));
        EventBus.getDefault().post(new EventBusMessage(EventBusMessage.EVENT_LOCATE_B));
        awaitSent("00 18 18 05", "00 19 19 05");
        assertEquals(1, Collections.frequency(commands(), "00 18 18 05"));
        assertEquals(2, slider.getMode());

        // The connect event for the MAC already connected leaves 00 01 01 FF as the newest command
        // after the B frame.
        EventBus.getDefault().post(new EventBusMessage(EventBusMessage.EVENT_CONNECT_BLE, Host.MAC));
        awaitSent("00 19 19 05", "00 01 01 FF");
        BleUnity.getInstance(page).disConnectDevice();
        // After a disconnect, the same event connects again and reaches state 2.
        EventBus.getDefault().post(new EventBusMessage(EventBusMessage.EVENT_CONNECT_BLE, Host.MAC));
        assertTrue(Host.waitFor(() -> BleUnity.getInstance(page).getConnectState() == 2, 3000));
    }

    /** State frames with a wrong checksum or another device's number are ignored. */
    @Test
    public void stateFramesAreChecked() throws Exception {
        open();
        byte[] wrongSum = stateTwo(70, 0, 0, 0);
        // The fifth byte no longer equals the sum of the first four, so the frame must be ignored.
        wrongSum[4]++;
        page.onStateTwo(Host.MAC, wrongSum, "");
        byte[] otherDevice = stateTwo(70, 0, 0, 0);
        // Last byte 6 instead of 5, so the frame must be ignored as well.
        otherDevice[5] = 6;
        page.onStateTwo(Host.MAC, otherDevice, "");
        // The seventh byte must be the sum of the first six, 0+20+0+0+0+50 = 70, so 71 is refused
        // and the field stays at 10.
        page.onStateFour(Host.MAC, new byte[]{0, 20, 0, 0, 0, 50, 71, 5}, "");
        assertEquals("50", text(R.id.id_text_speed));
        assertEquals("10", text(R.id.id_edit2));
        page.onStateTwo(Host.MAC, stateTwo(70, 0, 0, 0), "");
        page.onStateFour(Host.MAC, new byte[]{0, 20, 0, 0, 0, 50, 70, 5}, "");
        assertEquals("70", text(R.id.id_text_speed));
        assertEquals("20", text(R.id.id_edit2));
        // no total pictures yet: 0%
        page.onStateFive(Host.MAC, new byte[]{0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 5}, "");
        assertEquals("0%", text(R.id.id_percent));
    }

    /** The upgrade file: the unit length picks A/B/C.bin; other lengths keep it; without device info C.bin. */
    @Test
    public void upgradeFileFollowsTheUnitLength() throws Exception {
        StandInSlider.clearAll();
        build();
        // 60 gives A.bin and 80 gives B.bin; 70 matches neither, so B.bin from the case before it
        // stays; 100 gives C.bin.
        String[][] cases = {{"60", "A.bin"}, {"80", "B.bin"}, {"70", "B.bin"}, {"100", "C.bin"}};
        for (String[] c : cases) {
            page.onDeviceInfoUpdate(Host.MAC, new Date(), "1.0.0", Integer.parseInt(c[0]));
            click(R.id.upgrade_btn);
            Intent intent = shadowOf(page).getNextStartedActivity();
            assertEquals(UpgradeActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(c[1], intent.getStringExtra("otaFile"));
            assertEquals("1.0.0", intent.getStringExtra("version"));
        }
        assertFalse(visible(R.id.upgrade_btn));

        // A fresh page that never got device info falls back to C.bin and version 0.0.0.
        build();
        click(R.id.upgrade_btn);
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals("C.bin", intent.getStringExtra("otaFile"));
        assertEquals("0.0.0", intent.getStringExtra("version"));
    }

    /** checkNewVersion compares segments as numbers; a longer cloud version or an empty current one is newer. */
    @Test
    public void checkNewVersionComparesSegments() throws Exception {
        StandInSlider.clearAll();
        build();
        // Private, so it is called by reflection with the current version first and the cloud
        // version second.
        Method check = MainPageActivity.class.getDeclaredMethod("checkNewVersion", String.class, String.class);
        check.setAccessible(true);
        assertTrue((Boolean) check.invoke(page, "0.0.0", "0.0.1"));
        assertFalse((Boolean) check.invoke(page, "0.1.0", "0.0.9"));
        // Compared as numbers 10 is greater than 9, even though "10" sorts before "9" as text.
        assertTrue((Boolean) check.invoke(page, "0.9.0", "0.10.0"));
        assertFalse((Boolean) check.invoke(page, "1.2.0", "1.2.0"));
        // The shared segments are equal, but the cloud version has one more segment, so it counts
        // as newer.
        assertTrue((Boolean) check.invoke(page, "1.2", "1.2.0"));
        assertTrue((Boolean) check.invoke(page, "", "0.0.1"));
        // A null cloud version is never reported as newer.
        assertFalse((Boolean) check.invoke(page, "1.0", null));
    }
}
