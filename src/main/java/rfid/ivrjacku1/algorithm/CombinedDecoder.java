/*
 * Runs several decoders over the same samples in a fixed order and returns the first non-empty
 * result list whose every entry passes its frame check. If none qualifies, the last decoder's list
 * is returned as is, even when it is empty or invalid.
 */
package rfid.ivrjacku1.algorithm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CombinedDecoder extends Decoder {
	private List decoders = new ArrayList();
	
	public CombinedDecoder(short[] samples) {
		super(samples);
		decoders.add(new ShortRunDecoder(samples));
		decoders.add(new ThresholdDecoder(samples));
	}

	@Override
	public List decode() {
		/*
		 * 依次尝试多种方法进行解码,如果解码后所有校验都通过，则停止
		 */
		List results = null;
	    for (Iterator iter = decoders.iterator(); iter.hasNext();) {
			Decoder decoder = (Decoder)iter.next();
			results = decoder.decode();
			if (results.size() > 0 && allValid(results))
				break;
		}
	    return results;
	}
	
	/**
	 * Returns true for an empty list, which is why decode checks the size first.
	 */
	private boolean allValid(List list) {
		boolean allValid = true;
	    for (Iterator iter = list.iterator(); iter.hasNext();) {
	        DecodeResult result = (DecodeResult)iter.next();
	        if (!result.isValid()) {
	            allValid = false;
	            break;
	        }
	    }

		return allValid;
	}
}
