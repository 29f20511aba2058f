/*
 * Lets a Thread run AudioPlayer.playLoop, so playback proceeds on that thread.
 */
package com.talnolix.AudioUnit;

class PlaybackRunnable implements Runnable {
    @Override
    public void run() {
        AudioPlayer.playLoop();
    }
}
