/*
 * Synthesizes the audio of a reader reply and checks that CombinedDecoder recovers its bytes.
 * burst turns a frame into sine cycles through cycle, both writing into a RecordBuffer whose array
 * is then handed to the decoder.
 */
package rfid.ivrjacku1.algorithm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class CombinedDecoderTest {

    @Test
    public void validReplyDecodesAndUnlistedTypeStillComesOut() {
        // Header 1, length 2, type 0x15, payload 0 0, and 0x17 = 2 + 0x15 + 0 + 0.
        byte[] status = {1, 2, 0x15, 0, 0, 0x17};
        List<DecodeResult> results = new CombinedDecoder(burst(status)).decode();
        assertEquals(1, results.size());
        assertTrue(results.get(0).isValid());
        assertArrayEquals(status, results.get(0).data);

        // The sum is right (1 + 0x18 + 0x52 = 0x6B), so decode still returns the frame, but type
        // 0x18 makes isValid false.
        byte[] region = {1, 1, 0x18, 0x52, 0x6B};
        results = new CombinedDecoder(burst(region)).decode();
        assertEquals(1, results.size());
        assertFalse(results.get(0).isValid());
        assertArrayEquals(region, results.get(0).data);
    }

    /**
     * A reply as the reader plays it: one sine cycle a bit (24 samples a 0, 12 a 1) in 11-bit
     * frames, two more 1 bits, then the quiet gap that ends a burst.
     */
    private static short[] burst(byte[] frame) {
        RecordBuffer samples = new RecordBuffer();
        for (byte b : frame) {
            // Bit 0 is a 0 start bit and bits 1 to 8 are the byte, least significant first. 0x600
            // sets bits 9 and 10 as two 1 stop bits, so 0x15 becomes 0x62A.
            int bits = (b & 0xff) << 1 | 0x600;
            for (int j = 0; j < 11; j++)
                cycle(samples, (bits >> j & 1) == 1);
        }
        // Two extra 1 bits follow the last frame, then 256 zero samples of silence end the burst.
        cycle(samples, true);
        cycle(samples, true);
        for (int i = 0; i < 256; i++)
            samples.add((short) 0);
        return samples.toArray();
    }

    private static void cycle(RecordBuffer samples, boolean one) {
        // At 44100 samples a second, these cycles are about 3675 Hz for a 1 and 1837.5 Hz for a 0.
        int n = one ? 12 : 24;
        for (int i = 0; i < n; i++)
            samples.add((short) (21000 * Math.sin(2 * Math.PI * i / n)));
    }
}
