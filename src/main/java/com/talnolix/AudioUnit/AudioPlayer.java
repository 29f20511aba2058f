/*
 * Plays byte messages as tones through an AudioTrack on its own thread. start builds the
 * ToneConfig and ToneEncoder, launches the thread and waits until playing is true, which playLoop
 * sets first. enqueue encodes data into the shared queue and interrupts the thread; playLoop
 * treats each interrupt of its sleep as a signal to write everything queued. stop clears playing
 * and joins, after which playLoop stops and releases the track.
 */
package com.talnolix.AudioUnit;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioPlayer {
    private static Thread playThread = null;
    private static AudioTrack track = null;
    private static byte[] chunk = null;
    private static ToneConfig config = null;
    private static ToneEncoder encoder = null;
    /**
     * Shared between callers of enqueue and the playback thread, hence a concurrent queue.
     */
    public static ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<>();
    public static volatile boolean playing = false;
    public static float volume = 2.0f;
    static int bufferSize;
    public static void enqueue(byte[]data){
        // Clearing first leaves only the newest message waiting; audio not yet taken by the play
        // thread is dropped.
        queue.clear();
        // Needs encoder and playThread, so start must have run before the first enqueue.
        queue.add(encoder.encode(data).data);
        // If the thread is writing rather than sleeping, the interrupt flag stays set and its next
        // sleep throws at once, so the data is still played.
        playThread.interrupt();
    }
    public static void start(){
        config = new ToneConfig(1800, 3600, 44100, 2, 600);
        encoder = new ToneEncoder(config);
        playThread = new Thread(new PlaybackRunnable());
        playThread.start();
        while(!playing) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    public static void stop(){
        // The loop sees the cleared flag within one 10 ms sleep; join then waits for the track to
        // be stopped and released.
        playing = false;
        if (playThread != null && playThread.isAlive()) {
            try {
                playThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * The thread only sleeps in 10 ms steps. It writes audio only when an interrupt from enqueue
     * arrives. The track is stopped and released when the loop ends.
     */
    static void playLoop(){
        playing = true;
        bufferSize = AudioTrack.getMinBufferSize(
                config.getSampleRate(),
                AudioFormat.CHANNEL_OUT_MONO,         // Mono
                AudioFormat.ENCODING_PCM_16BIT        // 16bit
        );
        track = new AudioTrack(
                AudioManager.STREAM_MUSIC,          // Stream type
                config.getSampleRate(),
                AudioFormat.CHANNEL_OUT_MONO,                 // Mono
                AudioFormat.ENCODING_PCM_16BIT,        // 16bit
                bufferSize,
                AudioTrack.MODE_STREAM
        );
        track.setStereoVolume(1.0f,1.0f);
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        track.play();
        while(playing) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt signals queued data to play
                while((chunk = queue.poll()) != null){
                    // In stream mode write blocks until the chunk is accepted, so a long message
                    // holds the thread here.
                    track.write(chunk, 0, chunk.length);
                    chunk = null;
                }
            }
        }
        track.stop();
        track.release();
    }
}
