package com.lorvevel.libNativePeq;

/**
 * Stands in for the vendor's native EQ coefficient library (a JNI wrapper whose .so is not
 * available), with only the statics PeqManager calls. Like the library it holds one global filter
 * design: setParam sets the sampling rate and band count, setPeqPoint each band, generateCofe
 * designs one peaking biquad per band (the RBJ audio-EQ-cookbook peaking filter, Q = frequency /
 * bandwidth), changeRescaleCofe scales the first band's numerator by a linear gain, and
 * getCofeParam returns per band [b0, b1, b2, a1, a2] (a0 normalised to 1) in 16-bit fixed point
 * Q2.13 (value * 8192, saturated). The mode argument (0, double precision) is the only design, and
 * setParam's two unnamed arguments and high-pass flag are not used.
 */
public final class NativePeq {
    private static final int COEFS_PER_BAND = 5;
    private static final double Q13 = 8192.0;
    private static double sampleRate;
    private static double[][] points = new double[0][];
    private static double[] coefs = new double[0];

    private NativePeq() {
    }

    public static int setParam(int mode, double sampleRateHz, int bandCount, int unused1, int highPass, int unused2) {
        sampleRate = sampleRateHz;
        points = new double[bandCount][];
        coefs = new double[0];
        return 0;
    }

    public static int setPeqPoint(int mode, int index, double frequencyHz, double gainDb, double bandwidthHz) {
        if (index < 0 || index >= points.length) {
            return -1;
        }
        points[index] = new double[]{frequencyHz, gainDb, bandwidthHz};
        return 0;
    }

    /**
     * 0 on success; -1 if a band is missing or lies outside 0 < frequency < rate / 2 or has no
     * bandwidth.
     */
    public static int generateCofe(int mode) {
        double[] out = new double[points.length * COEFS_PER_BAND];
        for (int i = 0; i < points.length; i++) {
            double[] p = points[i];
            if (p == null || p[0] <= 0 || p[0] >= sampleRate / 2 || p[2] <= 0) {
                return -1;
            }
            double a = Math.pow(10, p[1] / 40);
            double w0 = 2 * Math.PI * p[0] / sampleRate;
            double alpha = Math.sin(w0) / (2 * p[0] / p[2]);
            double a0 = 1 + alpha / a;
            out[i * COEFS_PER_BAND] = (1 + alpha * a) / a0;
            out[i * COEFS_PER_BAND + 1] = -2 * Math.cos(w0) / a0;
            out[i * COEFS_PER_BAND + 2] = (1 - alpha * a) / a0;
            out[i * COEFS_PER_BAND + 3] = -2 * Math.cos(w0) / a0;
            out[i * COEFS_PER_BAND + 4] = (1 - alpha / a) / a0;
        }
        coefs = out;
        return 0;
    }

    public static int changeRescaleCofe(int mode, double rescale) {
        if (coefs.length == 0) {
            return -1;
        }
        for (int i = 0; i < 3; i++) {
            coefs[i] *= rescale;
        }
        return 0;
    }

    public static int getCofeCount(int mode) {
        return coefs.length;
    }

    public static short[] getCofeParam(int mode) {
        short[] out = new short[coefs.length];
        for (int i = 0; i < coefs.length; i++) {
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(coefs[i] * Q13)));
        }
        return out;
    }
}
