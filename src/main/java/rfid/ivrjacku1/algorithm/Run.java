/*
 * Same-sign stretch of DFT values from ThresholdDecoder.readRun; value is peak times width.
 */
package rfid.ivrjacku1.algorithm;

class Run {
	public int start;
	public boolean high;
	public int width;
	public float value;

	@Override
	public String toString() {
		return String.format("width: %s value: %s", width, value);
	}
}
