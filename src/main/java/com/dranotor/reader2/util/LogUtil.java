/*
 * Sends log calls to Android's Log and, separately, to LogSaveFIle.writeLog, each gated by its own
 * static flag. Every level method (v, d, i, w, e) checks isDebug and then writeFile, so a message
 * can reach both, one or neither. The overloads with a Throwable pass it only to Log; the file
 * call gets the tag and text alone.
 */
package com.dranotor.reader2.util;

import android.util.Log;

public class LogUtil {

    /**
     * Public and volatile, so a change made directly or through setDebug on one thread is seen by
     * logging calls on other threads; false by default, so nothing reaches Log until enabled.
     */
    public static volatile boolean isDebug = false;
    /**
     * Same visibility rule as isDebug; while false, no call reaches LogSaveFIle.
     */
    public static volatile boolean writeFile = false;

    public static boolean isDebug() {
        return isDebug;
    }

    public static void setDebug(boolean isDebug) {
        LogUtil.isDebug = isDebug;
    }

    public static boolean isWriteFile() {
        return writeFile;
    }

    public static void setWriteFile(boolean writeFile) {
        LogUtil.writeFile = writeFile;
    }

    public static void v(String TAG, String text) {
        if (isDebug) {
            Log.v(TAG, text);
        }
        if (writeFile) {
            LogSaveFIle.writeLog(TAG, text);
        }
    }

    /**
     * The stack trace of tr shows up only in Log output, and only while isDebug is set.
     */
    public static void v(String TAG, String text, Throwable tr) {
        if (isDebug) {
            Log.v(TAG, text, tr);
        }
        if (writeFile) {
            LogSaveFIle.writeLog(TAG, text);
        }
    }

    public static void d(String TAG, String text) {
        if (isDebug) {
            Log.d(TAG, text);
        }
        if (writeFile) {
            LogSaveFIle.writeLog(TAG, text);
        }
    }

    public static void d(String TAG, String text, Throwable tr) {
        if (isDebug) {
            Log.d(TAG, text, tr);
        }
        if (writeFile) {
            LogSaveFIle.writeLog(TAG, text);
        }
    }

    public static void i(String TAG, String text) {
        if (isDebug) {
            Log.i(TAG, text);
        }
        if (writeFile) {
            LogSaveFIle.writeLog(TAG, text);
        }
    }

    public static void i(String TAG, String text, Throwable tr) {
        if (isDebug) {
            Log.i(TAG, text, tr);
        }
        if (writeFile) {
            LogSaveFIle.writeLog(TAG, text);
        }
    }

    public static void w(String TAG, String text) {
        if (isDebug) {
            Log.w(TAG, text);
        }
        if (writeFile) {
            LogSaveFIle.writeLog(TAG, text);
        }
    }

    public static void w(String TAG, String text, Throwable tr) {
        if (isDebug) {
            Log.w(TAG, text, tr);
        }
        if (writeFile) {
            LogSaveFIle.writeLog(TAG, text);
        }
    }

    public static void e(String TAG, String text) {
        if (isDebug) {
            Log.e(TAG, text);
        }
        if (writeFile) {
            LogSaveFIle.writeLog(TAG, text);
        }
    }

    public static void e(String TAG, String text, Throwable tr) {
        if (isDebug) {
            Log.e(TAG, text, tr);
        }
        if (writeFile) {
            LogSaveFIle.writeLog(TAG, text);
        }
    }
}
