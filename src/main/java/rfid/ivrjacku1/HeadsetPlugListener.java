/*
 * Turns headset plug events into service actions. Plug-in starts the audio decoder, reports the
 * detecting status and launches a DetectThread. Unplug resets the service flags, stops audio and
 * launches a PlugoutWaitThread.
 */
package rfid.ivrjacku1;

class HeadsetPlugListener implements HeadsetPlugCallback {

        final IvrJackService service;

        HeadsetPlugListener(IvrJackService ijs) {
                this.service = ijs;
        }

        @Override
        public void onHeadsetPlug(boolean plugin) {

                if(plugin) {
                        this.service.startCallback();
                        if(this.service.adapter != null)
                                this.service.adapter.onStatusChange(IvrJackStatus.ijsDetecting);
                        (new DetectThread(this)).start();
                }
                else
                {
                        this.service.ready = false;
                        this.service.continuousRead = false;
                        this.service.epcRunning = false;
                        // Setting stopRequested makes any command loop that polls it exit early;
                        // ServiceHandler clears it again after reporting the disconnect.
                        this.service.stopRequested = true;
                        this.service.stopAudioUnit();

                        (new PlugoutWaitThread(this)).start();
                }
        }
}
