/*
 * Turns the mini dump setting under NV id 0xF061 on or off. send needs the key data that
 * GallatorStatusQuery1562 cached on the device, so that query must succeed first. It sets or
 * clears bit 3 in the first four key bytes and queues the NV id followed by the key data.
 * onResponse accepts the reply only when the echoed id matches.
 */
package gallator;

import app.dump.DumpManager;
import app.test.stage.BaseStage;

import app.bytes.HexUtils;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class GallatorStatusSet1562 extends BaseStage {
    String tag = "StageSetMinidumpStatus1562";
    /**
     * Goes out as the first two parameter bytes and must match the id the device echoes back.
     */
    protected int nvId = 0xF061;
    private DumpManager device;
    private byte enable;

    public GallatorStatusSet1562(DumpManager device, byte enable){
        super(device);

        this.raceId = 0x0A0D;
        this.raceType = 0x5b;
        this.enable = enable;
        this.device = device;
        this.expectResponse = true;
    }

    @Override
    public void send() {
        byte[] nvIdParam = HexUtils.shortToBytes((short)nvId);
        byte[] currentKeyData = device.getKeyData();
        // Enable 1 sets the bit and any other value clears it. For example, 0x01 becomes 0x09 when
        // enabling and 0x09 becomes 0x01 when disabling. At least four key bytes are required.
        if (enable == 1) {
            // open mini dump
            currentKeyData[0] = (byte) (currentKeyData[0] | (byte) (0x08));
            currentKeyData[1] = (byte) (currentKeyData[1] | (byte) (0x08));
            currentKeyData[2] = (byte) (currentKeyData[2] | (byte) (0x08));
            currentKeyData[3] = (byte) (currentKeyData[3] | (byte) (0x08));

        } else {
            // close mini dump
            currentKeyData[0] = (byte) (currentKeyData[0] & (byte) (~0x08));
            currentKeyData[1] = (byte) (currentKeyData[1] & (byte) (~0x08));
            currentKeyData[2] = (byte) (currentKeyData[2] & (byte) (~0x08));
            currentKeyData[3] = (byte) (currentKeyData[3] & (byte) (~0x08));
        }

        // The two NV id bytes come first and the full key data follows, e.g. 2 + 8 = 10 bytes for
        // an eight-byte key.
        byte[] param = new byte[nvIdParam.length + currentKeyData.length];
        System.arraycopy(nvIdParam, 0, param, 0, nvIdParam.length);
        System.arraycopy(currentKeyData, 0, param, nvIdParam.length, currentKeyData.length);

        Command command = new Command((byte) 0x5a, raceId, param);
        PacketQueue.offer(command);
        commandMap.put(tag, command);
    }

    @Override
    public void onResponse(int packetId, byte[] payload, byte status, int packetGroup) {
        Logger.d(tag, "StageSetGallatorStatus resp status: "+status);

        Command command = commandMap.get(tag);
        if (status == 0) {
            int returnNvId = HexUtils.bytesToIntBE(payload[8], payload[7]);
            // On a mismatch the command is marked Error with errorCode 1, and the method returns
            // before Success is set.
            if (nvId != returnNvId) {
                Logger.d(tag, "NV Id does not match. queryNvId=" + nvId + " returnNvId=" + returnNvId);
                this.respSuccess = false;
                this.errorCode = 1;
                command.setStatus(PacketStatus.Error);
                listener.onStageError(tag,"NV Id does not match. queryNvId=" + nvId + " returnNvId=" + returnNvId);
                return;
            }

            command.setStatus(PacketStatus.Success);
        } else {
            listener.onStageError(tag,"status error: "+status);
            command.setStatus(PacketStatus.Error);
        }
    }

}
