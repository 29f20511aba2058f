/*
 * Holds five integers fixed at construction. The class has no setters, so a ToneConfig keeps the
 * values it was built with.
 */
package com.talnolix.AudioUnit;

/**
 * The tone settings ToneEncoder works from: the frequencies of a 0 and a 1 bit, the sample rate,
 * the bytes per sample and the bit rate.
 */
public class ToneConfig {
    private int zeroFrequency;
    private int oneFrequency;
    private int sampleRate;
    private int bytesPerSample;
    /**
     * Bits per second. With the tests' 44100 Hz sample rate and 600 baud, one bit spans 44100 /
     * 600 = 73.5 samples.
     */
    private int baudRate;

    /**
     * Stores the values unchecked, so zero or negative rates are kept exactly as given.
     */
    public ToneConfig(int zeroFrequency, int oneFrequency, int sampleRate, int bytesPerSample, int baudRate) {
        this.zeroFrequency = zeroFrequency;
        this.oneFrequency = oneFrequency;
        this.sampleRate = sampleRate;
        this.bytesPerSample = bytesPerSample;
        this.baudRate = baudRate;
    }

    public int getZeroFrequency() {
        return zeroFrequency;
    }

    public int getOneFrequency() {
        return oneFrequency;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getBytesPerSample() {
        return bytesPerSample;
    }

    public int getBaudRate() {
        return baudRate;
    }
}
