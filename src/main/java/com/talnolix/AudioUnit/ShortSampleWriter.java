/*
 * Multiplies each sample by the buffer's own scale and narrows the result to a short before
 * writeShort stores it.
 */
package com.talnolix.AudioUnit;

/**
 * Stores each sample as 16 bits, scaled by s.scale.
 */
class ShortSampleWriter implements SampleSink {
    final SampleBuffer s;

    ShortSampleWriter(SampleBuffer s) {
        this.s = s;
    }

    @Override
    public void write(double sample) {
        s.writeShort((short) (sample * s.scale));
    }
}
