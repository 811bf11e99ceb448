/*
 * Holds two first-in-first-out hand-off queues, one of raw byte arrays and one of strings.
 * Subclasses fill them through enqueueBytes and enqueueString, and consumers drain them through
 * pollBytes, pollString and stringCount. Each queue is guarded by synchronizing on the queue
 * object itself, so a size check and the poll that follows it happen as one step. Subclasses
 * supply the parsing lifecycle through the abstract start, feed, parse, writeEntry and stop
 * methods, and name themselves through getParserName.
 */
package app.dump;

import android.content.Context;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The Abstract class of LogParser.
 */
public abstract class AbstractLogParser {
    protected  LorvevelLogger logger = LorvevelLogger.getInstance();

    private BlockingQueue<byte[]> byteQueue = new LinkedBlockingQueue<>();
    private BlockingQueue<String> stringQueue = new LinkedBlockingQueue<>();


    /**
     * Returns false only when add throws; the exception message is then logged and the element is
     * not queued.
     */
    protected boolean enqueueBytes(byte[] data) {
        synchronized (byteQueue) {
            try {
                byteQueue.add(data);
            } catch (Exception e) {
                logger.e("AbstractLogParser", e.getMessage());
                return false;
            }
            return true;
        }
    }

    /**
     * Same contract as enqueueBytes, for the string queue.
     */
    protected boolean enqueueString(String data) {
        synchronized (stringQueue) {
            try {
                stringQueue.add(data);
            } catch (Exception e) {
                logger.e("AbstractLogParser", e.getMessage());
                return false;
            }
            return true;
        }
    }

    /**
     * Log type of log parsers.
     */
    public enum LogType{
        Mimidump,
        Offlinedump,
        Onlinedump,
        AncDump

    }

    /**
     * Start the parser.
     *
     */
    public abstract void start(Context context, String path, String filename);

    /**
     * Stop the parser.
     *
     */
    public abstract void stop();

    /**
     * Feed bytes to the parser.
     *
     * @param b bytes to parse
     */
    public abstract boolean feed(byte[] b);

    /**
     * Write a parsed-data entry.
     *
     * @param key key of the data entry
     * @param value value of the data entry
     */
    public  abstract void writeEntry(String key, String value);

    /**
     * Parsing the bytes.
     *
     * @param b bytes to parse
     */
    public abstract void parse(byte[] b);

    /**
     * Returns the oldest byte array, or null when the queue is empty or polling throws.
     */
    public byte[] pollBytes() {
        synchronized (byteQueue) {
            byte[] ret = null;
            try {
                if (byteQueue.size() > 0) {
                    ret = byteQueue.poll();
                }
            } catch (Exception e) {
                logger.e("AbstractLogParser", e.getMessage());
            }
            return ret;
        }
    }

    /**
     * Returns the oldest string, or an empty string when the queue is empty or polling throws, so
     * a queued empty string and an empty queue look the same to the caller.
     */
    public String pollString() {
        synchronized (stringQueue) {
            String ret = "";
            try {
                if (stringQueue.size() > 0) {
                    ret = stringQueue.poll();
                }
            } catch (Exception e) {
                logger.e("AbstractLogParser", e.getMessage());
            }
            return ret;
        }
    }

    public abstract String getParserName();

    public int stringCount() {
        synchronized (stringQueue) {
            return stringQueue.size();
        }
    }



}
