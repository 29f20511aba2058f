/*
 * A growable array of 16-bit samples. add appends and grows the backing array when it is full,
 * toArray copies out the samples so far, and clear resets the count so the array can be reused.
 */
package rfid.ivrjacku1.algorithm;

/**
 * add, clear and toArray are synchronized, but size is not.
 */
public class RecordBuffer {
	/**
	 * Number of valid samples; entries at count and beyond are left over or zero.
	 */
	private int count;
	private short[] samples;
	
	public RecordBuffer() {
		this(32);
	}
	
	/**
	 * Zero is allowed: the first add then grows the array to (0 + 1) * 2 = 2.
	 */
	public RecordBuffer(int size) {
		// if (size==0), then we can still expand later
		if (size >= 0) {
			samples = new short[size];
		} else {
			throw new IllegalArgumentException("size < 0");
		}
	}
	
	/**
	 * capacity is how many more samples must fit beyond count, and arraycopy keeps only the first
	 * count samples.
	 */
	private void ensureCapacity(int capacity) {
		if (count + capacity <= samples.length) {
			return;			
		}
		// Doubles the needed size, so a full 32-sample buffer grows to 66 on the next add.
		short[] newSamples = new short[ (count + capacity) * 2 ];
		System.arraycopy(samples, 0, newSamples, 0, count);
		samples = newSamples;
	}
	
	/**
	 * Keeps the array, so capacity never shrinks.
	 */
	public synchronized void clear() {
		count = 0;
	}
	
	public int size() {
		return count;
	}
	
	/**
	 * Returns a new array of exactly count samples, so later adds or a clear leave it unchanged.
	 */
	public synchronized short[] toArray() {
		short[] result = new short[count];
		System.arraycopy(samples, 0, result, 0, count);
		return result;
	}
	
	public synchronized void add(short sample) {
		// Grows only when full and one sample at a time, so ensureCapacity always receives 1 from
		// here.
		if (count == samples.length) {
			ensureCapacity(1);
		}
		samples[count++] = sample;
	}
}
