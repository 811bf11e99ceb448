/*
 * Reads the key-action settings held in RAM and turns them into one GestureInfo for each of four
 * key combos. The reply after its six-byte header is turned into hex text, parsed by
 * CodecEntry.parseList into keyActions, and reduced by refreshKeyActionMap to a combo-to-value
 * map. parseKeyActions then converts each map entry into a GestureInfo, using mapKeyToCode for its
 * code. The gestures are added to the static CodecEntry.codecs list and broadcast for the partner
 * role if relay is set, and for the agent otherwise.
 */
package app.mmi.stage2;

import app.device.DeviceRole2;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.bytes.HexUtils;
import app.bytes.gesture.GestureInfo;
import app.lorvevel.mmi.EventDispatcher;
import app.lorvevel.mmi.MmiManager;
import app.a2dp.CodecEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyActionFromRamCommand extends BaseStage {

    /**
     * Parsed entries from the last reply. onResponse sets this to null before parsing so that
     * parseList replaces it.
     */
    private List<CodecEntry> keyActions;
    /**
     * Maps a combo byte to an action value. refreshKeyActionMap rebuilds it in full each time.
     */
    private HashMap<Byte, Integer> keyActionMap;

    public KeyActionFromRamCommand(MmiManager manager) {
        super(manager);
        this.stageName = "MmiStageGetKeyActionFromRam";
        this.commandId = 2571;
        this.packetType = 93;

        this.keyActions = new ArrayList<>();
        this.keyActionMap = new HashMap<>();
    }

    /**
     * A linear search that matches codecType and value. The mask is ignored.
     */
    private boolean hasKeyAction(byte keyCombo, short layer) {
        if (keyActions == null || keyActions.size() == 0)
            return false;

        for (int i = 0; i < keyActions.size(); i++) {
            if (keyActions.get(i).codecType == keyCombo && keyActions.get(i).value == layer) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like hasKeyAction, but the mask must also be equal.
     */
    private boolean hasKeyActionWithValue(byte keyCombo, short layer, int mask) {
        if (keyActions == null || keyActions.size() == 0)
            return false;

        for (int i = 0; i < keyActions.size(); i++) {
            if (keyActions.get(i).codecType == keyCombo &&
                    keyActions.get(i).value == layer &&
                    keyActions.get(i).mask == mask) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used when the reply has no settings. Each of the four combos gets its code and the value
     * 0xD1, the same value refreshKeyActionMap gives to combos that are not found.
     */
    private List<GestureInfo> buildDefaultKeyActions() {
        List<GestureInfo> infoList = new ArrayList<>();
        byte[] combos = {CodecEntry.modeNone, CodecEntry.modeFive, CodecEntry.modeTwo, CodecEntry.modeSix};

        for (int i = 0; i < combos.length; i++) {
            infoList.add(new GestureInfo(mapKeyToCode(combos[i]), 0xD1));
        }
        return infoList;
    }

    /**
     * Each combo maps to a pair of codes from 1 to 8. The even code applies when relay XOR
     * flipParity is true. For example, modeFive gives 4 on the relay stage and 3 otherwise, and
     * flipParity swaps them. Any other key gives -1.
     */
    private int mapKeyToCode(byte key) {
        boolean isRelayLeft = relay ^ flipParity;

        if (key == CodecEntry.modeNone) {
            return isRelayLeft ? 2 : 1;
        } else if (key == CodecEntry.modeFive) {
            return isRelayLeft ? 4 : 3;
        } else if (key == CodecEntry.modeTwo) {
            return isRelayLeft ? 6 : 5;
        } else if (key == CodecEntry.modeSix) {
            return isRelayLeft ? 8 : 7;
        }
        return -1;
    }

    private List<GestureInfo> parseKeyActions(String data) {
        logger.d(stageName, "gesture setting string: " + data);
        List<GestureInfo> gestures = new ArrayList<>();
        // The hex text is converted to upper case before parsing, and the resulting list replaces
        // keyActions.
        this.keyActions = CodecEntry.parseList(data.toUpperCase());
        logger.d(stageName, "parseKeyStruct().");

        refreshKeyActionMap();
        if (keyActionMap == null || keyActionMap.size() == 0) return gestures;

        // HashMap iteration order is not defined, so the order of the gestures does not follow the
        // combos array.
        for (Map.Entry<Byte, Integer> entry : keyActionMap.entrySet()) {
            gestures.add(new GestureInfo(mapKeyToCode(entry.getKey()), entry.getValue()));
        }
        return gestures;
    }

    private void refreshKeyActionMap() {
        if (keyActionMap == null)
            keyActionMap = new HashMap<Byte, Integer>();
        keyActionMap.clear();

        byte[] combos = {CodecEntry.modeNone, CodecEntry.modeFive, CodecEntry.modeTwo, CodecEntry.modeSix};

        // The checks run in a fixed order, and each match overwrites the one before it. For
        // example, a combo that has both 0x0A and 0x5A ends up with 6.
        for (int i = 0; i < combos.length; i++) {
            // Value 0 counts only when the mask equals computeMask(0). Every other value matches
            // on combo and value alone.
            if (hasKeyActionWithValue(combos[i], (short) 0x0, CodecEntry.computeMask((short) 0x0))) {
                keyActionMap.put(combos[i], 0);
            }
            if (hasKeyAction(combos[i], (short) 0x0A)) {
                keyActionMap.put(combos[i], 1);
            }
            if (hasKeyAction(combos[i], (short) 0x0B)) {
                keyActionMap.put(combos[i], 2);
            }
            if (hasKeyAction(combos[i], (short) 0x94)) {
                keyActionMap.put(combos[i], 3);
            }
            if (hasKeyAction(combos[i], (short) 0x8B)) {
                keyActionMap.put(combos[i], 5);
            }
            if (hasKeyAction(combos[i], (short) 0x5A)) {
                keyActionMap.put(combos[i], 6);
            }
            if (hasKeyAction(combos[i], (short) 0x5B)) {
                keyActionMap.put(combos[i], 7);
            }
            if (hasKeyAction(combos[i], (short) 0x53)) {
                keyActionMap.put(combos[i], 8);
            }
            if (hasKeyAction(combos[i], (short) 0x33)) {
                keyActionMap.put(combos[i], 160);
            }
            if (hasKeyAction(combos[i], (short) 0x61)) {
                keyActionMap.put(combos[i], 208);
            }

        }

        // Combos without any recognised action get the default value.
        List<Byte> unknownCombos = new ArrayList<>();
        for (int i = 0; i < combos.length; i++) {
            boolean exists = false;
            for (Map.Entry<Byte, Integer> entry : keyActionMap.entrySet()) {
                // The Byte key is unboxed before it is compared, so this compares values, not
                // object identity.
                if (entry.getKey() == combos[i]) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                unknownCombos.add(combos[i]);
            }
        }

        for (int i = 0; i < unknownCombos.size(); i++) {
            keyActionMap.put(unknownCombos.get(i), 0xD1);
        }


    }

    @Override
    public void buildRequest() {
        Command command = new Command((byte) 90, 2571);
        packetQueue.offer(command);
        commandMap.put(stageName, command);
    }

    @Override
    public void onResponse(int commandId, byte[] payload, byte status, int pktType) {
        logger.d(stageName, "MmiStageGetKeyActionFromRam " + (relay ? "Relay" : "") + " resp packet: " + HexUtils.toHexString(payload));
        if (commandId != 2571)
            return;

        List<GestureInfo> gestures;
        EventDispatcher dispatcher;
        DeviceRole2 role;
        // Six bytes or fewer means the reply has only a header and no settings.
        if (payload.length <= 6) {
            logger.d(stageName, "It doesn't exist key action setting.");
            gestures = buildDefaultKeyActions();
            for (GestureInfo info : gestures) {
                // Entries are added to the shared static list, which is not cleared here, so
                // replies from the agent and relay stages build up together.
                CodecEntry.codecs.add(info);
            }
        } else {
            // Removes the six-byte header. Only the bytes after it are turned into hex and parsed.
            byte[] realPayload = new byte[payload.length - 6];
            System.arraycopy(payload, 6, realPayload, 0, payload.length - 6);
            keyActions = null;
            gestures = parseKeyActions(HexUtils.toHexCompact(realPayload));
            for (GestureInfo info : gestures) {
                CodecEntry.codecs.add(info);
            }
        }

        dispatcher = eventDispatcher;
        // The relay subclass sets relay to true, which makes this the partner role.
        role = relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT;
        dispatcher.broadcastListReceived(role.getId(), true, gestures);

        Command command = commandMap.get(stageName);
        command.setStatus(PacketStatus.Success);
        completed = true;
        resultCode = 0;
    }

}
