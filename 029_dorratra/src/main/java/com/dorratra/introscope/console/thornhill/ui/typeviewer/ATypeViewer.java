package com.dorratra.introscope.console.thornhill.ui.typeviewer;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.investigator.TypeViewerContainer;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.Component;
import java.awt.Container;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class provides the basic support that TypeViewers need, including
 * generic services and feedback channel. See {@link com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer}.<br>
 * <br>
 * Lifecycle of TypeViewer by users of this class is something like the following steps:<br>
 * <br>
 * <pre>
 *  TypeViewer tv = getTypeViewer(); //from factory
 *  tv.initialize(userInterfaceServices, genericServices);
 *  tv.initialize();
 *  tv.displayItem(item);
 *  tv.teardown();
 * </pre>
 *
 * The <code>initialize(IUserInterfaceServices, IGenericServices)</code> is guaranteed to be called
 * before <code>initialize()</code>, <code>displayItem()</code>, and
 * <code>teardown()</code>. The <code>initialize</code> should be called before
 * everything else when the TypeViewer is constructed. The <code>teardown()</code> 
 * method is called before the TypeViewer is disposed of. It is the duty of a 
 * TypeViewer implementation to implement the teardown method to close any 
 * ugly resources like open streams and stop all threads that may be running.
 */
public abstract class ATypeViewer implements ITypeViewer {
	
	
    /* ****************************************** 
     * 			ATTRIBUTES
     * ******************************************/
	private float fTabOrder;


	/**
	 * Holds a reference to the User Interface Services
	 */
	private IUserInterfaceServices fUserInterfaceServices;
	
	/**
	 * Holds a reference to the Generic Services
	 */
	private IGenericServices fGenericServices;
	
	
	/**
	 * An helper object to provide standard functionalities.
	 */
	private TypeViewerHelper fTypeViewerHelper;
	
	/**
	 * Holds a set of All Supported State Properties.
	 */
	private final Set<String> fSupportedStateProperties = new HashSet<String>(); 
	

    /* ****************************************** 
     * 			METHODS
     * ******************************************/	
	/**
	 * Construct a new Abstract Type Viewer
	 */
	public ATypeViewer() {
		// Starts at DEFAULT_PLUGIN_TAB_ORDER (200), which puts plugin tabs after the built-in
		// ones, unless a subclass calls setTabOrder().
		fTabOrder = DEFAULT_PLUGIN_TAB_ORDER;
	}

	// ============ Initialization =============

	/**
	 * Initialize this TypeViewer for use.
	 *
	 * @param userInterfaceServices the Investigator's userInterfaceServices
	 */
	public final void initialize(IUserInterfaceServices userInterfaceServices, IGenericServices	genericServices) {
	    // Services and the helper are set before the subclass hook below runs, so an overriding
	    // initialize() can already use getUserInterfaceServices(), getGenericServices() and
	    // getModuleFeedback().
	    fUserInterfaceServices = userInterfaceServices;
	    fGenericServices = genericServices;
	    fTypeViewerHelper = new TypeViewerHelper(fUserInterfaceServices, fGenericServices, this);
	    // The subclass hook is invoked from here, so it runs once for each call of this method.
	    initialize();
	}
	
	/**
	 * Implement this to perform initialization that the requires
	 * access to fields exposed via getUserInterfaceServices()
	 */
	protected void initialize() {
	    // nothing is default impl
	}
	
	/* (non-Javadoc)
	 * @see ITypeViewer#teardown()
	 */
	public void teardown() {
		
		// The helper exists only after initialize(IUserInterfaceServices, IGenericServices), so
		// teardown() before that fails here. Subclasses that override should still call
		// super.teardown() to release the helper.
		fTypeViewerHelper.teardown();
		
		//Subclasses should override this method when they need to perform any 
		//processing prior to disposing of this type viewer.
	}
	

    
    
    
	// ============ Resources provided to subclasses =============


	/**
	 * Get the current UI services interface for use by subclasses.
	 * @return the current UI services.
	 */
	public IUserInterfaceServices getUserInterfaceServices() {
		return fUserInterfaceServices;
	}

	/**
	 * Helper method to get access to the current IModuleFeedbackChannel
	 * for use by subclasses.  The feedback channel will be available before
	 * initialize() is called on the TypeViewer.
	 */
	protected IModuleFeedbackChannel getModuleFeedback() {
		// Works as soon as the two-argument initialize has built the helper, which is before the
		// no-argument initialize() runs.
		return fTypeViewerHelper.getFeedback();
	}
	
	/**
	 * Get the current generic services for use by subclasses.
	 * @return the current generic services.
	 */
	protected IGenericServices getGenericServices() {
		return fGenericServices;
	}


	/**
	 * Get the TypeViewerHelper for use by subclasses.
	 * @return the current TypeViewerHelper.
	 */
	public TypeViewerHelper getTypeViewerHelper() {
		return fTypeViewerHelper;
	}

	// ============= Get/Set Properties =============

	/**
	 * Subclasses may override to use a different value.
	 * @param i
	 */
	protected void setTabOrder(float i) {
		fTabOrder = i;

	}

	/**
	 * @return the tab order
	 */
	public final float getTabOrder() {
		return fTabOrder;
	}

	/**
	 * Default implementation always return true.
	 */
	public boolean isEnabled() {
		return true;
	}
	
	/**
	 * Default implementation resets the helper.
	 */
	public void reset() {
		// Like teardown(), this needs the helper built by the two-argument initialize.
		fTypeViewerHelper.reset();
	}



    // ============= State Map Properties Support ============

	/**
	 * This method should be called, by specific Type Viewer
	 * implementation, when it supports a State Property.
	 * The goal is to provide information to the user about 
	 * supported state properties.
	 * 
	 * @param property name of the property that it is supported.
	 */
	protected void addSupportedStateProperty(final String property) {
		// Backed by a HashSet, so adding the same name twice has no effect and the order of names
		// is not kept.
		fSupportedStateProperties.add(property);
	}

	/**
	 * Returns the names of the supported state properties.
	 */
	public Collection<String> getSupportedStateProperties() {
		// Returns a read-only view, not a copy: names added later show up through it, and callers
		// cannot add or remove names.
		return Collections.unmodifiableCollection(fSupportedStateProperties);
	}	


	/**
	 * The default returns null because many type viewers 
	 * were implemented without state properties in mind. 
	 */
	public Object getStateProperty(final String name) {
		// Subclasses that call addSupportedStateProperty should override this and setStateProperty
		// so the advertised names can actually be read and restored.
		return null;
	}
	
	/**
	 * The default implementation does nothing.
	 */
	public void setStateProperty(final String name, final Object value) {
	}
	
	
	/**
	 * The default returns an empty map.
	 */
	public Map<String, Object> getStateMap() {
		// The factory copies this map into the widget properties, so any key returned here is
		// stored along with the class name.
		return Collections.emptyMap();
	}
	
	
	
	// ============= Static Utilities Methods ==============	
	/**
	 * Helper method for finding the TypeViewerContainer owning the passed
	 * component (which is a child of a TypeViewerContainer).
	 * 
	 * @param parentComponent component that belongs (has as a parent) a
	 *            component that belongs to a TypeViewerContainer.
	 * @return the TypeViewerContainer that is the owner of the passed component
	 *         (parentComponent); null is returned, in case of error.
	 */
	static public TypeViewerContainer getParentTypeViewerContainer(final Component parentComponent) {

		// Walks exactly three levels up: component, type viewer panel, tabbed panel, container.
		// Any missing level gives null instead of an exception.
		if (parentComponent == null) {
			return null;
		}

		Container parentTypeViewerPanel = parentComponent.getParent();
		if (parentTypeViewerPanel == null) {
			return null;
		}

		Container parentTabbedPanel = parentTypeViewerPanel.getParent();
		if (parentTabbedPanel == null) {
			return null;
		}

		Container typeViewerContainer = parentTabbedPanel.getParent();
		// A null parent also fails this test, so a detached tabbed panel gives null as well.
		if (typeViewerContainer instanceof TypeViewerContainer) {
			return (TypeViewerContainer) typeViewerContainer;
		}

		return null;
	}	
	
	/**
	 * The default implementation always return true, since most 
	 * Type Viewers were implemented, without any control over 
	 * being in a dashboard or not.
	 */
	public boolean isSupportedInDashboard() {
		return true;
	}


	/**
	 * Returns true when this Type Viewer is not hosted by a TypeViewerContainer.
	 */
	public boolean isInDashboard() {
		
		// A null component gives no container, so a viewer with no component also counts as being
		// in a dashboard.
		if(getParentTypeViewerContainer(this.getComponent()) == null) {
			return true;
		} else {
			return false;
		}
		
	}

}
