/*
 * Drives the app's first screens end to end under Robolectric and records them as images and
 * console lines. A StandInSlider is placed at MAC. Every scan callback FindBleActivity registered
 * is fed its advertisement. Clicking the first list row yields an intent, which is used to build
 * MainPageActivity, and the test then polls that page until its values arrive. save needs a
 * laid-out view and text needs a TextView id, so both are used only after setup().
 */
package com.solvidex.sl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvidex.standin.StandInSlider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric, which plays the host: the stand-in slider is placed at a MAC,
 * the Bluetooth permissions are granted, FindBleActivity is launched, the slider's advertisement is
 * handed to the scan, the slider is tapped in the list and the main page it opens is launched.
 * Each screen is saved under target/screens/ and the main page's values are printed.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * MAC both places the slider and looks up the BluetoothDevice handed to the scan, so the scan
     * result and the placed slider match.
     */
    private static final String MAC = "C8:FD:19:00:00:05";
    private static final String NAME = "SL-Slider";

    @Test
    public void start() throws Exception {
        StandInSlider slider = StandInSlider.place(MAC, NAME);
        Context app = RuntimeEnvironment.getApplication();
        // The scan and connect permissions are granted before FindBleActivity is built, so its
        // checks during setup() already see them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);

        Activity find = Robolectric.buildActivity(FindBleActivity.class).setup().get();
        // Polls for up to 20000 until the selection dialog exists and is showing; select keeps
        // that dialog, so later dialogs do not replace it.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
        Dialog select = ShadowDialog.getLatestDialog();

        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        // The shadow device gets the slider's name, so its list row can show it.
        shadowOf(device).setName(slider.getName());
        // Each LE scan callback registered on the shadow adapter receives the device with RSSI -50
        // and the advertisement bytes; if none is registered, nothing is delivered.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -50, slider.advertisement());
        }
        Host.waitFor(() -> true, 20000);
        save(select.getWindow().getDecorView(), "1-select-dialog");

        // Clicking row 0 starts an activity that Robolectric records but does not launch, so the
        // intent is read back and MainPageActivity is built from it.
        shadowOf((ListView) select.findViewById(R.id.ls_2)).performItemClick(0);
        Intent next = shadowOf(find).getNextStartedActivity();
        MainPageActivity page = Robolectric.buildActivity(MainPageActivity.class, next).setup().get();
        // Whatever dialog is latest after MainPageActivity's setup is saved as the connecting
        // screen.
        save(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "2-connecting");
        // The page counts as loaded once the power text starts with "85" and the pictures field is
        // not empty.
        Host.waitFor(() -> text(page, R.id.id_power_text).startsWith("85") && text(page, R.id.id_edit3).length() > 0, 20000);
        save(page.getWindow().getDecorView(), "3-main-page");

        System.out.println("Main page of " + next.getStringExtra("name") + " (" + next.getStringExtra("mac") + ")");
        System.out.println("  battery:   " + text(page, R.id.id_power_text) + "| " + text(page, R.id.id_electric));
        System.out.println("  speed:     " + text(page, R.id.id_text_speed));
        // A visible layout6 prints video and any other visibility prints timelapse.
        System.out.println("  mode:      " + (page.findViewById(R.id.layout6).getVisibility() == View.VISIBLE ? "video" : "timelapse"));
        System.out.println("  interval:  " + text(page, R.id.id_edit2));
        System.out.println("  pictures:  " + text(page, R.id.id_edit3));
        System.out.println("  B-door:    " + text(page, R.id.id_edit4));
        System.out.println("  taken:     " + text(page, R.id.id_num) + " (" + text(page, R.id.id_percent) + ")");
        System.out.println("Screens saved in " + new File("target/screens").getAbsolutePath());
    }

    /**
     * Throws ClassCastException if the id is not a TextView and NullPointerException if the
     * activity has no view with that id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Draws the view into an ARGB bitmap of its own size and writes it as a PNG under
     * target/screens, replacing a file of the same name; a view with zero width or height makes
     * createBitmap throw, and the quality 100 has no effect on PNG.
     */
    private static void save(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The result of mkdirs is not checked, and a directory that already exists is fine.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
