/*
 * Polls every 100 ms until detecting is false, then posts message 2, so the unplug report comes
 * after any running detection ends.
 */
package rfid.ivrjacku1;

class PlugoutWaitThread extends Thread {
    final HeadsetPlugListener listener;

    PlugoutWaitThread(HeadsetPlugListener listener) {
            super();
            this.listener = listener;
    }

    @Override
    public void run() {
        while(listener.service.detecting) {
                try { Thread.sleep(100); } catch(InterruptedException e) { }
        }
        listener.service.handler.sendEmptyMessage(2);
    }
}
