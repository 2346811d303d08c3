package com.solvidex.sl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import com.solvidex.standin.StandInSlider;
import com.solvidex.utils.BleUnity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocateActivityTest {

    private StandInSlider slider;
    private BleUnity ble;
    private LocateActivity locate;

    @Before
    public void setUp() throws Exception {
        slider = Host.start();
        ble = BleUnity.getInstance(RuntimeEnvironment.getApplication());
        ble.connectDevice(Host.MAC);
        // Waits for state 2, then runs 100 ms more before the screen is built, so the screen opens
        // on a connected BleUnity.
        assertTrue(Host.waitFor(() -> ble.getConnectState() == 2, 3000));
        Host.run(100);
        locate = Robolectric.buildActivity(LocateActivity.class).setup().get();
    }

    private void click(int id) throws Exception {
        locate.findViewById(id).performClick();
        Host.run(150);
    }

    private String text(int id) {
        return ((TextView) locate.findViewById(id)).getText().toString();
    }

    /**
     * The last n frames received, in order; subList throws if fewer than n arrived.
     */
    private List<String> lastFrames(int n) {
        List<String> frames = Host.frames(slider);
        return frames.subList(frames.size() - n, frames.size());
    }

    /** The A and B jog toggles, A-end and B-end set the points, then Finish closes. */
    @Test
    public void jogThenSetBothEnds() throws Exception {
        // A first press of a toggle sends its own frame and relabels the button, and a second
        // press sends 00 10 10 FF and restores the label. Setting A then B leaves the slider in
        // mode 2.
        click(R.id.id_a);
        assertEquals("Pause", text(R.id.id_a));
        click(R.id.id_a);
        assertEquals("A", text(R.id.id_a));
        click(R.id.id_b);
        click(R.id.id_b);
        click(R.id.id_a_end);
        click(R.id.id_b_end);
        assertEquals(List.of("00 14 14 FF", "00 10 10 FF", "00 15 15 FF", "00 10 10 FF", "00 18 18 FF", "00 19 19 FF"), lastFrames(6));
        assertEquals(2, slider.getMode());
        click(R.id.id_finished);
        assertTrue(locate.isFinishing());
    }

    /** The toggles exclude each other; B-end needs A-end just before; Finish needs A-end then B-end last. */
    @Test
    public void orderRulesAreKept() throws Exception {
        // While A jogs, B is refused with a toast and sends nothing. A-end still goes through and
        // resets A's label, so B may then start, and A is refused in turn.
        click(R.id.id_a);
        click(R.id.id_b);
        assertEquals("A is moving, pause it first", ShadowToast.getTextOfLatestToast());
        click(R.id.id_a_end);
        assertEquals("A", text(R.id.id_a));
        click(R.id.id_b);
        click(R.id.id_a);
        assertEquals("B is moving, pause it first", ShadowToast.getTextOfLatestToast());
        click(R.id.id_b);
        assertEquals(List.of("00 14 14 FF", "00 18 18 FF", "00 15 15 FF", "00 10 10 FF"), lastFrames(4));

        // The first B-end follows the earlier A-end and is sent. The second has no A-end before
        // it, so it is refused with the toast and sends nothing, which leaves exactly one 00 19 19
        // FF overall.
        click(R.id.id_b_end);
        click(R.id.id_b_end);
        assertEquals("Set A end first, then B end", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Host.frames(slider).stream().filter("00 19 19 FF"::equals).count());
        // With A-end now the last end pressed, Finish is refused and the screen stays open. The
        // toast is reset first so the assertion sees the new one.
        click(R.id.id_a_end);
        ShadowToast.reset();
        click(R.id.id_finished);
        assertFalse(locate.isFinishing());
        assertEquals("Set A end first, then B end", ShadowToast.getTextOfLatestToast());
    }

    /** Disconnected, a command toasts and closes the screen; Back disconnects and closes. */
    @Test
    public void withoutConnectionTheScreenCloses() throws Exception {
        // Back on a connected screen disconnects (state 0) and finishes.
        locate.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(locate.isFinishing());
        assertEquals(0, ble.getConnectState());

        // A new screen with no connection: A-end toasts Disconnected, closes the screen, and the
        // slider's received count stays unchanged.
        locate = Robolectric.buildActivity(LocateActivity.class).setup().get();
        int sent = slider.getReceived().size();
        click(R.id.id_a_end);
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertTrue(locate.isFinishing());
        assertEquals(sent, slider.getReceived().size());
    }
}
