/*
 * Stand-in for Tom Sawyer Visualization's TSEImage (com.tomsawyer, not served by any registry): an image loaded from a URL, a class resource or an AWT image.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.awt;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

public class TSEImage
{
	private static boolean useRelativePaths;

	private final Image image;
	private final String name;
	private URL url;
	private String imageType;

	public TSEImage()
	{
		this((Image) null);
	}

	public TSEImage(Image image)
	{
		this.image = image;
		this.name = null;
	}

	public TSEImage(Image image, String name)
	{
		this.image = image;
		this.name = name;
	}

	public TSEImage(TSEImage other)
	{
		this.image = other != null ? other.image : null;
		this.name = other != null ? other.name : null;
	}

	/** An image read from a file or URL name. */
	public TSEImage(String location)
	{
		this.image = location != null ? new ImageIcon(location).getImage() : null;
		this.name = location;
	}

	public TSEImage(URL url)
	{
		this.image = url != null ? new ImageIcon(url).getImage() : null;
		this.name = url != null ? url.toString() : null;
		this.url = url;
	}

	/** An image resource found beside the class. */
	public TSEImage(Class<?> base, String name)
	{
		this(base.getResource(name));
	}

	public static void setUseRelativePaths(boolean relative)
	{
		useRelativePaths = relative;
	}

	public static boolean isUseRelativePaths()
	{
		return useRelativePaths;
	}

	public Image getImage()
	{
		return image;
	}

	public String getName()
	{
		return name;
	}

	public int getWidth()
	{
		return image != null ? image.getWidth(null) : 0;
	}

	public int getHeight()
	{
		return image != null ? image.getHeight(null) : 0;
	}

	/** Where the image was read from, or null. */
	public URL getURL()
	{
		return url;
	}

	/** The format the image is written in (e.g. "png"). */
	public String getImageType()
	{
		return imageType;
	}

	public void setImageType(String imageType)
	{
		this.imageType = imageType;
	}
}
