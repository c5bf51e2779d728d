/*
 * Checks a ByteString byte by byte for well-formed UTF-8. Each lead byte sets how many
 * continuation bytes must follow (one, two or three), each must lie in 128–191, and the input must
 * not end mid-sequence.
 */
package com.e.codec;

import com.google.protobuf.ByteString;

public class Utf8Validator
{
	// Rejects overlong forms, surrogates and code points above U+10FFFF.
	public static boolean isValidUtf8(ByteString bytes)
	{
		int size = bytes.size();
		int i = 0;
		while (i < size)
		{
			// byteAt returns a signed byte; masking gives 0–255.
			int b = bytes.byteAt(i++) & 0xFF;
			int j;
			if ((b & 0x80) == 0)
				continue;
			// 128–193 cannot lead (continuation bytes, or overlong two-byte forms at 192 and 193);
			// above 244 would exceed U+10FFFF.
			if ((b < 194) || (b > 244))
			{
				return false;
			}
			if (i >= size)
			{
				return false;
			}
			j = bytes.byteAt(i++) & 0xFF;
			if ((j < 128) || (j > 191))
			{
				return false;
			}
			if (b > 223)
			{
				int k;
				if (i >= size)
				{
					return false;
				}
				k = bytes.byteAt(i++) & 0xFF;
				if ((k < 128) || (k > 191))
				{
					return false;
				}
				if (b > 239)
				{
					int m;
					if (i >= size)
					{
						return false;
					}
					m = bytes.byteAt(i++) & 0xFF;
					if ((m < 128) || (m > 191))
					{
						return false;
					}
					// After 240 the second byte must be at least 144, or the form is overlong;
					// after 244 it must be at most 143.
					if (((b != 240) || (j >= 144)) && ((b != 244) || (j <= 143)))
						continue;
					return false;
				}
				// After 224 the second byte must be at least 160 (E0 80 80 fails); after 237 at
				// most 159, which keeps out surrogates.
				if (((b != 224) || (j >= 160)) && ((b != 237) || (j <= 159)))
					continue;
				return false;
			}
			if ((b >= 194) && (j <= 191))
				continue;
			return false;
		}

		return true;
	}
}
