/*
 * The reader states passed to IvrJackAdapter.onStatusChange, from detection through recognition to
 * unplugging.
 */
package rfid.ivrjacku1;

public enum IvrJackStatus {
        ijsDetecting,
        ijsRecognized,
        ijsUnRecognized,
        ijsPlugout
}
