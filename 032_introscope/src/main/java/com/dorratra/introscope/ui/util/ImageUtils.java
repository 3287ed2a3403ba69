/*
 * Static helpers for off-screen AWT imaging: making pixels close to a given colour transparent,
 * allocating buffered images with a cleared Graphics2D, encoding PNG bytes, and building a
 * container that lays out components without a screen. ImageHolder bundles an image with the
 * graphics that draws into it, so callers keep the two together.
 */
package com.dorratra.introscope.ui.util;

import com.dorratra.ui.util.IHeadlessContainer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.UIManager;

public class ImageUtils
{
    private final static int kCompressionLevel = 9;

    protected ImageUtils()
    {
    }

    /**
     * The filter runs through a FilteredImageSource, so pixels are converted only when the
     * returned image is produced. See TransparentFilter for the distance test.
     */
    public static Image getFilteredImage(Image image, Color color)
    {
        ImageProducer producer = image.getSource();
        producer = new FilteredImageSource(producer, new TransparentFilter(color));
        return Toolkit.getDefaultToolkit().createImage(producer);
    }

    public static final BufferedImage getBufferedImage(int width, int height)
    {
        BufferedImage image;
        // TYPE_INT_RGB has no alpha channel, so images from this method store opaque pixels only.
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        return image;
    }

    protected static final ImageHolder getImageHolder(int width, int height)
    {
        return getImageHolder(width, height, false);
    }

    public static final ImageHolder getImageHolder(int width, int height, boolean filter)
    {

        Color bgColor = UIManager.getColor("Panel.background");
        if (filter)
            bgColor = new Color(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue(), 255);
        else
            bgColor = Color.white;
        BufferedImage image = getBufferedImage(width, height);

        Graphics2D g = image.createGraphics();

        //Make the background Transparent
        Color tc = new Color(255, 255, 255, 0);
        g.setBackground(tc);
        g.setColor(tc);
        g.clearRect(0, 0, width, height);

        // No container is attached, so getContainer returns null for holders built here.
        return new ImageHolder(image, g, null);
    }

    public static final ImageHolder getImageHolder(int width, int height, boolean filter, int Type){

        // Type goes straight to BufferedImage, which throws IllegalArgumentException for an
        // unknown image type. With TYPE_INT_ARGB, the clear below leaves every pixel fully
        // transparent.
        BufferedImage image = new BufferedImage(width, height, Type);
        Graphics2D g = image.createGraphics();

        //Make the background Transparent
        Color tc = new Color(255, 255, 255, 0);
        g.setBackground(tc);
        g.setColor(tc);
        g.clearRect(0, 0, width, height);

        return new ImageHolder(image, g, null);
    }


    /**
     * Encodes entirely in memory. An IOException from the writer reaches callers such as
     * GifToPngImageTransformer, which then keeps the original image.
     */
    public static byte[] pngEncode(RenderedImage image) throws IOException
    {
        ByteArrayOutputStream oStream = new ByteArrayOutputStream();
        ImageOutputStream out = new MemoryCacheImageOutputStream(oStream);
        ImageIO.write(image, "png", out);
        oStream.close();
        return oStream.toByteArray();
    }

    protected static boolean isHeadless()
    {
        return GraphicsEnvironment.isHeadless();
    }

    /**
     * Returns a BufferedImageContainer whose background is the look-and-feel panel colour.
     * addNotify is called directly because the container is never added to a window.
     */
    static public Container getInflationContainer()
    {
        Color backgroundColor = UIManager.getColor("Panel.background");
        // Keeps the red, green and blue of the panel background but sets alpha to 0, making the
        // background fully transparent.
        backgroundColor = new Color(backgroundColor.getRed(), backgroundColor.getGreen(), backgroundColor.getBlue(), 0);
        Container container = new BufferedImageContainer();
        container.addNotify();
        container.setBackground(backgroundColor);
        return container;
    }

    protected static class TransparentFilter extends RGBImageFilter
    {
        private int transparent, rt, gt, bt, clear;

        TransparentFilter(Color trans)
        {
            // Alpha is masked off. rt, gt and bt take the lowest, middle and highest colour bytes,
            // and filterRGB extracts the same bytes in the same order, so the comparison stays
            // consistent.
            this.transparent = trans.getRGB() & 0x00ffffff;
            rt = transparent & 0xFF;
            gt = (transparent >> 8) & 0xFF;
            bt = (transparent >> 16) & 0xFF;
            clear = 0x00000000;
        }

        public int filterRGB(int x, int y, int rgb)
        {
            int deltar = (rgb & 0xFF) - rt;
            int deltag = ((rgb >> 8) & 0xFF) - gt;
            int deltab = ((rgb >> 16) & 0xFF) - bt;
            // A pixel becomes fully transparent when the summed byte differences are under 25.
            // Against white, (240,250,255) gives 15+5+0=20 and is cleared, while (230,255,255)
            // gives 25 and is kept.
            return (Math.abs(deltar) + Math.abs(deltag) + Math.abs(deltab) < 25) ? clear : rgb;
        }
    }

    /**
     * The fields are public and final and are also returned by the getters, so both forms read the
     * same values.
     */
    public static class ImageHolder {
        public final BufferedImage fImage;
        public final Graphics fGraphics;
        public final Container fContainer;

        ImageHolder(BufferedImage image, Graphics g, Container container) {
            fImage = image;
            fGraphics = g;
            fContainer = container;
        }

        public BufferedImage getImage() {
            return fImage;
        }

        public Graphics getGraphics() {
            return fGraphics;
        }

        public Container getContainer() {
            return fContainer;
        }

    }

    /**
     * Returns a private 1x1 RGB image's graphics from getGraphics, so child components can measure
     * and lay out with no screen.
     */
    private static class BufferedImageContainer extends Container implements IHeadlessContainer
    {
        private static final long serialVersionUID = -6222441163493841649L;

        private final Graphics fGraphics;

        BufferedImageContainer()
        {
            fGraphics = getBufferedImage(1, 1).createGraphics();
        }

        public Graphics getGraphics()
        {
            return fGraphics;
        }

        public void validate()
        {
            // Holding the tree lock keeps the child list fixed while the container and then each
            // direct child are validated.
            synchronized(getTreeLock())
            {
                super.validate();
                Component[] components = getComponents();
                for( int i = 0; i < components.length; i++ )
                {
                    components[i].validate();
                }
            }
        }

    }

}
