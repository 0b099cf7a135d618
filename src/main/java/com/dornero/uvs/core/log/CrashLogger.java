package com.dornero.uvs.core.log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Each method prefixes the message with a one-letter level and the tag, e.g. logWarning("Net",
 * "timeout") records "W/Net timeout" as a Crashlytics log line.
 */
public class CrashLogger {
    public static void logInfo(String tag, String msg) {
        FirebaseCrashlytics.getInstance().log("I/" + tag + " " + msg);
    }

    public static void logError(String tag, String msg) {
        FirebaseCrashlytics.getInstance().log("E/" + tag + " " + msg);
    }

    public static void logDebug(String tag, String msg) {
        FirebaseCrashlytics.getInstance().log("D/" + tag + " " + msg);
    }

    public static void logWarning(String tag, String msg) {
        FirebaseCrashlytics.getInstance().log("W/" + tag + " " + msg);
    }

    public static void logNotice(String tag, String msg) {
        FirebaseCrashlytics.getInstance().log("N/" + tag + " " + msg);
    }

    public static void logVerbose(String tag, String msg) {
        FirebaseCrashlytics.getInstance().log("V/" + tag + " " + msg);
    }

    public static void logTrace(String tag, String msg) {
        FirebaseCrashlytics.getInstance().log("T/" + tag + " " + msg);
    }

    public static void logAssert(String tag, String msg) {
        FirebaseCrashlytics.getInstance().log("A/" + tag + " " + msg);
    }

    public static void logFatal(String tag, String msg) {
    }

    /**
     * Sends a non-fatal exception report instead of a log line.
     */
    public static void logException(Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public static void logExceptionWithTag(String tag, Exception e) {

    }
}
