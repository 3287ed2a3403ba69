package com.dorratra.introscope.console.thornhill.manager.image;

import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.descriptor.ESEImageDescriptor;
import com.dorratra.introscope.spec.server.id.ESEImageID;
import com.dorratra.introscope.ui.util.ImageBytes;
import com.dorratra.introscope.ui.util.ImageUtils;
import com.dorratra.introscope.util.ToolTipFactory;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.wilyassert.Assertion;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;

public class ThornhillImage extends AThornhillBundledConstruct<ESEImageDescriptor> {
  
  /**
   * Lazy-loaded {@link Image} representation from {@link #fImageBytes}.
   */
	private Image fImage = null;
  
  /** 
   * Lazy-loaded image bytes; in web view the registered image transformers are applied. 
   */
    private byte[] fImageBytes = null;

    /**
     * Set only by getImage, so it stays null after getImageBytes alone.
     */
    private String fMimeType;

    /** Lock for concurrency safety, surrounds read/modify operations of {@link #fImageBytes} and {@link #fImage}. */
    private Object fFetchingImageLock = new Object();

	/**
	 * Package-private so that images are created through ImageManager.allocateThornhillConstruct.
	 */
	ThornhillImage(ImageManager owningImageAgent, ESEImageID imageID, ESEImageDescriptor initialDescriptor) {
		super(owningImageAgent, imageID, initialDescriptor, IConstructEventListener.class);
	}
	
	/**
	 * The constructor accepts only an ImageManager as owner, so this cast holds.
	 */
	public ImageManager getOwningImageManager() {
		return (ImageManager) getOwningBundledManager();
    }
	
	public ESEImageID getImageID() {
		return (ESEImageID) getConstructID();
	}
	
	public ESEImageDescriptor getCurrentESEImageDescriptor() {
		return getCurrentESEDescriptor();
	}
	
	@Override
	protected String getEffectivelyActiveEditableImageKey() {
		Assertion.unimplemented(Messages.getString("ThornhillImage.UnimplementedMessage_Log")); //$NON-NLS-1$
		return null;
	}

	@Override
	protected String getEffectivelyActiveUneditableImageKey() {
		Assertion.unimplemented(Messages.getString("ThornhillImage.UnimplementedMessage_Log")); //$NON-NLS-1$
		return null;
	}

	@Override
	protected String getEffectivelyInactiveEditableImageKey() {
		Assertion.unimplemented(Messages.getString("ThornhillImage.UnimplementedMessage_Log")); //$NON-NLS-1$
		return null;
	}

	@Override
	protected String getEffectivelyInactiveUneditableImageKey() {
		Assertion.unimplemented(Messages.getString("ThornhillImage.UnimplementedMessage_Log")); //$NON-NLS-1$
		return null;
	}

	@Override
    protected String getInvalidImageKey() {
		return null;
	}

  /**
   * Lazy-load a full {@link Image} instance.
   * @return the stored image bytes as a full blown {@link Image}.
   */
  public Image getImage() throws ServerNotAvailableException, ESEPermissionException, ConstructNotFoundException {
      
      // If already prepared, return cached value 
      if(fImage != null)
          return fImage;
        
      // Otherwise, load bytes 
      getImageBytes();

      // ...preload lock safety
      assert fImageBytes != null; 
 
      // ...trigger image fetch operation, return.
      synchronized (fFetchingImageLock) {
          // Built from the untransformed bytes, so the returned Image never reflects web view
          // transformations; only fImageBytes and fMimeType do.
          fImage = Toolkit.getDefaultToolkit().createImage(fImageBytes);

          MediaTracker mediaTracker = new MediaTracker(ImageUtils.getInflationContainer());
          mediaTracker.addImage(fImage, 0);
          try {
              // Blocks until the toolkit has finished loading the image, so callers get a fully
              // loaded Image and not one still decoding in the background.
              mediaTracker.waitForAll();
          } catch (InterruptedException ioe) {
              Assertion.wilyAssert(false);
          }
          Assertion.wilyAssert(!mediaTracker.isErrorAny());

          ImageBytes imageBytes = new ImageBytes(fImage, fImageBytes);

          // Additional image transformation for WebView only. 
          if(ToolTipFactory.isWebView()) {
            imageBytes = getOwningImageManager().transformImage(imageBytes);
          }
          
          // Replaces the cached bytes. In web view, getImageBytes then returns the transformed
          // bytes while fImage still holds the original image.
          fImageBytes = imageBytes.getBytes();
          fMimeType = imageBytes.getMimeType();

          return fImage;
      }
  }

  public String getMimeType() {
      return fMimeType;
  }

  /**
   * Lazy-load image bytes.
   * 
   * @return the stored image bytes.
   */
  public byte[] getImageBytes() throws ServerNotAvailableException, ESEPermissionException, ConstructNotFoundException {
      
      // If already prepared, return immediately.
      if(fImageBytes != null)
          return fImageBytes;
      
      // ...wait for an active {@link #getImage()} call and return.
      synchronized (fFetchingImageLock) {
          // Otherwise trigger load operation ...first take the bytes from the descriptor.
          fImageBytes = getCurrentESEImageDescriptor().getImageBytes();
          // Descriptor bytes take precedence. The bundle resource, looked up by owning module ID
          // and name, is used only when the descriptor has none.
          if (fImageBytes == null) {
              // ...not in the descriptor, fetch the bundle resource.
              fImageBytes = getOwningBundledManager().getBundleManager().getBundleResource(getOwningModuleID(),getName());
          }
          
          Assertion.wilyAssert(fImageBytes != null);
          return fImageBytes;
      }   
  }
  
	@Override
	public IDomain[] getDomainsReferencedExternalToBundle() {
		return null;
	}
}
