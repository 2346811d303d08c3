package com.solvidex.View;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** BatteryImageView, CircleProgress and SLProgress draw the documented pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsDrawTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Bitmap draw(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The battery bar is red up to 10, yellow up to 20, green above, and runs from x 7 to 7 + (w - 18) * level / 100. */
    @Test
    public void batteryFillColourAndLengthFollowLevel() {
        BatteryImageView view = new BatteryImageView(context);
        for (int[] c : new int[][]{{10, 0xfff0676e}, {20, 0xffecba37}, {21, 0xff6ed200}}) {
            view.setBatteryValue(c[0]);
            Bitmap b = draw(view, 118, 40);
            int end = 7 + (118 - 18) * c[0] / 100;
            String m = "level " + c[0];
            assertEquals(m, c[1], b.getPixel(7, 20));
            assertEquals(m, c[1], b.getPixel(end - 1, 20));
            assertEquals(m, 0, b.getPixel(end, 20));
        }
    }

    /** RGB of the middle of the tick at this angle (180 = top). */
    private static int tick(Bitmap b, int degrees) {
        int p = b.getPixel(100 + (int) Math.round(95 * Math.sin(Math.toRadians(degrees))),
                100 + (int) Math.round(95 * Math.cos(Math.toRadians(degrees))));
        assertTrue("no tick at " + degrees, Color.alpha(p) > 0);
        return p & 0xFFFFFF;
    }

    private static boolean isGrey(int rgb) {
        int r = Color.red(rgb);
        return Math.abs(r - 0x88) <= 4 && r == Color.green(rgb) && r == Color.blue(rgb);
    }

    /** At 25 % the ticks from the top clockwise (180 down to, not including, 90) are blue, the rest grey. */
    @Test
    public void circleProgressColoursTicksFromTopClockwise() {
        CircleProgress view = new CircleProgress(context);
        view.setProgressValue(25);
        Bitmap b = draw(view, 200, 200);
        assertEquals(Color.BLUE & 0xFFFFFF, tick(b, 180));
        assertEquals(Color.BLUE & 0xFFFFFF, tick(b, 120));
        assertTrue(isGrey(tick(b, 90)));
        assertTrue(isGrey(tick(b, -90)));
    }

    /** Touches are ignored until setClickable(true); the red start dot and grey end dot are drawn. */
    @Test
    public void slProgressIgnoresTouchUntilClickableAndDrawsDots() {
        SLProgress view = new SLProgress(context);
        Bitmap b = draw(view, 300, 100);
        assertEquals(0xffdc0026, b.getPixel(view.getPaddingLeft() + 10, 50));
        assertEquals(0xffcecece, b.getPixel(300 - view.getPaddingRight() - 10, 50));

        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 50, 0);
        assertFalse(view.onTouchEvent(down));
        assertEquals(0, view.getProgress());
        view.setClickable(true);
        assertTrue(view.onTouchEvent(down));
        assertTrue(view.getProgress() > 0);
    }
}
