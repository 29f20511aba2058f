package rfid.ivrjacku1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rfid.ivrjacku1.algorithm.ByteUtils.toHexString;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.talnolix.AudioUnit.AudioPlayer;
import com.talnolix.AudioUnit.ToneConfig;
import com.talnolix.AudioUnit.ToneEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import rfid.ivrjacku1.stub.ReaderStandIn;

/**
 * Each command and callback through IvrJackService, the audio path and the reader stand-in.
 * Replies reach the commands through the main Looper, so the test thread idles it while a worker
 * runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class IvrJackServiceTest {
    private static final byte[] EPC1 = {(byte) 0xE2, 0, 0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70, (byte) 0x80, (byte) 0x90, (byte) 0xA0};
    private static final byte[] EPC2 = {0x30, 0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99, (byte) 0xAA};

    private final Application app = RuntimeEnvironment.getApplication();
    private final IvrJackService service = new IvrJackService();
    /**
     * The four id bytes read big-endian give 0x00012C41 = 65536 + 11329 = 76865, the id that
     * onConnect reports.
     */
    private final ReaderStandIn reader = new ReaderStandIn(new byte[]{0, 1, 0x2C, 0x41}, EPC1, EPC2);
    private final List<String> events = new ArrayList<>();

    @Before
    public void open() {
        reader.attach();
        service.open(app, new IvrJackAdapter() {
            public void onStatusChange(IvrJackStatus status) { events.add(status.name()); }
            public void onConnect(String id) { events.add("connect " + id); }
            public void onDisconnect() { events.add("disconnect"); }
            public void onInventory(String epcs) { events.add("inventory " + epcs); }
        });
    }

    @After
    public void close() throws Exception {
        // Skipped when a test has already closed the service. close runs through call so the
        // Looper keeps being idled while it works.
        if (AudioPlayer.playing)
            call(() -> { service.close(); return 0; });
    }

    @Test
    public void openPausesMusicStartsPlayerAndListensForThePlug() {
        // open's first broadcast asks the music player to pause.
        assertEquals("com.android.music.musicservicecommand.pause", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(AudioPlayer.playing);
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
    }

    @Test
    public void plugInRecognisesTheReader() throws Exception {
        // Three events arrive: detecting, recognized, then the reader id as a decimal string.
        plug(1);
        assertEquals(Arrays.asList("ijsDetecting", "ijsRecognized", "connect 76865"), events);
    }

    @Test
    public void plugInWithNoAnswerIsUnrecognised() throws Exception {
        ShadowAudioTrack.removeAudioDataListener(reader);
        plug(1);
        assertEquals(Arrays.asList("ijsDetecting", "ijsUnRecognized"), events);
        // After failed recognition a command is refused with -2, just as when no reader is
        // present.
        assertEquals(-2, (int) call(() -> service.getBatteryBuzzer(new byte[2])));
    }

    @Test
    public void commandsRefuseWithoutAReader() throws Exception {
        // Before any plug-in the command is refused at once, so it can run on the test thread
        // without call.
        assertEquals(-2, service.selectTag(new byte[4], EPC1));
        plug(1);
        plug(0);
        // Events 0 to 2 come from the plug-in; unplugging adds ijsPlugout and then disconnect.
        assertEquals(Arrays.asList("ijsPlugout", "disconnect"), events.subList(3, 5));
        assertEquals(-2, service.selectTag(new byte[4], EPC1));
        assertEquals(-2, service.readEPC(true));
    }

    @Test
    public void continuousInventoryReportsTheTagsUntilStopped() throws Exception {
        plug(1);
        assertEquals(0, (int) call(() -> service.readEPC(true)));
        waitFor(() -> events.size() > 3);
        // Both tags arrive in field order, as upper-case hex joined by ';'.
        assertEquals("inventory " + toHexString(EPC1) + ";" + toHexString(EPC2), events.get(3));
        // While continuous reading runs, other commands return -3 at once, without needing a
        // worker thread.
        assertEquals(-3, service.selectTag(new byte[4], EPC1));
        // readEPC(false) returns 0 on the test thread, yet selectTag still gets -3 right
        // afterwards; only after idling for a second does it succeed.
        assertEquals(0, service.readEPC(false));
        assertEquals(-3, service.selectTag(new byte[4], EPC1));
        idle(1000);
        assertEquals(0, (int) call(() -> service.selectTag(new byte[4], EPC1)));
        // Continuous reading is started again to check stopReadEPC: the selectTag right after it
        // succeeds without extra idling.
        assertEquals(0, (int) call(() -> service.readEPC(true)));
        call(() -> { service.stopReadEPC(); return 0; });
        assertEquals(0, (int) call(() -> service.selectTag(new byte[4], EPC1)));
    }

    @Test
    public void selectTagAnswersStatusOrErrorFrame() throws Exception {
        plug(1);
        assertEquals(0, (int) call(() -> service.selectTag(new byte[4], EPC2)));
        assertEquals(-1, (int) call(() -> service.selectTag(new byte[4], new byte[12])));
    }

    @Test
    public void writtenTagMemoryReadsBack() throws Exception {
        plug(1);
        byte[] data = {0x12, 0x34, 0x56, 0x78};
        assertEquals(0, (int) call(() -> service.writeTag((byte) 3, (byte) 2, (byte) 2, data)));
        byte[] read = new byte[4];
        assertEquals(0, (int) call(() -> service.readTag((byte) 3, (byte) 2, (byte) 2, read)));
        assertArrayEquals(data, read);
        // A 3-byte buffer is shorter than two words (4 bytes), and the call returns 2.
        assertEquals(2, (int) call(() -> service.readTag((byte) 3, (byte) 2, (byte) 2, new byte[3])));
    }

    @Test
    public void lockTagChecksTheAccessPassword() throws Exception {
        plug(1);
        assertEquals(0, (int) call(() -> service.lockTag(new byte[4], (byte) 0, (byte) 0)));
        assertEquals(-1, (int) call(() -> service.lockTag(new byte[]{1, 2, 3, 4}, (byte) 0, (byte) 0)));
    }

    @Test
    public void killedTagLeavesTheField() throws Exception {
        plug(1);
        assertEquals(0, (int) call(() -> service.killTag(new byte[4])));
        assertEquals(-1, (int) call(() -> service.selectTag(new byte[4], EPC1)));
    }

    @Test
    public void batteryPercentAndBuzzerSwitch() throws Exception {
        reader.voltage = 412;
        plug(1);
        byte[] o = new byte[2];
        assertEquals(0, (int) call(() -> service.getBatteryBuzzer(o)));
        // o[0] is the battery percent and o[1] the buzzer state, which starts at 0.
        assertArrayEquals(new byte[]{95, 0}, o);
        assertEquals(0, (int) call(() -> service.setBuzzer(true)));
        assertEquals(0, (int) call(() -> service.getBatteryBuzzer(o)));
        assertEquals(1, o[1]);
    }

    @Test
    public void readEpcTidSplitsEpcAndTid() throws Exception {
        plug(1);
        byte[] epc = new byte[8];
        byte[] tid = new byte[13];
        assertEquals(0, (int) call(() -> service.readEPCTID(new byte[4], epc, tid)));
        assertArrayEquals(Arrays.copyOf(EPC1, 8), epc);
        assertArrayEquals(new byte[]{12, (byte) 0xE2, (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, tid);
    }

    @Test
    public void operatingRegionReadsBackAsSet() throws Exception {
        plug(1);
        assertEquals(0, (int) call(() -> service.setOperatingRegion((byte) 3)));
        byte[] o = new byte[1];
        assertEquals(0, (int) call(() -> service.getOperatingRegion(o)));
        assertEquals(3, o[0]);
    }

    @Test
    public void closeStopsInventoryPlayerAndReceiver() throws Exception {
        plug(1);
        // Inventory is running when close is called, so close must stop it first.
        assertEquals(0, (int) call(() -> service.readEPC(true)));
        List<byte[]> played = new ArrayList<>();
        // Registered after readEPC, so played.get(0) is the first audio that close writes.
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.add(audio));
        close();
        // The stop command is [3, 2, 5, 0, 0]: type 3, length 2, the header check 5 = 3 + 2, then
        // payload 0 and its sum 0. For the arrays to match, the service must encode it with these
        // same tone settings.
        byte[] stop = new ToneEncoder(new ToneConfig(1800, 3600, 44100, 2, 600)).encode(new byte[]{3, 2, 5, 0, 0}).data;
        assertArrayEquals(stop, played.get(0));
        assertFalse(AudioPlayer.playing);
        // close also unregisters the plug receiver.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
    }

    /**
     * Every plug-in or plug-out produces at least two callbacks, so two new events mark the
     * broadcast as handled.
     */
    private void plug(int state) throws Exception {
        int before = events.size();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        waitFor(() -> events.size() >= before + 2);
    }

    /**
     * Commands block until a reply comes through the main Looper, which only this thread idles, so
     * the command runs on a new thread. task.get rethrows any exception from the command wrapped
     * in ExecutionException.
     */
    private <T> T call(Callable<T> command) throws Exception {
        FutureTask<T> task = new FutureTask<>(command);
        new Thread(task).start();
        waitFor(task::isDone);
        return task.get();
    }

    /**
     * Up to 1000 rounds of about 10 ms, roughly 10 seconds. On timeout it returns quietly and the
     * next assertion reports the failure.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++)
            idle(10);
    }

    /**
     * Runs every pending main-Looper task, then sleeps 5 ms, repeating until millis have passed.
     */
    private void idle(int millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5))
            shadowOf(Looper.getMainLooper()).idle();
    }
}
