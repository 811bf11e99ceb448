package app.mmi.stage;

import app.listener.MmiManager;
import app.core.link.host.packet.Command;

/**
 * Sends the same three-byte payload inside a 0x0D01 relay wrapper. Setting relay true reports the
 * status for PARTNER.
 */
public class MmiStageSetVaIndexRelay extends MmiStageSetVaIndex {
    public MmiStageSetVaIndexRelay(MmiManager manager, byte vaIndex) {
        super(manager, vaIndex);
        cmdId = 0x0D01;
        expectedRsp = 0x5D;
        this.vaIndex = vaIndex;

        innerCmdId = 0x0A01;
        innerExpectedRsp = 0x5B;

        relay = true;
    }

    @Override
    public void createPacket() {
        byte[] partnerFlag = {(byte) 0xEA, (byte) 0xF2, vaIndex};

        Command packet = new Command((byte)0x5A, innerCmdId, partnerFlag);
        Command cmd = wrapRelay(packet);

        PacketQueue.offer(cmd);
        commands.put(stageName, cmd);
    }
}
