package com.solvidex.sl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvidex.standin.StandInSlider;
import com.solvidex.utils.FileStorageHelper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    private StandInSlider slider;
    private UpgradeActivity upgrade;

    @Before
    public void setUp() throws Exception {
        slider = Host.start();
    }

    /** Opens the main page on the slider, then the upgrade screen it starts with the given file. */
    private void open(String otaFile) throws Exception {
        Intent intent = new Intent().putExtra("mac", Host.MAC).putExtra("name", Host.NAME);
        MainPageActivity page = Robolectric.buildActivity(MainPageActivity.class, intent).setup().get();
        TextView power = page.findViewById(R.id.id_power_text);
        assertTrue(Host.waitFor(() -> power.getText().toString().startsWith("85"), 15000));
        page.findViewById(R.id.upgrade_btn).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals("C.bin", next.getStringExtra("otaFile"));
        if (otaFile != null) {
            next.putExtra("otaFile", otaFile);
        }
        Host.run(1000);
        upgrade = Robolectric.buildActivity(UpgradeActivity.class, next).setup().get();
        ((ViewGroup) upgrade.findViewById(R.id.newversion_layout)).getChildAt(1).performClick();
    }

    private boolean visible(int id) {
        return upgrade.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Sends the upgrade command and the file over YModem with progress, then shows success. */
    @Test
    public void upgradeSendsTheFirmware() throws Exception {
        open(null);
        assertTrue(visible(R.id.upgradeing_layout));
        assertTrue(Host.waitFor(() -> visible(R.id.success_layout), 30000));
        try (InputStream in = upgrade.getAssets().open("otafile/C.bin")) {
            assertArrayEquals(in.readAllBytes(), slider.getFirmware());
        }
        assertTrue(Host.frames(slider).contains("00 3C 3C 05"));
        assertEquals("57%", ((TextView) upgrade.findViewById(R.id.progress_text)).getText().toString());
        assertTrue(!visible(R.id.upgradeing_layout) && !visible(R.id.newversion_layout));
    }

    /** A missing file shows the fail layout and sends no firmware; read() never waits for the device. */
    @Test
    public void missingFileShowsTheFailLayout() throws Exception {
        open("D.bin");
        assertTrue(visible(R.id.fail_layout));
        assertTrue(!visible(R.id.newversion_layout) && !visible(R.id.lastversion_layout));
        Host.run(500);
        assertEquals(null, slider.getFirmware());
        // once the device's answers are read, read() answers at once, so Modem's timers can run out
        CompletableFuture.supplyAsync(() -> {
            while (upgrade.read().length > 0) { }
            return true;
        }).get(2, TimeUnit.SECONDS);
    }

    /** The OTA files' copy also takes one file named by its nested path. */
    @Test
    public void assetsCopyOneFileByItsNestedPath() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File single = new File(app.getFilesDir(), "single");
        FileStorageHelper.copyFilesFromAssets(app, "otafile/B.bin", single.getPath());
        try (InputStream in = app.getAssets().open("otafile/B.bin")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(single, "B.bin").toPath()));
        }
    }
}
