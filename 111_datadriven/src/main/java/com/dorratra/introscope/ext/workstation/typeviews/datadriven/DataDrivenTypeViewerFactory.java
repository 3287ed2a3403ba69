package com.dorratra.introscope.ext.workstation.typeviews.datadriven;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewerFactory;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.ui.IGenericServices;

import java.text.MessageFormat;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * 
 * This abstracts the creation of a type viewer from the contents
 * of DOM Element.  TypeViewers abstract "views" of a Thornhill Item.
 * 
 *
 */
class DataDrivenTypeViewerFactory extends ATypeViewerFactory {
		
	private IUserInterfaceServices fUIServices;
	
	private Element fRootElement;
	
	private TypeViewerSet fTypeViewerSet;
	
	// Widget property key holding the type viewer's ID
	private static final String kDDTVIdKey = "DDTVId"; //$NON-NLS-1$
	/**
	 * Namespaced the same way as DataDrivenTypeViewer's ID so that the two compare equal. It stays
	 * null when the id attribute is empty.
	 */
	private String fXmlID;

	/**
	 * Does nothing.
	 */
	public DataDrivenTypeViewerFactory() {
		
	}
	
	/**
	 * Constructor.
	 * 
	 * @param typeViewerRootElement
	 * @param uiServices
	 */
	public DataDrivenTypeViewerFactory(TypeViewerSet typeViewerSet, Element typeViewerRootElement, IUserInterfaceServices uiServices ) {
		super(uiServices);
		
		fRootElement = typeViewerRootElement;
		
		fUIServices = uiServices;		
		
		fTypeViewerSet = typeViewerSet;
		
		String rootElementName = fRootElement.getTagName();
		
		// A wrong tag is only logged; the factory is still built.
		if(!rootElementName.equals( "TypeViewer" )) {
			String msg = MessageFormat.format(Messages.getString("DataDrivenTypeViewerFactory.TypeViewerNodeError"), "TypeViewer"); //$NON-NLS-1$ //$NON-NLS-2$
			uiServices.getGenericServices().IGenericServices_getModuleFeedback().error(msg);			
		}
		
		String id = typeViewerRootElement.getAttribute("id");
		if(!id.equals("")) {
			fXmlID = typeViewerSet.getNamespace() + "." + id;		
		}
	}

	/**
	 * Each call builds a new viewer from the same root element.
	 */
	public ITypeViewer getTypeViewer(IGenericServices genericService, Map props) {
		return new DataDrivenTypeViewer(fTypeViewerSet,
				                        genericService, 
                                        fUIServices, 
                                        fRootElement);
	}
	
	/**
	 * we override ourselves here to consider a type viewer's ID
	 */
	public boolean isFactoryForTypeViewer(ITypeViewer typeViewer) {
		if(super.isFactoryForTypeViewer(typeViewer)) {
			// The cast relies on the superclass check having accepted this viewer.
			final DataDrivenTypeViewer tv = (DataDrivenTypeViewer) typeViewer;
			final String id = tv.getID();
			return fXmlID == null ? id == null : fXmlID.equals(id);
		}
		return false;
	}

	/**
	 * we override ourselves here to consider a type viewer's ID too
	 */
	public boolean isFactoryForTypeViewerFigure(final Map widgetProperties) {
		if(super.isFactoryForTypeViewerFigure(widgetProperties)) {
			// The ID written by getTypeViewerWidgetProperties maps a figure back to the one
			// factory for its type viewer. All data-driven viewers share one class name.
			String id = (String) widgetProperties.get(kDDTVIdKey);
			return fXmlID == null ? id == null : fXmlID.equals(id);
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	public Map getTypeViewerWidgetProperties(ITypeViewer typeViewer) {
		Map props = super.getTypeViewerWidgetProperties(typeViewer);
		
		final DataDrivenTypeViewer tv = (DataDrivenTypeViewer) typeViewer;		
				
		// Stored so that isFactoryForTypeViewerFigure can tell data-driven viewers apart.
		props.put(kDDTVIdKey, tv.getID());
				
		return props;
	}	
	
	/**
     * Returns true if the class name is that of DataDrivenTypeViewer.
     */
    public boolean isFactoryForTypeViewer(final String typeViewerClassName) {
        return (DataDrivenTypeViewer.class.getName().equals(typeViewerClassName));
    }	
	
	/**
	 * For example "...DataDrivenTypeViewerFactory[a.b.x]", or "[null]" when there is no id.
	 */
	public String toString() {
		return this.getClass().getName() + "[" + fXmlID + "]"; 
	}
	
	

}
