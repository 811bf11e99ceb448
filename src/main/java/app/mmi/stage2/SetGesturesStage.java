/*
 * buildRequest turns each selected gesture into a record through comboOf and valueOf, skipping
 * unmapped ones and those of the other side's parity. It joins the records as hex and prefixes the
 * NV key. onResponse accepts only status 0.
 */
package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;
import app.a2dp.CodecEntry;
import app.bytes.HexUtils;
import app.bytes.gesture.GestureInfo;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

/**
 * Writes this side's gestures from CodecEntry.codecsAlt as its key map, NV key 0xF2E7 (0x0A01
 * [E7 F2 records]), in the records KeyActionFromRamCommand reads back once the key is reloaded:
 * the agent takes the odd gesture ids and the partner (relay) the even ones, swapped by
 * flipParity. An empty selection writes one record that reads back as no action.
 */
public class SetGesturesStage extends BaseStage {
    public SetGesturesStage(MmiManager mgr) {
        super(mgr);
        commandId = 0x0a01;
        packetType = 0x5b;
    }

    /**
     * Gesture ids 1-2, 3-4, 5-6 and 7-8 are the four key combos; any other id gives -1.
     */
    private static byte comboOf(int gesture) {
        // Integer division pairs neighbouring ids: (1+1)/2 and (2+1)/2 are both 1, so ids 1 and 2
        // share modeNone, while ids 0 and 9 fall outside.
        switch ((gesture + 1) / 2) {
            case 1: return CodecEntry.modeNone;
            case 2: return CodecEntry.modeFive;
            case 3: return CodecEntry.modeTwo;
            case 4: return CodecEntry.modeSix;
            default: return -1;
        }
    }

    /**
     * The action value of an action id, as KeyActionFromRamCommand maps it back; -1 for none.
     */
    private static short valueOf(int action) {
        switch (action) {
            case 0: return 0x00;
            case 1: return 0x0A;
            case 2: return 0x0B;
            case 3: return 0x94;
            case 5: return 0x8B;
            case 6: return 0x5A;
            case 7: return 0x5B;
            case 8: return 0x53;
            case 160: return 0x33;
            case 208: return 0x61;
            default: return -1;
        }
    }

    @Override
    public void buildRequest() {
        // Records are built as hex text and converted to bytes once, at the end.
        String records = "";
        for (GestureInfo g : CodecEntry.codecsAlt) {
            byte combo = comboOf(g.getGestureId());
            short value = valueOf(g.getActionId());
            // For the agent, relay and flipParity are both false, so even ids are skipped. Gesture
            // 3 with action 1 gives combo modeFive and value 0x0A; gesture 4 is left to the
            // partner.
            if (combo == -1 || value == -1 || (g.getGestureId() % 2 == 0) != (relay ^ flipParity)) {
                continue;
            }
            records += new CodecEntry(combo, value).toHexString();
        }
        if (records.isEmpty()) {
            // This fallback keeps the written key map from being empty.
            records = new CodecEntry(CodecEntry.modeNone, (short) 0, 0).toHexString();
        }
        byte[] keyMap = HexUtils.hexToBytes(records);
        byte[] payload = new byte[keyMap.length + 2];
        // 0xF2E7, low byte first, ahead of the key map.
        payload[0] = (byte) 0xE7;
        payload[1] = (byte) 0xF2;
        System.arraycopy(keyMap, 0, payload, 2, keyMap.length);
        Command cmd = new Command((byte)0x5a, 0x0a01, payload);
        sendPacket(relay ? wrapRelay(cmd) : cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] packet, byte statusId, int status) {
        logger.d(stageName, (relay?"Relay":"") + " resp status: " + statusId);
        Command lastCmd = commandMap.get(stageName);
        // Any non-zero status marks the command NotSend, so handleResp reports the stage as
        // failed.
        lastCmd.setStatus(statusId == 0? PacketStatus.Success:PacketStatus.NotSend);
    }
}
