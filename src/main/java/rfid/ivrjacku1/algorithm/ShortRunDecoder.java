/*
 * Sets both counts to two: two short runs make a 1 bit, and two long runs make a 0 bit.
 */
package rfid.ivrjacku1.algorithm;

/**
 * 按游程宽度解码，每两个同类宽度的游程计为一个bit
 */
public class ShortRunDecoder extends WidthDecoder {
	public ShortRunDecoder(short[] samples) {
		super(samples);
	}

	@Override
	protected int zeroRunLength() {
		return 2;
	}

	@Override
	protected int oneRunLength() {
		return 2;
	}

}
