package com.seltevo.common;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Writes to android.util.Log, tagged with the owner's class name, and keeps the last lines of all
 * loggers in memory so they can be attached to a report (GetAllLogs).
 */
public class TukuLogger {
    private static final int MAX_LINES = 2000;
    private static final ArrayDeque<String> sLines = new ArrayDeque<>();
    private static final SimpleDateFormat sTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    private final String mTag;

    /**
     * The owner may be any object (an Activity, a Fragment, a task...); only its class is used.
     * Anonymous classes have no simple name, so the tag is then e.g. "ConradConnectLogic$1".
     */
    public TukuLogger(Object owner) {
        String name = owner == null ? "Tuku" : owner.getClass().getName();
        mTag = name.substring(name.lastIndexOf('.') + 1);
    }

    public void debug(String format, Object... args) {
        write(Log.DEBUG, "D", format(format, args));
    }

    public void info(String format, Object... args) {
        write(Log.INFO, "I", format(format, args));
    }

    public void warning(String format, Object... args) {
        write(Log.WARN, "W", format(format, args));
    }

    public void error(String format, Object... args) {
        write(Log.ERROR, "E", format(format, args));
    }

    public void error(Throwable t, String format, Object... args) {
        String message = format(format, args);
        Log.e(mTag, message, t);
        keep("E", message + "\n" + Log.getStackTraceString(t));
    }

    /**
     * The kept lines of every logger, oldest first, joined with newlines.
     */
    public static String GetAllLogs() {
        synchronized (sLines) {
            return String.join("\n", sLines);
        }
    }

    private void write(int priority, String level, String message) {
        Log.println(priority, mTag, message);
        keep(level, message);
    }

    private void keep(String level, String message) {
        synchronized (sLines) {
            sLines.addLast(sTimeFormat.format(new Date()) + " " + level + "/" + mTag + ": " + message);
            while (sLines.size() > MAX_LINES) {
                sLines.removeFirst();
            }
        }
    }

    /**
     * Formats only when arguments are given, so a plain message may contain '%'. A bad format
     * falls back to the raw text followed by the arguments.
     */
    private static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(Locale.US, String.valueOf(format), args);
        } catch (IllegalFormatException ex) {
            return format + " " + Arrays.toString(args);
        }
    }
}
