/*
 * Static file logger under the external-storage directory given by name, in its Logs folder.
 * createNewLog must run after name is set and before writeLog or writeLogTimes, because it builds
 * the shared formatters and the daily file. Before that, writes hit a null formatter or file and
 * are dropped silently. Per-track files receive HTML table rows, and helpers list, age out or
 * clear the log files.
 */
package pl.draterel.store_logger.common;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MMLogManager {

    /**
     * Directory under the external storage root; read by every method that builds a path.
     */
    public static String name;
    public static File mainDir;

    private static File file;
    private static SimpleDateFormat timeFormatter, timeFormatter2;

    /**
     * Without the storage permission nothing is created, and later writes fail silently.
     */
    public static void createNewLog(Context context) {
        if (!Utils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            printLog("No WRITE_EXTERNAL_STORAGE permission");
            return;
        }

        createFile();
    }

    /**
     * mkdir creates one level only, so the app directory is made before Logs.
     */
    private static void createFile() {
        timeFormatter = new SimpleDateFormat("yyyy-MM-dd");
        timeFormatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

        try {
            File dir = new File(Environment.getExternalStorageDirectory(), name);
            if (!dir.exists()) {
                dir.mkdir();
            }

            mainDir = new File(Environment.getExternalStorageDirectory(), name + "/Logs");
            if (!mainDir.exists()) {
                mainDir.mkdir();
            }

            // One file per calendar day; a second call on the same day appends to the same file.
            file = new File(mainDir, "log_" + timeFormatter.format(new Date()) + ".log");
            writeLog("[DEVICE_INFO] " + Build.VERSION.RELEASE+ ", " + Build.VERSION.SDK_INT + ", " + Build.DEVICE + ", " + Build.MODEL + ", " + Build.PRODUCT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the file in append mode on every call; any failure is ignored and the message is lost.
     */
    public static void writeLog(String msg) {
        printLog(msg);

        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file, true);
            output.write((timeFormatter2.format(System.currentTimeMillis()) + "    " + msg + "\n").getBytes());
            output.flush();
        } catch (Exception ignored) {

        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Appends an HTML table row to the track's file; each of the three values above 200 is
     * coloured red, so time 250 and plotTime 120 give red and black.
     */
    public static void writeLogTimes(int track, int time, int plotTime, int getTime) {
        try {
            File file = new File(mainDir, "log_" + track + ".log");
            String notatka = String.format("<tr><td>%s</td><td style=\"color:%s\">%d</td><td style=\"color:%s\">%d</td><td style=\"color:%s\">%d</td></tr>", timeFormatter2.format(System.currentTimeMillis()), time > 200 ? "red" : "black", time, plotTime > 200 ? "red" : "black", plotTime, getTime > 200 ? "red" : "black", getTime);

            try (FileOutputStream output = new FileOutputStream(file, true)) {
                output.write((notatka + "\n").getBytes());
                output.flush();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Same per-track file as above, with a timestamp cell and one free-text cell.
     */
    public static void writeLogTimes(int track, String s) {
        try {
            File file = new File(mainDir, "log_" + track + ".log");
            String notatka = String.format("<tr><td>%s</td><td>%s</td></tr>", timeFormatter2.format(System.currentTimeMillis()), s);

            try (FileOutputStream output = new FileOutputStream(file, true)) {
                output.write((notatka + "\n").getBytes());
                output.flush();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * The long literals keep the product out of int range: dys 30 gives 2592000000 ms. Files
     * modified at or before that cutoff are deleted.
     */
    public static void clearLogsOlderThan(int dys) {
        File dir = new File(Environment.getExternalStorageDirectory(), name + "/Logs/");
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }

            for (File file : files) {
                if (file.lastModified() <= System.currentTimeMillis() - (dys * 24L * 60L * 60L * 1000L)) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Deletes every entry directly inside Logs, whatever its age.
     */
    public static void clearLogs() {
        File dir = new File(Environment.getExternalStorageDirectory(), name + "/Logs/");
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }

            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Returns null when Logs is missing or cannot be listed.
     */
    public static File[] getFiles() {
        File dir = new File(Environment.getExternalStorageDirectory(), name + "/Logs/");
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files == null)
                return null;
            else
                return files;
        }

        return null;
    }

    // console logging is disabled
    public static void printLog(String content) {
    }
}
