/*
 * Checks the size ToneEncoder reserves for one byte, and that the reserved space beyond the
 * written bits stays zero.
 */
package com.talnolix.AudioUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ToneEncoderTest {
    /**
     * 1800 Hz for a 0 bit, 3600 Hz for a 1 bit, 44100 samples a second, 2 bytes a sample and 600
     * bits a second.
     */
    private final ToneEncoder encoder = new ToneEncoder(new ToneConfig(1800, 3600, 44100, 2, 600));

    @Test
    public void oneByteFillsNinetyNineBitsAndLeavesAZeroTail() {
        byte[] data = encoder.encode(new byte[]{0x55}).data;
        // (88 + 11) bits at 73.5 samples, rounded up, 2 bytes each; 99 × 73 samples are written.
        assertEquals(14554, data.length);
        // ceil(99 × 73.5) = ceil(7276.5) = 7277 samples, times 2 bytes, gives 14554;
        // sampleCountFor(1) must agree with the array length.
        assertEquals(14554, encoder.sampleCountFor(1));
        // 99 × 73 = 7227 samples fill bytes 0 to 14453; the last of them is nonzero, and the 100
        // bytes after it must be zero.
        assertNotEquals(0, data[99 * 73 * 2 - 1]);
        for (int i = 99 * 73 * 2; i < data.length; i++)
            assertEquals(0, data[i]);
    }
}
