/*
 * Writes one line per call as "timestamp tag: text", opening and closing the file each time. The
 * class-wide lock keeps lines from concurrent callers whole, and a failed write only logs a
 * warning under the same tag.
 */
package com.dranotor.reader2.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Appends log lines to reader.log in the temporary directory of the process. */
public class LogSaveFIle {
    private static final File FILE = new File(System.getProperty("java.io.tmpdir"), "reader.log");

    public static synchronized void writeLog(String tag, String text) {
        try (FileWriter w = new FileWriter(FILE, true)) {
            w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + tag + ": " + text + "\n");
        } catch (IOException e) {
            android.util.Log.w(tag, "log file not written: " + e.getMessage());
        }
    }
}
