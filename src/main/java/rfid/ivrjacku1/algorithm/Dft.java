/*
 * Computes one DFT bin, the sum of x[i]·(cos − j·sin)(2π·i·harmonic/24), from the 24-point tables,
 * so i·harmonic must stay inside them.
 */
package rfid.ivrjacku1.algorithm;

/**
 * 离散傅里叶变换类
 */
public class Dft {
	public static Complex dft(short[] samples, int harmonic) {
		Complex result = new Complex(0, 0);
		for (int i = 0; i < samples.length; i++)
		{
			result.add((float)(TwiddleTable.cos(i * harmonic) * samples[i]),
					   -(float)(TwiddleTable.sin(i * harmonic) * samples[i]));
		}
		return result;
	}
}
