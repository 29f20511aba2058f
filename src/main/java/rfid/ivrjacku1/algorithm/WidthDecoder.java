/*
 * Decodes by counting consecutive same-sign samples: runs of 4–8 samples are short and runs of
 * 9–14 are long, and subclasses set how many of each make a 1 or a 0 bit. decode alternates
 * findStart and readBits from position, which readBits moves past each burst, and bursts of three
 * or more bytes become results.
 */
package rfid.ivrjacku1.algorithm;

import java.util.ArrayList;
import java.util.List;

public abstract class WidthDecoder extends Decoder {
	private int position;
	
	public WidthDecoder(short[] samples) {
		super(samples);
	}

	@Override
	public List decode() {
		List results = new ArrayList(32);
		
		position = 0;
		
		long lastTime = System.currentTimeMillis();
		while (position < samples.length) {
			int start = findStart(position);
			if (start == -1) break;
			
			List bits = readBits(start);
			if (bits.size() < 11) continue;
			List bytes = toBytes(bits);
			if (bytes.size() < 3) continue;
			long elapsed = System.currentTimeMillis() - lastTime;
			lastTime = System.currentTimeMillis();
			DecodeResult result = new DecodeResult(bytes, elapsed);
			results.add(result);
		}
        return results;
	}
	
	private int findStart(int start) {
		for (; start < samples.length; start += runLength(start)) {
			if (isValidWidth(runLength(start)))
				return start;
		}
		return -1;
	}
	
	private List readBits(int start) {
		List bits = new ArrayList();
		int zeroRuns = 0, oneRuns = 0;
		int width;
		while (start < samples.length && isValidWidth(width = runLength(start))) {
			// A run of the other kind while a count is pending ends the burst. With both counts at
			// two, widths 5, 6, 11, 12, 5, 12 give bits 1 and 0 and stop at the last 12.
			if (width < 9 || width > 14) {
				if (zeroRuns > 0)
					break;
				oneRuns++;
				if (oneRuns == oneRunLength()) {
					bits.add(true);
					oneRuns = 0;
				}
			} else {
				if (oneRuns > 0)
					break;
				zeroRuns++;
				if (zeroRuns == zeroRunLength()) {
					bits.add(false);
					zeroRuns = 0;
				}
			}
			
			start += width;
		}
		position = start;
		
		return bits;
	}
	
	protected abstract int zeroRunLength();
	
	protected abstract int oneRunLength();
	
	private boolean isValidWidth(int width) {
		return width >= 4 && width <= 14;
	}
	
	private int runLength(int start) {
		boolean begin = samples[start] > 0;
		int count = 1;
		while (++start < samples.length && !(begin ^ samples[start] > 0))
			count++;
		return count;
	}
}
