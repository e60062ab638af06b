package com.dranotec.core;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the log to the console and to a file in the user's home directory, keeping the
 * messages at or above the set level (MAJOR < MINOR < VERBOSE).
 */
public final class Log {
    /** When set, the engine logs on every platform; on the desktop it always does. */
    public static boolean enabled = false;
    public static boolean debugEnabled = false;

    /** The most detailed level written. */
    public static LogLevel level = LogLevel.MINOR;

    /** The game's tag: the log file's name and the screenshots' prefix. */
    public static String tag = "game";

    private static PrintWriter out;
    private static String path = "";

    public static void init() {
        try {
            File file = new File(System.getProperty("user.home"), tag + ".log");
            path = file.getAbsolutePath();
            out = new PrintWriter(new FileWriter(file, false), true);
        } catch (Exception e) {
            out = null;
            System.err.println("Unable to open the log file: " + e);
        }
    }

    public static void close() {
        if (out != null) out.close();
        out = null;
    }

    public static String getPath() {
        return path;
    }

    public static void log(LogLevel l, String message) {
        if (l.ordinal() > level.ordinal()) return;
        String line = new SimpleDateFormat("HH:mm:ss").format(new Date()) + " [" + l + "] " + message;
        System.out.println(line);
        if (out != null) out.println(line);
    }

    public static void log(String message) {
        log(LogLevel.MAJOR, message);
    }

    public static void post(LogLevel l, String message) {
        log(l, message);
    }

    public static void print(String message) {
        log(LogLevel.MAJOR, message);
    }

    public static void info(String message) {
        log(LogLevel.MAJOR, message);
    }
}
