/*
 * Keeps a map of report element UI providers, keyed by provider type, that mirrors the element
 * descriptors contributed to one Eclipse extension point. The constructor subscribes to registry
 * changes in the namespace and then loads every extension already present. After that,
 * registryChanged adds or removes providers as extensions come and go. Adding a provider also
 * registers its element class with ReportDefaultsElement so that serialized elements can be read
 * back, and removal deregisters it, so the map and that registration change together.
 */
package com.dorratra.introscope.console.thornhill.manager.reporting;

import com.dorratra.introscope.console.thornhill.ui.reporting.Messages;
import com.dorratra.reporting.common.IReportElementUIProvider;
import com.dorratra.reporting.common.ReportDefaultsElement;
import com.dorratra.reporting.common.ReportElementProvider;
import com.dorratra.reporting.common.elements.AElement;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionDelta;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IRegistryChangeEvent;
import org.eclipse.core.runtime.IRegistryChangeListener;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.Platform;

public class ReportElementUIProviderRegister implements IRegistryChangeListener {
	/**
	 * Maps provider type to provider; adding a second provider with the same type replaces the
	 * first.
	 */
	private Map			fProviders = new HashMap();

	private static final String			kExtensionNamespace = "com.dorratra.reporting.workstation"; //$NON-NLS-1$
	private static final String			kCommandExtensionPointName = "reportingui"; //$NON-NLS-1$
	private static final String			kExtensionPointClassAttr = "element"; //$NON-NLS-1$
	private static final String 		kExtensionPointExecutorElement = "elementFiller"; //$NON-NLS-1$
	private static final String			kExtensionPointConfigElementname = "descriptor"; //$NON-NLS-1$

	
	private IModuleFeedbackChannel			fFeedback;

	public ReportElementUIProviderRegister(IModuleFeedbackChannel moduleFeedbackChannel) {
		fFeedback = moduleFeedbackChannel;
		processExtensions();
	}
	

	
	/**
	 * The change listener is filtered only by namespace, so registryChanged narrows each event to
	 * this one extension point.
	 */
	private void processExtensions() {
		IExtensionPoint appFactoryExtensionPoint = Platform.getExtensionRegistry().getExtensionPoint(kExtensionNamespace + "." + kCommandExtensionPointName); //$NON-NLS-1$
  		Platform.getExtensionRegistry().addRegistryChangeListener(this, kExtensionNamespace);

		IExtension [] extensions = appFactoryExtensionPoint.getExtensions();
		
		for (IExtension extension : extensions) {
			addExtension(extension);
		}
	}
	
	
	
	/**
	 * Only configuration elements named descriptor, in any letter case, are used. Each one's
	 * element attribute names a class that is instantiated and cast to AElement, and its title is
	 * appended to the localized add label to form the tooltip. A CoreException from one element is
	 * reported to the feedback channel, and the loop goes on with the rest.
	 */
	private void addExtension(IExtension extension) throws InvalidRegistryObjectException {
		IConfigurationElement[] configElements = extension.getConfigurationElements();
		
		for (int y = 0; y < configElements.length; y++) 			
		{	
			IConfigurationElement configElement = configElements[y];
			try 			
			{
		   	    configElement.getName();
				if (configElement.getName().equalsIgnoreCase(kExtensionPointConfigElementname)) 
				{
					AElement aElement = (AElement)configElement.createExecutableExtension(kExtensionPointClassAttr);
					String tooltip = Messages.getString("ReportElementUIProviderRegister.AddLabel") + aElement.getTitle(); //$NON-NLS-1$
					addProvider(new ReportElementProvider(aElement.getClass(), tooltip));
				}
			} 
			catch (CoreException e) 			
			{
				fFeedback.error(MessageFormat.format(Messages.getString("ReportElementUIProviderRegister.ClassCommandErrorMessage"),  //$NON-NLS-1$
									new Object[] { 
										configElement.getAttribute(kExtensionPointClassAttr),
										e.toString()}));
				fFeedback.debug(e);
			}
		}		
	}
	
	
	/**
	 * Finds providers by the class name in the element attribute rather than by instantiating it;
	 * any exception is reported, and the remaining elements are still processed.
	 */
	private void removeExtension(IExtension extension) {
		IConfigurationElement[] configElements = extension.getConfigurationElements();
				
		for (int y = 0; y < configElements.length; y++) 			
		{	
			IConfigurationElement configElement = configElements[y];
			try 			
			{
				if (configElement.getName().equalsIgnoreCase(kExtensionPointConfigElementname)) 
				{
					String elementClassName = configElement.getAttribute(kExtensionPointClassAttr);
					removeProvider(elementClassName);
				}
			} 
			catch (Exception e) 			
			{
				fFeedback.error(MessageFormat.format(Messages.getString("ReportElementUIProviderRegister.ClassCommandErrorMessage"),  //$NON-NLS-1$
										new Object[] { 
											configElement.getAttribute(kExtensionPointClassAttr),
											e.toString()}));
				fFeedback.debug(e);
			}
		}		
	}
	
	
	
	public void addProvider(IReportElementUIProvider reportElementProvider){
		// Stores the provider under its type, then registers the class of a freshly created
		// element so it can be deserialized; removeProvider undoes both steps.
		fProviders.put(reportElementProvider.getType(), reportElementProvider);
		
		//register the class so that the reporting's element serialization would work
		ReportDefaultsElement.registerElementClass(reportElementProvider.createElement());
	}
	
	
	/**
	 * Returns a new list copied from the map, so later adds or removes do not change a list
	 * already handed out; its order follows the HashMap.
	 */
	public List getAllProviders(){
		return new ArrayList( fProviders.values());		
	}
	
	
	/**
	 * Returns null when no provider is stored under that type.
	 */
	public IReportElementUIProvider getProvider(String name){
		return (IReportElementUIProvider)fProviders.get(name);
	}
	
	
	/**
	 * Scans for the first provider whose element class name matches, ignoring case; with no match,
	 * nothing changes. Every stored provider must be a ReportElementProvider, because the typed
	 * array copy fails otherwise.
	 */
	public void removeProvider(String elementClassName)
	{
		ReportElementProvider deleteProviderElement = null;
		Collection collection = fProviders.values();

		ReportElementProvider[] array   = (ReportElementProvider[])(collection.toArray(new ReportElementProvider[0]));
	    for (int index = 0; index < array.length; index++) 
	    {
	        ReportElementProvider p =  array[index];
    		if ( p.getElementClass().getName().equalsIgnoreCase(elementClassName) )	
			{
				deleteProviderElement = p;
				break;
			}
	    }
	    
		if ( deleteProviderElement != null )
		{
			// Deregisters the element class before dropping the map entry, which is removed by the
			// provider's own type rather than by the class name.
			ReportDefaultsElement.deregisterElementClass(deleteProviderElement.getElement());
			fProviders.remove(deleteProviderElement.getType());
		}
	}
	

	/**
	 * Only deltas for this extension point are handled, and kinds other than added and removed are
	 * ignored.
	 */
	public void registryChanged(IRegistryChangeEvent event) {
		IExtensionDelta[] deltas = event.getExtensionDeltas(kExtensionNamespace, kCommandExtensionPointName);

		
		for (IExtensionDelta delta : deltas) {
			switch (delta.getKind()) {
			case IExtensionDelta.ADDED:
				addExtension(delta.getExtension());
				break;

			case IExtensionDelta.REMOVED:
				removeExtension(delta.getExtension());
				break;
			}
		}
	}

	
}
