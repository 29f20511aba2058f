/*
 * Turns worker-thread messages into adapter callbacks on the looper of the thread that called
 * open, since the no-argument Handler constructor binds to it. Message 0 ends detection and
 * reports recognized or unrecognized, message 2 reports the unplug and clears the stop request,
 * and message 3 delivers the inventory text.
 */
package rfid.ivrjacku1;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class ServiceHandler extends Handler {
  final IvrJackService owner;
  WeakReference<IvrJackService> serviceRef;

  ServiceHandler(IvrJackService service) {
    super();
    this.owner = service;
    serviceRef = new WeakReference<>(service);
  }

  @Override
  public void handleMessage(Message msg) {
    // owner holds a strong reference to the same service, so get() cannot return null while this
    // handler is reachable.
    IvrJackService ivrJackService = serviceRef.get();

    switch (msg.what)	{
    case 0:
            ivrJackService.detecting = false;

            // A pending unplug set stopRequested, so the detection result is dropped and message 2
            // reports the disconnect instead.
            if(ivrJackService.stopRequested) { break; }	// 操作停止请求

                    if(ivrJackService.recognized) 	// 设备识别
                    {
                            if(ivrJackService.adapter != null)
                            {
                                    ivrJackService.adapter.onStatusChange(IvrJackStatus.ijsRecognized);
                                    ivrJackService.adapter.onConnect(String.valueOf(ivrJackService.readerId));
                            }
                    }
                    else {
                            if(ivrJackService.adapter != null) {
                                ivrJackService.adapter.onStatusChange(IvrJackStatus.ijsUnRecognized);
                            }
                    }
            break;

    case 2:
            if(ivrJackService.adapter != null)
            {
                    ivrJackService.adapter.onStatusChange(IvrJackStatus.ijsPlugout);
                    ivrJackService.adapter.onDisconnect();
            }
            // Cleared only after the unplug is reported, so a message 0 handled before this still
            // sees it and skips its report.
            ivrJackService.stopRequested = false;
            break;

    case 3:
            if(ivrJackService.adapter != null)
                    ivrJackService.adapter.onInventory(ivrJackService.inventory);
                    break;
    default:
    }
  }
}
