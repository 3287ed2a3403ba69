package com.dorratra.introscope.console.thornhill.ui.typeviewer;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.awt.Component;

/**
 * Interface for content providers for ThornhillItems. There should be one
 * instance of TypeViewer for each ItemType.  Instances of TypeViewers
 * can either return a single, static JComponent (likely a JPanel)
 * via getComponent(), or they can be used as a model-view tuple, in
 * which case the Controller provides a new Component rather than the View modifying
 * itself in place.<br>
 * <br>
 * A TypeViewer instance will be requested from a TypeViewerFactory that has
 * registered itself with the Manager. See 
 *     {@link ITypeViewerFactory}.<br>
 * <br>
 * A TypeViewer may be looked up by calling
 * ThornhillUserInterface.getTypeViewer(ItemType) for
 * the Console Server's ThornhillUserInterface service or
 * IInvestigatorServices.getTypeViewer(ItemType) for the UI services interface.
 * <p>
 * The Investigator will register a IInvestigatorAction which is a properties tab on an item that is available if the
 * TypeViewer is supported for a given ThornhillItem. When the properties tab is selected, displayItem() will be called
 * by the Investigator with the ThornhillItem of the corresponding type provided.
 * <p>
 * Some TypeViewer have State Properties, which are  
 * name-value pairs known only by that TypeViewer. Those state properties
 * helps the user to reproduce a given Type Viewer state (setting a configuration, 
 * time range, etc).
 * To reproduce a given TypeViewer, one must know its class name and the 
 * Map of state properties values.
 * See {@link com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewer} for more
 * about state properties.
 */
public interface ITypeViewer {
    
	/**
	 * Interface fields are implicitly public, static and final. 200 leaves room for built-in tabs
	 * numbered 0, 10, 20 and so on before plugin tabs.
	 */
	final float DEFAULT_PLUGIN_TAB_ORDER = 200;

	/**
	 * Get the name of this TypeViewer.
	 * 
	 * @return a String name
	 */
	String getName();

	/**
	 * Get the Type Viewer tab order when displayed in the Investigator. The
	 * default is  default tab is DEFAULT_PLUGIN_TAB_ORDER, a high number to allow the
	 * code-provided (0..n*10) tabs to display first and the new tabs after.
	 * 
	 * TypeViewer implementations that want to be earlier in the tab order than
	 * others can override this method if desired to return some lower Float.
	 * @return the default tab order
	 */
	float getTabOrder();

	/**
	 * Determines whether this TypeViewer is available.
	 * 
	 * @return true when the TypeViewer can be used.
	 */
	boolean isEnabled();

	/**
	 * Determines whether this ThornhillItem is supported for this TypeViewer.
	 * 
	 * @return true when the item is usable for this type viewer.
	 */
	boolean isSupported(IThornhillItem typeItem);
	
	/**
	 * Returns the display component for the TypeViewer.  Most TypeViewer
	 * implementations will be panels that will hold their own components.  This
	 * is only called once when added as a tab and called for each item the 
	 * viewer gets, so use namespace visibility sparingly in this role, that is
	 * consider whether to save data at the ItemType level so that it is available
	 * to all combinations or at the item level so it can be reset on each call to displayInstance
	 * <p>
	 * Note that this method can return null, if the state of the 
	 * TypeViewer doesn't allow it to be displayed (e.g. invalid parameters in state Map),
	 * leading to exceptions in displayItem method.
	 * @return a component to be displayed as tab contents.
	 *
	 */
	Component getComponent();

	/**
	 * Display the data for the given item, or state in case of a Type Viewer with state management. 
	 * Typically this is during a polling or update event.
	 * The Type Viewer must use all supported state properties values to do its job. 
	 * Typically, the Type Viewer must have initialized all its internal variables in the  
	 * setStateProperty method.
	 * 
	 * @param item the item to display.
	 * @param historicalRange the time range to display
	 * @throws ConnectionException 
	 */
	void displayItem( IThornhillItem item, HistoricalQueryRange historicalRange) throws ConnectionException;

	/**
	 * This method is called when Investigator is being closed or when 
	 * the correspondent TypeViewerContainer is being removed. 
	 * 
	 * Type Viewer implementations should free all resources they allocated,
	 * like open streams and threads, in this method.
	 * 
	 */
	void teardown();

	/**
	 * Clients can use this to reset any correspondent TypeViewer data like Maps,
	 * or graphics buffers on refresh. Some TypeViewer are just prereneded with the
	 * refreshed data and need to reset any data collected since last valid refresh.
	 */
	void reset();
	
}
