/*
 * Captures mono 16-bit microphone audio at 44100 Hz, cuts it into bursts that start on a loud
 * sample and end after a quiet stretch, and passes each long enough burst to CombinedDecoder,
 * posting every result to the Handler. setSampleRate fixes bufferSize before startRecording builds
 * the AudioRecord and sets the recording flag. decodeStream then blocks on that flag until another
 * thread clears it, and stopRecording releases the recorder.
 */
package com.talnolix.AudioUnit;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import java.util.List;

import rfid.ivrjacku1.algorithm.CombinedDecoder;
import rfid.ivrjacku1.algorithm.DecodeResult;
import rfid.ivrjacku1.algorithm.RecordBuffer;

public class AudioDecoder {
    public static String TAG="AudioDecoder";

    private final boolean debug=false;

    private Handler handler;

    private int sampleRate = 44100;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int bufferSize;

    private AudioRecord recorder;

    private int gapLimit = 500;
    private double threshold = 0.5;
    /**
     * Volatile because decodeStream's loop reads it while other threads change it through
     * setRecording or stopRecording.
     */
    private volatile boolean recording = false;

    private final int lowLevel = 1;
    private final int highLevel = 1;



    private final int stepCount = 3;

    public AudioDecoder(Handler _handler) {
        this.handler = _handler;
        // Runs the sizing logic so bufferSize is valid before any startRecording.
        setSampleRate(sampleRate);
    }

    public void setSampleRate(int sampleRate) {
        if (recording) {
            throw new IllegalStateException("Cannot set frequency while recording");
        }

        this.sampleRate = sampleRate;
        this.bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

        // Small minimum buffers are enlarged eightfold, e.g. a minimum of 640 bytes becomes 5120,
        // while 641 stays unchanged.
        if (bufferSize <= 640) {
            bufferSize = bufferSize * 8;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void startRecording() {
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                sampleRate, channelConfig, audioFormat,
                bufferSize);
        recorder.startRecording();
        // Set only after the recorder is running, so a loop polling isRecording never reads from
        // an unstarted recorder.
        recording = true;
    }

    public void stopRecording() {
        // Cleared first so the read loop stops; nulling the recorder makes a repeated call do
        // nothing.
        recording = false;
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean decodeStream() {
        // Samples are returned as shorts, little endian signed.
        // Where shorts need to match bytes, pay attention to byte order.

        boolean started = false;
        int newData = 0;
        int gapLen = 0;

        RecordBuffer data = new RecordBuffer(4096);

        try {
            short[] buf = new short[1024];
            while (this.isRecording()) {
                // read returns how many shorts arrived; only that many are scanned, and a negative
                // result skips the scan.
                newData = recorder.read(buf, 0, buf.length);

                for (int i = 0; i < newData; i++) {
                    // Two states: waiting for a loud sample, or collecting a burst until it goes
                    // quiet.
                    if (started) {
                        data.add(buf[i]);

                        // Magnitudes under 2047 count as quiet; 256 quiet samples in a row, about
                        // 5.8 ms at 44100 Hz, close the burst.
                        if (Math.abs(buf[i]) < 2047) {
                            gapLen++;
                            if (gapLen >= 256) {
                                started = false;

                                // Bursts under 1024 samples are dropped; the buffer is cleared
                                // either way, and the quiet tail stays in what is decoded.
                                if (data.size() >= 1024) {
                                    sendDecoded(data);
                                }
                                data.clear();
                            }
                        } else {
                            // Any loud sample restarts the quiet count.
                            gapLen = 0;
                        }


                    } else {
                        // A magnitude above 127 opens a burst, and that sample is kept as its
                        // first.
                        if (Math.abs(buf[i]) > 127) {
                            // Wait for sound above a certain level
                            started = true;
                            data.add(buf[i]);
                        }
                    }
                }
            }
        } catch (Exception e ) {
            e.printStackTrace();
        }
        return true;
    }

    private void sendDecoded(RecordBuffer data) {
        try {
            // Each DecodeResult becomes one Message with the bytes in obj and their length in
            // arg1; decoding errors are caught so one bad burst does not end the read loop.
            CombinedDecoder c = new CombinedDecoder(data.toArray());
            List<DecodeResult> results = c.decode();
            for (DecodeResult result : results) {
                Message m = new Message();
                m.obj = result.data;
                m.arg1 = result.data.length;
                handler.sendMessage(m);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
