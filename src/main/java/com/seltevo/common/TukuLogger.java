package com.seltevo.common;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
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
     */
    public TukuLogger(Object owner) {
        mTag = owner == null ? "Tuku" : tagOf(owner.getClass());
    }

    public void debug(String format, Object... args) {
        String message = format(format, args);
        Log.d(mTag, message);
        keep("D", message);
    }

    public void info(String format, Object... args) {
        String message = format(format, args);
        Log.i(mTag, message);
        keep("I", message);
    }

    public void warning(String format, Object... args) {
        String message = format(format, args);
        Log.w(mTag, message);
        keep("W", message);
    }

    public void error(String format, Object... args) {
        String message = format(format, args);
        Log.e(mTag, message);
        keep("E", message);
    }

    public void error(Throwable t, String format, Object... args) {
        String message = format(format, args);
        Log.e(mTag, message, t);
        keep("E", t == null ? message : message + "\n" + stackTrace(t));
    }

    /**
     * The kept lines of every logger, oldest first, joined with newlines.
     */
    public static String GetAllLogs() {
        synchronized (sLines) {
            StringBuilder sb = new StringBuilder();
            for (String line : sLines) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(line);
            }
            return sb.toString();
        }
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

    private static String tagOf(Class<?> ownerClass) {
        String name = ownerClass.getSimpleName();
        if (name.isEmpty()) {
            // Anonymous classes have no simple name: use e.g. "ConradConnectLogic$1".
            name = ownerClass.getName().substring(ownerClass.getName().lastIndexOf('.') + 1);
        }
        return name;
    }

    private static String stackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString().trim();
    }
}
