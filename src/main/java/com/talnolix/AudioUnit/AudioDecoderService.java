/*
 * Drives one AudioDecoder on a background thread through static state. start builds the decoder,
 * launches the thread and blocks until runThread is set at the top of runRecordLoop, then waits
 * 300 ms more. runRecordLoop starts the recorder and calls decodeStream whenever recording is on,
 * so pause and resume work by toggling that flag. stop clears both flags, joins the thread, then
 * releases the recorder.
 */
package com.talnolix.AudioUnit;

import android.os.Handler;

public class AudioDecoderService {

    private static Thread thread = null;
    private static volatile boolean runThread = false;
    private static AudioDecoder decoder = null;
    public static void start(Handler _handler){
        decoder = new AudioDecoder(_handler);
        thread = new Thread(new RecordRunnable());
        thread.start();
        // Polls in 50 ms steps; start does not return until runThread becomes true.
        while (!runThread) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
    public static void pause(){
        if (decoder != null)
            decoder.setRecording(false);
    }
    public static void resume(){
        if (decoder != null)
            decoder.setRecording(true);
    }
    static void runRecordLoop(){
        runThread = true;

        decoder.startRecording();

        // decodeStream returns only once recording is cleared, so after pause this loop idles in
        // 50 ms sleeps until resume or stop.
        while (runThread) {
            if (!decoder.isRecording()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                decoder.decodeStream();
            }
        }
    }
    public static void stop(){
        try {
            // Both flags are cleared so decodeStream and this loop exit; joining before
            // stopRecording keeps the recorder alive until the reading thread has finished with
            // it.
            runThread = false;
            if (decoder != null)
                decoder.setRecording(false);
            if (thread != null && thread.isAlive()) {
                thread.join();
            }
            if (decoder != null)
                decoder.stopRecording();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
