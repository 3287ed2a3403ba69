package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import CH.ifa.draw.figures.AttributeFigure;
import CH.ifa.draw.framework.FigureChangeEvent;
import CH.ifa.draw.standard.BoxHandleKit;

import com.dorratra.introscope.console.thornhill.manager.image.ImageManager;
import com.dorratra.introscope.console.thornhill.manager.image.ThornhillImage;
import com.dorratra.introscope.spec.metric.NameException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ConstructNotModifiableException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.ESEImageDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEImageID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.jhotdraw.KFigureAttributeConstants;
import com.dorratra.wilyassert.Assertion;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * JHotDraw figure that displays an image, either read from a local file or
 * taken from an Introscope image construct.
 */

public final class IntroscopeImageFigure extends AttributeFigure implements KFigureAttributeConstants, java.awt.image.ImageObserver {
    /**
     * Image bytes are kept separately from the decoded image, so release() can flush fImage and
     * getImage() can decode it again later without touching the file or server.
     */
    private static final long serialVersionUID = -1781130799645995363L;

    private Image                fImage           = null;
    private byte[]               fImageBytes      = null;
    private String               fImageFilename   = null;
    private Rectangle            fDisplayBox      = null;
    private MetricDataSource     fDataProvider    = null;
    private ESEModuleID          fModuleID        = null;
    private ImageManager         fImageManager    = null;

    /**
     * Construct a new IntroscopeImageFigure.
     *
     * @param imageManager The ImageManager this figure uses.
     */
    public IntroscopeImageFigure(ImageManager imageManager) {
        super();
        fImageManager = imageManager;
    }

    /**
     * Construct a new IntroscopeImageFigure.
     *
     * @param imageFile File this figure represents.  Must exist.
     * @param originPoint Initial position for the figure.
     * @param imageManager The ImageManager this figure uses.
     */
    public IntroscopeImageFigure(File imageFile, Point originPoint, ImageManager imageManager) {
        super();
        Assertion.wilyAssert(imageFile.exists());
        Assertion.wilyAssert(imageFile.canRead());
        fImageFilename = imageFile.getPath();
        fModuleID = null;
        fImageManager = imageManager;
        fDisplayBox = new Rectangle(originPoint);

        // load the image and size the display box to match it
        Image image = getImage();
        // getImage() blocks until decoding finishes, so width and height are real values here
        // rather than -1.
        fDisplayBox.add(new Point(image.getWidth(this),image.getHeight(this)));
    }

    /**
     * Set the display box.
     *
     * @param origin
     * @param corner
     */
    public void basicDisplayBox(Point origin, Point corner) {
        // Rectangle.add normalizes the box, so origin and corner may come in either order; origin
        // (50,40) with corner (10,10) gives x=10, y=10, width 40, height 30.
        fDisplayBox = new Rectangle(origin);
        fDisplayBox.add(corner);
    }

    /**
     * @see Figure#handles
     */
    public Vector handles() {
        Vector handles = new Vector();
        BoxHandleKit.addHandles(this, handles);
        return handles;
    }

    /**
     * Gets a copy of the current display box.
     *
     * @return The current display box.
     */
    public Rectangle displayBox() {
        // A copy, so callers cannot move or resize the figure by changing the returned rectangle.
        return new Rectangle(
                fDisplayBox.x, fDisplayBox.y,
                fDisplayBox.width, fDisplayBox.height);
    }

    /**
     * Moves the Figure by the specified delta.
     * @param x The amount to move the figure horizontally.
     * @param y The amount to move the figure vertically.
     */
    public void basicMoveBy(int x, int y) {
        fDisplayBox.translate(x,y);
    }

    /**
     * Draws the image.
     */
    public void draw(Graphics g) {
        Image img = getImage();
        Assertion.wilyAssert(img != null);
        assert fDisplayBox != null;
        if(img != null) {
            g.drawImage(img, fDisplayBox.x, fDisplayBox.y,
                        fDisplayBox.width, fDisplayBox.height, this);
        }
    }

    /**
     * This method is part of the <code>java.awt.image.ImageObserver</code>
     * interface. It asynchronously receives updates of the current asynchronous
     * image fetch process. It can be used to create animated images or progress
     * monitors.
     * ImageObserver method
     *
     * @param img the image under observation
     * @param infoflags the infoflags. ImageObserver.ABORT means image loading
     *            was aborted, FRAMEBITS means a frame is done, ALLBITS means
     *            image is done.
     * @param x - origin
     * @param y
     * @param w - width
     * @param h - height
     * @return boolean False once the image is fully loaded or loading was
     *            aborted, true otherwise.
     */
    public boolean imageUpdate(Image img, int infoflags,
                     int x,int y,int w,int h) {
        // Repaint after each finished frame and after the whole image, which keeps animated images
        // moving.
        if ((infoflags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0) {
            // notify clients that the figure needs repainting
            invalidate();
            if (listener() != null)
                listener().figureRequestUpdate(new FigureChangeEvent(this));
        }

        // stop updating when it's done loading or loading was aborted
        if ((infoflags & (ImageObserver.ALLBITS | ImageObserver.ABORT)) != 0)
            return false;

        // Returning false (on ALLBITS or ABORT) ends notifications; true keeps them coming while
        // data or frames are still arriving.
        return true;
    }

    /**
     * Releases the Image resource.
     * Clients usually don't call release directly. Release is called
     * by the drawing when a figure is removed from the drawing.
     * @see Drawing
     */
    public void release() {
        super.release();
        // Only the decoded image is dropped; fImageBytes is kept, so a later draw() decodes it
        // again.
        if (fImage != null) {
            fImage.flush();
            fImage = null;
        }
    }

    /**
     * Stores a value into the Figure. This method recognizes a
     * specific set of keys:
     * all KFigureAttributeConstants, and of course all
     * static FigureAttributeConstants.
     * @param name The key value.
     * @param value The attribute value.
     */
    public void setAttribute(String name, Object value) {
        // These keys are stored in fields instead of the inherited attribute map, so getAttribute
        // must answer the same set of keys.
        if(name.equals("DataProvider")) {
            Assertion.wilyAssert(false);
            fDataProvider = (MetricDataSource) value;
        } else if(name.equals("ModuleID")) {
            Assertion.wilyAssert(false);
            fModuleID = (ESEModuleID) value;
        } else if(name.equals("ImageBytes")) {
            Assertion.wilyAssert(false);
            fImageBytes = (byte []) value;
        } else if(name.equals("ImageFilename")) {
            Assertion.wilyAssert(false);
            fImageFilename = (String) value;
        } else if(name.equals("ImageManager")) {
            Assertion.wilyAssert(false);
            fImageManager = (ImageManager) value;
        } else {
            super.setAttribute(name, value);
        }
    }

    /**
     * Gets a named attribute from the Figure. This method
     * recognizes a specific set of keys:
     * all KFigureAttributeConstants, and of course all
     * static FigureAttributeConstants.
     * @return the attribute for the specified key or null if
     * no attribute with this name is defined.
     */
    public Object getAttribute(String name) {
        // Values come from the getters, so ModuleID and ImageFilename may be fetched from the
        // server construct on first use, and ImageBytes is a copy.
        if(name.equals("DataProvider")) {
            return fDataProvider;
        } else if(name.equals("ModuleID")) {
            return getModuleID();
        } else if(name.equals("ImageBytes")) {
            return getImageBytes();
        } else if(name.equals("ImageFilename")) {
            return getImageFilename();
        } else if(name.equals("ImageManager")) {
            return getImageManager();
        } else {
            return super.getAttribute(name);
        }
    }

    /**
     * Creates the server construct at most once; a later call keeps the existing provider even if
     * given another module id.
     */
    public void initializeDataProviderIfNecessary(ESEModuleID moduleID)
            throws ServerNotAvailableException, NameException,
                ESEDescriptorException, ConstructNotFoundException,
                ConstructNotModifiableException, ESEPermissionException {
        if(fDataProvider == null) {
            fDataProvider = createDataProvider(moduleID);
        }
    }

    private MetricDataSource createDataProvider(ESEModuleID moduleID)
            throws ServerNotAvailableException, NameException,
                ESEDescriptorException, ConstructNotFoundException,
                ConstructNotModifiableException, ESEPermissionException {
        MetricDataSource dataProvider = null;
        // Only the last path component becomes the construct name, so the local directory is never
        // sent to the server.
        String imageFilename = new File(getImageFilename()).getName();

        ImageManager imageManager = getImageManager();
        byte [] imageBytes = getImageBytes();

        Assertion.wilyAssert(moduleID != null, Messages.getString("IntroscopeImageFigure.NullModuleId_Log"));                     //$NON-NLS-1$
        Assertion.wilyAssert(imageFilename != null, Messages.getString("IntroscopeImageFigure.NullImageFileName_Log"));     //$NON-NLS-1$
        Assertion.wilyAssert(imageManager != null, Messages.getString("IntroscopeImageFigure.NullImageManager_Log"));    //$NON-NLS-1$
        Assertion.wilyAssert(imageBytes != null, Messages.getString("IntroscopeImageFigure.NullImageBytes_Log"));        //$NON-NLS-1$

        ESEImageDescriptor desc = new ESEImageDescriptor(new LocalizedStringMap(imageFilename), true, moduleID, imageBytes);
        // The descriptor carries the image bytes to the server; the returned construct id is
        // expected to be an image id.
        AESEConstructID id = imageManager.createRemoteConstructOnServer(desc, 1).getConstructID();
        assert id instanceof ESEImageID;
        dataProvider = new MetricDataSource(id);

        return dataProvider;
    }

    private Image getImage() {

        // The decoded image is cached once built; with no bytes nothing is cached, so each later
        // call tries again.
        if(fImage == null) {

            byte [] imageBytes = internalGetImageBytes();

            if(imageBytes == null) {
                return null;
            }
            fImage = Toolkit.getDefaultToolkit().createImage(imageBytes);

            // wait so the image will be fully loaded (v.s. just width&height)
            MediaTracker tracker = new MediaTracker(new JPanel());
            tracker.addImage(fImage, 0);
            try {
                tracker.waitForAll();
            } catch (InterruptedException ee) {}
        }
        return fImage;
    }

    public byte [] getImageBytes() {
        byte [] imageBytes = internalGetImageBytes();
        if(imageBytes == null) {
            return null;
        }

        // make a copy of array to keep the figure intact
        byte [] arrayCopy = new byte[imageBytes.length];
        System.arraycopy(imageBytes, 0, arrayCopy, 0, arrayCopy.length);
        return arrayCopy;
    }

    private byte [] internalGetImageBytes() {

        // A local file wins over the server construct. A successful result is cached; a null
        // result or a caught exception leaves the field null, so the next call tries the source
        // again.
        if(fImageBytes == null) {
            if(fImageFilename != null) {
                fImageBytes = getImageBytesFromFilename(fImageFilename);
            } else if(fDataProvider != null) {
                ThornhillImage imageConstruct = getImageConstruct(fDataProvider);
                try {
                    fImageBytes = imageConstruct.getImageBytes();
                    if(fImageBytes == null) {
                        // The construct exists but holds no bytes; this is reported as an error,
                        // not thrown.
                        fImageManager.getModuleFeedback().error(Messages.getString("IntroscopeImageFigure.DisplayImageError_Log", imageConstruct.getFullName())); //$NON-NLS-1$
                    }
                } catch(ESEPermissionException pe) {
                    fImageManager.getModuleFeedback().debug(pe);
                    Assertion.wilyAssert(false);
                } catch(ConstructNotFoundException cnfe) {
                    fImageManager.getModuleFeedback().debug(cnfe);
                } catch(ServerNotAvailableException snae) {
                    fImageManager.getModuleFeedback().debug(snae);
                }
            }
        }
        return fImageBytes;
    }

    private byte[] getImageBytesFromFilename(String imageFilename) {
        try {
            File imageFile = new File(imageFilename);
            try (FileInputStream in = new FileInputStream(imageFile)) {

                byte [] imgbytes = null;

                // The array is sized from the file length cast to int. Any failure prints the
                // stack trace and returns null.
                imgbytes = new byte[(int)imageFile.length()];
                in.read(imgbytes);
                return imgbytes;
            }
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private ImageManager getImageManager() {
        return fImageManager;
    }

    public String getImageFilename() {
        // Without a local file the name comes from the construct's descriptor, with any directory
        // part removed; it stays null when there is no data provider.
        if(fImageFilename == null) {
            // no local file name; take it from the image construct on the server
            ThornhillImage imageConstruct = getImageConstruct(fDataProvider);
            if(imageConstruct != null) {
                ESEImageDescriptor desc = imageConstruct.getCurrentESEImageDescriptor();
                Assertion.wilyAssert(desc != null);
                fImageFilename = new File(desc.getName()).getName();
            }
        }
        return fImageFilename;
    }

    private ESEModuleID getModuleID() {
        // Resolved once from the construct's descriptor and then cached; stays null when there is
        // no data provider.
        if(fModuleID == null) {
            // no module id set; take it from the image construct on the server
            ThornhillImage imageConstruct = getImageConstruct(fDataProvider);
            if(imageConstruct != null) {
                ESEImageDescriptor desc = imageConstruct.getCurrentESEImageDescriptor();
                Assertion.wilyAssert(desc != null);
                fModuleID = desc.getModuleID();
            }
        }
        return fModuleID;
    }

    /**
     * Returns null when there is no data provider; otherwise the contained id must be an image id
     * for the lookup.
     */
    private ThornhillImage getImageConstruct(MetricDataSource dataProvider) {
        ThornhillImage imageConstruct = null;
        if(dataProvider != null) {
            AESEConstructID id = dataProvider.getContainedConstruct();
            assert id instanceof ESEImageID;
            imageConstruct = fImageManager.lookupImage((ESEImageID)id);
            Assertion.wilyAssert(imageConstruct != null);
        }
        return imageConstruct;
    }

}
