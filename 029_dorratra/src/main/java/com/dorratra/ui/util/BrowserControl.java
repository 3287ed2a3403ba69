package com.dorratra.ui.util;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens pages in the desktop's web browser.
 */
public final class BrowserControl
{
	private BrowserControl()
	{
	}

	/**
	 * Opens the URL in the web browser; a failure is reported on the error stream.
	 */
	public static void displayURL(String url)
	{
		try
		{
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				Desktop.getDesktop().browse(new URI(url));
			}
			else
			{
				String os = System.getProperty("os.name", "").toLowerCase();
				String[] command = os.startsWith("windows") ? new String[] { "rundll32", "url.dll,FileProtocolHandler", url }
					: os.startsWith("mac") ? new String[] { "open", url } : new String[] { "xdg-open", url };
				Runtime.getRuntime().exec(command);
			}
		}
		catch (Exception e)
		{
			System.err.println("The web browser could not open " + url + ": " + e);
		}
	}
}
