package rfid.ivrjacku1;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import rfid.ivrjacku1.stub.ReaderStandIn;

/**
 * The example: an app using the library, with the reader stand-in on the jack. Run it with
 * mvn -q test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
    private final IvrJackService service = new IvrJackService();

    @Test
    public void run() throws Exception {
        // The reader id {0, 1, 0x2C, 0x41} prints as 76865, and the two tags match EPC1 and EPC2
        // of IvrJackServiceTest.
        new ReaderStandIn(new byte[]{0, 1, 0x2C, 0x41},
                new byte[]{(byte) 0xE2, 0, 0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70, (byte) 0x80, (byte) 0x90, (byte) 0xA0},
                new byte[]{0x30, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99, (byte) 0xAA}).attach();
        Context context = RuntimeEnvironment.getApplication();
        // Callbacks run on the main Looper, so they print only while the loops below idle it.
        service.open(context, new IvrJackAdapter() {
            public void onStatusChange(IvrJackStatus status) { System.out.println("status: " + status); }
            public void onConnect(String id) { System.out.println("reader id: " + id); }
            public void onDisconnect() { System.out.println("disconnected"); }
            public void onInventory(String epcs) { System.out.println("inventory: " + epcs); }
        });
        // The broadcast is only queued; recognition happens inside the idling loop after the app
        // thread starts.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));

        Thread app = new Thread(() -> {
            try {
                // Two seconds covers detection and identification before the first command.
                Thread.sleep(2000);
                // Prints 0, then inventory lines appear about every 300 ms while the thread
                // sleeps.
                System.out.println("readEPC(true): " + service.readEPC(true));
                Thread.sleep(1000);
                // A one-second pause follows before selectTag, because commands issued right after
                // readEPC(false) are refused with -3.
                System.out.println("readEPC(false): " + service.readEPC(false));
                Thread.sleep(1000);
                byte[] epc = {0x30, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99, (byte) 0xAA};
                // EPC2 is selected, so the write and read below go to words 2 and 3 of its user
                // bank.
                System.out.println("selectTag: " + service.selectTag(new byte[4], epc));
                System.out.println("writeTag: " + service.writeTag((byte) 3, (byte) 2, (byte) 2, new byte[]{0x12, 0x34, 0x56, 0x78}));
                byte[] data = new byte[4];
                // Prints 0 and [18, 52, 86, 120], the written bytes in decimal.
                System.out.println("readTag: " + service.readTag((byte) 3, (byte) 2, (byte) 2, data) + " " + Arrays.toString(data));
                byte[] o = new byte[2];
                System.out.println("getBatteryBuzzer: " + service.getBatteryBuzzer(o) + " " + Arrays.toString(o));
                System.out.println("setOperatingRegion(3): " + service.setOperatingRegion((byte) 3));
                // o is reused; only o[0] is set, to 3.
                System.out.println("getOperatingRegion: " + service.getOperatingRegion(o) + " " + o[0]);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
        app.start();
        // Idles the main Looper every 5 ms until the app thread ends, delivering replies and
        // callbacks.
        while (app.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // About 100 rounds of 5 ms let the ijsPlugout and disconnect callbacks print.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Closing after the plug-out stops the player and unregisters the plug receiver, as
        // IvrJackServiceTest checks.
        service.close();
    }
}
