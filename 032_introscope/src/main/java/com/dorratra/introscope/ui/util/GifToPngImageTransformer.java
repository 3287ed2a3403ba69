/*
 * Re-encodes GIF images as PNG and returns every other MIME type unchanged. It uses the held image
 * directly when that is already a RenderedImage, and otherwise decodes the cached bytes. It then
 * wraps the PNG bytes and a Toolkit image built from them in a new ImageBytes.
 */
package com.dorratra.introscope.ui.util;

import java.awt.Toolkit;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;

public class GifToPngImageTransformer implements IImageTransformer
{
    public ImageBytes transformImage(ImageBytes imageBytes)
    {

        if (!"image/gif".equals(imageBytes.getMimeType()))
            return imageBytes;

        try {

            RenderedImage image;

            if (imageBytes.getImage() instanceof RenderedImage) {
                image = (RenderedImage) imageBytes.getImage();
            } else {
                ByteArrayInputStream iStream = new ByteArrayInputStream(imageBytes.getBytes());
                try {
                    image = ImageIO.read(new MemoryCacheImageInputStream(iStream));
                } finally {
                    iStream.close();
                }
            }

            byte[] pngBytes = ImageUtils.pngEncode(image);
            return new ImageBytes(Toolkit.getDefaultToolkit().createImage(pngBytes), pngBytes, "image/png");

        } catch (IOException e) {
            // An IOException while decoding or encoding leaves the caller with the original GIF
            // ImageBytes.
            return imageBytes;
        }

    }
}
