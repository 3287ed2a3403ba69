/*
 * Tracks image constructs for the console through the bundled construct-tracking base class,
 * giving it factory overrides that build ThornhillImage objects and the matching
 * ThornhillImageEvent for each event shape. It also keeps a registry of IImageTransformer
 * instances that callers add and remove. ThornhillImage.getImage passes freshly loaded bytes
 * through transformImage when running in web view. Add, remove and snapshot synchronize on this
 * manager, while the transformers themselves run on a copied array outside the lock.
 */
package com.dorratra.introscope.console.thornhill.manager.image;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.IGizmoManagerEventListener;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.bundle.BundleManager;
import com.dorratra.introscope.console.thornhill.manager.eventpump.EventPumpManager;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.beans.image.IImageService;
import com.dorratra.introscope.spec.server.descriptor.ESEImageDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptorFactory;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEImageID;
import com.dorratra.introscope.spec.server.type.ImageItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.ui.util.IImageTransformer;
import com.dorratra.introscope.ui.util.ImageBytes;

import java.util.HashSet;
import java.util.Set;

public class ImageManager extends ABundledConstructTrackingConsoleManager<ESEImageDescriptor> {

  /**
   * Being a HashSet, an equal transformer registered twice keeps one entry, and transformers run
   * in the set's iteration order, not in registration order.
   */
  private final Set<IImageTransformer> fImageTransformers = new HashSet<IImageTransformer>();
	
	public ImageManager(ThornhillConsole thornhillConsole, EventPumpManager eventPumpManager, BundleManager bundleManager) {
		// 1019 matches the code every ThornhillImageEvent constructor passes to its superclass, so
		// the two must change together.
		super(thornhillConsole, "Image_Subsystem", eventPumpManager, 1019, IGizmoManagerEventListener.class, new String[] { "Image_Noun", "Image_Plural_Noun" }, ImageItemType.kImageItemType, bundleManager); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		infoSubsystemStarting();
		
		infoSubsystemInitialized();
	}
	
	@Override
    protected Class getStateServiceClass() {
		return IImageService.class;
	}
	
	@Override
    public IBundledDescriptorFactory getBundledDescriptorFactory(ItemType itemType) {
		// The itemType argument is ignored, and every item type gets the image descriptor factory.
		return ESEImageDescriptor.getDescriptorFactory();
	}
	
	@Override
	public boolean isVisibleInManagementModuleEditor() {
		return false;
	}

  /**
   * Register new {@link IImageTransformer}.
   */
  public synchronized void addImageTransformer(IImageTransformer transformer) {
    // Adding a transformer that is already present leaves the set unchanged.
    fImageTransformers.add(transformer);
  }
  
  /**
   * Unregister an existing {@link IImageTransformer}.
   * @return true if found and unregistered.
   */
	public synchronized boolean removeImageTransformer(IImageTransformer transformer) {
	  return fImageTransformers.remove(transformer);
	}
	
	public ThornhillImage lookupImage(ESEImageID id) {
		// The lookup and find variants differ only in the base method called: find declares
		// ConstructNotFoundException and lookup does not. Both casts hold as long as constructs
		// come from allocateThornhillConstruct below.
		return (ThornhillImage) lookupThornhillConstruct(id);
	}
	
	public ThornhillImage lookupImage(String key) {
		return (ThornhillImage) lookupThornhillConstruct(key);
	}
	
	public ThornhillImage findImage(ESEImageID id) throws ConstructNotFoundException {
		return (ThornhillImage) findThornhillConstruct(id);
	}
	
	public ThornhillImage findImage(String key) throws ConstructNotFoundException {
		return (ThornhillImage) findThornhillConstruct(key);
	}
	
	public ThornhillImage getImageByNameAndModule(String name, String module) throws ConstructNotFoundException {
		return (ThornhillImage) getBundledConstructByNameAndModule(name, module);
	}
	
	@Override
  protected AThornhillConstruct allocateThornhillConstruct(AESEConstructID remoteConstructID, ESEImageDescriptor initialConstructState) {
		// Factory for local construct objects; an ID that is not an ESEImageID makes the cast
		// throw ClassCastException.
		return new ThornhillImage(this, (ESEImageID) remoteConstructID, initialConstructState);
	}
	
	protected ThornhillEvent allocateTypedRewindFinishedEvent(int type) {
		// Builds an event carrying only its type, the same shape allocateTypedManagerEvent
		// returns.
		return new ThornhillImageEvent(type);
	}
	
	@Override
	protected ThornhillConstructEvent allocateTypedConstructEvent(int type, AThornhillConstruct newConstruct) {
		// Each allocateTypedConstructEvent overload maps onto the ThornhillImageEvent constructor
		// with the same argument shape.
		return new ThornhillImageEvent(type, (ThornhillImage) newConstruct);
	}
	
	@Override
	protected ThornhillConstructEvent allocateTypedConstructEvent(int type, AThornhillConstruct localConstruct,
			ESEImageDescriptor curConstructState, ESEImageDescriptor prevConstructState) {
		return new ThornhillImageEvent(type, (ThornhillImage) localConstruct, curConstructState, prevConstructState);
	}

	@Override
    public ThornhillConstructEvent allocateTypedConstructEvent(int type, AThornhillConstruct localConstruct,
			boolean currentActivationState, boolean previousActivationState) {
		return new ThornhillImageEvent(type, (ThornhillImage) localConstruct, currentActivationState, previousActivationState);
	}
	
	@Override
    public ThornhillConstructEvent allocateTypedConstructEvent(int type, AThornhillConstruct localConstruct,
      boolean currentActivationState, boolean previousActivationState, boolean currentEditableState, boolean previousEditableState) {
		return new ThornhillImageEvent(type, (ThornhillImage) localConstruct, currentActivationState, previousActivationState, currentEditableState, previousEditableState);
	}
	
	@Override
	protected ThornhillGizmoEvent allocateTypedManagerEvent(int type) {
		return new ThornhillImageEvent(type);
	}

	/**
   * Apply all registered {@link IImageTransformer transformers} on the given image.
   */
  ImageBytes transformImage(ImageBytes imageBytes) {

    // Fast-path for no transformations.
    if(fImageTransformers.size() == 0) {
      // The size is read without the lock; with no transformers, the same ImageBytes object comes
      // back and no array is copied.
      return imageBytes;
    }
    
    IImageTransformer[] imageTransformers;
    // Copying under the lock lets the loop run unlocked, so a concurrent add or remove cannot
    // raise ConcurrentModificationException mid-loop and does not wait on slow transformers.
    imageTransformers = getImageTransformersSnapshot();
      
    for (IImageTransformer transformer : imageTransformers) {
      // Transformers chain: with A then B in iteration order, the result is B applied to A's
      // output.
      imageBytes = transformer.transformImage(imageBytes);
    }
    
    return imageBytes;
  }
  
  /**
   * @return invariant snapshot of registered image transformers.
   */
  private synchronized IImageTransformer[] getImageTransformersSnapshot() {
    //  Assume that #transformImage is called on multiple threads, synchronize within method scope.
    return fImageTransformers.toArray(new IImageTransformer[0]);
  }
}
