/*
 * Requests key 0xf2ea with a length of 0x64 through id 0x0a00. It reports to listeners, for the
 * agent role or the partner role when relay is set, whether the reply held a one-byte index. Only
 * a reply whose length field is zero, or a reply exactly nine bytes long, ends the stage; other
 * 0x0a00 replies leave it waiting.
 */
package app.mmi.stage2;

import app.sdk.core.callback.MmiHostCallback;
import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.device.DeviceRole2;

public class GetVaIndexStage extends BaseStage {
    public GetVaIndexStage(MmiHostCallback mgr) {
        super(mgr);
        commandId = 0x0a00;
        packetType = 0x5b;
    }

    @Override
    public void buildRequest() {
        byte[] keyid = HexUtils.shortToBytes((short)0xf2ea);
        byte[] lgth = HexUtils.shortToBytes((short)0x64);
        // The params are the key followed by the length, each in the byte order
        // HexUtils.shortToBytes produces.
        byte[] params = new byte[] {keyid[0], keyid[1], lgth[0], lgth[1]};
        Command cmd = new Command((byte)0x5a, 0x0a00, params);
        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] packet, byte statusId, int status) {
        logger.d(stageName, "MmiStageGetVaIndex " + (relay?"Relay":"") + " resp packet: " + HexUtils.toHexString(packet));

        switch (commandId) {
            case 0x0a00: {
                int nvkeyLength = HexUtils.bytesToShortBE(packet[7], packet[6]);
                // The length field sits at bytes 6 and 7 low byte first. A nine-byte reply with
                // length 1 carries the index at byte 8.
                if (nvkeyLength == 0 || packet.length == 9) {
                    logger.d(stageName, "MmiStageGetVaIndex " + (!relay?"":"Relay") + " nvkeyLength: " + nvkeyLength);
                    byte vaIndex;
                    if (nvkeyLength == 1) {
                        vaIndex = packet[8];
                        eventDispatcher.broadcastConfig((relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId(), true, vaIndex);
                    } else {
                        // Without a one-byte index, 0xff is reported with the flag false; for
                        // example, length 0, or a nine-byte reply whose length field is 2.
                        vaIndex = (byte)0xff;
                        eventDispatcher.broadcastConfig((relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId(), false, vaIndex);
                    }
                    // This relies on buildRequest having stored a command under stageName.
                    commandMap.get(stageName).setStatus(PacketStatus.Success);
                    this.completed = true;
                    this.retryCount = 0;
                }
            }
            break;
            default:
                break;
        }
    }
}
