package rfid.ivrjacku1.algorithm;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for decoders that turn 16-bit audio samples into a list. toBytes uses 11-bit frames: a 0
 * start bit, 8 data bits LSB first, then two 1 stop bits.
 */
public abstract class Decoder {
	protected short[] samples;
	public abstract List decode();
	
	public Decoder(short[] samples) {
		this.samples = samples;
	}
	
	protected List toBytes(List bits) {
		// 遍历从前面去掉0到11个bit的情况，看以什么为起始bit可以得到最多的无校验错误的byte
		int maxValids = 0, bestI = 0;
		// Ties keep the smaller offset. Offset 10 pads one 0 in front instead of dropping ten
		// bits.
		for (int i = 0; i <= 11; i++)
		{
			int validBytes = 0;
			for (int j = 0; j < (bits.size() - i) / 11; j++)
			{
				validBytes += ((Boolean) bits.get(j * 11 + i + 0)) ? 0 : 1;
				validBytes += ((Boolean) bits.get(j * 11 + i + 9)) ? 1 : 0;
				validBytes += ((Boolean) bits.get(j * 11 + i + 10)) ? 1 : 0;
			}
			if (validBytes > maxValids)
			{
				maxValids = validBytes;
				bestI = i;
			}
		}
		if (bestI == 10) {
			bits.add(0, false);
		} else {
			for (int i = 0; i < bestI; i++)
				bits.remove(0);
		}
		int byteCount = bits.size() / 11;
		List results = new ArrayList<Byte>(byteCount);
		for (int i = 0; i < byteCount; i++)
		{
			byte result = 0;
			for (int j = 0; j < 8; j++)
			{
				// Data bit j sits at frame position j+1. Trailing bits short of a full frame are
				// dropped.
				if ((Boolean) bits.get(i * 11 + j + 1))
					result |= 1 << j;
			}
			results.add(result);
		}
		
		return results;
	}
}
