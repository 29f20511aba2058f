/*
 * ByteSampleWriter and ShortSampleWriter implement this, storing 8-bit and 16-bit samples
 * respectively.
 */
package com.talnolix.AudioUnit;

/**
 * Takes one sample from -1 to 1 and stores it in the buffer's format.
 */
public interface SampleSink {
    void write(double sample);
}
