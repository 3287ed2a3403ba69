/*
 * Holds an AWT image with its encoded bytes and a MIME type, all in final fields. The two-argument
 * constructor finds the type by inspecting the bytes with ImageInfo.
 */
package com.dorratra.introscope.ui.util;

import java.awt.Image;
import java.io.ByteArrayInputStream;

/**
 * ImageBytes - a wrapper for an AWT Image caching it's original bytes as well as
 * calculating a MIME-type for the image.
 *
 */
public class ImageBytes
{

    private final byte[] fBytes;
    private final String fMimeType;
    private final Image fImage;


    public ImageBytes(Image image, byte[] bytes, String mimeType)
    {
        fBytes    = bytes;
        fMimeType = mimeType;
        fImage    = image;
    }


    public ImageBytes(Image image, byte[] bytes)
    {
        // The MIME type is worked out once, here at construction, and never recomputed.
        this(image, bytes, computeMimeType(bytes));
    }


    private static String computeMimeType(byte[] bytes)
    {
        ByteArrayInputStream iStream = new ByteArrayInputStream(bytes);
        ImageInfo imageInfo = new ImageInfo();
  
        imageInfo.setInput(iStream);
        // Bytes that ImageInfo cannot recognise get "unknown". That never equals "image/gif", so
        // GifToPngImageTransformer returns such images untouched.
        if (imageInfo.check())
            return imageInfo.getMimeType();
        else
            return "unknown";
  
    }


    public byte[] getBytes()
    {
        return fBytes;
    }

    public String getMimeType()
    {
        return fMimeType;
    }

    public Image getImage()
    {
        return fImage;
    }

}
