/*
 * Fetches the device's build information and saves it as four text lines in version.txt, in a Dump
 * subfolder of the shared Documents directory named by logFolder. send queues an empty command
 * under tag. onResponse decodes fixed-offset fields, writes the file through MediaStore above API
 * 29 or as a plain appending file otherwise, and then marks the command. A failed write is only
 * logged, so the command still ends as Success.
 */
package app.log.command;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import app.dump.DumpManager;
import app.test.stage.BaseStage;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class VersionInfoStage extends BaseStage {

    /**
     * Subfolder under the Dump folder that receives version.txt.
     */
    private String logFolder;

    public VersionInfoStage(DumpManager dumpManager, String logFolder) {
        super(dumpManager);
        this.raceId = 7688;
        this.raceType = 91;
        this.logFolder = logFolder;
    }

    @Override
    public void send() {
        Command command = new Command((byte) 90, raceId);
        PacketQueue.offer(command);
        commandMap.put(tag, command);
    }

    @Override
    public void onResponse(int id, byte[] cmd, byte s, int v) {
        Logger.d(tag, "RACE_GET_BUILD_VERSION_INFO resp status: " + s);
        Command command = commandMap.get(tag);
        PacketStatus status;

        if (s == 0) {
            // Response layout: CPU id at byte 7, after the status, a 16-byte CPU name from 8, a
            // 48-byte SDK version from 24, and a 48-byte build time from 72. cmd must hold at least
            // 120 bytes.
            byte cpuId = cmd[7];
            byte[] cpuNameByte = new byte[16];
            System.arraycopy(cmd, 8, cpuNameByte, 0, cpuNameByte.length);
            // Decoded with the platform default charset; zero padding survives here and is removed
            // by trim() when written, since trim drops characters up to space. E.g. "ABC" plus 13
            // zero bytes prints as ABC.
            String cpuName = new String(cpuNameByte);
            byte[] sdkVersionByte = new byte[48];
            System.arraycopy(cmd, 24, sdkVersionByte, 0, sdkVersionByte.length);
            String sdkVersionName = new String(sdkVersionByte);
            // The 48-byte buffer is reused for the build time at offset 72.
            Arrays.fill(sdkVersionByte, (byte) 0);
            System.arraycopy(cmd, 72, sdkVersionByte, 0, sdkVersionByte.length);
            String buildTime = new String(sdkVersionByte);

            try {
                // Above API 29 each response inserts a new MediaStore entry; at 29 and below
                // version.txt is opened in append mode, so repeated queries add further blocks of
                // lines to it.
                if (Build.VERSION.SDK_INT > 29) {
                    String managerFolderPath = Environment.DIRECTORY_DOCUMENTS + File.separator + "Acme" + File.separator + "Dump" + File.separator + logFolder;
                    ContentResolver resolver = device.context.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, "version.txt");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, managerFolderPath);
                    OutputStream append = resolver.openOutputStream(resolver.insert(MediaStore.Files.getContentUri("external"), values));
                    // cpuId is a signed byte, so 0x80 prints as -128.
                    append.write(("CPU ID: " + cpuId + "\n").getBytes());
                    append.write(("CPU name: " + cpuName.trim() + "\n").getBytes());
                    append.write(("SDK version: " + sdkVersionName.trim() + "\n").getBytes());
                    append.write(("Build time: " + buildTime.trim() + "\n").getBytes());
                    if (append != null) {
                        append.flush();
                        append.close();
                    }
                } else {
                    String managerFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + File.separator + "Acme" + File.separator + "Dump" + File.separator + logFolder + File.separator;
                    File file = new File(managerFolderPath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }

                    file = new File(managerFolderPath, "version.txt");
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    FileOutputStream fileWriter = new FileOutputStream(file, true);
                    fileWriter.write(("CPU ID: " + cpuId + "\n").getBytes());
                    fileWriter.write(("CPU name: " + cpuName.trim() + "\n").getBytes());
                    fileWriter.write(("SDK version: " + sdkVersionName.trim() + "\n").getBytes());
                    fileWriter.write(("Build time: " + buildTime.trim() + "\n").getBytes());
                    fileWriter.flush();
                    fileWriter.close();
                }
            } catch (IOException e) {
                Logger.d("StageGetBuildInfo", "create FileOutputStream fail");
                e.printStackTrace();
            }

            // Reached after a failed write too, since the catch above only logs.
            status = PacketStatus.Success;
        } else {
            // A non-zero status skips decoding and writing entirely.
            status = PacketStatus.Error;
        }
        command.setStatus(status);

    }
}
