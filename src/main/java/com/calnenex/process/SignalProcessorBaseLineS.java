package com.calnenex.process;

/**
 * Baseline wander removal for blocks of several leads (one sample of each), one
 * SignalProcessorBaseLine per lead.
 */
public class SignalProcessorBaseLineS {
    private int hz = 200;
    private SignalProcessorBaseLine[] leads = new SignalProcessorBaseLine[0];

    public void set(int hz, int channels) {
        this.hz = hz;
        leads = new SignalProcessorBaseLine[channels];
        for (int i = 0; i < channels; i++) {
            leads[i] = new SignalProcessorBaseLine(hz);
        }
    }

    public void clear() {
        for (SignalProcessorBaseLine lead : leads) {
            lead.clear();
        }
    }

    /**
     * Takes one sample of each lead (12-bit around 2048) and returns the samples from 0.4 s ago
     * without baseline, again around 2048. While the windows fill up the result holds zeros, so
     * [0] &lt;= 0 means not ready.
     */
    public short[] deletBastline(short[] ecg) {
        if (ecg.length != leads.length) {
            set(hz, ecg.length);
        }
        short[] out = new short[ecg.length];
        for (int i = 0; i < ecg.length; i++) {
            out[i] = (short) leads[i].deletBastline(ecg[i], null);
        }
        return out;
    }
}
