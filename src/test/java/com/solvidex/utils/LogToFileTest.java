/*
 * Checks that after LogToFile.init each of v, d, i, w and e appends one newline-terminated line to
 * the current day's log file under the app's external files directory, while log() writes nothing
 * there. The file is deleted before logging, so only this run's lines are read back.
 */
package com.solvidex.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** v/d/i/w/e append to a dated file after init. */
@RunWith(RobolectricTestRunner.class)
public class LogToFileTest {

    @Test
    public void eachLevelAppendsALineToTheDatedFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LogToFile.init(context);
        // Rebuilds the expected path as Logs/log_yyyy-MM-dd.log with today's date; Locale.US keeps
        // the date digits ASCII.
        File file = new File(context.getExternalFilesDir("/") + "/Logs/log_"
                + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".log");
        // Deleted after init so that text left from earlier runs cannot satisfy the checks.
        file.delete();

        LogToFile.v("T", "one");
        LogToFile.d("T", "two");
        LogToFile.i("T", "three");
        LogToFile.w("T", "four");
        LogToFile.e("T", "five");
        LogToFile.log("T", "logcat only");

        String text = new String(Files.readAllBytes(file.toPath()));
        // Matching starts at the space before the level letter, so whatever precedes it on the
        // line is not checked.
        for (String line : new String[]{" v T one", " d T two", " i T three", " w T four", " e T five"}) {
            assertTrue(line, text.contains(line + "\n"));
        }
        assertFalse(text.contains("logcat only"));
    }
}
