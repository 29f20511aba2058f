/*
 * Drives an RFID reader over the headset audio jack. Each command method builds a byte frame and
 * queues it on AudioPlayer between pausing and resuming AudioDecoderService. It then clears
 * recvLength and polls every 10 ms until enough reply bytes are counted, a stop is requested or
 * the wait runs out, checks the header of response, and retries a fixed number of times. open must
 * run first: it stores the context, starts the player, creates both handlers and registers for
 * plug broadcasts, and the listener for those broadcasts runs the detection that sets ready. Tag
 * commands return -2 until ready and -3 while continuousRead is set; stopRequested, set on unplug,
 * ends any wait early.
 */
package rfid.ivrjacku1;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import com.talnolix.AudioUnit.AudioDecoderService;
import com.talnolix.AudioUnit.AudioPlayer;

public class IvrJackService {

        private Context context = null;
        AudioManager audioManager;

        /**
         * Count of reply bytes for the current command; each command zeroes it before waiting and
         * polls it, so every command shares this count and the response buffer.
         */
        volatile int recvLength = 0;
        /**
         * Reply bytes as read here: byte 0 is 1, byte 1 the payload length, byte 2 the command
         * answered (2 for an error report), the payload from byte 3, then one checksum byte over
         * bytes 1 through the payload, as checkFrame computes.
         */
        byte[] response = new byte[256];

        /**
         * Receives status and data callbacks; it may be null, and each use in this code checks for
         * that first.
         */
        IvrJackAdapter adapter = null;

        private HeadsetPlugReceiver plugReceiver;			// 耳机插入佩带，广播接收对象

        /**
         * True while a plug-in detection runs: DetectThread sets it before probing, ServiceHandler
         * clears it on message 0, and PlugoutWaitThread waits for it to drop.
         */
        boolean detecting = false;
        /**
         * Whether the last detection got a valid reply; ServiceHandler reads it to choose between
         * the recognized and unrecognized status.
         */
        boolean recognized;
        /**
         * Assembled big-endian from reply bytes 3 to 6 by detectDevice and reported through
         * onConnect as a decimal string.
         */
        int readerId = 0;

        /**
         * Worker threads post message 0 to it when detection ends and message 2 after an unplug.
         */
        ServiceHandler handler = null;		// 主线程句柄

        /**
         * Handed to AudioDecoderService.start on each plug-in.
         */
        private ResponseHandler audioHandler;

        /**
         * Set only when readEPC(true) gets the reader's confirmation; cleared by a confirmed stop
         * in stopReadEPC or by stopAudioUnit. While set, checkReady makes other tag commands
         * return -3 and close sends a stop first.
         */
        boolean continuousRead = false;
        /**
         * Text handed to onInventory on message 3; appendSeparator adds to it.
         */
        String inventory;
        /**
         * Set by readEPC(true) and cleared by stopReadEPC and on unplug; a stop loop that sees it
         * set again gives up so it does not cancel the new read.
         */
        volatile boolean epcRunning = false;
        boolean ready = false;							// 模块识别后为true,插出后为false
        /**
         * Each command clears it on entry, so only a stop raised while that command runs cuts it
         * short.
         */
        volatile boolean stopRequested = false;					// 是否停止操作请求，如拔出耳机

        private final boolean debugEnabled = false;

        void logEvent(String msg, String info) {
        }

        /**
         * If inventory is still null, Java string concatenation yields the text null followed by
         * the separator.
         */
        final void appendSeparator(String separator) {
            this.inventory += separator;
        }

        /**
         * Uses context, so it can only run from open after the context is saved.
         */
        private void registerPlugReceiver() {
            plugReceiver = new HeadsetPlugReceiver();
            plugReceiver.setListener(new HeadsetPlugListener(this));

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            context.registerReceiver(plugReceiver, intentFilter);
        }

        /**
         * Broadcasts the pause command action with a command extra; only players listening for
         * this action react to it.
         */
        private void pauseMusicPlayer() {
            Intent localIntent = new Intent();

            localIntent.setAction("com.android.music.musicservicecommand.pause");
            localIntent.putExtra("command", "pause");
            this.context.sendBroadcast(localIntent);
        }

        public IvrJackService() {};

        /**
         * The context is saved first because pausing music, getting the audio service and
         * registering the receiver all use it; registration comes last so audioHandler, handler
         * and audioManager exist before any plug event is handled.
         */
        public void open(Context context, IvrJackAdapter adapter) {
            this.context = context;									        	// 保存Context
            this.adapter = adapter;								        		// 保存adapter

            this.pauseMusicPlayer();												// 暂停音乐播放

            AudioPlayer.start();

            // The decoder reports to audioHandler, while worker threads post to handler.
            this.audioHandler = new ResponseHandler(this);

            this.handler = new ServiceHandler(this);
            this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

            registerPlugReceiver();									        	// 注册耳机插拔广播接收器
        }

        /**
         * Stops continuous reading first, while the decoder still runs, because stopReadEPC needs
         * the reader's reply; this can block for about 2 s. Then it stops the decoder and the
         * player and unregisters the plug receiver.
         */
        public void close() {
            if(continuousRead) {
                this.stopReadEPC();
            }
            this.stopAudioUnit();
            AudioPlayer.stop();
            if(this.plugReceiver != null && this.context != null)
                this.context.unregisterReceiver(this.plugReceiver);        				// 反注册耳机插拔广播接收器

        };

        /**
         * Called on each plug-in before detection starts, so that replies can reach audioHandler.
         */
        final void startCallback() {
            AudioDecoderService.start(this.audioHandler);
        }

        /**
         * Also runs on unplug; clearing continuousRead here means that after a new plug-in, tag
         * commands do not return -3.
         */
        final void stopAudioUnit() {
            this.continuousRead = false;
            AudioDecoderService.stop();
        }

        /**
         * Needs at least 4 + length bytes, then sums bytes 1 through length + 2 and compares the
         * sum with the byte after them. E.g. with byte 1 equal to 2, bytes 1 to 4 are summed and
         * must match byte 5, and len must be at least 6.
         */
        boolean checkFrame(byte[] data, int len) {
                if(len < 4 + (data[1] & 0xff))
                    return false;
                // checksum
                byte checksum = 0;
                for(int i = 0; i < data[1] + 2; ++i) {
                        checksum += data[1 + i];
                }
                if(checksum == data[data[1] + 3])
                        return true;
                return false;
        }

        /**
         * Returns 0 when the reader answered, 1 after three tries without a valid reply or on a
         * stop request, and 2 on an exception. On success the reader's id is left in readerId.
         */
        final int detectDevice() {
                // Stays 1 unless a valid reply or an exception changes it.
                int ret = 1;
            // Cleared on entry so an earlier unplug does not cancel this probe; an unplug during
            // the loop still does.
            this.stopRequested = false;
                try
                {
                    // Command frames: byte 0 is the command, byte 1 the count of payload bytes
                    // plus one checksum byte (0 when there is no payload), byte 2 the sum of bytes
                    // 0 and 1, then the payload and its byte sum. Command 1 has no payload, giving
                    // 1, 0, 1.
                    byte[] cmd = {1, 0, 1}; 							// 设备检测命令

                    for(int i = 0; i < 3; ++i) {
                        // test stop request
                        if(this.stopRequested)
                            break;

                        AudioDecoderService.pause();
                        AudioPlayer.enqueue(cmd);
                        AudioDecoderService.resume();

                        // Zeroed so the wait below counts only the bytes of this attempt's reply.
                        recvLength = 0;
                        // Up to 100 polls of 10 ms, about 1 s per try. It ends early at 8 bytes,
                        // the size of a full id reply, or at 3 bytes that do not start with 1,
                        // which cannot be a valid reply.
                        for (int j = 0; j < 10 * 10; ++j) {
                            if(recvLength > 7 || (recvLength > 2 && response[0] != 1) || this.stopRequested)
                                break;
                            Thread.sleep(10);
                        }

                        // A valid reply is 1, 4, 1 followed by four id bytes.
                        if (recvLength > 7 && response[0] == 1 && response[1] == 4 && response[2] == 1) {	// valid response
                            // Each byte is masked after shifting because Java bytes are signed: a
                            // byte 0xFF at index 6 would otherwise add -1. E.g. bytes 0x00 0x01
                            // 0x02 0x03 give 0x00010203, which is 66051.
                            this.readerId = ((response[3] << 24) & 0xff000000) + ((response[4] << 16) & 0xff0000) + ((response[5] << 8) & 0xff00) + (response[6] & 0xff);
                                ret = 0;
                                break;
                        }
                    }
                } catch(Exception e){
                    // Any exception, such as an interrupt during sleep, returns 2.
                    e.printStackTrace(); ret = 2;}
                return ret;
        }

        /**
         * Up to 10 tries, each waiting about 200 ms. It gives up as soon as readEPC(true) sets
         * epcRunning again or a stop is requested. It reports no result. continuousRead is cleared
         * only when the reader confirms the stop.
         */
        public void stopReadEPC() {
            // Cleared first so a readEPC(true) that starts while this loops can be noticed, since
            // that call sets it back to true.
            this.epcRunning = false;
            try
            {
                // Command 3 with payload 0, the stop form of the frame that readEPC(true) sends
                // with payload 1.
                byte[] cmd = {3, 2, 5, 0, 0};
                for(int i = 0; i < 10; ++i) {
                    // test stop request
                    if(this.stopRequested || this.epcRunning)
                        break;

                    AudioDecoderService.pause();
                    AudioPlayer.enqueue(cmd);
                    AudioDecoderService.resume();

                    recvLength = 0;
                    // 20 polls of 10 ms, about 200 ms. A 4-byte confirmation 1, 0, 3 ends the wait
                    // at once, while a frame whose byte 1 is 2 waits for 6 bytes, the size of an
                    // error report.
                    for (int j = 0; j < 2 * 10; ++j) {
                        if(recvLength > 3 && (response[1] !=2 || recvLength > 5) || this.stopRequested || this.epcRunning)
                            break;
                        Thread.sleep(10);
                    }

                    // Only the confirmation 1, 0, 3 clears continuousRead; anything else, an error
                    // report included, moves on to the next try.
                    if(recvLength > 3 && response[0] == 1 && response[1] == 0 && response[2] == 3)	// valid response
                        {
                            this.continuousRead = false;
                            break;
                        }
                }
            } catch(Exception e) {e.printStackTrace();}
        }

        /**
         * Runs stopReadEPC on a StopReadThread so the caller is not blocked for up to about 2 s.
         */
        private void stopReadEpcAsync() {
                (new StopReadThread(this)).start();
        }

        /**
         * Returns 0 on success, -1 on a device error frame, -2 if not ready, 1 with no valid reply
         * and 2 on an exception. It checks only ready, not checkReady, so it can be called while
         * continuousRead is set. repeat=false requests the stop on another thread and returns 0
         * without waiting for it; tag commands return -3 until the reader confirms the stop.
         */
        public int readEPC(boolean repeat) {
            if (!this.ready) {
                return -2;
            }
            int ret = 1;
            this.stopRequested = false;
            try
            {
                // repeat=false only starts the stop thread; its outcome shows up later through
                // continuousRead.
                if(!repeat) {
                    this.stopReadEpcAsync();
                    ret = 0;
                }
                else {
                    // Set before sending so that a stopReadEPC still looping sees it and stops
                    // retrying.
                    this.epcRunning = true;
                    // Command 3 with payload 1 asks the reader to start continuous reading.
                    byte[] cmd = {3, 2, 5, 1, 1};

                    for(int i = 0; i < 3; ++i) {
                        // test stop request
                        if(this.stopRequested)
                                break;
                        AudioDecoderService.pause();
                        AudioPlayer.enqueue(cmd);
                        AudioDecoderService.resume();

                        recvLength = 0;
                        // 200 polls of 10 ms, about 2 s per try and up to about 6 s over three
                        // tries. The exit test is the one stopReadEPC uses: 4 bytes suffice unless
                        // byte 1 is 2.
                        for (int j = 0; j < 20 * 10; ++j) {
                                if(recvLength > 3 && (response[1] !=2 || recvLength > 5) || this.stopRequested)
                                        break;
                                Thread.sleep(10);
                        }

                        if(recvLength > 3) {
                            // The confirmation 1, 0, 3 turns on continuousRead, after which
                            // checkReady refuses other tag commands with -3 until a stop is
                            // confirmed.
                            if(response[0] == 1 && response[1] == 0 && response[2] == 3)	// valid response
                            {
                                ret = 0;
                                recvLength = 0;
                                this.continuousRead = true;
                                break;
                            }
                            else if (recvLength > 5 && response[0] == 1 && response[1] == 2 && response[2] == 2) {		// occur an error
                                ret = -1;
                                recvLength = 0;
                                break;
                            }
                        }
                    }
                }
            } catch(Exception e) {ret = 2;}

            return ret;
        }

    /**
     * ready is tested first, so an unready reader reports -2 even while continuousRead is still
     * set.
     */
    private int checkReady() {
            if(!this.ready) {
                return -2;
            }
            else if(this.continuousRead) {
                return -3;
            }
            return 0;
    }

        /**
         * Sends command 0x15 with 4 mask bytes and the epc bytes. With a 12-byte epc the frame is
         * 20 bytes: byte 1 is 17 (16 payload bytes plus the checksum) and byte 2 is 0x15 + 17 =
         * 0x26. Returns the reader's 16-bit status, -1 on an error report, 1 without a valid
         * reply, 2 on an exception, or the checkReady code.
         */
        public int selectTag(byte[] mask, byte[] epc) {
            int length;
            int ret = checkReady();
            if (ret != 0)
                return ret;

            ret = 1;
            this.stopRequested = false;
            try
            {
                // A null epc, or a mask shorter than 4 bytes, throws here or below and the result
                // is 2.
                length = epc.length;
                byte[] cmd = new byte[8 + length];
                cmd[0] = 0x15; cmd[1] = (byte)(5 + length); cmd[2] = (byte)(cmd[0] + cmd[1]);
                byte checksum = 0;
                // The checksum is the byte sum of the mask and epc bytes, wrapping modulo 256.
                for(int i = 0; i < 4; ++i)	{
                    cmd[3 + i] = mask[i]; checksum += mask[i];
                }
                for(int i = 0; i < length; ++i)	{
                    cmd[7 + i] = epc[i]; checksum += epc[i];
                }
                cmd[7 + length] = checksum;

                for(int i = 0; i < 3; ++i)
                {
                    // test stop request
                    if(this.stopRequested)
                            break;
                    AudioDecoderService.pause();
                    AudioPlayer.enqueue(cmd);
                    AudioDecoderService.resume();

                    recvLength = 0;
                    // Waits up to about 2 s for six bytes, the size of both a status reply and an
                    // error report.
                    for(int j = 0; j < 20 * 10; ++j) {
                            if(recvLength > 5 || this.stopRequested)
                                    break;
                            Thread.sleep(10);
                    }

                    if(recvLength > 5) {
                        if(response[0] == 1 && response[1] == 2 && response[2] == 0x15) {			// valid response
                            // Status is big-endian in bytes 3 and 4, e.g. 0x01 0x02 gives 258; a
                            // reader status of 0 returns 0.
                            ret = ((response[3] << 8) & 0xff00) + (response[4] & 0xff);
                            recvLength = 0;
                            break;
                        }
                            else if(response[0] == 1 && response[1] == 2 && response[2] == 2) {	// occur an error
                                ret = -1;
                                recvLength = 0;
                                break;
                            }
                    }
                }
            }catch(Exception e) {ret = 2;}

            return ret;
        }

    /**
     * Sends command 5 with block, sa, sl and the data. With 2 data bytes the frame is 9 bytes:
     * byte 1 is 6 (3 + 2 + checksum), byte 2 is 11, and the last byte is the byte sum of block,
     * sa, sl and the data. Results follow selectTag, with the reply echoing 5.
     */
    public int writeTag(byte block, byte sa, byte sl, byte[] data) {
        int length;
        int ret = checkReady();
        if (ret != 0)
            return ret;

        ret = 1;
        this.stopRequested = false;
        try
        {
            // A null data array throws and the result is 2.
            length = data.length;
            byte[] cmd = new byte[7 + length];
            cmd[0] = 5; cmd[1] = (byte) (4 + length); cmd[2] = (byte) (cmd[0] + cmd[1]);
            cmd[3] = block; cmd[4] = sa; cmd[5] = sl;
            byte checksum = (byte) (cmd[3] + cmd[4]);
            checksum += cmd[5];

            for(int i = 0; i < length; ++i)	{
                cmd[6 + i] = data[i]; checksum += data[i];

            }
            cmd[6 + length] = checksum;

            for(int i = 0; i < 3; ++i) {
                // test stop request
                if(this.stopRequested)
                        break;
                AudioDecoderService.pause();
                AudioPlayer.enqueue(cmd);
                AudioDecoderService.resume();

                recvLength = 0;
                for(int j = 0; j < 20 * 10; ++j) {
                    if(recvLength > 5 || this.stopRequested)
                            break;
                    Thread.sleep(10);
                }

                if(recvLength > 5) {
                    if(response[0] == 1 && response[1] == 2 && response[2] == 5)
                    {
                        ret =  ((response[3] << 8) & 0xff00) + (response[4] & 0xff);
                        recvLength = 0;
                        break;
                    }
                    else if(response[0] == 1 && response[1] == 2 && response[2] == 2)
                    {
                        ret = -1;
                        recvLength = 0;
                        break;
                    }
                }
            }
        }catch(Exception e) {ret = 2;}

        return ret;
    }

    /**
     * Sends the fixed 7-byte frame for command 7 with header 7, 4, 11, carrying block, sa, sl and
     * their byte sum. On a reply echoing 7 it returns the status from bytes 3 and 4 and copies
     * payload bytes into data whatever the status is.
     */
    public int readTag(byte block, byte sa,  byte sl, byte[] data) {
        int ret = checkReady();
        if (ret != 0)
            return ret;

        ret = 1;
        this.stopRequested = false;
        try
        {
            byte[] cmd = new byte[7];
            cmd[0] = 7; cmd[1] = 4; cmd[2] = (byte)(cmd[0] + cmd[1]);
            cmd[3] = block; cmd[4] = sa;  cmd[5] = sl;
            byte   checksum = (byte)(cmd[3] + cmd[4]);
            checksum += cmd[5];
            cmd[6] = checksum;

            for(int i = 0; i < 3; ++i) {
                // test stop request
                if(this.stopRequested)
                        break;

                AudioDecoderService.pause();
                AudioPlayer.enqueue(cmd);
                AudioDecoderService.resume();

                recvLength = 0;
                for(int j = 0; j < 20 * 10; ++j)		{
                        if(recvLength > 5 || this.stopRequested)
                            break;
                        Thread.sleep(10);
                }

                if(recvLength > 5) {					// valid response

                        // Any nonzero length byte is accepted; data must hold length minus 2
                        // bytes, or the copy throws and the result is 2.
                        if(response[0] == 1 && ((response[1] & 0xff) > 0) && response[2] == 7)
                        {
                            ret = ((response[3] << 8) & 0xff00) + (response[4] & 0xff);
                            // The payload minus the two status bytes, read from byte 5; e.g. a
                            // length of 10 copies response[5..12] into data[0..7].
                            int n = (response[1] & 0xff) - 2;
                            for(int k = 0; k < n; ++k) {
                                data[k] = response[5 + k];
                            }
                            recvLength = 0;
                            break;
                        }
                        else if(response[0] == 1 && response[1] == 2 && response[2] == 2) {	// occur an error
                            ret = -1; recvLength = 0;  break;
                        }
                }
            }
        }catch(Exception e) {ret = 2;}

        return ret;
    }


    /**
     * Command 9 with the 4-byte pwl, ml and mb: header 9, 7, 16, then the six payload bytes and
     * their byte sum. Results follow selectTag, with the reply echoing 9.
     */
    public int lockTag(byte[] pwl, byte ml, byte mb) {
        int ret = checkReady();
        if (ret != 0)
            return ret;

        ret = 1;
        this.stopRequested = false;
        try
        {
            byte[] cmd = new byte[10];
            cmd[0] = 9; cmd[1] = 7; cmd[2] = (byte)(cmd[0] + cmd[1]);
            // A pwl that is null or shorter than 4 bytes throws and the result is 2.
            for(int i = 0; i < 4; ++i)	cmd[3 + i] = pwl[i];
            cmd[7] = ml; cmd[8] = mb;
            byte checksum = 0;
            for(int i = 0; i < 6; ++i) checksum += cmd[3 + i];
            cmd[9] = checksum;

            for(int i = 0; i < 3; ++i) {
                // test stop request
                if(this.stopRequested)
                        break;

                AudioDecoderService.pause();
                AudioPlayer.enqueue(cmd);
                AudioDecoderService.resume();

                recvLength = 0;
                for(int j = 0; j < 20 * 10; ++j) {
                        if(recvLength > 5 || this.stopRequested)
                                break;
                        Thread.sleep(10);
                }
                if(recvLength > 5) {					// valid response
                        if(response[0] == 1 && response[1] == 2 && response[2] == 9)
                        {
                            ret = ((response[3] << 8) & 0xff00) + (response[4] & 0xff);
                            recvLength = 0;
                            break;
                        }
                        else if(response[0] == 1 && response[1] == 2 && response[2] == 2) {		// occur an error
                            ret = -1;
                            recvLength = 0;
                            break;
                        }
                }
            }
        }catch(Exception e) {ret = 2;}

        return ret;
    }

    /**
     * Command 0x13 with the 4-byte pwk: header 0x13, 5, 0x18, then pwk and its byte sum. Results
     * follow selectTag, with the reply echoing 0x13.
     */
    public int killTag(byte[] pwk) {

        int ret = checkReady();
        if (ret != 0)
            return ret;

        ret = 1;
        this.stopRequested = false;
        try
        {
            byte[] cmd = new byte[8];
            cmd[0] = 0x13; cmd[1] = 5; cmd[2] = (byte)(cmd[0] + cmd[1]);
            byte checksum = 0;
            for(int i = 0; i < 4; ++i) {
                cmd[3 + i] = pwk[i]; checksum += cmd[3 + i];
            }
            cmd[7] = checksum;

            for(int i = 0; i < 3; ++i) {
                // test stop request
                if(this.stopRequested)
                        break;

                AudioDecoderService.pause();
                AudioPlayer.enqueue(cmd);
                AudioDecoderService.resume();

                recvLength = 0;
                for(int j = 0; j < 20 * 10; ++j)		{
                        if(recvLength > 5 ||this.stopRequested)
                                break;
                        Thread.sleep(10);
                }
                if(recvLength > 5) {					// valid response
                        if(response[0] == 1 && response[1] == 2 && response[2] == 0x13)
                        {
                            ret =  ((response[3] << 8) & 0xff00) + (response[4] & 0xff);
                            recvLength = 0;
                            break;
                        }
                        else if(response[0] == 1 && response[1] == 2 && response[2] == 2) {	// occur an error
                            ret = -1;
                            recvLength = 0;
                            break;
                        }
                }
            }
        }catch(Exception e) {ret = 2;}

        return ret;
    }


    /**
     * Takes byte 3 times 100 plus byte 4 and maps it through thresholds from 365 to 415 onto 5 to
     * 100 in steps of 5; below 365 it gives 0. E.g. bytes 3 and 90 give 390, which meets the 390
     * threshold and returns 65.
     */
    private  byte voltageToPercent(byte[] response) {
        int voltage = response[3] * 100 + response[4];
        byte percent = 0;
        if(voltage >= 415)								percent = 100;
        else if(voltage >= 412)     					percent = 95;
        else if(voltage >= 407)     					percent = 90;
        else if(voltage >= 403)     					percent = 85;
        else if(voltage >= 400)     					percent = 80;
        else if(voltage >= 397)     					percent = 75;
        else if(voltage >= 394)     					percent = 70;
        else if(voltage >= 390)     					percent = 65;
        else if(voltage >= 387)     					percent = 60;
        else if(voltage >= 385)     					percent = 55;
        else if(voltage >= 383)     					percent = 50;
        else if(voltage >= 381)     					percent = 45;
        else if(voltage >= 379)     					percent = 40;
        else if(voltage >= 377)     					percent = 35;
        else if(voltage >= 375)     					percent = 30;
        else if(voltage >= 373)     					percent = 25;
        else if(voltage >= 371)     					percent = 20;
        else if(voltage >= 369)     					percent = 15;
        else if(voltage >= 367)     					percent = 10;
        else if(voltage >= 365)     					percent = 5;
        return percent;
    }

    /**
     * Sends command 2 with no payload, frame 2, 0, 2. It has no error-report branch, so a reader
     * error only leads to another try and ends as 1 after three.
     */
    public int getBatteryBuzzer(byte[] o){
        int ret = checkReady();
        if (ret != 0)
            return ret;

        ret = 1;
        this.stopRequested = false;
        try
        {
            byte[] cmd = new byte[3];
            cmd[0] = 2; cmd[1] = 0; cmd[2] = 2;

            for(int i = 0; i < 3; ++i)		{
                // test stop request
                if(this.stopRequested)
                        break;

                AudioDecoderService.pause();
                AudioPlayer.enqueue(cmd);
                AudioDecoderService.resume();

                recvLength = 0;

                // Six bytes are enough because the last byte read is byte 5; the checksum byte is
                // not waited for.
                for(int j = 0; j < 20 * 10; ++j) {
                        if(recvLength > 5 || this.stopRequested)
                                break;
                        Thread.sleep(10);
                }

                if(recvLength > 5) {					// valid response
                    if (response[0] == 1 && response[1] == 3 && response[2] == 2) {
                        // o needs two elements: the percentage goes to o[0] and reply byte 5 to
                        // o[1], and 0 is returned.
                        o[0] = voltageToPercent(response);
                        o[1] = response[5];
                        ret = 0;
                        recvLength = 0;
                        break;
                    }
                }
            }
        }catch(Exception e) {ret = 2;}

        return ret;
    }

        /**
         * Sends command 2 with a one-byte payload, and success is judged by a reply of 1, 3, 2,
         * the same header the battery query gets; it returns 0 then, otherwise 1, 2 or the
         * checkReady code.
         */
        public int setBuzzer(boolean mode) {
            int ret = checkReady();
            if (ret != 0)
                return ret;

            ret = 1;
            this.stopRequested = false;
            try
            {
                byte[] cmd = new byte[5];
                cmd[0] = 2; cmd[1] = 2; cmd[2] = 4;
                // The second byte is the checksum, equal to the single payload byte.
                if(mode) { cmd[3] = 1; cmd[4] = 1; }
                else     { cmd[3] = 0; cmd[4] = 0; }

                for(int i = 0; i < 3; ++i)
                {
                    // test stop request
                    if(this.stopRequested)
                            break;

                    AudioDecoderService.pause();
                    AudioPlayer.enqueue(cmd);
                    AudioDecoderService.resume();

                    recvLength = 0;

                    for(int j = 0; j < 20 * 10; ++j) {
                            if(recvLength > 5 || this.stopRequested)
                                break;
                            Thread.sleep(10);
                    }

                    if(recvLength > 5) {					// valid response
                            if(response[0] == 1 && response[1] == 3 && response[2] == 2) {
                                ret = 0;
                                break;
                            }
                    }
                }
            }catch(Exception e) {ret = 2;}

        return ret;
    }

    /**
     * Sends command 0x17 with the 4-byte pwd, header 0x17, 5, 0x1C. A reply echoing 0x17 returns
     * its status, and only status 0 copies data: n is the length byte minus 2, taken from byte 5
     * on.
     */
    public int readEPCTID(byte[] pwd, byte[] epc, byte[] tid) {
        int ret = checkReady();
        if (ret != 0)
            return ret;

        ret = 1;
        this.stopRequested = false;
        try
        {
            byte[] cmd = new byte[8];
            cmd[0] = 0x17; cmd[1] = 5; cmd[2] = (byte)(cmd[0] + cmd[1]);
            byte checksum = 0;
            for(int i = 0; i < 4; ++i) {
                cmd[3 + i] = pwd[i]; checksum += cmd[3+i];
            }
            cmd[7] = checksum;

            for(int i = 0; i < 3; ++i)
            {
                // test stop request
                if(this.stopRequested)
                        break;

                AudioDecoderService.pause();
                AudioPlayer.enqueue(cmd);
                AudioDecoderService.resume();

                recvLength = 0;

                int j;

                for(j = 0; j < 20 * 10; ++j) {
                    if(recvLength > 5 || this.stopRequested)
                        break;
                    Thread.sleep(10);
                }

                if(recvLength > 5) {					// valid response
                    if(response[0] == 1 && ((response[1] & 0xff) > 0) && response[2] == 0x17)
                    {
                        ret =  ((response[3] << 8) & 0xff00) + (response[4] & 0xff);
                        int n;
                        if(ret == 0) {
                            // Over 8 bytes, the first 8 go to epc, tid[0] gets the count left and
                            // tid[1..] the rest. E.g. a length of 22 gives n 20: epc gets
                            // response[5..12], tid[0] is 12 and tid[1..12] get response[13..24].
                            // epc needs 8 elements and tid n - 7, or the copy throws and the
                            // result is 2.
                            if((n = ((response[1] & 0xff) - 2)) > 8)								// with tid
                            {
                                int k;
                                for(k = 0; k < 8 && k < n; ++k)			// epc
                                    epc[k] = response[5 + k];
                                tid[0] = (byte)(n - 8);
                                for(k = 8; k < n; ++k) tid[k - 7] = response[5 + k];
                            }
                            else																//without tid
                            {
                                // Up to 8 bytes all go to epc, and tid is left untouched.
                                for(int k = 0; k < n; ++k) epc[k] = response[5 + k];
                            }
                        }
                        recvLength = 0;
                        break;
                    }
                    else if(response[0] == 1 && response[1] == 2 && response[2] == 2) {	// occur an error
                        ret = -1;
                        recvLength = 0;
                        break;
                    }
                }
            }
        }catch(Exception e) {ret = 2;}

        return ret;
    }

    /**
     * Maps region indices 0 to 5 to the codes sent to the reader; any other index falls back to
     * 0x52, the code for index 1.
     */
    private byte regionToCode(byte region) {
        byte code;
        switch(region)	{
         case 0:     code = 0x51;  break;
         case 1:     code = 0x52;  break;
         case 2:     code = 0x21;  break;
         case 3:     code = 0x31;  break;
         case 4:     code = 0x41;  break;
         case 5:     code = 0x11;  break;
         default:    code = 0x52;  break;
        }
        return code;
    }

    /**
     * Command 0x19 with one payload byte, header 0x19, 2, 0x1B; the checksum equals the code
     * because it is the only payload byte. E.g. region 3 sends 0x19, 2, 0x1B, 0x31, 0x31.
     */
    public int setOperatingRegion(byte region){
        int ret = checkReady();
        if (ret != 0)
            return ret;

        ret = 1;
        this.stopRequested = false;
        try
        {
            byte[] cmd = new byte[5];
            cmd[0] = 0x19; cmd[1] = 2; cmd[2] = (byte)(cmd[0] + cmd[1]);
            cmd[3] = regionToCode(region);
            cmd[4] = cmd[3];

            for(int i = 0; i < 3; ++i) {
                // test stop request
                if(this.stopRequested)
                        break;

                AudioDecoderService.pause();
                AudioPlayer.enqueue(cmd);
                AudioDecoderService.resume();

                recvLength = 0;

                for(int j = 0; j < 20 * 10; ++j)
                {
                        if(recvLength > 5 || this.stopRequested)
                                break;
                        Thread.sleep(10);
                }

                if(recvLength > 5) {					// valid response
                    if(response[0] == 1 && response[1] == 2 && response[2] == 0x19) {
                        ret = ((response[3] << 8) & 0xff00) + (response[4] & 0xff);
                        recvLength = 0;
                        break;
                    }
                    else if(response[0] == 1 && response[1] == 2 && response[2] == 2) {	// occur an error
                        ret = -1;
                        recvLength = 0;
                        break;
                    }
                }
            }
        }catch(Exception e) {ret = 2;}

        return ret;
    }

    /**
     * Inverse of regionToCode; an unknown code reads as 1, so setting region 9 and reading it back
     * gives 1.
     */
    private byte codeToRegion(byte code) {
        byte region;

    	switch(code) {
    		case 0x51:  region = 0;  break;
    		case 0x52:  region = 1;  break;
    		case 0x21:  region = 2;  break;
    		case 0x31:  region = 3;  break;
    		case 0x41:  region = 4;  break;
    		case 0x11:  region = 5;  break;
    		default:    region = 1;  break;
        }
    	return region;
    }

    /**
     * Command 0x18 with no payload. The reply 1, 1, 0x18, code, checksum is five bytes, hence the
     * wait for more than 4; the code goes back into o[0] as an index and 0 is returned.
     */
    public int getOperatingRegion(byte[] o) {
        int ret = checkReady();
        if (ret != 0)
            return ret;

        ret = 1;
        this.stopRequested = false;
        try
        {
            byte[] cmd = new byte[3];
            cmd[0] = 0x18; cmd[1] = 0; cmd[2] = 0x18;

            for(int i = 0; i < 3; ++i)
            {
                // test stop request
                if(this.stopRequested)
                        break;

                AudioDecoderService.pause();
                AudioPlayer.enqueue(cmd);
                AudioDecoderService.resume();

                recvLength = 0;

                for(int j = 0; j < 20 * 10; ++j) {
                    if(recvLength > 4 || this.stopRequested)
                        break;
                    Thread.sleep(10);
                }

                if(recvLength > 4) {					// valid response

                    if(response[0] == 1 && response[1] == 1 && response[2] == 0x18) {
                        o[0] = codeToRegion(response[3]);
                        ret = 0;
                        recvLength = 0;
                        break;
                    }
                    else if(response[0] == 1 && response[1] == 2 && response[2] == 2) {	// occur an error
                        ret = -1;
                        recvLength = 0;
                        break;
                    }
                }
            }
        }catch(Exception e) {ret = 2;} 

        return ret;
        }
}
