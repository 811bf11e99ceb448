/*
 * Saves log frames to a file in a Dump subfolder of the shared Documents directory, and turns the
 * text of frames marked 0x10 0x0F into printable strings. start opens the output, through
 * MediaStore on API 29 and later or as an appending file below that. parse writes raw bytes to it,
 * and stop flushes and closes it. Until start succeeds both streams are null, so parse and stop do
 * nothing. feed checks each frame's length, queues every well-formed frame with enqueueBytes, and
 * sends only the marked ones through writeData, which queues their text with enqueueString.
 */
package app.log.command;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.bytes.HexUtils;
import app.dump.AbstractLogParser;

/**
 * Writes the log frames it is fed to a file under Documents/Acme/Dump/logFolder, and gives the
 * text of each online log frame (0x0F10) as a printable line.
 */
public class LogFileWriter extends AbstractLogParser {

    /**
     * Bytes skipped at the front of each event payload before its text in writeData.
     */
    private int headerLength = 10;
    /**
     * Set only on API levels below 29, where the log is a plain file.
     */
    private File file;

    /**
     * Used on API 29 and later; fileOutputStream is used below that. parse and stop pick the same
     * one by testing SDK_INT the way start does.
     */
    private OutputStream outputStream;
    private FileOutputStream fileOutputStream = null;

    public LogFileWriter() {
        file = null;
    }

    @Override
    public String getParserName() {
        return null;
    }

    @Override
    public void start(Context context, String logFolder, String logFileName) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                String managerFolderPath = Environment.DIRECTORY_DOCUMENTS + File.separator + "Acme" + File.separator + "Dump" + File.separator + logFolder + File.separator;
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, logFileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, managerFolderPath);
                // Each call inserts a new MediaStore entry, so a restart makes a new file rather
                // than appending.
                this.outputStream = resolver.openOutputStream(resolver.insert(MediaStore.Files.getContentUri("external"), values));
            } else {
                String managerFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + File.separator + "Acme" + File.separator + "Dump" + File.separator + logFolder + File.separator;
                File file = new File(managerFolderPath);
                if (!file.exists()) {
                    file.mkdirs();
                }

                file = new File(managerFolderPath, logFileName);
                this.file = file;

                if (!file.exists()) {
                    file.createNewFile();
                }
                // Opened in append mode, so a restart with the same file name adds to the existing
                // file.
                this.fileOutputStream = new FileOutputStream(file, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean feed(byte[] bytes) {
        if (bytes == null || bytes.length < 6) {
            return false;
        }

        // The length field in bytes 2 and 3 is 2 more than the event data, which starts at byte 6;
        // e.g. a field of 12 gives 10 data bytes and needs a 16-byte frame.
        int eventDataLen = HexUtils.bytesToIntBE(bytes[3], bytes[2]) - 2;
        if (eventDataLen < 0 || bytes.length < 6 + eventDataLen) {
            return false;
        }
        byte[] eventData = new byte[eventDataLen];
        System.arraycopy(bytes, 6, eventData, 0, eventDataLen);

        // Every well-formed frame is queued here, before the type check, whether or not its text
        // is extracted.
        enqueueBytes(bytes);
        if (bytes[4] != (byte) 0x10 || bytes[5] != (byte) 0x0f) {
            return true;
        }
        writeData(eventData);

        return true;
    }

    @Override
    public void writeEntry(String tag, String message) {

    }

    @Override
    public void parse(byte[] data) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                if (outputStream == null) {
                    return;
                }
                this.outputStream.write(data);
            } else {
                if (fileOutputStream == null) {
                    return;
                }
                this.fileOutputStream.write(data);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("OnlineLogParser", "FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("OnlineLogParser", "IOException 2: " + e.getMessage());
        }
    }

    @Override
    public void stop() {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                if (outputStream == null) {
                    return;
                }
                this.outputStream.flush();
                this.outputStream.close();
            } else {
                if (fileOutputStream == null) {
                    return;
                }
                this.fileOutputStream.flush();
                this.fileOutputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("OnlineLogParser", "FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("OnlineLogParser", "IOException 2: " + e.getMessage());
        }
    }

    public synchronized void writeData(byte[] data) {
        byte[] realData = null;
        // E.g. 25 bytes of event data yield 15 bytes of text; fewer than 10 yield nothing.
        int realDataLength = data.length - headerLength;
        if (realDataLength < 0) {
            return;
        }
        realData = new byte[realDataLength];
        System.arraycopy(data, headerLength, realData, 0, realData.length);
        enqueueString(HexUtils.toPrintableString(realData));
    }
}
