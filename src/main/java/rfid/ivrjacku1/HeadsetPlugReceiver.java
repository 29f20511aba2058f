/*
 * Turns each headset plug broadcast into a single boolean call on the listener set beforehand.
 */
package rfid.ivrjacku1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the state extra of Intent.ACTION_HEADSET_PLUG to the listener: 1 plugged in, 0 out.
 */
class HeadsetPlugReceiver extends BroadcastReceiver {
        /**
         * Must be set before the first broadcast arrives, because onReceive calls it without a
         * null check.
         */
        private HeadsetPlugCallback listener;

        void setListener(HeadsetPlugCallback listener) {
                this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
                // A missing state extra defaults to 0, and any value other than 1 is reported as
                // unplugged.
                listener.onHeadsetPlug(intent.getIntExtra("state", 0) == 1);
        }
}
