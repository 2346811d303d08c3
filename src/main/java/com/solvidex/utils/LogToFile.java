/*
 * Writes timestamped lines to one file per day in a Logs folder under the app's external files
 * directory, or under internal storage when there is none. init must run first; until then v, d,
 * i, w and e write nothing and only complain to Logcat. These five methods differ only in the
 * level letter they pass to writeToFile, while log goes to Logcat alone.
 */
package com.solvidex.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogToFile {

    private static boolean isSaveLog=false;
    public static boolean isIsSaveLog() {
                return isSaveLog;
             }

    public static void setIsSaveLog(boolean _isSaveLog) {
                isSaveLog = _isSaveLog;
             }

    private static String TAG="LogToFile";
    private static String logPath;
    /**
     * Must run before any file logging; the folder is only created on the first write.
     */
    public static void init(Context context) {
        logPath = getFilePath(context) + "/Logs";
    }

    /**
     * Prints at Logcat's error level whatever the message is, and writes nothing to the log file.
     */
    public static void log(String TAG2 , String str ) {
        Log.e(TAG2, str );
    }


    private static String getFilePath(Context context) {
        String dir = "";
        // Without external storage getExternalFilesDir gives null; the app's own files folder
        // takes its place.
        File external = context.getExternalFilesDir("/");
        dir += external != null ? external : context.getFilesDir();
        return dir;
    }

    /**
     * 日志写入文件的形式
     */
    private static final char VERBOSE = 'v';

    private static final char DEBUG = 'd';

    private static final char INFO = 'i';

    private static final char WARN = 'w';

    private static final char ERROR = 'e';

    /**
     * SimpleDateFormat is not thread-safe, so these shared instances are used only inside the
     * synchronized writeToFile.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
            Locale.US);

    private static SimpleDateFormat dateFormat2 = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.US);


    /**
     * Log.v
     */
    public static void v(String tag, String msg) {
        writeToFile(VERBOSE, tag, msg);
    }

    /**
     * Log.d
     */
    public static void d(String tag, String msg) {
        writeToFile(DEBUG, tag, msg);
    }

    /**
     * Log.i
     */
    public static void i(String tag, String msg) {
        writeToFile(INFO, tag, msg);
    }

    /**
     * Log.w
     */
    public static void w(String tag, String msg) {
        writeToFile(WARN, tag, msg);
    }

    /**
     * Log.e
     */
    public static void e(String tag, String msg) {
        writeToFile(ERROR, tag, msg);
    }

    /**
     * Synchronized so that concurrent calls write whole lines one at a time.
     */
    private static synchronized void writeToFile(char type, String tag, String msg) {
        if(logPath == null){
            Log.e(TAG, "logPath == null ，未初始化LogToFile");
            return;
        }
        // One file per calendar day: the name is log_ plus the yyyy-MM-dd date plus .log, so the
        // first line of a new day starts a new file.
        String fileName = logPath + "/log_" + dateFormat.format(new Date()) + ".log";
        // A line holds the date-time, the level letter, the tag and the message, separated by
        // spaces; for example, level i with tag Ble and message ok ends in "i Ble ok".
        String log = dateFormat2.format(new Date()) + " " + type + " " + tag + " " + msg + "\n";
        File fp = new File(logPath);

        if (!fp.exists()) {
            boolean result = fp.mkdirs();
            Log.e("mYLog", "result = " + result);
        }
        BufferedWriter writer = null;
        try {
            // Append mode keeps the earlier lines of the same day.
            FileOutputStream fos = new FileOutputStream(fileName, true);
            writer = new BufferedWriter(new OutputStreamWriter(fos));
            writer.write(log);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the writer flushes its buffer, so the line reaches the file only here.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
