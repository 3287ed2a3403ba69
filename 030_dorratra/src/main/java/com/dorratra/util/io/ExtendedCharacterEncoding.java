package com.dorratra.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Character encoding helpers beyond what java.io gives.
 */
public final class ExtendedCharacterEncoding
{
	private ExtendedCharacterEncoding()
	{
	}

	/**
	 * @return a reader of the stream as UTF-8 that skips a leading byte order mark (which the
	 *         JDK's UTF-8 decoder hands on as a character)
	 */
	public static InputStreamReader getUTF8InputStreamReader(InputStream input) throws IOException
	{
		PushbackInputStream in = new PushbackInputStream(input, 3);
		byte[] head = new byte[3];
		int n = 0;
		while (n < 3)
		{
			int r = in.read(head, n, 3 - n);
			if (r < 0)
			{
				break;
			}
			n += r;
		}
		boolean bom = n == 3 && (head[0] & 0xff) == 0xEF && (head[1] & 0xff) == 0xBB && (head[2] & 0xff) == 0xBF;
		if (!bom && n > 0)
		{
			in.unread(head, 0, n);
		}
		return new InputStreamReader(in, StandardCharsets.UTF_8);
	}
}
