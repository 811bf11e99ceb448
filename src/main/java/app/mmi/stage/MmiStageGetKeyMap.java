/*
 * Reads the key-action setting stored under NV key 0xF2E7 and turns it into a list of GestureInfo
 * pairs, each a key code and an action number, for the listener manager. buildRequest queues one
 * read command asking for 100 bytes and stores it in commandMap under stageName. onResponse takes
 * one of two paths. When the returned length is zero it builds five default entries with action
 * 209. Otherwise it parses the bytes after the 8-byte header into keyEntries with
 * CodecRecord.parseAll, and fillKeyActionMap reduces those records to one action per event type.
 * Either list is appended to CodecRecord.primaryList before it is reported, and relay and
 * flipParity decide whether the codes are for the left or right side.
 */
package app.mmi.stage;

import app.bluetooth.codec.info.CodecRecord;
import app.bytes.HexUtils;
import app.bytes.gesture.GestureInfo;
import app.device.DeviceRole2;
import app.listener.MmiManager;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MmiStageGetKeyMap extends MmiStage {
    /**
     * Records parsed from the latest response, searched by hasKeyEntry; onResponse sets it to null
     * before each parse and parseKeyStruct2 replaces it.
     */
    private List<CodecRecord> keyEntries = new ArrayList<>();
    /**
     * Maps each event type to one action number; fillKeyActionMap clears and rebuilds it on every
     * call, so a type keeps only the last action put for it.
     */
    private HashMap<Byte, Integer> keyActionMap;

    public MmiStageGetKeyMap(MmiManager manager) {
        super(manager);

        keyActionMap = new HashMap<>();

        stageName = "MmiStageGetKeyMap";
        commandId = 0x0A00;
        packetType = 0x5B;
    }

    /**
     * Linear search that is true only when a single record matches both codecId and codecType; a
     * null or empty list gives false.
     */
    private boolean hasKeyEntry(byte codecId, short dataId) {
        if (keyEntries == null || keyEntries.size() == 0)
            return false;
        for (int i = 0; i < keyEntries.size(); ++i) {
            if ((keyEntries.get(i).codecId == codecId) && (keyEntries.get(i).codecType == dataId))
                return true;
        }
        return false;
    }

    /**
     * Gives one entry per event type, each with action 209, which is the same fallback
     * fillKeyActionMap uses; on the left side the key codes come out in the order 1, 3, 5, 7, 9.
     */
    private List<GestureInfo> buildDefaultKeyActions() {
        List<GestureInfo> list = new ArrayList<>();
        byte[] eventType = {
                CodecRecord.TYPE_1,
                CodecRecord.TYPE_2,
                CodecRecord.TYPE_5,
                CodecRecord.TYPE_3,
                CodecRecord.TYPE_15,
        };

        for (int i = 0; i < eventType.length; i++) {
            list.add(new GestureInfo(getKeyCode(eventType[i]), 209));
        }
        return list;
    }

    /**
     * The side is right when relay differs from flipParity. Each event type maps to an odd code for
     * left and the next even code for right; for example, TYPE_2 gives 3 on the left and 4 on the
     * right. TYPE_4 and TYPE_5 share 5 and 6. Any other type gives -1.
     */
    private int getKeyCode(byte eventType) {
        // For example, relay true with flipParity false gives right, and both true gives left.
        boolean isRight = relay != flipParity;
        int keyCode = -1;

        if (eventType == CodecRecord.TYPE_1) {
            keyCode = isRight? 0x02: 0x01;
        } else if (eventType == CodecRecord.TYPE_2) {
            keyCode = isRight? 0x04: 0x03;
        } else if (eventType == CodecRecord.TYPE_4 || eventType == CodecRecord.TYPE_5) {
            keyCode = isRight? 0x06: 0x05;
        } else if (eventType == CodecRecord.TYPE_3) {
            keyCode = isRight? 0x08: 0x07;
        } else if (eventType == CodecRecord.TYPE_15) {
            keyCode = isRight? 0x0A: 0x09;
        }
        return keyCode;
    }

    /**
     * Upper-cases the hex text before parsing. Because the list is built by iterating a HashMap,
     * its order is not guaranteed to follow the event-type order.
     */
    private List<GestureInfo> parseKeyStruct2(String string) {
        logger.d(stageName, "gesture setting string: " + string);
        List<GestureInfo> list = new ArrayList<>();
        keyEntries = CodecRecord.parseAll(string.toUpperCase());

        logger.d(stageName, "parseKeyStruct().");

        // After this call the map holds an entry for each event type in the five-type list,
        // because missing types are filled with 209, so the else branch does the adding.
        fillKeyActionMap();
        if (keyActionMap == null || keyActionMap.size() == 0) {
        } else {
            for (Map.Entry<Byte, Integer> entry : keyActionMap.entrySet()) {
                list.add(new GestureInfo(getKeyCode(entry.getKey()), entry.getValue()));
            }
        }

        return list;
    }

    /**
     * Checks run in a fixed order and later puts overwrite earlier ones. For example, records with
     * codes 0x00 and 0x20 on TYPE_1 leave action 160. The multi-record checks after the loop then
     * override the per-type result, and any of the five types still without an action gets 209.
     */
    private void fillKeyActionMap() {
        if (keyActionMap == null)
            keyActionMap = new HashMap<>();
        keyActionMap.clear();
        byte[] eventType = {
                CodecRecord.TYPE_1,
                CodecRecord.TYPE_2,
                CodecRecord.TYPE_5,
                CodecRecord.TYPE_3,
                CodecRecord.TYPE_15,
        };

        for (int i = 0; i < eventType.length; i++) {
            if (hasKeyEntry(eventType[i], (short) 0))
                keyActionMap.put(eventType[i], 0);
            if (hasKeyEntry(eventType[i], (short) 10))
                keyActionMap.put(eventType[i], 1);
            if (hasKeyEntry(eventType[i], (short) 11))
                keyActionMap.put(eventType[i], 2);
            if (hasKeyEntry(eventType[i], (short) 0x91))
                keyActionMap.put(eventType[i], 3);
            if (hasKeyEntry(eventType[i], (short) 0x90))
                keyActionMap.put(eventType[i], 5);
            if (hasKeyEntry(eventType[i], (short) 0x5A))
                keyActionMap.put(eventType[i], 6);
            if (hasKeyEntry(eventType[i], (short) 0x5B))
                keyActionMap.put(eventType[i], 7);
            // Action 8 needs both 0x53 and 0x55 on the same event type.
            if (hasKeyEntry(eventType[i], (short) 0x53) && hasKeyEntry(eventType[i], (short) 0x55))
                keyActionMap.put(eventType[i], 8);
            if (hasKeyEntry(eventType[i], (short) 0x92))
                keyActionMap.put(eventType[i], 10);
            if (hasKeyEntry(eventType[i], (short) 0x20))
                keyActionMap.put(eventType[i], 160);
            if (hasKeyEntry(eventType[i], (short) 0x113))
                keyActionMap.put(eventType[i], 208);
            if (hasKeyEntry(eventType[i], (short) 0x130))
                keyActionMap.put(eventType[i], 210);
            if (hasKeyEntry(eventType[i], (short) 0x131))
                keyActionMap.put(eventType[i], 211);
        }

        // Actions that are made of entries on several event types.
        if (hasKeyEntry(CodecRecord.TYPE_11, (short) 0x21) &&
            hasKeyEntry(CodecRecord.TYPE_5, (short) 0x22) &&
            hasKeyEntry(CodecRecord.TYPE_6, (short) 0x18))
            keyActionMap.put(CodecRecord.TYPE_5, 161);
        // The TYPE_16 and TYPE_15 pair stores on TYPE_15 the same action that the three-record
        // group above stores on TYPE_5; the same pairing repeats for actions 165 through 170.
        if (hasKeyEntry(CodecRecord.TYPE_16, (short) 0x21) &&
            hasKeyEntry(CodecRecord.TYPE_15, (short) 0x22))
            keyActionMap.put(CodecRecord.TYPE_15, 161);

        // These single-record checks run after the loop, so they replace whatever the loop stored
        // for that type.
        if (hasKeyEntry(CodecRecord.TYPE_3, (short) 0x104))
            keyActionMap.put(CodecRecord.TYPE_3, 162);
        if (hasKeyEntry(CodecRecord.TYPE_2, (short) 0x102))
            keyActionMap.put(CodecRecord.TYPE_2, 163);
        if (hasKeyEntry(CodecRecord.TYPE_4, (short) 0x103))
            keyActionMap.put(CodecRecord.TYPE_5, 164);
        if (hasKeyEntry(CodecRecord.TYPE_11, (short) 0x105) &&
                hasKeyEntry(CodecRecord.TYPE_5, (short) 0x106) &&
                hasKeyEntry(CodecRecord.TYPE_6, (short) 0x18))
            keyActionMap.put(CodecRecord.TYPE_5, 165);
        if (hasKeyEntry(CodecRecord.TYPE_16, (short) 0x105) &&
                hasKeyEntry(CodecRecord.TYPE_15, (short) 0x106))
            keyActionMap.put(CodecRecord.TYPE_15, 165);

        if (hasKeyEntry(CodecRecord.TYPE_4, (short) 0x11A) &&
                hasKeyEntry(CodecRecord.TYPE_DEFAULT, (short) 0x11B) &&
                hasKeyEntry(CodecRecord.TYPE_6, (short) 0x00))
            keyActionMap.put(CodecRecord.TYPE_5, 166);
        if (hasKeyEntry(CodecRecord.TYPE_15, (short) 0x11A) &&
                hasKeyEntry(CodecRecord.TYPE_16, (short) 0x11B))
            keyActionMap.put(CodecRecord.TYPE_15, 166);

        if (hasKeyEntry(CodecRecord.TYPE_11, (short) 0x120) &&
                hasKeyEntry(CodecRecord.TYPE_5, (short) 0x121) &&
                hasKeyEntry(CodecRecord.TYPE_6, (short) 0x18))
            keyActionMap.put(CodecRecord.TYPE_5, 167);
        if (hasKeyEntry(CodecRecord.TYPE_16, (short) 0x120) &&
                hasKeyEntry(CodecRecord.TYPE_15, (short) 0x121))
            keyActionMap.put(CodecRecord.TYPE_15, 167);

        if (hasKeyEntry(CodecRecord.TYPE_4, (short) 0x123) &&
                hasKeyEntry(CodecRecord.TYPE_DEFAULT, (short) 0x124) &&
                hasKeyEntry(CodecRecord.TYPE_6, (short) 0x00))
            keyActionMap.put(CodecRecord.TYPE_5, 168);
        if (hasKeyEntry(CodecRecord.TYPE_15, (short) 0x123) &&
                hasKeyEntry(CodecRecord.TYPE_16, (short) 0x124))
            keyActionMap.put(CodecRecord.TYPE_15, 168);

        if (hasKeyEntry(CodecRecord.TYPE_11, (short) 0x10F) &&
                hasKeyEntry(CodecRecord.TYPE_5, (short) 0x110) &&
                hasKeyEntry(CodecRecord.TYPE_6, (short) 0x18))
            keyActionMap.put(CodecRecord.TYPE_5, 169);
        if (hasKeyEntry(CodecRecord.TYPE_16, (short) 0x10F) &&
                hasKeyEntry(CodecRecord.TYPE_15, (short) 0x110))
            keyActionMap.put(CodecRecord.TYPE_15, 169);

        if (hasKeyEntry(CodecRecord.TYPE_4, (short) 0x115) &&
            hasKeyEntry(CodecRecord.TYPE_DEFAULT, (short) 0x116))
            keyActionMap.put(CodecRecord.TYPE_5, 170);
        if (hasKeyEntry(CodecRecord.TYPE_15, (short) 0x115) &&
            hasKeyEntry(CodecRecord.TYPE_16, (short) 0x116))
            keyActionMap.put(CodecRecord.TYPE_15, 170);

        // Collects each of the five event types that still has no action; the Byte key is unboxed
        // for the comparison with the byte value.
        List<Byte> lostList = new ArrayList<>();
        boolean hasKey;
        for (int i = 0; i < eventType.length; i++) {
            hasKey = false;
            for (Map.Entry<Byte, Integer> entry : keyActionMap.entrySet()) {
                if (entry.getKey() == eventType[i]) {
                    hasKey = true;
                    break;
                }
            }
            if (!hasKey)
                lostList.add(eventType[i]);
        }

        // Fill in the default actions.
        for (int i = 0; i < lostList.size(); ++i) {
            // 209 matches the action that buildDefaultKeyActions gives each type.
            keyActionMap.put(lostList.get(i), 209);
        }
    }

    @Override
    public void buildRequest() {
        // The payload is 4 bytes: the NV key and a length of 100, each laid out as
        // HexUtils.shortToBytes gives them.
        byte[] nvKey = HexUtils.shortToBytes((short) 0xF2E7);
        byte[] len = HexUtils.shortToBytes((short) 100);
        byte[] payload = {nvKey[0], nvKey[1], len[0], len[1]};

        // The command id 0x0A00 matches commandId, and storing the command lets onResponse mark it
        // once the reply arrives.
        Command cmd = new Command((byte)0x5A, 0x0A00, payload);

        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }

    @Override
    public void onResponse(int cmdId, byte[] payload, byte status, int parameters) {
        logger.d(stageName, "MmiStageGetKeyMap " + (relay? "Relay": "") + " resp packet: " + HexUtils.toHexString(payload));

        switch (cmdId) {
            case 0x0A00:
                break;
            default:
                return;
        }
        if (payload.length < 8)
            return;

        // The length comes from bytes 6 and 7 as HexUtils.bytesToShortBE combines them, with byte
        // 7 passed first; the setting data starts at offset 8.
        short len = HexUtils.bytesToShortBE(payload[7], payload[6]);
        logger.d(stageName, "MmiStageGetKeyMap resp length: " + len);

        List<GestureInfo> gestureList = null;

        if (len == 0) {
            // Build default gesture list.
            logger.d(stageName, "It doesn't exist key action setting.");
            gestureList = buildDefaultKeyActions();
            for (GestureInfo gi : gestureList)
                CodecRecord.primaryList.add(gi);
            // The role reported is PARTNER when relay is set, otherwise AGENT.
            listenerMgr.notifyListResult((relay? DeviceRole2.PARTNER: DeviceRole2.AGENT).getId(), true, gestureList);
        } else {
            // Copies everything after the 8-byte header; for example, a 20-byte payload gives 12
            // data bytes, which become compact hex text for parsing.
            byte[] _cmdPayload = new byte[payload.length - 8];
            System.arraycopy(payload, 8, _cmdPayload, 0, payload.length - 8);
            // hasKeyEntry treats null as having no records; parseKeyStruct2 assigns the parsed
            // list.
            keyEntries = null;
            gestureList = parseKeyStruct2(HexUtils.toHexCompact(_cmdPayload));
            for (GestureInfo gi : gestureList)
                CodecRecord.primaryList.add(gi);
            listenerMgr.notifyListResult((relay? DeviceRole2.PARTNER: DeviceRole2.AGENT).getId(), true, gestureList);
        }

        // This assumes buildRequest has stored the command under stageName.
        commandMap.get(stageName).setStatus(PacketStatus.Success);
        // Both branches end here, so any reply of at least 8 bytes marks the stage done with
        // result 0.
        completed = true;
        resultCode = 0;
    }
}
