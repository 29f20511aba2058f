/*
 * Stands in for the UHF RFID reader on the headset jack, a device that is not rebuilt here. It
 * hears the tones the app plays through Robolectric's AudioTrack, keeps the tags in its field, and
 * answers through Robolectric's AudioRecord.
 */
package rfid.ivrjacku1.stub;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReaderStandIn implements ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource {
    private static final int SAMPLE_RATE = 44100;
    private static final int SAMPLES_PER_BIT = SAMPLE_RATE / 600;
    private static final double AMPLITUDE = 21000;

    /**
     * Battery voltage in hundredths of a volt.
     */
    public int voltage = 390;

    private final byte[] readerId;
    private final List<byte[][]> field = new ArrayList<>();
    private byte[][] selected;
    private byte buzzer = 0;
    private byte region = 0x52;
    private boolean inventory = false;
    private int sinceTagList = 0;
    private final ArrayDeque<Short> output = new ArrayDeque<>();

    /**
     * Each tag has four banks: reserved (kill and access password, zero), EPC, a TID of its own and
     * 32 bytes of user memory.
     */
    public ReaderStandIn(byte[] readerId, byte[]... tags) {
        this.readerId = readerId;
        for (byte[] epc : tags) {
            byte[] tid = new byte[12];
            tid[0] = (byte) 0xE2;
            tid[1] = (byte) 0x80;
            tid[11] = (byte) (field.size() + 1);
            field.add(new byte[][]{new byte[8], epc.clone(), tid, new byte[32]});
        }
        selected = field.isEmpty() ? null : field.get(0);
    }

    public void attach() {
        ShadowAudioTrack.addAudioDataListener(this);
        ShadowAudioRecord.setSource(this);
    }

    /**
     * Reads 88 one-bits, then 11-bit frames. A bit is 73 samples of 1800 Hz (a 0, about 6 zero
     * crossings) or 3600 Hz (a 1, about 12).
     */
    @Override
    public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
        int bitCount = audioData.length / 2 / SAMPLES_PER_BIT;
        boolean[] bits = new boolean[bitCount];
        for (int b = 0; b < bitCount; b++) {
            int crossings = 0;
            for (int i = b * SAMPLES_PER_BIT + 1; i < (b + 1) * SAMPLES_PER_BIT; i++) {
                if ((sample(audioData, i) > 0) != (sample(audioData, i - 1) > 0))
                    crossings++;
            }
            bits[b] = crossings > 9;
        }
        int pos = 0;
        while (pos < bitCount && bits[pos])
            pos++;
        byte[] cmd = new byte[bitCount / 11];
        int length = 0;
        for (; pos + 11 <= bitCount && !bits[pos]; pos += 11) {
            for (int j = 0; j < 8; j++) {
                if (bits[pos + 1 + j])
                    cmd[length] |= (byte) (1 << j);
            }
            length++;
        }
        if (length < 3 || length < 3 + cmd[1] || cmd[2] != (byte) (cmd[0] + cmd[1]))
            return;
        cmd = Arrays.copyOf(cmd, 3 + cmd[1]);
        if (cmd[1] > 0 && sum(cmd, 3, cmd.length - 1) != cmd[cmd.length - 1])
            return;
        synchronized (this) {
            byte[] reply;
            try {
                reply = answer(cmd);
            } catch (RuntimeException e) {
                reply = frame(2, 0, 0);
            }
            play(reply);
        }
    }

    private byte[] answer(byte[] cmd) {
        switch (cmd[0]) {
            case 0x01:
                return frame(1, readerId[0], readerId[1], readerId[2], readerId[3]);
            case 0x03:
                inventory = cmd[3] == 1;
                sinceTagList = 0;
                return frame(3);
            case 0x15:
                byte[] epc = Arrays.copyOfRange(cmd, 7, cmd.length - 1);
                for (byte[][] tag : field) {
                    if (Arrays.equals(tag[1], epc)) {
                        selected = tag;
                        return frame(0x15, 0, 0);
                    }
                }
                return frame(2, 0, 0);
            case 0x05:
                System.arraycopy(cmd, 6, selected[cmd[3]], cmd[4] * 2, cmd.length - 7);
                return frame(5, 0, 0);
            case 0x07:
                if ((cmd[4] + cmd[5]) * 2 > selected[cmd[3]].length)
                    return frame(2, 0, 0);
                return frame(7, concat(new byte[2], Arrays.copyOfRange(selected[cmd[3]], cmd[4] * 2, (cmd[4] + cmd[5]) * 2)));
            case 0x09:
                return passwordMatches(cmd, 4) ? frame(9, 0, 0) : frame(2, 0, 0);
            case 0x13:
                if (!passwordMatches(cmd, 0))
                    return frame(2, 0, 0);
                field.remove(selected);
                selected = field.isEmpty() ? null : field.get(0);
                return frame(0x13, 0, 0);
            case 0x02:
                if (cmd[1] == 2)
                    buzzer = cmd[3];
                return frame(2, voltage / 100, voltage % 100, buzzer);
            case 0x17:
                return frame(0x17, concat(new byte[2], concat(Arrays.copyOf(selected[1], 8), selected[2])));
            case 0x19:
                region = cmd[3];
                return frame(0x19, 0, 0);
            case 0x18:
                return frame(0x18, region);
            default:
                return frame(2, 0, 0);
        }
    }

    private boolean passwordMatches(byte[] cmd, int offset) {
        return Arrays.equals(Arrays.copyOfRange(cmd, 3, 7), Arrays.copyOfRange(selected[0], offset, offset + 4));
    }

    /**
     * The tag list sent while inventory runs: a count, then per tag its length, EPC and EPC sum.
     */
    private byte[] tagList() {
        byte[] payload = {(byte) field.size()};
        for (byte[][] tag : field) {
            payload = concat(payload, new byte[]{(byte) tag[1].length});
            payload = concat(payload, tag[1]);
            payload = concat(payload, new byte[]{sum(tag[1], 0, tag[1].length)});
        }
        return frame(3, payload);
    }

    private static byte[] frame(int type, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++)
            bytes[i] = (byte) payload[i];
        return frame(type, bytes);
    }

    /**
     * [1, L, type, L payload bytes, byte sum of bytes 1 to L+2].
     */
    private static byte[] frame(int type, byte[] payload) {
        byte[] frame = concat(new byte[]{1, (byte) payload.length, (byte) type}, concat(payload, new byte[1]));
        frame[frame.length - 1] = sum(frame, 1, frame.length - 1);
        return frame;
    }

    /**
     * One sine cycle a bit, 24 samples for a 0 and 12 for a 1, in 11-bit frames, then two more 1
     * bits and silence to end the burst.
     */
    private void play(byte[] frame) {
        for (byte b : frame) {
            cycle(false);
            for (int j = 0; j < 8; j++)
                cycle(((b >> j) & 1) == 1);
            cycle(true);
            cycle(true);
        }
        cycle(true);
        cycle(true);
        for (int i = 0; i < 400; i++)
            output.add((short) 0);
    }

    private void cycle(boolean one) {
        int n = one ? 12 : 24;
        for (int i = 0; i < n; i++)
            output.add((short) (AMPLITUDE * Math.sin(2 * Math.PI * i / n)));
    }

    /**
     * Paced at about real time. Silence when there is nothing to say; a tag list every 300 ms
     * while inventory runs.
     */
    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        // isBlocking is ignored here: every read sleeps for the samples' duration and returns all
        // sizeInShorts, padding with silence, whereas a real AudioRecord read in non-blocking mode
        // returns only the samples already captured.
        try {
            Thread.sleep(sizeInShorts * 1000L / SAMPLE_RATE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            sinceTagList += sizeInShorts;
            if (inventory && output.isEmpty() && sinceTagList >= SAMPLE_RATE * 3 / 10) {
                sinceTagList = 0;
                play(tagList());
            }
            for (int i = 0; i < sizeInShorts; i++)
                audioData[offsetInShorts + i] = output.isEmpty() ? 0 : output.poll();
        }
        return sizeInShorts;
    }

    private static short sample(byte[] data, int i) {
        return (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
    }

    private static byte sum(byte[] data, int from, int to) {
        byte sum = 0;
        for (int i = from; i < to; i++)
            sum += data[i];
        return sum;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
