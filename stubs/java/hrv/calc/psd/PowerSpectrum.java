/*
 * Stand-in for hrv.calc.psd.PowerSpectrum of the HRV library used by HrvLibHelper (not on any
 * served registry): power spectral density values and their frequencies (Hz).
 */
package hrv.calc.psd;

public class PowerSpectrum {
    private final double[] power;
    private final double[] frequency;

    public PowerSpectrum(double[] power, double[] frequency) {
        this.power = power;
        this.frequency = frequency;
    }

    public double[] getPower() {
        return power;
    }

    public double[] getFrequency() {
        return frequency;
    }
}
