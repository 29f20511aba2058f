/*
 * Converts each sample to one byte using the scale held by the same SampleBuffer it writes into.
 */
package com.talnolix.AudioUnit;

/**
 * Stores each sample as 8 bits, scaled by s.scale.
 */
class ByteSampleWriter implements SampleSink {
    final SampleBuffer s;

    ByteSampleWriter(SampleBuffer s) {
        this.s = s;
    }

    @Override
    public void write(double sample) {
        s.writeByte((byte) (sample * s.scale));
    }
}
