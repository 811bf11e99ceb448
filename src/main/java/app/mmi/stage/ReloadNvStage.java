/*
 * Asks the device to reload the NV item identified by nvId using command 0x0A09, and reports the
 * outcome through logReloadStatus. The reply body is not read; only the source byte decides the
 * result.
 */
package app.mmi.stage;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.device.DeviceRole2;
import app.sdk.core.callback.MmiHostCallback;

public class ReloadNvStage extends MmiStage {
    /**
     * Sent as the request's only parameter, two bytes long.
     */
    protected short nvId;

    public ReloadNvStage(MmiHostCallback mmiManager, short nvId) {
        super(mmiManager);

        stageName = "MmiStageReloadNv";
        this.nvId = nvId;
        commandId = 0x0A09;
        packetType = 0x5B;
    }

    @Override
    public void buildRequest() {
        byte[] params = HexUtils.shortToBytes(nvId);
        Command packet = new Command((byte) 0x5A, this.commandId, params);
        packetQueue.offer(packet);
        commandMap.put(stageName, packet);
    }

    @Override
    public void onResponse(int packetId, byte[] packetBytes, byte source, int len) {
        logger.d(stageName,"MmiStageReloadNv " + (relay?"Relay":"") + " resp status: " + source);

        Command request = commandMap.get(stageName);
        DeviceRole2 role = relay?DeviceRole2.PARTNER : DeviceRole2.AGENT;

        // The status is reported before the check, so failures are logged too. Zero completes the
        // stage and resets its retries; anything else marks the request NotSend.
        listenerMgr.logReloadStatus(role.getId(), source);
        if (source != 0) {
            request.setStatus(PacketStatus.NotSend);
        }
        else {
            request.setStatus(PacketStatus.Success);
            completed = true;
            retryCount = 0;
        }
    }
}
