/*
 * Wraps one decoded byte frame and repairs a missing or damaged leading 0x01 byte when the rest of
 * the frame checks out. It records a status: 1 for a checked frame, 2 for data starting with 0xFE,
 * 0 otherwise.
 */
package rfid.ivrjacku1.algorithm;

import java.util.List;

public class DecodeResult {
    private static final byte[] ALLOWED_TYPES_A = new byte[]{0x01, 0x11, 0x03, 0x05, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0D};
    private static final byte[] ALLOWED_TYPES_B = new byte[]{0x01, 0x11, 0x02, 0x03, 0x05, 0x07, 0x09, 0x13, 0x15, 0x17, 0x19};

    public byte[] data;
    public int status;
    public long timeMillis;

    public DecodeResult(List list, long timeMillis) {
        this(ByteUtils.toByteArray(list), timeMillis);
    }

    public DecodeResult(byte[] data, long timeMillis) {
        this.data = data;
        this.timeMillis = timeMillis;
        normalize();
    }

    /**
     * Status 2 alone is not enough; the data must also start with FE778899.
     */
    public boolean isValid() {
        return status == 1 || ByteUtils.toHexString(data).startsWith("FE778899");
    }

    @Override
    public String toString() {
        return String.format("结果：%s    数据：%s", (isValid() ? "√" : "×"), ByteUtils.toHexString(data, " "));
    }

    /**
     * Needs at least three bytes, since checkFrame reads data[2]; the decoders here only build
     * results from three or more bytes.
     */
    private void normalize() {
        if ((data[0] == (byte) 0xFE)) {
            status = 2;
        } else if (data[0] != 0x01) {
            byte[] data0 = new byte[data.length + 1];
            data0[0] = 0x01;
            System.arraycopy(data, 0, data0, 1, data.length);
            // Prepending covers a lost first byte. Overwriting, below, covers a corrupted one, and
            // checkFrame ignores that byte anyway.
            if (checkFrame(data0)) {
                data = data0;
                status = 1;
            } else if (checkFrame(data)) {
                data[0] = 0x01;
                status = 1;
            } else {
                status = 0;
            }
        } else {
            status = checkFrame(data) ? 1 : 0;
        }

        if (status == 0) {
            if (ByteUtils.toHexString(data).startsWith("778899")) {
                byte[] data0 = new byte[data.length + 1];
                data0[0] = (byte) 0xFE;
                System.arraycopy(data, 0, data0, 1, data.length);
                data = data0;
                status = 2;
            }
        }
    }

    /**
     * data[1] is a length L; bytes 1..L+2 are summed with byte wraparound and must equal
     * data[L+3]. For example, in 01 02 01 AA BB 68, 02+01+AA+BB = 0x168, whose low byte 0x68
     * matches.
     */
    private boolean checkFrame(byte[] data) {
        if (data[1] < 0 || data[1] + 4 > data.length || !isAllowedType(data[2])) {
            return false;
        }

        byte check = 0;
        for (int j = 1; j < data[1] + 3; j++) {
            check += data[j];
        }
        return check == data[data[1] + 3];
    }

    private boolean isAllowedType(byte b) {
        for (byte c : ALLOWED_TYPES_A)
            if (c == b) return true;
        for (byte c : ALLOWED_TYPES_B)
            if (c == b) return true;
        return false;
    }
}
