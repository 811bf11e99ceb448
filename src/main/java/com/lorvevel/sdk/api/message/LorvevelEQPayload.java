/*
 * Data holder for one EQ curve, carried inside LorvevelEQSettings. EQIDParam describes a single
 * band; the payload keeps the list of bands, a separate band count, one sample rate or an array of
 * them, an index, left and right gains and a calibration value. Every field is set on its own, and
 * nothing keeps them consistent with one another.
 */
package com.lorvevel.sdk.api.message;

import java.util.List;

/**
 * One EQ curve: its bands (IIR parameters), sample rates, index and gains.
 */
public class LorvevelEQPayload {

    /**
     * One EQ band: centre frequency in Hz, gain in dB, Q and band type.
     */
    public static class EQIDParam {

        private float frequency;
        private float gainValue;
        private float qValue;
        /**
         * Set but never read back here; it has no getter.
         */
        private int bandType;

        public float getFrequency() {
            return frequency;
        }

        public void setFrequency(float frequency) {
            this.frequency = frequency;
        }

        public float getGainValue() {
            return gainValue;
        }

        public void setGainValue(float gainValue) {
            this.gainValue = gainValue;
        }

        public float getQValue() {
            return qValue;
        }

        public void setQValue(float qValue) {
            this.qValue = qValue;
        }

        public void setBandType(int bandType) {
            this.bandType = bandType;
        }
    }

    /**
     * Set separately from iirParams, so it need not equal iirParams.size(); readers must not
     * assume the two match.
     */
    private int bandCount;
    /**
     * null until setIirParams; the list is kept by reference, not copied.
     */
    private List<EQIDParam> iirParams;
    /**
     * null when only the single sample rate is given.
     */
    private int[] allSampleRates;
    /**
     * The rate that applies when allSampleRates is null.
     */
    private int sampleRate;
    private int index;
    /**
     * Only leftGain has a getter; rightGain and calibration can be set but not read back here.
     */
    private float leftGain;
    private float rightGain;
    private float calibration;

    public int getBandCount() {
        return bandCount;
    }

    public void setBandCount(int bandCount) {
        this.bandCount = bandCount;
    }

    public List<EQIDParam> getIirParams() {
        return iirParams;
    }

    public void setIirParams(List<EQIDParam> iirParams) {
        this.iirParams = iirParams;
    }

    public int[] getAllSampleRates() {
        return allSampleRates;
    }

    public void setAllSampleRates(int[] allSampleRates) {
        this.allSampleRates = allSampleRates;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public float getLeftGain() {
        return leftGain;
    }

    public void setLeftGain(float leftGain) {
        this.leftGain = leftGain;
    }

    public void setRightGain(float rightGain) {
        this.rightGain = rightGain;
    }

    public void setCalibration(float calibration) {
        this.calibration = calibration;
    }
}
