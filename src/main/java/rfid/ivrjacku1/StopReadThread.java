/*
 * Runs stopReadEPC off the caller's thread, letting readEPC(false) return at once.
 */
package rfid.ivrjacku1;

class StopReadThread extends Thread {
    final IvrJackService service;

    StopReadThread(IvrJackService s) {
        super();
        this.service = s;
    }

    @Override
    public void run() {
        service.stopReadEPC();
    }

}
