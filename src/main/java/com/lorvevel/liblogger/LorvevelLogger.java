/*
 * A process-wide logger: every line goes to Logcat and then fans out to named printers, which can
 * be added or removed while logging goes on.
 */
package com.lorvevel.liblogger;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's logger: every line goes to android.util.Log and to each printer added by name.
 */
public class LorvevelLogger {
    /**
     * Eagerly created, so getInstance never returns null and needs no locking.
     */
    private static final LorvevelLogger INSTANCE = new LorvevelLogger();
    /**
     * Concurrent, so print can iterate while printers are added or removed.
     */
    private final Map<String, Printer> printers = new ConcurrentHashMap<>();

    public static LorvevelLogger getInstance() {
        return INSTANCE;
    }

    public void add(Printer printer) {
        // Adding a printer under a name already in use replaces the earlier entry.
        printers.put(printer.getPrinterName(), printer);
    }

    public void removePrinter(String name) {
        // Only a printer that is actually removed gets closed; an unknown name does nothing.
        Printer printer = printers.remove(name);
        if (printer != null) {
            printer.close();
        }
    }

    public void d(String tag, String msg) {
        Log.d(tag, msg);
        print("D", tag, msg);
    }

    public void d(String tag, byte[] data) {
        StringBuilder sb = new StringBuilder();
        // Each byte is written as two uppercase hex digits and a space: {0x0A, 0xFF} becomes "0A
        // FF " before the trim.
        for (byte b : data) {
            sb.append(String.format("%02X ", b & 0xFF));
        }
        d(tag, sb.toString().trim());
    }

    public void debug(String tag, String msg) {
        d(tag, msg);
    }

    public void i(String tag, String msg) {
        Log.i(tag, msg);
        print("I", tag, msg);
    }

    public void e(String tag, String msg) {
        Log.e(tag, msg);
        print("E", tag, msg);
    }

    public void e(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        // The whole stack trace goes out as one error line under the tag "Exception".
        e("Exception", sw.toString());
    }

    public void error(Throwable t) {
        e(t);
    }

    /**
     * Called after the Logcat write, so every printer gets the same level letter, tag and message.
     */
    private void print(String level, String tag, String msg) {
        for (Printer printer : printers.values()) {
            printer.print(level, tag, msg);
        }
    }

    /**
     * A destination for log lines, known to the logger by its name.
     */
    public interface Printer {
        String getPrinterName();

        void print(String level, String tag, String msg);

        void close();
    }

    /**
     * Appends each line, with its time, level and tag, to a log file.
     */
    public static class FilePrinter implements Printer {
        private final String name;
        private PrintWriter writer;

        public FilePrinter(String name, String path) throws IOException {
            this.name = name;
            // Opened in append mode with auto-flush, so each println reaches the file at once and
            // earlier logs are kept.
            this.writer = new PrintWriter(new FileWriter(path, true), true);
        }

        @Override
        public String getPrinterName() {
            return name;
        }

        @Override
        public synchronized void print(String level, String tag, String msg) {
            // After close, writer is null and lines are dropped silently.
            if (writer != null) {
                // A new formatter is made on each call, since SimpleDateFormat holds mutable
                // state.
                String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                writer.println(time + " " + level + "/" + tag + ": " + msg);
            }
        }

        @Override
        public synchronized void close() {
            if (writer != null) {
                writer.close();
                writer = null;
            }
        }
    }
}
