package com.dorratra.imagebroker;

import com.dorratra.image.filter.DefaultImageFilterFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.ImageIcon;

/**
 * The images of an application by key. An image bundle maps each key to the class path resource of
 * the image; images are read when first asked for and kept until the cache is cleared.
 */
public class ImageBroker
{
	private final IModuleFeedbackChannel fFeedback;

	/** key -> resource path */
	private final Map<String, String> fPaths = new HashMap<String, String>();

	/** key -> image read */
	private final Map<String, Image> fImages = new HashMap<String, Image>();

	private final Map<String, ImageIcon> fIcons = new HashMap<String, ImageIcon>();

	/** keys already reported as missing */
	private final Set<String> fReported = new HashSet<String>();

	private DefaultImageFilterFactory fImageFilterFactory;

	public ImageBroker(IModuleFeedbackChannel feedback)
	{
		fFeedback = feedback;
	}

	/**
	 * Reads the image of the resource now and keeps it under the key.
	 */
	public synchronized void preloadImage(String key, String resourcePath)
	{
		fPaths.put(key, resourcePath);
		fImages.remove(key);
		fIcons.remove(key);
		getImage(key);
	}

	/**
	 * Adds the keys of the bundle, each naming the resource path of its image.
	 */
	public synchronized void loadImagesFromResourceBundle(ResourceBundle bundle)
	{
		for (Enumeration<String> keys = bundle.getKeys(); keys.hasMoreElements();)
		{
			String key = keys.nextElement();
			fPaths.put(key, bundle.getString(key).trim());
			fImages.remove(key);
			fIcons.remove(key);
		}
	}

	/**
	 * @return the image of the key; a key that is not known, or whose resource is missing, is
	 *         reported once and gives an empty image
	 */
	public synchronized Image getImage(String key)
	{
		Image image = fImages.get(key);
		if (image == null)
		{
			image = readImage(key);
			fImages.put(key, image);
		}
		return image;
	}

	public synchronized ImageIcon getImageIcon(String key)
	{
		ImageIcon icon = fIcons.get(key);
		if (icon == null)
		{
			icon = new ImageIcon(getImage(key), key);
			fIcons.put(key, icon);
		}
		return icon;
	}

	/**
	 * @return every key known, in order
	 */
	public synchronized Enumeration getImageKeys()
	{
		return Collections.enumeration(new TreeSet<String>(fPaths.keySet()));
	}

	public synchronized void setImageFilterFactory(DefaultImageFilterFactory factory)
	{
		fImageFilterFactory = factory;
	}

	public synchronized DefaultImageFilterFactory getImageFilterFactory()
	{
		return fImageFilterFactory;
	}

	/**
	 * Drops the images read, so that they are read again when next asked for.
	 */
	public synchronized void clearRawImageCache()
	{
		fImages.clear();
		fIcons.clear();
	}

	private Image readImage(String key)
	{
		String path = fPaths.get(key);
		URL url = null;
		if (path != null)
		{
			url = ImageBroker.class.getResource(path.startsWith("/") ? path : "/" + path);
		}
		if (url == null)
		{
			if (fReported.add(key) && fFeedback != null)
			{
				fFeedback.warn("No image for key " + key + (path == null ? "" : " (resource " + path + " not found)"));
			}
			return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		}
		return new ImageIcon(Toolkit.getDefaultToolkit().getImage(url)).getImage();
	}
}
