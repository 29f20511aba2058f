/*
 * Decodes bursts by sliding a 24-sample window one sample at a time and keeping the real part of
 * its first DFT harmonic. findStart finds a loud, energetic window, readBits follows it until the
 * energy drops and sets position past the burst, and dftToBits turns positive sign runs into
 * pulses, with weak pulses meaning 1 bits. Bursts that yield three or more bytes through toBytes
 * become results.
 */
package rfid.ivrjacku1.algorithm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ThresholdDecoder extends Decoder {
	private static final double FULL_SCALE_ENERGY = Math.pow(Short.MAX_VALUE, 2) * 24;
	/**
	 * About 128.8 million, which is an RMS deviation near 2317 per sample, roughly 7% of full
	 * scale.
	 */
	private static final double ENERGY_THRESHOLD = FULL_SCALE_ENERGY * 0.005;
	private int position;
	private short[] window = new short[24];
	
	public ThresholdDecoder(short[] samples) {
		super(samples);
		position = 0;
	}

	@Override
	public List decode() {
		List results = new ArrayList(32);
		
		position = 0;
		
		long lastTime = System.currentTimeMillis();
		while (position < samples.length - window.length) {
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
	
	/**
	 * Skips quiet samples one by one and low-energy windows 20 samples at a time. With no match it
	 * returns an index at or past samples.length - 24, so readBits reads nothing and decode's loop
	 * ends.
	 */
	private int findStart(int start) {
		while (start < samples.length - window.length) {
		    if (Math.abs(samples[start]) < Short.MAX_VALUE * 0.1) {
		        start++;
		        continue;
		    }
		    
			System.arraycopy(samples, start, window, 0, window.length);
			if (windowEnergy(window, 0) < ENERGY_THRESHOLD)
				start += 20;
			else
				break;
		}
		return start;
	}
	
	private List readBits(int start) {
		List bits = new ArrayList(24 * 11);
		while (start < samples.length - window.length) {
			System.arraycopy(samples, start, window, 0, window.length);
			if (windowEnergy(window, 0) < ENERGY_THRESHOLD)
				break;
			
			Complex x = Dft.dft(window, 1);
			bits.add(x.re);
			
			start++;
		}
		position = start + window.length;
		
		return dftToBits(bits);
	}
	
	private List dftToBits(List values) {
		// 找到脉冲
	    boolean flipped = false;
	    List pulses = new ArrayList();
	    Run run;
	    for (int cur = 0; cur < values.size(); ) {
	        run = readRun(values, cur);
	        cur += run.width;

	        if (run.width == 1) {
	            // cur has already advanced, so cur - 1 is the lone sample; flipping its sign
	            // merges it into its neighbours on the second pass.
	            values.set(cur - 1, -(Float)values.get(cur - 1));
	            flipped = true;
	        }
	        if (run.high)
	            pulses.add(run);
	    }
	        
	    if (flipped){
	        pulses.clear();
	        for (int cur = 0; cur < values.size(); ) {
	        	run = readRun(values, cur);
	        	cur += run.width;

	            if (run.high)
	                pulses.add(run);
	        }
        }
	    
		double maxMark = 0;
		for (Iterator iter = pulses.iterator(); iter.hasNext();) {
			Run pulse = (Run)iter.next();
			if (pulse.value > maxMark)
				maxMark = pulse.value;
		}
		double dftThreshold = maxMark * 0.4;
		
		// 补充脉冲
		int expectedSpace = (int)Math.round((double)13 / 25 * 24);
		for (int i = 0; i < pulses.size() - 1; i++) {
			if (((Run)pulses.get(i)).value < dftThreshold) {
				// expectedSpace is round(12.48) = 12. A weak pulse at 100 followed by one at 136
				// gives 36/12 = 3, so two copies with the weak value are inserted, adding two more
				// 1 bits.
				int pulseCount = (((Run)pulses.get(i + 1)).start - ((Run)pulses.get(i)).start) / expectedSpace;
			    while (pulseCount > 1) {
			    	Run filledPulse = new Run();
			    	filledPulse.start = ((Run)pulses.get(i)).start + expectedSpace + 1;
			    	filledPulse.high = true;
			    	filledPulse.value = ((Run)pulses.get(i)).value;
			    	filledPulse.width = expectedSpace + 1;
			    	pulses.add(i, filledPulse);
			    	pulseCount--;
			    	i++;
			    }
			}
		}
		
		List bits = new ArrayList(pulses.size());
		for (Iterator iter = pulses.iterator(); iter.hasNext();) {
			Run pulse = (Run)iter.next();
			bits.add(pulse.value < dftThreshold);
		}
		return bits;
	}
	
	/**
	 * Zero counts as low. value is the largest positive sample in the run times its width, so 3,
	 * 5, 2 gives 15, and a negative run gives 0.
	 */
	private Run readRun(List values, int i) {
		Run run = new Run();
		boolean high = (Float)values.get(i) > 0;
		int width = 1;
		while (++i < values.size() && !(high ^ (Float)values.get(i) > 0))
			width++;
		run.start = i - width;
		run.high = high;
		run.width = width;
		run.value = 0;
		for (int j = i - width; j < i; j++) {
			if ((Float)values.get(j) > run.value)
				run.value = (Float)values.get(j);
		}
		run.value *= run.width;
		return run;
	}
	
	/**
	 * Returns the sum of squared deviations from the window mean, which is 24 times the variance,
	 * so a constant offset does not count as energy.
	 */
	private double windowEnergy(short[] window, int offset) {
		long sum = 0, sqrSum = 0;
		for (int i = 0; i < window.length; i++) {
			sum += window[offset + i];
			sqrSum += window[offset + i] * window[offset + i];
		}
		return sqrSum - (double)sum * sum / window.length;
	}
}
