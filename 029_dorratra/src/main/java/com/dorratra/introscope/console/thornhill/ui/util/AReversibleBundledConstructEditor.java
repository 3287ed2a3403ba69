package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptor;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.dnd.IExtendedDropTargetConspirator;
import com.dorratra.util.IStateSaver;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.KValidationConstants;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.util.validate.ValidationUIUtilities;
import com.dorratra.util.validate.ValidationUtilities;

import java.awt.Component;
import java.util.Map;

/**
 * This class provides functionality for construct editors whose
 * responsibility it is to be able to produce and read ESE Descriptors, 
 * and keep the set of other constructs in a bundle in which
 * they reside up to date.
 *
 */
@SuppressWarnings("serial")
public abstract class AReversibleBundledConstructEditor<D extends IBundledDescriptor> 
	extends AReversibleConstructEditor<D> implements IStateSaver , IValidatable, KValidationConstants
{
	private ThornhillUserInterface fThornhillUI;

	protected BundledConstructEditorPanel fConstructEditorPanel;

	private boolean fHasEditPermission;

	private ReferenceConstructFilter fReferenceConstructFilter;
	
	private IConstructFilter fConstructFilter;
	/**
	 * Appended to the caller's key prefix. For example, "Editor_" becomes
	 * "Editor_ConstructEditorStatePrefix_", keeping the panel's keys apart from the caller's own.
	 */
	private static final String kConstructEditorPrefix = "ConstructEditorStatePrefix_";

	public AReversibleBundledConstructEditor(IGenericServices genericServices,
        	ThornhillUserInterface thornhillUI, AThornhillBundledConstruct thornhillBundledConstruct)
	{
		super(genericServices, thornhillBundledConstruct);
		initialize(thornhillUI);
	}

	public AReversibleBundledConstructEditor(IGenericServices genericServices,
        	ThornhillUserInterface thornhillUI, AThornhillBundledConstruct thornhillBundledConstruct,
        	int infoToEditFlag, boolean decorateSubPanels)
	{
		super(genericServices, thornhillBundledConstruct, infoToEditFlag, decorateSubPanels);
		initialize(thornhillUI);

	}

	/**
	 * Edit permission is decided once, at construction, from the construct's bundle domain.
	 */
	private void initialize(ThornhillUserInterface thornhillUI)
	{
		fThornhillUI = thornhillUI;

		/* 
		* Check to see if we have permission to edit the given construct 
		* Based on permission initialize the filter to allow for editable or non editable bundles.
		*/

		

		ThornhillBundle bundle = null;
		IDomain domain = null;
		try
		{
			bundle = getThornhillBundledConstruct().getThornhillBundle();
			domain = bundle.getThornhillDomain().getDomain();
		}
		catch (ConstructNotFoundException e)
		{
			/*
			 * We can't find the bundle that the construct is in, so the user can't edit the bundle.
			 */
			fHasEditPermission = false;
			// The construct filters are still set up before returning.
			fReferenceConstructFilter = new ReferenceConstructFilter(getThornhillConstruct());
			fConstructFilter = new ChainingConstructFilter(fThornhillUI.getAllManagersHandle().getNexusManager(), 
					fReferenceConstructFilter);
			return;
		}

		// Write permission is checked against the domain of the construct's bundle.
		Activity writeActivity = new Activity(Activity.kWrite, this);
		NexusManager nexusManager = fThornhillUI.getAllManagersHandle().getNexusManager();

		fHasEditPermission = nexusManager.hasPermission(domain, writeActivity);
	
	/*
		* fReferenceConstructFilter is used when building trees of constructs.  It allows 
		* for keeping uneditable bundles in the tree in which they reside.
		*/

		fReferenceConstructFilter = new ReferenceConstructFilter(getThornhillConstruct());


		// The reference filter is chained behind the nexus manager; getConstructFilter() returns
		// this chain.
		fConstructFilter = new ChainingConstructFilter(getThornhillUserInterface().getAllManagersHandle().getNexusManager(), 
				fReferenceConstructFilter);		
	}
	
	
	/*
	* One time UI initialization of editor panels.
	*
	* These methods are primarily intended for use by the subclasses to
	* share common code.
	*/
	protected void finishSetup(IExtendedDropTargetConspirator dropConspirator)
	{
		// The base setup always runs. Top-level drag and drop is installed only when the user may
		// edit.
		finishSetup();
		if (fHasEditPermission)
			initTopLevelDragAndDrop(dropConspirator);
	}

	@Override
	protected void finishSetup()
	{
		super.finishSetup(); // call first, please
		// The permission pass runs after the base setup, so it applies to the whole component tree
		// at that point.
		setEnabledStateBasedOnPermissions();
	}

	
	/**
	 * Enables or disables the component and all children based on the edit permissions
	 * of this editor
	 */
	protected void setEnabledStateBasedOnPermissions()
	{
		enforcePermissionsForComponentAndAllChildren(this, fHasEditPermission);
	}

	protected final boolean hasEditPermission()
	{
		return fHasEditPermission;
	}
	
	protected ThornhillUserInterface getThornhillUserInterface()
	{
		return fThornhillUI;
	}
	
	/**
	 * Requires initBundledConstructEditorSharedUI() to have run first, since fConstructEditorPanel
	 * is only created there.
	 */
	public void tearDownEditorPanelSync()
	{
		super.tearDownEditorPanelSync();
		
		fConstructEditorPanel.tearDownBundledConstructEditorPanel();
		
	}
	
	/**
	 * Initializes the bundled construct editor panel,
	 *  then allows the subclass to initialize the rest of the UI from this common baseclass.
	 * By default, assumes the construct has an active state
	 */
	protected void initBundledConstructEditorSharedUI()
	{
		initBundledConstructEditorSharedUI(true);
	}	

	/**
	 * Initializes the bundled construct editor panel,
	 *  then allows the subclass to initialize the rest of the UI from this common baseclass.
	 * 
	 * @param hasActiveState whether an active/deactive state is displayed by the editor panel
	 */
	protected void initBundledConstructEditorSharedUI(boolean hasActiveState)
	{

		// The panel is always created, because the bundle, active state and descriptor accessors
		// use it. It is only added to this editor when meta info is edited.
		fConstructEditorPanel = new BundledConstructEditorPanel(getGenericServices(), getThornhillUserInterface(),
				getConstructFilter(), getThornhillBundledConstruct().getType(), 
				hasActiveState, getThornhillBundledConstruct().getConstructID(), hasEditPermission());
		if (editMetaInfo())
		{
			setupPanel(fConstructEditorPanel);
			add(fConstructEditorPanel);
		}
		
	}
	
	protected Component getConstructEditorPanel()
	{
		return fConstructEditorPanel;
	}
	
	/** 
	 * @return	the ThornhillBundledConstruct which is being edited.
	 * 
	 * Implementation detail: we know that the construct type is AThornhillBundledConstruct, so we just cast, rather
	 * than cast each time at each call site
	 * 
	 */
	protected AThornhillBundledConstruct getThornhillBundledConstruct()
	{
		// The cast holds because both constructors accept only an AThornhillBundledConstruct.
		return (AThornhillBundledConstruct) getThornhillConstruct();
	}
	
	protected ThornhillBundle getThornhillBundle()
	{
		// Returns the bundle currently held by the panel, which may differ from the one saved on
		// the construct.
		return fConstructEditorPanel.getThornhillBundle();
	}



	/**
	 * Set the editable state of the editor from the passed in ESE Descriptor.
	 * 
	 * @param descriptor
	 */
	protected void setEntireStateFromBundledDescriptor(D descriptor)
	{
		fConstructEditorPanel.setESEBundledDescriptor(descriptor);
	}


	/**
	 * Set the editable state of the editor from the passed in ESE Descriptor,
	 * if meta information is edited.
	 * 
	 * @param descriptor
	 */
	protected void setEditableStateFromBundledDescriptor(D descriptor)
	{
		// When meta info is not edited, the descriptor is ignored and the panel keeps its state.
		if  (editMetaInfo())
		{
			setEntireStateFromBundledDescriptor(descriptor);
		}
	}
	
	/**
	 * @return  a descriptor reflecting the state of this editor.
	 *
	 * @throws ConstructNotFoundException if the bundle can't be found
	 * @throws BadlyFormedNameException if one of the names is bogus
	 * @throws ESEDescriptorException for miscellaneous errors
	 */
	protected ESEBootstrapDescriptor getESEBootstrapDescriptor() 
	throws ConstructNotFoundException, BadlyFormedNameException,ESEDescriptorException 
	{
		return fConstructEditorPanel.getESEBootstrapDescriptor();
	}

	
	/**
	 * Responsible for doing any work based on the descriptor 
	 *  e.g. updating lists of references to other constructs.
	 */
	protected void doNoticeDescriptorChangedSync()
	{
		fReferenceConstructFilter.retrieveConstructDomains();
	}

	/**
	 * @return the filter which determines which constructs are allowable
	 * targets, e.g. used when editing references.
	 */
	protected IConstructFilter getConstructFilter()
	{
		return fConstructFilter;
	}
	
	/**
	 * If a new state does not match the current state, sets the active state and sets
	 * the isdirty flag.
	 * 
	 * @param active
	 */
	public void setActiveAndDirtyIfDifferent(boolean active)
	{
		// Only a real change marks the editor dirty; setting the current value again leaves the
		// dirty state alone.
		if (isActive() != active)
		{
			setActive(active);
			forceDirty();
		}
	}
	
	/**
	 * If a new state does not match the current state, sets the bundle and sets
	 * the isdirty flag.
	 * 
	 * @param thornhillBundle
	 */
	public void setThornhillBundleAndDirtyIfDifferent(ThornhillBundle thornhillBundle)
	{
		// thornhillBundle must be non-null, since equals is called on it.
		if (! thornhillBundle.equals(getThornhillBundle()))
		{
			setThornhillBundle(thornhillBundle);
			forceDirty();
		}
	}

	/**
	 * sets the active state based on the parameter
	 * 
	 * @param active
	 */
	private void setActive(boolean active)
	{
		 fConstructEditorPanel.setActive(active);
	}
	
	/**
	 * sets the bundle to thornhillBundle
	 * 
	 * @param thornhillBundle
	 */
	private void setThornhillBundle(ThornhillBundle thornhillBundle)
	{
		 fConstructEditorPanel.setThornhillBundle(thornhillBundle);
	}
	
	protected boolean isActive()
	{
		return fConstructEditorPanel.isActive();
	}

	public void IStateSaver_saveState(Map stateContainer, String keyPrefix)
	{
		fConstructEditorPanel.IStateSaver_saveState(stateContainer, keyPrefix + kConstructEditorPrefix);
	}

	public void IStateSaver_restoreState(Map stateContainer, String keyPrefix)
	{
		fConstructEditorPanel.IStateSaver_restoreState(stateContainer, keyPrefix + kConstructEditorPrefix);
	}

	
 
	/**
	 * Validates the child components of the editor without extra constraints.
	 */
	public void IValidatable_validate() throws ValidationException
	{
		// 0 means no extra validation constraints.
		IValidatable_validate(0);
	}


 
	/**
	 * Validates the child components of the editor.
	 * @param validationConstraints to control the validation and for validation in general
	 * 			if container is active, we add VALIDATION_REQUIRES_CONTENTS, so as to validate contents
	 */
	public void IValidatable_validate(int validationConstraints) throws ValidationException 
	{
		// An active construct also requires its contents to be validated. An inactive one is
		// validated with the constraints exactly as given.
		if (isActive())
			validationConstraints = ValidationUtilities.addValidationRequiresContentsToConstraints(validationConstraints);
		
		ValidationUIUtilities.validateChildComponents(this, validationConstraints, true);
	}
	
}
