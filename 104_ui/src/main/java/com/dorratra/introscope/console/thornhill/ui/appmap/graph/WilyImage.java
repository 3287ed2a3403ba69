package com.dorratra.introscope.console.thornhill.ui.appmap.graph;

import com.tomsawyer.graphicaldrawing.awt.TSEImage;
import com.tomsawyer.util.Base64;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * TSEImage whose image type is set to PNG by every constructor except the URL one.
 */
public class WilyImage extends TSEImage {

    public WilyImage(Image img) {
        super(img);
        setImageType("png");
    }

    public WilyImage() {
        super();
        setImageType("png");
    }

    public WilyImage(Class<?> c, String s) {
        super(c, s);
        setImageType("png");
    }

    public WilyImage(Image img, String title) {
        super(img, title);
        setImageType("png");
    }

    public WilyImage(String url) {
        super(url);
        setImageType("png");
    }

    public WilyImage(TSEImage img) {
        super(img);
        setImageType("png");
    }

    public WilyImage(URL u) {
        super(u);
    }


    /**
     * Overridden to force the PNG image type before comparing.
     * 
     * @param o2 an object to be compared for equality with this object.
     * @return true if this image equals the argument.
     */
    @Override
    public boolean equals(Object o2) {
        // Forcing the type before comparing keeps equals consistent with hashCode, even for
        // instances built from a URL.
        setImageType("png");
        return super.equals(o2);
    }


    /**
     * Overridden to force the PNG image type before computing the hash code.
     * 
     * @return a hash code for the object.
     */
    @Override
    public int hashCode() {
        setImageType("png");
        return super.hashCode();
    }
    
    /**
     * Returns a string representation of the image, containing the image type and the image data.
     * @return
     */
    @SuppressWarnings("nls")
    public String convertToString() {
        byte[] imageBytes = null;
        // Note: "type;url;<image in PNG format base64 encoded>".
        String cache = "";

        if (cache == null && getURL() != null) {
            cache = getURL().toString();
        }
        // With no image, the result is the empty string. With one, it reads "png;;" followed by
        // the Base64 data, and the middle field is empty.
        if (getImage() != null) {
            cache = getImageType() + ";" + cache;
            try {
                // This will generates the image-bytes when required.
                if (imageBytes == null) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Only PNG is encoded. For any other type the byte array is empty, so the data
                    // field is empty too.
                    if ("png".equalsIgnoreCase(getImageType())) {
                        encodePNGImage(bos, getImage());
                    }
                    imageBytes = bos.toByteArray();
                }

                if (imageBytes != null) {
                    String base64String = Base64.encodeBytes(imageBytes);
                    cache += ";" + base64String;
                }

            } catch (Exception e) {
                // Any failure, including one raised by encodePNGImage, becomes an unchecked
                // exception with this fixed message.
                RuntimeException exception = new RuntimeException("Image encoding failed");
                throw exception;
            }
        }
        return cache;
    }
    
    /**
     * Utility method to encode an image into PNG format and write to the given
     * {@link OutputStream} object.
     * 
     * @param outputStream - the output stream to which the image is to be written in PNG format. 
     *      The output stream is NOT closed by this function.
     * @param image - the image to be encoded
     */
    public static void encodePNGImage(OutputStream outputStream, Image image){
        try {
            // convert returns null for images without a positive size, and ImageIO.write rejects
            // null with IllegalArgumentException, which is not caught here.
            ImageIO.write(convert(image), "png", outputStream);
        } catch (IOException ex) {
            RuntimeException e = new RuntimeException(ex.getMessage());
            throw e;
        }
    }
    
    
    /**
     * Utility method to convert image to a BufferedImage.
     * 
     * @param image the image to be converted.
     * @return
     */
    public static BufferedImage convert(Image image) {
        // A BufferedImage is returned as is, not copied. A width or height of -1 (not yet known)
        // or 0 gives null.
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        } else if (image != null && image.getWidth(null) > 0 && image.getHeight(null) > 0) {
            BufferedImage bfImage = null;
            // Can Create the Buffered images now.
            bfImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
            Graphics bg = bfImage.getGraphics();
            bg.drawImage(image, 0, 0, null);
            bg.dispose();
            return bfImage;
        } else {
            return null;
        }
    }

}
