/*
 * Checks how DecodeResult repairs the first byte of a decoded frame and which frames it accepts as
 * valid.
 */
package rfid.ivrjacku1.algorithm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DecodeResultTest {
    /**
     * A well-formed status reply whose last byte is the sum 2 + 0x15 + 0 + 0.
     */
    private static final byte[] STATUS_FRAME = {1, 2, 0x15, 0, 0, 0x17};

    @Test
    public void lostOrDamagedLeadingOneIsRestored() {
        // Without the leading 1, the frame is rebuilt with it and gets status 1.
        DecodeResult missing = new DecodeResult(new byte[]{2, 0x15, 0, 0, 0x17}, 0);
        assertEquals(1, missing.status);
        assertArrayEquals(STATUS_FRAME, missing.data);
        // A first byte of 5 before a valid length and type is replaced by 1.
        DecodeResult damaged = new DecodeResult(new byte[]{5, 2, 0x15, 0, 0, 0x17}, 0);
        assertEquals(1, damaged.status);
        assertArrayEquals(STATUS_FRAME, damaged.data);
    }

    @Test
    public void feFramesAreValidOnlyWith778899() {
        // A frame starting 77 88 99 gets 0xFE put in front, status 2, and is valid.
        DecodeResult restored = new DecodeResult(new byte[]{0x77, (byte) 0x88, (byte) 0x99, 1}, 0);
        assertEquals(2, restored.status);
        assertArrayEquals(new byte[]{(byte) 0xFE, 0x77, (byte) 0x88, (byte) 0x99, 1}, restored.data);
        assertTrue(restored.isValid());
        // 0xFE followed by other bytes still gets status 2 but is not valid.
        DecodeResult other = new DecodeResult(new byte[]{(byte) 0xFE, 0x12, 0x34}, 0);
        assertEquals(2, other.status);
        assertFalse(other.isValid());
    }

    @Test
    public void badSumLongLengthAndUnknownTypeFail() {
        // The last byte 0x18 is not the sum 0x17.
        assertFalse(new DecodeResult(new byte[]{1, 2, 0x15, 0, 0, 0x18}, 0).isValid());
        // A length byte of 0x80 does not fit the two payload bytes present.
        assertFalse(new DecodeResult(new byte[]{1, (byte) 0x80, 0x15, 0, 0, 0x17}, 0).isValid());
        // The sum is correct, but type 0x18 is not accepted.
        assertFalse(new DecodeResult(new byte[]{1, 1, 0x18, 0x52, 0x6B}, 0).isValid());
    }
}
