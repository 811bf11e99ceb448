/*
 * Splits a stream of voice dump packets into two raw PCM files. start fixes the folder and a
 * shared timestamp, and feed needs it to run first. feed opens both files on the first packet,
 * checks each 8-bit sequence number, pads any gap with filler frames and enqueues the PCM payload.
 * parse writes the first half of a block to the main-mic file and the second half to the reference
 * file.
 */
package dump;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import app.bytes.HexUtils;
import app.dump.AbstractLogParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AncDumpParser extends AbstractLogParser {
    private     File          mainMicFile  = null;
    private     FileOutputStream mainMicStream = null;
    private     File      refFile = null;
    private     FileOutputStream refStream = null;
    /**
     * Sequence number expected on the next packet; it counts 0 to 255 and wraps to 0.
     */
    private     int			   frameIndex = 0;

    private String filePrefix;
    private String timestamp;
    private String dumpDir;

    @Override
    public String getParserName() {
        return null;
    }

    @Override
    public void parse(byte[] array) {
        // Nothing is written until feed has opened both streams.
        if( mainMicStream == null ) {
            return;
        }
        if( refStream == null ) {
            return;
        }

        // Each half is length/2 bytes, so an odd length drops its last byte.
        byte[] bytesRefMic = new byte[ array.length / 2 ];
        byte[] bytesMainMic = new byte[array.length / 2];
        System.arraycopy(array, 0, bytesMainMic, 0, bytesMainMic.length);
        System.arraycopy(array, bytesMainMic.length, bytesRefMic, 0, bytesRefMic.length);

        try {
            this.mainMicStream.write(bytesMainMic);
            this.refStream.write(bytesRefMic);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("AncDumpParser","FileNotFoundException: "+e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("AncDumpParser","IOException 2: "+e.getMessage());
        }
    }

    @Override
    public void start( Context context, String deviceName, String name ){
        filePrefix = name;
        // Set once here so both files of one session share the same suffix.
        timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
        dumpDir =       Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                + File.separator + "Acme"
                + File.separator + "Dump"
                + File.separator + deviceName;

        File dumpDirFile = new File(dumpDir);
        if( !dumpDirFile.exists() ) {
            dumpDirFile.mkdirs();
        }
    }

    @Override
    public boolean feed( byte[] array ) {
        int voice_dump_seq_number = array[7] & 0xFF;
        byte voice_dump_ch_number = array[8];
        byte[] voice_dump_ch_pcm_length = {array[9], array[10], array[11], array[12]};
        int voice_dump_sample_format = array[13] & 0xFF;

        // Files open in append mode on the first packet only. The reference file name depends on
        // the sample format byte, 0x03 or 0x05.
        if ( mainMicFile == null ) {
            mainMicFile = new File( dumpDir, filePrefix + "_MainMic_" + timestamp + ".pcm");

            try {
                mainMicStream = new FileOutputStream(mainMicFile, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if ( refFile == null ) {
            if (voice_dump_sample_format == 0x03) {
                refFile = new File(dumpDir, filePrefix + "_RefMic_" + timestamp + ".pcm");
            }
            if (voice_dump_sample_format == 0x05) {
                refFile = new File(dumpDir, filePrefix + "_EchoRef_" + timestamp + ".pcm");
            }

            try {
                refStream = new FileOutputStream(refFile, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Frame size is the little-endian length in bytes 9-12, times the channel count, times 2.
        // For example, 160 on 2 channels gives 640 bytes.
        int pcmLength = HexUtils.bytesToIntLE(voice_dump_ch_pcm_length) * voice_dump_ch_number *2;
        byte[] bytes = new byte[pcmLength];
        if ( this.frameIndex != voice_dump_seq_number ){
            int diff = 0;
            // Gaps are counted modulo 256. Expected 254 with received 2 gives 0x100-254+2 = 4
            // missing frames (254, 255, 0, 1).
            if ( this.frameIndex > voice_dump_seq_number ){
                diff = 0x100 - this.frameIndex + voice_dump_seq_number;
            }else {
                diff = voice_dump_seq_number - this.frameIndex;
            }
            // pad each missing frame with 0x7FFF samples
            for( int i = 0; i < diff; i++ ){
                // Filler frames have the real frame's length. frameIndex advances once per frame,
                // so it equals the received sequence number when the loop ends.
                for( int j = 0; j < bytes.length; j+=2 ){
                    bytes[j] = -1;
                    bytes[j+1] = 0x7f;
                }
                this.frameIndex = this.frameIndex + 1;
                if( this.frameIndex > 0xff ){
                    this.frameIndex = 0;
                }
                this.enqueueBytes(bytes);
                this.enqueueString(HexUtils.toHexString(bytes));
            }
            // The real payload goes into a new array, not the one just enqueued as filler.
            bytes = new byte[pcmLength];
        }
        // PCM data starts at byte 14, after the header fields read above, so a packet must hold at
        // least 14 + pcmLength bytes.
        System.arraycopy(array, 14, bytes, 0, bytes.length);
        this.frameIndex = this.frameIndex + 1;
        if( this.frameIndex > 0xff ){
            this.frameIndex = 0;
        }
        this.enqueueBytes(bytes);
        this.enqueueString(HexUtils.toHexString(bytes));
        return true;
    }

    @Override
    public void writeEntry(String fileName, String deviceName) {

    }

    @Override
    public void stop() {

    }
}
