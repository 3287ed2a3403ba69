package com.dorratra.introscope.appmap.common.mm.descriptor;

import com.dorratra.introscope.appmap.common.mm.id.AESEEntityID;
import com.dorratra.introscope.appmap.common.mm.id.ESENullEntityID;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.descriptor.AESEBundledDescriptor;
import com.dorratra.introscope.spec.server.descriptor.BundlePlaceholderBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;
import java.util.Set;

/**
 * Abstract implementation of an entity descriptor.
 * <p>An entity descriptor any TriageMap node that can be embedded in a Group.
 * This also include any triagemap node.
 */

public abstract class AEntityDescriptor extends AESEBundledDescriptor implements ITriageMapConstructDescriptor {
	
	/**
	 * Defaults that last only until a constructor or readExternal overwrites them; the no-argument
	 * constructor keeps them until readExternal runs.
	 */
	private boolean fComposite = false;
	private EntityCategory fCategory = EntityCategory.FRONTEND;
	private LocalizedStringMap fLabels = null;
	/**
	 * No code here changes this flag, so isPlaceHolderBundleSet() returns true for every instance.
	 */
	private boolean isPlaceHolderBundleSet = true;
	/**
	 * Starts as a shared null-object ID rather than null, so getParentEntityID() has a value even
	 * when no parent is given. This forward reference to a static field is legal because static
	 * fields are set when the class is initialized, before any instance exists.
	 */
	private AESEEntityID fParentEntityID = kNullParentEntityID;
	
	private static final AESEEntityID kNullParentEntityID = new ESENullEntityID();
	
	/**
	 * Use bundleDescriptor as the descriptor for the new object
	 *
	 * @param bundleDescriptor AESEBundledDescriptor
	 * @param label String
	 * @param type ItemType
	 * @param composite boolean
	 * @param category EntityCategory
	 * @throws BadlyFormedNameException
	 * @throws ESEDescriptorException
	 */
	protected AEntityDescriptor(AESEBundledDescriptor bundleDescriptor,
		LocalizedStringMap label,
		ItemType type,
		boolean composite,
		EntityCategory category) throws BadlyFormedNameException, ESEDescriptorException {
		// Only the names, active flag and module ID are taken from bundleDescriptor. The item type
		// comes from the argument, not from the bundle.
		super(bundleDescriptor.getNames(), bundleDescriptor.isIndividuallyActive(),
			bundleDescriptor.getModuleID(), type);
		// This runs after super() so that getType() can build the error message. getType() runs
		// the subclass override before the subclass constructor body; that works because the
		// overrides shown return static constants.
		validateAndInitialize(composite, category, label); //Validation should be now added locally
		
	}
	
	/**
	 * Constuct a new <code>EntityDescriptor.</code>
	 *
	 * @param name           The names for this entity.
	 */
	public AEntityDescriptor(LocalizedStringMap name,
		LocalizedStringMap label,
		ItemType type,
		boolean composite,
		EntityCategory category)  throws BadlyFormedNameException, ESEDescriptorException {
		// Wraps the plain name in a placeholder bootstrap descriptor so the bundle-based
		// constructor can read names and module ID from it.
		this(new BundlePlaceholderBootstrapDescriptor(name,true,type),
			label,
			type,
			composite,
			category);
	}
	
	/**
	 * The copy constructor does a deep
	 * clone of the EntityDescriptor argument, since this is the behavior required
	 * by the ESE architecture.
	 *
	 * @param toClone        The EntityDescriptor to clone.
	 */
	public AEntityDescriptor(AEntityDescriptor toClone) {
		super( toClone );
		// The superclass copy happens first, then the entity fields and parent are copied from
		// toClone.
		initializeClone( toClone );
	}
	
	/**
	 * The constructor does a deep
	 * clone of the EntityDescriptor argument, since this is the behavior required
	 * by the ESE architecture. and then substitutes the newName argument
	 * in place of the old names.
	 *
	 * @param newName        New name for the cloned item
	 * @param toClone        The EntityDescriptor to clone.
	 * @throws BadlyFormedNameException  if one or more of the names is
	 *                                   incorrectly formed.
	 */
	public AEntityDescriptor(LocalizedStringMap newName,
		AEntityDescriptor toClone) throws BadlyFormedNameException {
		super(newName, toClone);
		initializeClone( toClone );
	}
	
	/**
	 * The constructor does a deep
	 * clone of the EntityDescriptor argument, since this is the behavior required
	 * by the ESE architecture. and then substitutes the ESEModuleID
	 * in place of the old module ID.
	 *
	 * @param moduleID       Module ID for the cloned item
	 * @param toClone        The EntityDescriptor to clone.
	 */
	public AEntityDescriptor(ESEModuleID moduleID,
		AEntityDescriptor toClone) {
		super(moduleID, toClone);
		initializeClone(toClone);
	}
	
	/**
	 * Constructor for externalization
	 */
	public AEntityDescriptor() {
		//Do nothing
	}
	
	/**
	 * Validates the descriptor parameters for correct values and sets the fields when the values are valid.
	 * @param composite
	 * @param category
	 * @param labels
	 */
	private void validateAndInitialize(boolean composite, EntityCategory category, LocalizedStringMap labels) throws BadlyFormedNameException {
		// Null labels are rejected with a localized message keyed by the item type's singular
		// name.
		if ( labels == null) {
			
			ILocalizableMessage message = new FormattedLocalizableMessage("Construct_Creation_Has_No_Name_Error", this.getType().getNameSingularLocalizationKey(), true);
			throw new BadlyFormedNameException("EntityDescriptor got a null label list",message);
			
		}
		Set<String> keySet = labels.getLocaleKeys();
		// Every locale entry must be non-null and non-empty. For example, a map with one locale
		// mapped to "" throws. A map with no locale keys passes the check.
		for(String key:keySet){
			String label = labels.getString(key);
			if(label!=null && label.length()!=0){
				continue;
			}else{
				ILocalizableMessage message = new FormattedLocalizableMessage("Construct_Creation_Has_No_Name_Error", this.getType().getNameSingularLocalizationKey(), true);
				throw new BadlyFormedNameException("EntityDescriptor may not have a null or empty name", message);
				
			}
			
		}
		// Fields are set only after every label has passed, so a failed construction stores no
		// labels.
		initialize(composite, category, labels);
		
		}
	
	/**
	 * Initializes the fields with the values passed.
	 * @param composite
	 * @param category
	 * @param labels
	 */
	private void initialize(boolean composite, EntityCategory category, LocalizedStringMap labels) {
		this.fComposite = composite;
		this.fCategory = category;
		// The descriptor keeps labels.clone() rather than the caller's map, so later changes to
		// the caller's map are not seen through it.
		this.fLabels = labels.clone();
		
	}
	
	/**
	 * Clones the fields from the object passed to this object.
	 * @param toClone the AEntityDescriptor clone
	 */
	private void initializeClone(AEntityDescriptor toClone) {
		
		// The labels go through initialize() again, so the clone gets its own labels.clone()
		// instead of sharing toClone's map.
		initialize(toClone.isComposite(), toClone.getCategory(), toClone.getLabels());
		//We have to set the parent field separately as initialize method shall be common for initializing and initializing clone.
		//Hence we cannot add the parent field in that method.
		setParentEntityID(toClone.getParentEntityID());
	}
	
	/**
	 * Determine whether composite entities are allowed.
	 */
	public boolean isComposite() {
		return fComposite;
	}
	
	/**
	 * Return the category type for this entity.
	 */
	public EntityCategory getCategory() {
		return fCategory;
	}
	
	/**
	 * @see com.dorratra.introscope.spec.server.descriptor.AESEDescriptor#getLabel()
	 * use this method with care.  It doesn't do aggregate labels well
	 */
	public String getLabel() {
		// Uses the JVM default locale, so the result depends on where this runs.
		return getLabel(Locale.getDefault());
	}
	
	/**
	 * @see com.dorratra.introscope.spec.server.descriptor.AESEDescriptor#getLabel(java.util.Locale)
	 * use this method with care.  It doesn't do aggregate labels well
	 */
	public String getLabel(Locale locale) {
		return getLabels().getString(locale);
	}
	
	/**
	 * return the parent entity ID.
	 */
	public AESEEntityID getParentEntityID() {
		return fParentEntityID;
	}
	
	/**
	 * Set the parentID of this entity descriptor.
	 * @param parent id to use
	 */ 
	protected void setParentEntityID(AESEEntityID parent) {
		// A null parent is ignored and the current value is kept, so the null-object default
		// survives a null argument.
		if (parent != null) {
			fParentEntityID = parent;
		}
	}
	
	public LocalizedStringMap getLabels() {
		return fLabels;
	}
	
	public boolean isPlaceHolderBundleSet() {
		return  this.isPlaceHolderBundleSet;
	}
	
	/**
	 * The field order after the superclass data must match readExternal exactly.
	 * isPlaceHolderBundleSet is not written.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(this.fCategory);
		out.writeBoolean(this.fComposite);
		out.writeObject(this.fLabels);
		out.writeObject(this.fParentEntityID);
	}
	
	public void readExternal(ObjectInput in) throws IOException,
	ClassNotFoundException {
		super.readExternal(in);
		// Reads back in the same order writeExternal used: category, composite, labels, parent.
		this.fCategory = (EntityCategory)in.readObject();
		this.fComposite = in.readBoolean();
		this.fLabels = (LocalizedStringMap)in.readObject();
		this.fParentEntityID = (AESEEntityID)in.readObject();
	}
	
	/**
	 * value() gives the display text, for example BUSINESS.value() returns "Business".
	 */
	public enum EntityCategory {
		
		FRONTEND("Frontend"),
		BUSINESS("Business");
		
		/**
		 *
		 * @param val String
		 */
		EntityCategory(String val) {
			value = val;
		}
		
		/**
		 *
		 * @return String
		 */
		public String value() {
			return value;
		}
		
		private final String value;
		
	}
}
