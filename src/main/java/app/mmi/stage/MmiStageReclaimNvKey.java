/*
 * Asks the device to reclaim a given NV key by sending command 0x0A03 with the key as payload.
 * Both constructors route through setup, and the second one also sets timeoutMs. buildRequest
 * sends through sendPacket, which queues the command and records it under stageName. A reply with
 * status 0 marks Success and sets result 0, and any other status marks NotSend.
 */
package app.mmi.stage;

import app.bytes.HexUtils;
import app.listener.MmiManager;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class MmiStageReclaimNvKey extends MmiStage {
    private short nvKey;

    /**
     *
     * @param manager       pointer to MmiManager
     * @param nvKey         NV key to reclaim
     */
    public MmiStageReclaimNvKey(MmiManager manager, short nvKey) {
        super(manager);
        setup(nvKey);
    }

    public MmiStageReclaimNvKey(MmiManager manager, short nvKey, int timeout) {
        super(manager);
        setup(nvKey);
        this.timeoutMs = timeout;
    }

    @Override
    public void buildRequest() {
        // The key is laid out as HexUtils.shortToBytes gives it.
        byte[] nvKey = HexUtils.shortToBytes(this.nvKey);

        Command cmd = new Command((byte)0x5A, 0x0A03);
        cmd.setPayload(nvKey);
        sendPacket(cmd);
    }

    @Override
    public void onResponse(int cmdId, byte[] payload, byte status, int parameters) {
        logger.d(stageName, "RACE_NVKEY_RECLAIM resp status: " + status);
        Command cmd = commandMap.get(stageName);

        // The result code is set only on success; on failure it is left as it was.
        if (status == 0x00) {
            cmd.setStatus(PacketStatus.Success);
            resultCode = 0;
        } else {
            cmd.setStatus(PacketStatus.NotSend);
        }
    }

    /**
     * Shared by both constructors so that the command id, packet type, key and twoWay flag are set
     * the same way in each.
     */
    void setup(short nvKey) {
        commandId = 0x0A03;
        packetType = 0x5B;
        this.nvKey = nvKey;
        twoWay = true;
    }

    /**
     * Protected, so subclasses can change how the command is queued. buildRequest relies on it to
     * store the command for onResponse.
     */
    protected void sendPacket(Command cmd) {
        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }
}
