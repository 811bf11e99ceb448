/*
 * Saves a binary log dump to shared Documents storage and renames it from a header inside the
 * data. start opens the output: through MediaStore above API level 29, otherwise as a plain
 * appending file. feed enqueues a 256-byte block from each packet, parse writes whatever bytes it
 * receives, and stop flushes and closes the stream. writeEntry reads the first 256 bytes back to
 * build the final name.
 */
package gallator;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import app.bytes.HexUtils;
import app.dump.AbstractLogParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LogDumpParser extends AbstractLogParser {
    /**
     * Built by writeEntry and returned by getParserName. It stays null until writeEntry has
     * succeeded.
     */
    private String outputName;
    private File outputFile = null;
    private FileOutputStream outputStream = null;
    /**
     * Used only above API level 29; outputFile and outputStream serve older levels. Every method
     * branches on the same check, so each uses the fields that start set.
     */
    private Uri mediaUri = null;
    private OutputStream mediaStream;
    private Context context = null;
    /**
     * Header bytes 63-110 become the reason text and bytes 111-158 the time text, decoded with the
     * default charset. trim strips NUL padding at both ends because it removes every character up
     * to a space.
     */
    private String buildFileName(byte[] header, String fileName) {
        byte[] crashReason = new byte[48];
        byte[] timeStamp = new byte[48];

        System.arraycopy(header, 63, crashReason, 0, 48);
        System.arraycopy(header, 111, timeStamp, 0, 48);
        String crashReasonStr = new String(crashReason);
        String timeStampStr = new String(timeStamp);

        // Removing separators keeps the parts from adding folders to the name. The time text also
        // loses colons and spaces.
        crashReasonStr = crashReasonStr.replace("/", "");
        crashReasonStr = crashReasonStr.replace("\\", "");

        timeStampStr = timeStampStr.replace("/", "");
        timeStampStr = timeStampStr.replace(":", "");
        timeStampStr = timeStampStr.replace(" ", "");

        // fileName must contain a dot. Only the part before the first underscore and the part
        // between the first and second dot are kept, e.g. "log_1.bin" becomes
        // "log_<reason>_<time>.bin".
        String[] splitFileName = fileName.split( "_" );
        String[] splitSuffix = fileName.split( "\\." );

        fileName = splitFileName[0] + "_" + crashReasonStr.trim() + "_" + timeStampStr.trim() + "." +
                splitSuffix[1];

        return fileName;
    }

    @Override
    public void start(Context context, String deviceName, String name) {
        this.context = context;
        try {
            // API level 30 and up insert a MediaStore row with a relative path under Documents and
            // write through its stream. Older levels create the folder and file directly and
            // append to it.
            if (Build.VERSION.SDK_INT > 29) {
                String logDumpDir = Environment.DIRECTORY_DOCUMENTS
                        + File.separator + "Acme"
                        + File.separator + "Dump"
                        + File.separator + deviceName + File.separator;

                ContentResolver resolver = this.context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, logDumpDir);

                // An IOException here leaves the stream field null, so parse and stop then return
                // without writing.
                mediaUri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
                mediaStream = resolver.openOutputStream(mediaUri);
            } else {
                String logDumpDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                        + File.separator + "Acme"
                        + File.separator + "Dump"
                        + File.separator + deviceName + File.separator;

                File logFolder = new File(logDumpDir);

                // if folder is not exist, create it
                if (!logFolder.exists()) {
                    logFolder.mkdirs();
                }

                outputFile = new File(logDumpDir, name);

                if (!outputFile.exists()) {
                    outputFile.createNewFile();
                }

                // Append mode keeps existing bytes when the same name is reused.
                outputStream = new FileOutputStream(outputFile, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getParserName() {
        return this.outputName;
    }

    @Override
    public void parse(byte[] array) {
        try {
            // Uses the same API check as start, so bytes go to whichever stream start opened.
            if (Build.VERSION.SDK_INT > 29) {
                if( mediaStream == null ) {
                    return;
                }

                mediaStream.write(array);
            } else {
                if (outputStream == null) {
                    return;
                }

                outputStream.write(array);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("LogDumpParser","FileNotFoundException: "+e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("LogDumpParser","IOException 2: "+e.getMessage());
        }
    }

    @Override
    public boolean feed(byte[] array) {
        byte[] buf = new byte[256];
        // Copies a fixed 256 bytes from offset 14, so each packet must be at least 270 bytes long.
        System.arraycopy(array, 14, buf, 0, buf.length);
        this.enqueueBytes(buf);
        this.enqueueString(HexUtils.toHexString(buf));
        return true;
    }

    @Override
    public void writeEntry(String fileName, String deviceName) {
        if (Build.VERSION.SDK_INT > 29) {
            if (mediaUri == null) {
                return;
            }

            try {
                ContentResolver resolver = this.context.getContentResolver();

                // The first 256 bytes written hold the header that names the file, and they come
                // from the first block fed. The row is renamed by updating its display name.
                InputStream in = resolver.openInputStream(mediaUri);
                byte[] buffer = new byte[256];
                in.read(buffer);
                in.close();

                outputName = buildFileName(buffer, fileName);

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, outputName);

                this.context.getContentResolver().update(mediaUri, values, null, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if (outputFile == null) {
                return;
            }

            try {
                String logDumpDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                        + File.separator + "Acme"
                        + File.separator + "Dump"
                        + File.separator + deviceName + File.separator;

                // Older levels read the header from the file itself and move the file to the new
                // name in the same device folder.
                byte[] buffer = new byte[256];
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(outputFile));
                in.read(buffer,0, buffer.length);
                in.close();

                outputName = buildFileName(buffer, fileName);
                File newFileName = new File(logDumpDir, outputName);
                outputFile.renameTo(newFileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void stop(){
        try {
            if (Build.VERSION.SDK_INT > 29) {
                if (this.mediaStream == null) {
                    return;
                }
                // Flushing before close ends writing, so the bytes that writeEntry reads back are
                // in storage.
                this.mediaStream.flush();
                this.mediaStream.close();
            } else {
                if (this.outputStream == null) {
                    return;
                }
                this.outputStream.flush();
                this.outputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("LogDumpParser","FileNotFoundException: "+e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("LogDumpParser","IOException 2: "+e.getMessage());
        }
    }
}
