/*
 * Mutable ANC and pass-through settings used both to request and to report ANC state. The UI side
 * is filter (a UI_ANC_FILTER ordinal) and gain; the device side keeps a filter id, separate ANC
 * and pass-through gains, a mode and raw data. queryGain links the two sides by picking the stored
 * device gain that belongs to a UI filter index.
 */
package com.lorvevel.sdk.api.message;

/**
 * ANC and pass-through settings: the UI filter index and gain, the device filter id, the stored
 * ANC and pass-through gains, the mode, the raw ANC data and whether to save to the device.
 */
public class LorvevelAncSettings {

    /**
     * Filters in UI order; the ordinal is the UI index given to setFilter.
     */
    public enum UI_ANC_FILTER {
        /**
         * The declaration order is relied on: OFF is ordinal 0, ANC1 to ANC4 are 1 to 4 and
         * PassThrough1 to PassThrough3 are 5 to 7, the ranges queryGain tests. Inserting or
         * reordering constants changes those ranges.
         */
        OFF,
        ANC1,
        ANC2,
        ANC3,
        ANC4,
        PassThrough1,
        PassThrough2,
        PassThrough3,
    }

    /**
     * UI_ANC_FILTER ordinal and the gain that goes with it.
     */
    private int filter = 0;
    private double gain = 0.0;
    private int mode = 0;
    private boolean saveOrNot = false;

    /**
     * Device filter id, 0 when off.
     */
    private int ancPassthruFilter = 0;
    private double ancGain = 0.0;
    private double passthruGain = 0.0;
    /**
     * null until setAncData; the array is kept by reference, not copied.
     */
    private byte[] ancData;

    public int getFilter() {
        return filter;
    }

    /**
     * No range check: any int is stored. AncFragment validates its input by indexing
     * UI_ANC_FILTER.values() before calling this.
     */
    public void setFilter(int filter) {
        this.filter = filter;
    }

    public double getGain() {
        return gain;
    }

    public void setGain(double gain) {
        this.gain = gain;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean getSaveOrNot() {
        return saveOrNot;
    }

    public void setSaveOrNot(boolean saveOrNot) {
        this.saveOrNot = saveOrNot;
    }

    public int getAncPassthruFilter() {
        return ancPassthruFilter;
    }

    public void setAncPassthruFilter(int ancPassthruFilter) {
        this.ancPassthruFilter = ancPassthruFilter;
    }

    public double getAncGain() {
        return ancGain;
    }

    public void setAncGain(double ancGain) {
        this.ancGain = ancGain;
    }

    public double getPassthruGain() {
        return passthruGain;
    }

    public void setPassthruGain(double passthruGain) {
        this.passthruGain = passthruGain;
    }

    /**
     * Returns the stored array itself, so changes to it are seen by this object.
     */
    public byte[] getAncData() {
        return ancData;
    }

    public void setAncData(byte[] ancData) {
        this.ancData = ancData;
    }

    /**
     * The stored gain for a UI_ANC_FILTER ordinal: the ANC gain for ANC1 to ANC4, the pass-through
     * gain for PassThrough1 to PassThrough3, and 0 for OFF or any other value.
     */
    public double queryGain(int filterIndex) {
        // Worked examples: index 3 (ANC3) falls in 1 to 4 and returns ancGain; index 6
        // (PassThrough2) falls in 5 to 7 and returns passthruGain; 0 (OFF), 8 or -1 match neither
        // range and give 0.0.
        if (filterIndex >= UI_ANC_FILTER.ANC1.ordinal() && filterIndex <= UI_ANC_FILTER.ANC4.ordinal()) {
            return ancGain;
        }
        if (filterIndex >= UI_ANC_FILTER.PassThrough1.ordinal() && filterIndex <= UI_ANC_FILTER.PassThrough3.ordinal()) {
            return passthruGain;
        }
        return 0.0;
    }
}
