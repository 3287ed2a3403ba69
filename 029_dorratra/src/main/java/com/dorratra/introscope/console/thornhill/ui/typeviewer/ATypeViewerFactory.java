package com.dorratra.introscope.console.thornhill.ui.typeviewer;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.ui.IGenericServices;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is the parent class for ITypeViewerFactories. It provides methods for getting access to the current
 * UserInterface services of the currently running EM Investigator. Generally, subclasses of this should be defined to
 * produce specific kinds of ITypeViewer instances.
 * 
 * In particular, Type Viewers Factories must implement the isFactoryForTypeViewer(String), 
 * that says if this factory can create a Type Viewer of the given className.
 * Instance type factories must implement isFactoryForTypeViewer(String) properly, as described
 * in ITypeViewerFactory. Probably, most of the Type Viewers are Instance type factories.
 * 
 * Type Viewer Factories that wants to consider Attributes (a Map of String names to Objects), that
 * contains State Properties must use them in the getTypeViewer(IGenericServices, Map) method.
 * 
 * Type Viewers Factories may implement Top Level Factories. As an example,
 * Think of a Factory that receives any type of attributes and based on its contents 
 * create the actual Type Viewer for that content.
 *  
 */
public abstract class ATypeViewerFactory implements ITypeViewerFactory {

    private IUserInterfaceServices fUserInterfaceServices;
    
    private final Collection<String> fSupportedWidgetProperties = new ArrayList<String>(); 
    
    
    

    /**
     * Construct a new factory that the UserInterfaceServices be set later...
     */
    public ATypeViewerFactory() {
    };

    /**
     * Construct a new factory for the given set of System UserInterfaceServices
     * @param services 
     */
    public ATypeViewerFactory(IUserInterfaceServices services) {
        this();
        fUserInterfaceServices = services;
    }

    /**
     * Sets the services interface to be used by the factory
     * @param uIServices
     */
    public void setUserInterfaceServices(IUserInterfaceServices uIServices) {
        fUserInterfaceServices = uIServices;
    }
    
    
    public abstract ITypeViewer getTypeViewer(IGenericServices genericServices, Map attributes);

	/**
	 * @deprecated
	 * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewerFactory#getTypeViewer()
	 */
	public final ITypeViewer getTypeViewer() {
		// Needs user interface services from the constructor or setUserInterfaceServices(),
		// otherwise this fails. The empty map means the viewer is built with no state properties.
		return getTypeViewer(fUserInterfaceServices.getGenericServices() , Collections.EMPTY_MAP);
	}

    /**
     * Returns the User Interface service object that this factory can use to implement the TypeViewer
     * being created.
     * @return the currently running user interface
     */
    public IUserInterfaceServices getUserInterfaceServices() {
        return fUserInterfaceServices;
    }

    /*
     * Checks whether this factory handles the class of the given type viewer.
     */
    public boolean isFactoryForTypeViewer(final ITypeViewer typeViewer) {
        
    	// Matching is by exact runtime class name, so a subclass of a handled viewer matches only
    	// if the factory also accepts that subclass's name. A null viewer is not accepted.
    	return isFactoryForTypeViewer(typeViewer.getClass().getName());
    }
	
    public boolean isFactoryForTypeViewerFigure( final Map widgetProperties) {
    	//check if the typeviewer figure associated with this widget is from a TypeViewer handled by this factory.
    	String className = getTypeViewerClassNameFromProperties(widgetProperties);
    	// Properties with no class name entry are never claimed by any factory through this
    	// method.
    	if (className == null) return false;
    	
    	return isFactoryForTypeViewer(className);
    }
    
	/**
	 * 
	 * @param widgetProperties
	 * @return the TypeViewer class name property value from the given Map, or null
	 */
	public static String getTypeViewerClassNameFromProperties( final Map widgetProperties) {
		// The map must not be null, and the value under this key must be a String or the cast
		// fails.
		return (String)widgetProperties.get("TypeViewerClassName");
	}
    
    /**
     * EM Investigator calls this method to identify the Type Viewer for storing its State and for restoring
     * the state later. Storage is an Map where keys are String with the name of the property, while values
     * are the real state value.
     * 
     * The default implementation stores the Type Viewer class and, for ATypeViewer instances,
     * the values of their state map.
     * 
     */
	public Map getTypeViewerWidgetProperties(final ITypeViewer typeViewer) {
		
		// The class name goes in first. A state map entry under the same "TypeViewerClassName" key
		// would replace it, so state properties must not use that name.
		Map props = getDefaultTypeViewerWidgetProperties(typeViewer.getClass().getName());
		if(typeViewer instanceof ATypeViewer) {
			props.putAll(((ATypeViewer)typeViewer).getStateMap());
		}
		
		// nothing else by default
		return props;
	}
	
	
	
	/**
	 * Factory method to create a default Properties Map, that
	 * contains the typeviewer class name property.
	 * 
	 * @param typeViewerClass typeViewerClass typeViewerClass
	 * @return a properties map to be used as a default to be returned from getTypeViewerWidgetProperties(ITypeViewer)
	 */
	public final static Map getDefaultTypeViewerWidgetProperties( final String typeViewerClass) {

		// A new mutable map on every call, so callers can add entries without affecting other
		// viewers.
		Map props = new HashMap();
		//defines the typeviewer class.
		props.put("TypeViewerClassName", typeViewerClass);
		return props;
	}

	
}
