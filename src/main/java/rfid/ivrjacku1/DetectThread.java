/*
 * Probes the reader on a worker thread after plug-in. It sets music volume to its maximum, waits
 * 100 ms and marks detection as running. It then records in recognized and ready whether
 * detectDevice returned 0, and posts message 0 to the service handler.
 */
package rfid.ivrjacku1;

import android.media.AudioManager;

class DetectThread extends Thread {
        final HeadsetPlugListener listener;
        DetectThread(HeadsetPlugListener listener) {
                super();
                this.listener = listener;
        }

        @Override
        public void run() {
                try
                {
                        int streamVolume = listener.service.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        listener.service.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,streamVolume, 0);
                        Thread.sleep(100);
            			listener.service.detecting = true;

                        int ret = listener.service.detectDevice();
                        listener.service.recognized = (ret == 0);
                        listener.service.ready = listener.service.recognized;
                } catch(Exception e) { e.printStackTrace(); listener.service.recognized =  false; }

                // Also sent after an exception, so the handler still clears detecting, which
                // PlugoutWaitThread waits on before reporting an unplug.
                listener.service.handler.sendEmptyMessage(0);
        }
}
