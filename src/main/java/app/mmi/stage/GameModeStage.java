/*
 * Turns game mode on or off with command 0x1101, sending 0xA4 to enable or 0xA5 to disable,
 * followed by a zero byte. onResponse reads the device's status from byte 6 of the reply. Zero
 * logs the requested state and marks the request Success; any other value logs the opposite state
 * and leaves the request status unchanged.
 */
package app.mmi.stage;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.sdk.core.callback.MmiHostCallback;

import java.io.ByteArrayOutputStream;

public class GameModeStage extends MmiStage {

    /**
     * Fixed at construction; it decides both the request byte and the state reported back.
     */
    boolean gameModeOn;

    public GameModeStage(MmiHostCallback mMmiManager, boolean gameModeOn) {
        super(mMmiManager);

        this.gameModeOn = gameModeOn;
        commandId = 0x1101;
        packetType = 0x5B;
    }

    @Override
    public void buildRequest() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(gameModeOn?0xA4:0xA5);
        outputStream.write(0x00);
        byte[] params = outputStream.toByteArray();
        Command request = new Command((byte) 0x5A, commandId, params);
        packetQueue.offer(request);
        commandMap.put(stageName, request);
    }

    @Override
    public void onResponse(int packetId, byte[] packetBytes, byte source, int len) {
        int status = packetBytes[6];
        logger.d(stageName,"MmiStageSetGameMode resp status: " + source);
        Command resp = commandMap.get(stageName);

        if (status == 0) {
            listenerMgr.logGameMode(gameModeOn);
            resp.setStatus(PacketStatus.Success);
        }
        else {
            listenerMgr.logGameMode(!gameModeOn);
        }
    }
}
