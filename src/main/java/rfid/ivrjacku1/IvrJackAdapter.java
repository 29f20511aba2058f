/*
 * The callbacks an app implements to follow the reader's plug status, its identification and its
 * inventory results.
 */
package rfid.ivrjacku1;

/**
 * What an app hands to IvrJackService.open. Every call comes on the Looper that open ran on.
 */
public interface IvrJackAdapter {
        /**
         * In the tests a plug-in gives ijsDetecting and then ijsRecognized or ijsUnRecognized, and
         * a plug-out gives ijsPlugout.
         */
        void onStatusChange(IvrJackStatus status);

        /**
         * The recognized reader's id as a decimal string.
         */
        void onConnect(String id);

        /**
         * In the tests this follows onStatusChange(ijsPlugout) when the reader is unplugged.
         */
        void onDisconnect();

        /**
         * The EPCs read, upper-case hex, separated by ';'.
         */
        void onInventory(String epcs);
}
