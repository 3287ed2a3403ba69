package com.dorratra.introscope.ui.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Tells the format of an image from its first bytes (the signatures of GIF, JPEG, PNG and BMP
 * files), as the MIME type the image is stored under.
 */
public class ImageInfo
{
	private InputStream fInput;

	private String fMimeType;

	public void setInput(InputStream input)
	{
		fInput = input;
		fMimeType = null;
	}

	/**
	 * Reads the signature from the input.
	 *
	 * @return whether the input starts like an image of a known format
	 */
	public boolean check()
	{
		fMimeType = null;
		if (fInput == null)
		{
			return false;
		}
		byte[] head = new byte[8];
		int read = 0;
		try
		{
			while (read < head.length)
			{
				int n = fInput.read(head, read, head.length - read);
				if (n < 0)
				{
					break;
				}
				read += n;
			}
		}
		catch (IOException e)
		{
			return false;
		}
		if ((read >= 6) && (head[0] == 'G') && (head[1] == 'I') && (head[2] == 'F') && (head[3] == '8'))
		{
			fMimeType = "image/gif";
		}
		else if ((read >= 3) && ((head[0] & 0xFF) == 0xFF) && ((head[1] & 0xFF) == 0xD8) && ((head[2] & 0xFF) == 0xFF))
		{
			fMimeType = "image/jpeg";
		}
		else if ((read >= 8) && ((head[0] & 0xFF) == 0x89) && (head[1] == 'P') && (head[2] == 'N') && (head[3] == 'G')
			&& (head[4] == 0x0D) && (head[5] == 0x0A) && (head[6] == 0x1A) && (head[7] == 0x0A))
		{
			fMimeType = "image/png";
		}
		else if ((read >= 2) && (head[0] == 'B') && (head[1] == 'M'))
		{
			fMimeType = "image/bmp";
		}
		return fMimeType != null;
	}

	/**
	 * @return the MIME type found by {@link #check()}, null when none was found
	 */
	public String getMimeType()
	{
		return fMimeType;
	}
}
