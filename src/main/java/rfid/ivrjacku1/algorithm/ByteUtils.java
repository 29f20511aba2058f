/*
 * Static helpers that turn a list of boxed bytes into an array and byte arrays into hex text.
 */
package rfid.ivrjacku1.algorithm;

import java.util.List;

/**
 * Byte helpers for DecodeResult. Hex is upper case, two digits a byte.
 */
public class ByteUtils {
	/**
	 * Every element must be a Byte: any other type throws ClassCastException, and a null element
	 * throws NullPointerException on unboxing.
	 */
	public static byte[] toByteArray(List list) {
		byte[] result = new byte[list.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = (Byte) list.get(i);
		return result;
	}

	public static String toHexString(byte[] data) {
		return toHexString(data, "");
	}

	/**
	 * Negative bytes print as their unsigned value, so with separator " " the array {0x0A, (byte)
	 * 0xFF} gives "0A FF". An empty array yields no digits.
	 */
	public static String toHexString(byte[] data, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0)
				sb.append(separator);
			sb.append(String.format("%02X", data[i]));
		}
		return sb.toString();
	}
}
