/*
 * Holds the output bytes and running state of one tone encoding: write position, oscillator phase,
 * per-sample phase steps for each bit value, amplitude scale and the sink that stores samples.
 */
package com.talnolix.AudioUnit;

public class SampleBuffer {
    public byte[] data = null;
    public int position = 0;
    public int sampleCount= 0;
    public double phase = 0.;
    public double zeroStep= 0.;
    public double oneStep = 0.;
    public float scale = 0.0f;
    public SampleSink sink = null;

    /**
     * Little-endian: 0x1234 is stored as 0x34 then 0x12, and position advances by 2.
     */
    public void writeShort(short val) {
        data[position] = (byte) val;
        data[position + 1] = (byte) (val >>> 8);
        position += 2;
    }

    public void writeByte(byte val) {
        data[position] = val;
        position += 1;
    }
    public void setSink(SampleSink s) {
        sink = s;
    }
}
