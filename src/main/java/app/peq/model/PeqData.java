/*
 * Stages and managers reach this state through getInstance, so initStatic must run first, and each
 * call to it discards everything held before. The record list exists in three forms: the bytes
 * last read, an edited list set for saving, and the parsed EqRecord list used to find positions.
 * getRecordBytes chooses which bytes a save writes and, for a custom slot, adds the slot's record
 * when it is missing.
 */
package app.peq.model;

import app.bytes.HexUtils;
import app.lorvevel.session.PeqStage;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The EQ engine's shared state: the stage queue and the running stage, and the EQ data read from
 * or to be written to the device. One instance, renewed by initStatic.
 */
public class PeqData {
    /**
     * Custom slot n keeps its coefficients under NV key 0xF27C + n; a record naming one of these
     * keys is a custom record.
     */
    public static final int NV_CUSTOM_COEF = 0xF27C;
    /**
     * Null until initStatic runs.
     */
    private static PeqData instance;

    public PeqStage currentStage;
    /**
     * A concurrent queue, so stages can be added and polled from different threads.
     */
    public Queue<PeqStage> stageQueue = new ConcurrentLinkedQueue<>();
    /**
     * The running record's 1-based index.
     */
    public byte peqStatus;
    public byte[] coefPayload;

    /**
     * The record list as last read (or committed), and an edited list to save.
     */
    private byte[] recordListBytes;
    private byte[] recordBytes;
    private byte[] rawSettingBytes;
    private LinkedList<EqRecord> recordList = new LinkedList<>();
    /**
     * The custom slot (0..3) whose coefficients the save stages write.
     */
    private int groupIndex;
    private int peqIndex;
    private int nvOffset;
    private byte[] uiDataBytes;
    private byte[] uiExtDataBytes;

    public static void initStatic() {
        instance = new PeqData();
    }

    public static PeqData getInstance() {
        return instance;
    }

    /**
     * Drops the queued stages. The record and backup bytes and the slot indexes stay: callers set
     * them just before, or read them just after.
     */
    public void clear() {
        stageQueue.clear();
    }

    public byte[] getRecordListBytes() {
        return recordListBytes;
    }

    public void setRecordListBytes(byte[] bytes) {
        recordListBytes = bytes;
    }

    public void setRecordBytes(byte[] bytes) {
        recordBytes = bytes;
    }

    /**
     * The edited list becomes the current one.
     */
    public void commitRecords() {
        // With no edited list set, this makes the current list null.
        recordListBytes = recordBytes;
    }

    /**
     * The record list the save stages write: the edited list if one was set since the last
     * setGroupIndex; else the list last read, with a record [01 00][00 00][key LE] appended for
     * the custom slot being saved when the list has none for it.
     */
    public byte[] getRecordBytes() {
        byte[] list = recordListBytes;
        // An edited list wins; a missing list, or one shorter than its two-byte count, is returned
        // unchanged.
        if (recordBytes != null || list == null || list.length < 2) {
            return recordBytes != null ? recordBytes : list;
        }
        int key = NV_CUSTOM_COEF + groupIndex;
        int count = HexUtils.bytesToIntBE(list[1], list[0]);
        int pos = 2;
        // Each record is [word count n LE] followed by n four-byte words, with the key at the
        // record's bytes 4 and 5; the guard stops at a record that is cut short.
        for (int i = 0; i < count && pos + 5 < list.length; i++) {
            if (HexUtils.bytesToIntBE(list[pos + 5], list[pos + 4]) == key) {
                // When the slot already has a record, the stored array itself is returned, not a
                // copy.
                return list;
            }
            // Skips n * 4 + 2 bytes; e.g. a one-word record moves pos on by 6.
            pos += HexUtils.bytesToIntBE(list[pos + 1], list[pos]) * 4 + 2;
        }
        // Trace: slot 2 gives key 0xF27E. The 8-byte list [01 00][01 00][00 00][7C F2] holds only
        // 0xF27C, so a 14-byte copy comes back with count 2 and [01 00][00 00][7E F2] appended;
        // recordListBytes itself is left unchanged.
        byte[] out = Arrays.copyOf(list, list.length + 6);
        // The count is rewritten low byte first; copyOf has already zeroed the new record's bytes
        // that are not set below.
        out[0] = (byte) (count + 1);
        out[1] = (byte) ((count + 1) >> 8);
        out[list.length] = 1;
        out[list.length + 4] = (byte) key;
        out[list.length + 5] = (byte) (key >> 8);
        return out;
    }

    /**
     * The backup record list, in the record list's layout.
     */
    public byte[] getRawSettingBytes() {
        return rawSettingBytes;
    }

    public void setRawSettingBytes(byte[] bytes) {
        rawSettingBytes = bytes;
    }

    public LinkedList<EqRecord> getRecordList() {
        return recordList;
    }

    public void setRecordList(LinkedList<EqRecord> list) {
        recordList = list;
    }

    /**
     * The 1-based position of the record with this category, or -1.
     */
    public int findRecordIndex(int categoryId) {
        // Numbered from 1 like peqStatus, so the result can be compared with it directly; if
        // categories repeat, the first match wins.
        for (int i = 0; i < recordList.size(); i++) {
            if (recordList.get(i).categoryId == categoryId) {
                return i + 1;
            }
        }
        return -1;
    }

    public int getRecordCount() {
        return recordList.size();
    }

    /**
     * The record at 0-based position i, or null.
     */
    public EqRecord getRecord(int i) {
        return i >= 0 && i < recordList.size() ? recordList.get(i) : null;
    }

    /**
     * Sets the custom slot whose coefficients are saved, and drops an edited record list.
     */
    public void setGroupIndex(int slot) {
        groupIndex = slot;
        // Because the edit is dropped here, setRecordBytes must come after setGroupIndex;
        // otherwise getRecordBytes ignores the edited list.
        recordBytes = null;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public int getPeqIndex() {
        return peqIndex;
    }

    public void setPeqIndex(int peqIndex) {
        this.peqIndex = peqIndex;
    }

    public int getNvOffset() {
        return nvOffset;
    }

    public void setNvOffset(int nvOffset) {
        this.nvOffset = nvOffset;
    }

    public byte[] getUiDataBytes() {
        return uiDataBytes;
    }

    public void setUiDataBytes(byte[] bytes) {
        uiDataBytes = bytes;
    }

    public byte[] getUiExtDataBytes() {
        return uiExtDataBytes;
    }

    public void setUiExtDataBytes(byte[] bytes) {
        uiExtDataBytes = bytes;
    }

    public PeqUiExtData createUiExtData() {
        return PeqUiExtData.fromBytes(uiExtDataBytes);
    }
}
