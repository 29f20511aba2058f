/*
 * Mutable complex number; add changes this instance and returns it, which Dft uses to accumulate a
 * sum.
 */
package rfid.ivrjacku1.algorithm;

/**
 * 复数类
 */
public class Complex {
	public float re;
	public float im;
	
	public Complex(float re, float im) {
		this.re = re;
		this.im = im;
	}
	
	public Complex add(float re, float im) {
		this.re += re;
		this.im += im;
		return this;
	}
}
