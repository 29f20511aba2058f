/*
 * Lets a Thread run AudioDecoderService.runRecordLoop, so recording proceeds on that thread.
 */
package com.talnolix.AudioUnit;

class RecordRunnable implements Runnable {
    @Override
    public void run() {
        AudioDecoderService.runRecordLoop();
    }
}
