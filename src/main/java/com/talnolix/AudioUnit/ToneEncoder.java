/*
 * Turns bytes into a sine-wave tone signal with one frequency per bit value. encodeRange sizes the
 * output with sampleCountFor, picks a byte or short sink, sets phase steps, writes 88 one-bits as
 * lead-in, then frames each byte as a zero start bit, eight data bits least significant first, and
 * two one stop bits. writeTone reads the samplesPerBit field that encodeRange sets, so it depends
 * on encodeRange having run on the same encoder.
 */
package com.talnolix.AudioUnit;

public class ToneEncoder {

    private ToneConfig config = null;
    int samplesPerBit;

    public ToneEncoder(ToneConfig c) {
        config = c;
    }

    public SampleBuffer encodeRange(byte[] bytes, int offset, int len) {
        // Returns null when the range runs past the end of the array.
        if (len > (bytes.length - offset)) {
            return null;
        }
        byte[] output = new byte[sampleCountFor(len)];
        SampleBuffer s = new SampleBuffer();
        // Only 1 or 2 bytes per sample get a scale and a sink.
        if (config.getBytesPerSample() == 1) {
            s.scale = 127.0f;
            s.setSink(new ByteSampleWriter(s));
        }
        else if (config.getBytesPerSample() == 2) {
            s.scale = 32767.0f;
            s.setSink(new ShortSampleWriter(s));
        }
        s.phase = 0.;
        s.data = output;

        // sampleCount is still 0 here, so this is sampleRate / baudRate truncated, e.g. 44100 /
        // 600 gives 73.
        samplesPerBit = (config.getSampleRate() + s.sampleCount) / config.getBaudRate();

        // Phase advance per sample is 2π·f / rate, e.g. 1800 Hz at 44100 Hz gives about 0.2565
        // rad.
        s.zeroStep = (Math.PI * 2.) * config.getZeroFrequency() / config.getSampleRate();
        s.oneStep = (Math.PI * 2.) * config.getOneFrequency() / config.getSampleRate();

        for (int i = 0; i < 88; i++) {
            writeTone(s, 1);
        }
        for (int i=offset; i < offset + len; i++) {
            encodeByte(bytes[i], s);
        }
        return s;
    }

    public SampleBuffer encode(byte[] bytes) {
        return encodeRange(bytes, 0, bytes.length);
    }

    public int sampleCountFor(int length) {
        // 88 lead-in bits plus 11 per byte, scaled to samples and bytes; e.g. 1 byte at 44100 Hz,
        // 600 baud, 2 bytes gives 14554, while 99 × 73 × 2 = 14454 are written, leaving the tail
        // zero.
        int rawSampleCount = ((88) + (11 * length)) * config.getSampleRate();
        float rawBitLength = rawSampleCount / (float) config.getBaudRate() + 0.5f;
        return Math.round(rawBitLength) * config.getBytesPerSample();
    }

    public void encodeByte(byte b, SampleBuffer s) {
        writeTone(s, 0);
        byte c = 0b00000001;
        for (int j =0; j < 8; j++) {
            // For j = 7 the cast mask is -128, which still selects the top bit.
            byte bitmask = (byte) (c << j);
            if ((b & bitmask) == 0) {
                writeTone(s, 0);
            } else {
                writeTone(s, 1);
            }
        }
        writeTone(s, 1);
        writeTone(s, 1);
    }

    public void writeTone(SampleBuffer s, int bit) {
        double step;
        if (bit == 0) {
            step = s.zeroStep;
        } else {
            step = s.oneStep;
        }

        // Phase carries over between bits, so each tone change continues the waveform without a
        // jump.
        for (int i = 1; i <= samplesPerBit; i++) {
            s.phase += step;
            double sample = Math.sin(s.phase);
            s.sink.write(sample);
        }
    }
}
