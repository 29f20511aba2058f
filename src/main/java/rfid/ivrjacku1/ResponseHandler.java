/*
 * Reassembles reader replies that arrive in pieces as looper messages, writing them into the
 * service's response array from recvLength on and treating the array as a ring of 256 positions.
 * After each piece it inspects the buffer from index 0. During continuous reading, a tag-list
 * frame is split into EPC strings in service.inventory and announced by message 3 on
 * service.handler. Other frames that start with 1 either keep their bytes by advancing recvLength
 * or are dropped by resetting it to 0. It relies on the service's checkFrame, continuousRead and
 * appendSeparator, and on recvLength persisting between messages.
 */
package rfid.ivrjacku1;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handles looper messages. A message with what 0 carries msg.arg1 received bytes in obj, and they
 * are appended to the service's response buffer.
 */
class ResponseHandler extends Handler {
	final IvrJackService service;
	
    WeakReference<IvrJackService> serviceRef;
	
	ResponseHandler(IvrJackService service) {
		this.service = service;
		serviceRef = new WeakReference<>(service);
	}

	@Override
	public void handleMessage(Message msg) {
		// From here on, service means the weakly held one. The field this.service holds the same
		// service and is used only for logging.
		IvrJackService service = serviceRef.get();
		
		// Collects this message's bytes as spaced hex, used only for the log line.
		String frame="";
		// Only what 0 is handled; any other message falls through and changes nothing.
		switch(msg.what) {
		case 0:
			byte[] recData = (byte[])msg.obj;
			// After the loop, i is the position just past the last byte written, and every later
			// check treats it as the number of buffered bytes.
			int length=0,i=service.recvLength;
			// Bytes go in at recvLength, and the index wraps from 255 back to 0.
			for(i=service.recvLength,length=0;length<msg.arg1 ;length++) {
				// response needs at least 256 entries, since i reaches 255 before it wraps.
				service.response[i]=recData[length];
				i++;
				if(i>255)
					i=0;
				frame=frame+String.format("%02X ", recData[length]);
			}
			// Logs only this message's bytes, not the whole buffer.
			this.service.logEvent("EPC", "Data:"+frame);

			// A frame with header 1, a length above 2 read unsigned, and type 3 is a tag list. It
			// is parsed only during continuous reading.
			if((i>6)&&(service.response[0]==1)&&((service.response[1]&0xFF)>2)&&(service.response[2]==3))
			{// 在线传感器的特跳结果帧
				// checkFrame gets the buffer and the count i. Outside continuous reading a tag
				// list is not parsed, but its bytes are still discarded below.
				if((service.continuousRead)  && service.checkFrame(service.response, i))
				{
					// Tag entries start at index 4, right after the header, length, type and this
					// count byte.
					int tagCount=service.response[3];
					// Cleared first, so inventory holds only the tags of this frame.
					service.inventory = "";
					// Each entry is a length byte, that many ID bytes, then a byte equal to their
					// byte sum. A bad sum stops the list.
					for (int j=0, k=4; j < tagCount && k<=i && i>=(k+service.response[k]); k++, j++)
					{
						// Worked example for two 12-byte EPCs: the first entry has its length at
						// 4, its ID at 5 to 16 and its sum at 17, and the second entry's length is
						// at 18.
						String epc="";
						// A byte, so the running sum keeps only the low 8 bits of the total.
						byte check=0;
						for (int loop = 1; loop <= service.response[k]; loop++)
						{
							epc += String.format("%02X", service.response[k + loop]);
							check+=service.response[k+loop];
						}
						// Moves k onto the last ID byte, so the sum byte sits at k + 1.
						k+=service.response[k];
						if(check != service.response[k+1]){
							break;
						}
						// Leaves k on the sum byte; the loop's own k++ then steps to the next
						// length byte.
						k++;
						// A separator goes only between entries, never before the first.
						if(service.inventory.length()>0)
							service.appendSeparator(";");
						service.inventory += epc;
					}
					// Message 3 is sent only when at least one entry parsed; an empty or fully
					// rejected list sends nothing.
					if(service.inventory.length()>0)
						service.handler.sendEmptyMessage(3);
				}
				// This is reset whether or not the list parsed, so later bytes start a new frame.
				service.recvLength=0;
			}
			else if(i>3 && service.response[0]==1){
				// Outside continuous reading, every frame with header 1 and more than 3 bytes is a
				// candidate; during continuous reading, only one with length 0 or type 3 is.
				if(!service.continuousRead || service.response[1]==0 || service.response[2]==3){
				    // When checkFrame accepts the first i bytes, recvLength moves to i and the
				    // next message appends after them. When it rejects them, recvLength keeps its
				    // old value and the next message writes over the same positions. For example,
				    // recvLength 0 and a 6-byte message give i = 6.
				    if(service.checkFrame(service.response, i))
						service.recvLength=i;
				}
				else
					service.recvLength=0;
			}
			else {
				// A buffer whose first byte is not 1, or that holds 3 bytes or fewer, is dropped,
				// and the next message writes from index 0.
				service.recvLength=0;
			}
			break;
		}
		
	}
	
}
