/*
 * Precomputed sine and cosine for a 24-point DFT, where entry n holds sin or cos of 2πn/24.
 * Indices 0–23 and even indices up to 46 are filled, because the k2 line writes index 2i with the
 * same angle.
 */
package rfid.ivrjacku1.algorithm;

/**
 * 提供sin/cos的查表功能
 * 
 * size：点数
 * k1、k2：谐波次数
 * 
 * 查表得到sin/cos的返回后还需乘上振幅
 */
public class TwiddleTable {
	private static int size = 24, k1 = 1, k2 = 2;
	/**
	 * (24 − 1) × 2 + 1 = 47 entries.
	 */
	private static int tableSize = (size - 1) * k2 + k1;
	private static double[] sinTable = new double[tableSize];
	private static double[] cosTable = new double[tableSize];
	
	static {
	    for (int i = 0; i < size; i++) {
	        double curSinK1 = Math.sin(2 * Math.PI * i * k1 / size);
	        double curSinK2 = Math.sin(2 * Math.PI * i * k2 / size);
	        double curCosK1 = Math.cos(2 * Math.PI * i * k1 / size);
	        double curCosK2 = Math.cos(2 * Math.PI * i * k2 / size);
	        sinTable[i * k1] = curSinK1;
	        sinTable[i * k2] = curSinK2;
	        cosTable[i * k1] = curCosK1;
	        cosTable[i * k2] = curCosK2;
	    }
	}
	
	public static double sin(int rem) {
		return sinTable[rem];
	}
	
	public static double cos(int rem) {
	    return cosTable[rem];
	}
}
