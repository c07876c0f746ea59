/*
 * Stand-in for the HyperLog library (com.hypertrack.hyperlog), which no reachable registry serves.
 * It has only the members that the app calls: each line goes to Logcat and, once initialize has
 * named the app, into the app's own log store, a file in its files folder, from which
 * getDeviceLogsInFile copies the lines into a file to send.
 */
package com.hypertrack.hyperlog;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class HyperLog {

    private static File store;
    private static int logLevel = Log.WARN;

    public static void initialize(Context context) {
        store = new File(context.getFilesDir(), "hyperlog.log");
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void d(String tag, String message) {
        log(Log.DEBUG, "D", tag, message);
    }

    public static void i(String tag, String message) {
        log(Log.INFO, "I", tag, message);
    }

    public static void e(String tag, String message) {
        log(Log.ERROR, "E", tag, message);
    }

    public static void exception(String tag, Exception e) {
        log(Log.ERROR, "E", tag, Log.getStackTraceString(e));
    }

    /** A copy of the logged lines, in a file of its own; the app passes false and keeps its store. */
    public static File getDeviceLogsInFile(Context context, boolean deleteLogs) {
        File file = new File(context.getCacheDir(), "device_logs.txt");
        try {
            if (store == null || !store.exists()) {
                Files.write(file.toPath(), new byte[0]);
            } else {
                Files.copy(store.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            Log.e("HyperLog", "Cannot write " + file, e);
        }
        return file;
    }

    private static void log(int level, String letter, String tag, String message) {
        if (level < logLevel) {
            return;
        }
        String text = String.valueOf(message);
        Log.println(level, tag, text);
        if (store != null) {
            try (FileWriter writer = new FileWriter(store, true)) {
                writer.write(System.currentTimeMillis() + " " + letter + "/" + tag + ": " + text + "\n");
            } catch (IOException e) {
                Log.e("HyperLog", "Cannot write " + store, e);
            }
        }
    }
}
