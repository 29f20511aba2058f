/*
 * HeadsetPlugReceiver calls this once per plug broadcast, with true for plugged in and false
 * otherwise.
 */
package rfid.ivrjacku1;

interface HeadsetPlugCallback {
        void onHeadsetPlug(boolean plugin);
}
