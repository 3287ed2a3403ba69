package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ImageItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Module-owned bundled descriptor holding raw image bytes.
 */
public class ESEImageDescriptor extends AESEBundledDescriptor {
    private static final long serialVersionUID = -8244532608289442845L;

    /**
     * One factory instance, shared by all image descriptors.
     */
    private static final IBundledDescriptorFactory sDescriptorFactory = new ImageDescriptorFactory();
    
    public static IBundledDescriptorFactory getDescriptorFactory()
    {
        return sDescriptorFactory;
    }

	/**
	 * Null unless set by the byte-array constructor or by readExternal.
	 */
	private byte[] fImage;
    
    /**
     * Create an instance with the specified name within the specified owning module having the specified
     * active state.
     * 
     * @param name is the unique name for the consumable item
     * @param initiallyActive indicates whether the consumable item is active initially
     * @param moduleID is the ID of the module within which this item is being defined.
     * @throws BadlyFormedNameException if the name has illegal syntax.
     */
    public ESEImageDescriptor(LocalizedStringMap name, boolean initiallyActive, ESEModuleID moduleID) throws BadlyFormedNameException, ESEDescriptorException
    {
        super(name, initiallyActive, moduleID, ImageItemType.kImageItemType);
        fImage = null;
    }

	public ESEImageDescriptor(String name, boolean initiallyActive, ESEModuleID moduleID) throws BadlyFormedNameException, ESEDescriptorException
    {
        super(name, initiallyActive, moduleID, ImageItemType.kImageItemType);
        fImage = null;
    }
    
    /**
     * Create an instance with the specified name within the specified owning module having the specified
     * active state.
     * 
     * @param name is the unique name for the consumable item
     * @param initiallyActive indicates whether the consumable item is active initially
     * @param moduleID is the ID of the module within which this item is being defined.
     * @throws BadlyFormedNameException if the name has illegal syntax.
     */
    public ESEImageDescriptor(LocalizedStringMap name, boolean initiallyActive, ESEModuleID moduleID, byte[] image) throws BadlyFormedNameException, ESEDescriptorException
    {
        this(name, initiallyActive, moduleID);
        // The caller's array is stored by reference, not copied, so later changes to it show
        // through getImageBytes.
        fImage = image;
    }
    
    /**
     * Create an instance based on the data from the specified bootstrap descriptor.
     */
    public ESEImageDescriptor(ESEBootstrapDescriptor bootstrapDescriptor) throws ESEDescriptorException
    {
    	super(bootstrapDescriptor);
        fImage = null;
    }
    
    /**
     * Create an instance based on a previous instance.
     */
    public ESEImageDescriptor(ESEImageDescriptor toClone)
    {
    	// Copies never carry the image bytes. fImage starts null here and in every other copy
    	// constructor, including the one that changes the owning module.
    	super(toClone);
        fImage = null;
    }

    /**
     * Create an instance based on a previous instance.
     */
    public ESEImageDescriptor(LocalizedStringMap newName, ESEImageDescriptor toClone) throws BadlyFormedNameException
    {
    	super(newName, toClone);
        fImage = null;
    }
    
    /**
     * Create an instance based on a previous instance.
     */
    public ESEImageDescriptor(String newName, ESEImageDescriptor toClone) throws BadlyFormedNameException
    {
    	super(newName, toClone);
        fImage = null;
    }
    
    /**
     * Create an instance based on a previous instance.
     */
    public ESEImageDescriptor(ESEModuleID newOwningModuleID, ESEImageDescriptor toClone)
    {
    	super(newOwningModuleID, toClone);
        fImage = null;
    }

    /**
     * For externalize only
     */
    public ESEImageDescriptor()
    {
        // fImage stays null until readExternal runs.
        super();
    }

    public String getTypeNameSingularLocalizationKey()
    {
        return "Image_Noun";
    }

    public String getTypeNamePluralLocalizationKey()
    {
        return "Image_Plural_Noun";
    }

    /**
     * Creates a copy without throwing any exceptions.
     */
    public AESEDescriptor generateSafeClone()
    {
        return new ESEImageDescriptor(this);
    }
    
    public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException
    {
        return new ESEImageDescriptor(newName, this);
    }
    
    public AESEDescriptor generateSafeClone(String newName) throws BadlyFormedNameException
    {
        return new ESEImageDescriptor(newName, this);
    }
    
    /**
     * Reassigns the copy to another owning module. As with the other copies, the image bytes are
     * dropped.
     */
    public AESEBundledDescriptor generateSafeClone(ESEModuleID newOwningModuleID)
    {
        return new ESEImageDescriptor(newOwningModuleID, this);
    }
    
    /**
     * Returns the stored array itself, not a copy. It may be null.
     */
    public byte[] getImageBytes()
	{
		return this.fImage;
	}
    
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);
        
        // Written as an object so that a null array round-trips as null. readExternal reads it in
        // this same position after the superclass state.
        out.writeObject(fImage);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        super.readExternal(in);
        fImage = (byte[]) in.readObject();
    }

    public ItemType getType()
    {
        return ImageItemType.kImageItemType;
    }
}
