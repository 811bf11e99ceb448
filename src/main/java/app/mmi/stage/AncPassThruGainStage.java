/*
 * Sends a pass-through gain value to the device under command 0x0E06 and reports the gain the
 * device echoes back. buildRequest packs a two-byte selector and the gain into four parameter
 * bytes. onResponse accepts only replies carrying that selector, logs their gain, and sets the
 * queued request's status from the source byte.
 */
package app.mmi.stage;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.listener.MmiManager;

public class AncPassThruGainStage extends MmiStage {

    short gain = 0;
    public AncPassThruGainStage(MmiManager mmiManager, short gain) {
        super(mmiManager);

        this.gain = gain;

        commandId = 0x0E06;
        packetType = 0x5B;
    }

    @Override
    public void buildRequest() {
        // Layout: bytes 0-1 hold the selector 0x00 0x0F, and bytes 2-3 hold the gain as returned
        // by HexUtils.shortToBytes.
        byte[] params = new byte[4];
        //ANC Ture Gain
        params[0] = (byte)0x00;
        params[1] = (byte)0x0F;
        //Gain
        byte[] gain = HexUtils.shortToBytes(this.gain);
        System.arraycopy(gain, 0, params, 2, 2);
        Command request = new Command((byte) 0x5A, commandId, params);
        packetQueue.offer(request);
        commandMap.put(stageName, request);
    }

    @Override
    public void onResponse(int packetId, byte[] packetBytes, byte source, int len) {
        logger.d(stageName, "MmiStageSetAncPassThruGain resp packet: " + HexUtils.toHexString(packetBytes));
        if (packetId != this.commandId) return;
        // Only replies echoing selector 0x00, 0x0F in bytes 6 and 7 and the gain in bytes 8-9 are
        // accepted.
        if(packetBytes.length < 10 || packetBytes[6] != 0)return;
        if(packetBytes[7] != 0x0F)return;
        // Byte 9 is passed first and byte 8 second, the same ordering the other stages use when
        // reading a two-byte field.
        short gain = HexUtils.bytesToShortBE(packetBytes[9], packetBytes[8]);
        listenerMgr.logGain(gain);
        Command request = commandMap.get(stageName);
        // A zero source marks Success and any other value marks NotSend; completed is left unset
        // in both cases.
        int status = source;
        request.setStatus(status == 0 ? PacketStatus.Success
                                   : PacketStatus.NotSend);
    }
}
