/*
 * Sends three bytes given by the caller (op, sub, value) on id 0x2c01. It marks the queued command
 * Success or NotSend from the reply status. The reply handler checks neither the id nor the
 * payload, and it does not set completed or reset retryCount.
 */
package app.mmi.stage2;

import app.sdk.core.callback.MmiHostCallback;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import java.io.ByteArrayOutputStream;

public class FindMeStage extends BaseStage {
    private byte op = 0;
    private byte sub = 0;
    private byte value = 0;
    public FindMeStage(MmiHostCallback mgr, byte op, byte sub, byte value) {
        super(mgr);
        commandId = 0x2c01;
        packetType = 0x5b;
        this.op = op;
        this.sub = sub;
        this.value = value;
    }

    @Override
    public void buildRequest() {
        byte[] buffer;
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) keeps only the low eight bits, so each byte goes out as
        // given; for example, op -1 is written as 0xff.
        bao.write(op);
        bao.write(sub);
        bao.write(value);
        buffer = bao.toByteArray();
        Command cmd = new Command((byte)0x5a, commandId, buffer);
        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] packet, byte statusId, int status) {
        logger.d(stageName, "RACE_FIND_ME resp status: " + statusId);

        Command lastCmd = commandMap.get(stageName);
        lastCmd.setStatus(statusId == 0?PacketStatus.Success:PacketStatus.NotSend);
    }
}
