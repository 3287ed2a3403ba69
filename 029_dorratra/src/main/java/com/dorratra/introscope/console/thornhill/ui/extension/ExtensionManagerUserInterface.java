/*
 * Builds the console's Extensions submenu and runs console service plugins for an
 * ExtensionManager. The constructor caches the manager's menu and service plugin descriptors,
 * registers a change listener, and instantiates and starts the service plugins. Menu actions are
 * rebuilt each time addExtensionSubMenuIfApplicable runs, from the cached descriptors and the
 * Eclipse extension registry. Service plugins that throw UnresolvedExtensionException are retried
 * in repeated passes until all start or a pass starts none. The list of running services is the
 * shared state: access is synchronized on it, and a manager change stops and clears it, reloading
 * only while the nexus manager reports a login.
 */
package com.dorratra.introscope.console.thornhill.ui.extension;

import com.dorratra.introscope.console.thornhill.manager.extension.ExtensionManager;
import com.dorratra.introscope.console.thornhill.manager.extension.IExtensionManagerListener;
import com.dorratra.introscope.console.thornhill.ui.AManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.ExtendedJFrame;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.extension.UnresolvedExtensionException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

public class ExtensionManagerUserInterface extends AManagerUserInterface
{
	/**
	 * Package-visible id of the extension point queried in the Eclipse registry for extra menu
	 * plugins.
	 */
	static final String CONSOLE_MENU_PLUGIN_EXTENSION_POINT_NAME = "com.dorratra.introscope.workstation.consoleMenu"; //$NON-NLS-1$
	/**
	 * Configuration attribute naming the class, used both to instantiate the plugin and in log
	 * messages.
	 */
	private static final String CLASS_EXTENSION_ATTRIBUTE_NAME = "class";  //$NON-NLS-1$
	
	private ExtensionManager fExtensionManager;
	/**
	 * Both descriptor arrays are replaced by the listener when the manager reports a change.
	 */
	private IPlugin[] fConsoleMenuPlugins;
	private IPlugin[] fConsoleServicePlugins;
	private IExtensionManagerListener fExtensionManagerListener;
	
	/**
	 * Holds only services whose start succeeded, in start order, so unload stops exactly those.
	 */
	private List<IConsoleServicePlugin> fRunningConsoleServicePlugins = new LinkedList<IConsoleServicePlugin>();
	
	/**
	 * Orders actions by their NAME value when both are Strings, otherwise by toString of the two
	 * actions.
	 */
	private class MenuActionsComparator implements Comparator<Action>   {
        @Override
		public int compare(Action action1, Action action2) {
        		Object name1 = action1.getValue(Action.NAME);
    			Object name2 = action2.getValue(Action.NAME);
    			
    			if (name1 instanceof String && name2 instanceof String)  {
    				// String.compareTo is case-sensitive, so "Zoom" sorts before "alpha" because
    				// uppercase letters have lower code points.
    				return ((String) name1).compareTo((String) name2);
    			}
        
    			return action1.toString().compareTo(action2.toString());
        }
    }
	 			
	public ExtensionManagerUserInterface(IGenericServices genericServices, ThornhillUserInterface userInterface, ExtensionManager manager) {
		super(genericServices, userInterface, manager);
		fExtensionManager = manager;
        fExtensionManagerListener = new UIExtensionManagerListener();
        // The listener is registered before the descriptors are read.
        manager.addExtensionManagerListener(fExtensionManagerListener);
        
        fConsoleMenuPlugins = fExtensionManager.getAllConsoleMenuPlugins();        
        fConsoleServicePlugins = fExtensionManager.getAllConsoleServicePlugins();
        initializeConsoleServicePlugins(userInterface);
	}
	
	/**
	 * Creates one menu plugin per configuration element; an element whose creation throws
	 * CoreException is logged and skipped, so the remaining elements still load.
	 */
	private List<IConsoleMenuPlugin> getEclipseConsoleMenuPlugins(IExtension[] extensions) {
		 //look for extensions in eclipse
        List<IConsoleMenuPlugin> consoleMenus = new ArrayList<IConsoleMenuPlugin>();
        for (IExtension extension : extensions)
        {
       	 	for (IConfigurationElement configElement : extension.getConfigurationElements())
       	 	{
       	 		try {
       	 			IConsoleMenuPlugin consoleMenu = (IConsoleMenuPlugin) configElement.createExecutableExtension(CLASS_EXTENSION_ATTRIBUTE_NAME);
       	 			// The debug check keeps the message from being formatted when debug output is
       	 			// off.
       	 			if (getModuleFeedback().isDebugEnabled())
       	 				getModuleFeedback().debug(MessageFormat.format(Messages.getString("ExtensionManagerUserInterface.ConsoleMenuRegisterMessage_Log"),  //$NON-NLS-1$
       	 										configElement.getAttribute(CLASS_EXTENSION_ATTRIBUTE_NAME), extension.getNamespaceIdentifier())); 
       	 			consoleMenus.add(consoleMenu);
       	 		} catch (CoreException e) {
					String errorMessage = MessageFormat.format(Messages.getString("ExtensionManagerUserInterface.ConsoleMenuLoadError_Log"),  //$NON-NLS-1$
															configElement.getAttribute(CLASS_EXTENSION_ATTRIBUTE_NAME), e.toString());
					getModuleFeedback().verbose(e);
					getModuleFeedback().error(errorMessage);
				}
       	 	}
        }
        return consoleMenus;
	}
	
	/**
	 * Public entry point, also called by the listener before a reload; stops each running service
	 * in start order, then empties the list.
	 */
	public void unloadConsoleServicePlugins(){
		synchronized (fRunningConsoleServicePlugins) {
        Iterator<IConsoleServicePlugin> iter = fRunningConsoleServicePlugins.iterator();
		while (iter.hasNext() ) {
			IConsoleServicePlugin servicePlugin = iter.next();
			servicePlugin.stop();
        }
		fRunningConsoleServicePlugins.clear();
		}
	}
	
	public void resetDashboardExtensionPlugins(){
		getThornhillUserInterface().getDashboardUI().reloadDashboardWidgetExtensions();
	}
        
        
    @SuppressWarnings("unchecked")
	private void initializeConsoleServicePlugins(ThornhillUserInterface userInterface) {
    	synchronized (fRunningConsoleServicePlugins) {
			List<IConsoleServicePlugin> unresolvedExtensions = new ArrayList<IConsoleServicePlugin>();
	        for (int i = 0; i < fConsoleServicePlugins.length; i++) {	        			
	        	Class<IConsoleServicePlugin> pluginClass = ExtensionUtilities.loadEntryPointClass(getModuleFeedback(), getStringLocalizer(), fConsoleServicePlugins[i]);
	            if (pluginClass != null) {
	                try {
	                    // newInstance requires an accessible no-argument constructor; Throwable is
	                    // caught, so even errors raised by the plugin's constructor stay confined
	                    // to this descriptor.
	                    IConsoleServicePlugin cmp = pluginClass.newInstance();                    
	                    unresolvedExtensions.add(cmp);
	                } 
	                catch (Throwable e) {	                	
	    				getModuleFeedback().error(Messages.getString("ExtensionManagerUserInterface.PluginNotLoadedError_Log" , fConsoleServicePlugins[i].IPlugin_getName(), e));						 //$NON-NLS-1$			    					
	    				getModuleFeedback().verbose(e);
	                }
	            } else {                	
	            	getModuleFeedback().error(Messages.getString("ExtensionManagerUserInterface.PluginClassNotFoundError_Log",  fConsoleServicePlugins[i].IPlugin_getName())); //$NON-NLS-1$
	            }
	        }
	        loadExtensions(unresolvedExtensions);
    	}
	}
	
	@SuppressWarnings("unchecked")
    public void addExtensionSubMenuIfApplicable(ExtendedJMenu consoleMenu, ExtendedJFrame parentComponent) {
		List<Action> extentionMenuActions = getMenuExtensionActions(parentComponent);
		if (extentionMenuActions.size() > 0)
		{
			Collections.sort(extentionMenuActions, new MenuActionsComparator());
			consoleMenu.addSeparator();
			consoleMenu.add(buildExtensionsMenu(parentComponent, extentionMenuActions));
		}
	}
	
	private ExtendedJMenu buildExtensionsMenu(ExtendedJFrame parentComponent,
			List<Action> extentionMenuActions) {
		ExtendedJMenu menu= new ExtendedJMenu(Messages.getString("ExtensionManagerUserInterface.ExtensionsMenu")); //$NON-NLS-1$
		for (Action action : extentionMenuActions) {
			menu.add(action);
		}
        return menu;
	}


	private List<Action> getMenuExtensionActions(ExtendedJFrame parentComponent) {
        List<Action> actions = new ArrayList<Action>();
        // plugins from the extension manager; a plugin that fails to load yields no action
        for (int i = 0; i < fConsoleMenuPlugins.length; i++) {
        	Action action = buildActionFromPlugin(fConsoleMenuPlugins[i], parentComponent);
        	if (action != null) {
        		actions.add(action);
        	}
		}
        
        //plugins found in Eclipse
        IExtensionPoint menuExtensionPoint = Platform.getExtensionRegistry().getExtensionPoint(CONSOLE_MENU_PLUGIN_EXTENSION_POINT_NAME);
        IExtension[] extensions = menuExtensionPoint.getExtensions();
        List<IConsoleMenuPlugin> eclipseConsoleMenuPlugins = getEclipseConsoleMenuPlugins(extensions);
		for (IConsoleMenuPlugin consoleMenu : eclipseConsoleMenuPlugins) {
			actions.add(consoleMenu.getAction(getThornhillUserInterface(), parentComponent));
		}
        return actions;
	}

	@SuppressWarnings("unchecked")
    private Action buildActionFromPlugin(IPlugin plugin, ExtendedJFrame parentComponent){
		
		Class<IConsoleMenuPlugin> pluginClass = ExtensionUtilities.loadEntryPointClass(getModuleFeedback(), getStringLocalizer(), plugin);
        try {            	
            IConsoleMenuPlugin cmp = pluginClass.newInstance();            								                    
            return cmp.getAction(getThornhillUserInterface(), parentComponent);
        }
        catch (Exception e) {			
            getModuleFeedback().error(Messages.getString("ExtensionManagerUserInterface.PluginNotLoadedError_Log", plugin.IPlugin_getName(), e), e); //$NON-NLS-1$
            return null;
        }
	}
	
	
    /**
     * Starts the services the manager obtains from Eclipse, using the same retry loop as
     * descriptor-based services.
     */
    private void loadEclipseExtensions() {
    		List<IConsoleServicePlugin> eclipseExtensions = fExtensionManager.getEclipseConsoleExtensions();
        loadExtensions(eclipseExtensions);
    }
    
    private void loadExtensions(List<IConsoleServicePlugin> extensions) {
    	synchronized (fRunningConsoleServicePlugins) {
			Collection<IConsoleServicePlugin> unresolvedExtensions = extensions;
			try {
			    // Each pass returns the plugins that were still unresolved. For example, with [C,
			    // B, A], where C needs B and B needs A: the first pass starts A, and a later pass
			    // starts B, then C. The loop stops once a pass returns an empty set, or when
			    // startExtensions throws because no plugin in a pass started. An empty input gives
			    // one pass that returns nothing.
			    do {
			        unresolvedExtensions = startExtensions(unresolvedExtensions);
			    } while( unresolvedExtensions.size() > 0 );            	
			} catch (UnresolvedExtensionException unresolvedPluginException) {
				// A stalled pass ends the load, but services that already started stay in the
				// running list.
				getModuleFeedback().error(unresolvedPluginException.toString());
				getModuleFeedback().debug(unresolvedPluginException);
			}
    	}
    }
    
    /**
     * Tries to start each plugin once and returns the ones that threw UnresolvedExtensionException
     * for another pass. It throws only when every plugin in this pass was unresolved.
     */
    private Collection<IConsoleServicePlugin> startExtensions(Collection <IConsoleServicePlugin> extensions) throws UnresolvedExtensionException {
	    Map<IConsoleServicePlugin, UnresolvedExtensionException> unresolvedExtensions = new HashMap<IConsoleServicePlugin, UnresolvedExtensionException>();	    
	    for (IConsoleServicePlugin cmp : extensions) {
	        boolean resolved = true;
	        if( resolved ) {
	            try {
	                cmp.start(getThornhillUserInterface());
	                fRunningConsoleServicePlugins.add(cmp);
	            }
	            catch (UnresolvedExtensionException e) {
	                unresolvedExtensions.put(cmp, e);
	            } 
	            catch (Throwable e) {
	                getModuleFeedback().error(Messages.getString("ExtensionManagerUserInterface.ServiceNotStarted_Log",cmp,e)); //$NON-NLS-1$
    				getModuleFeedback().verbose(e);
	            }
	        } 
	    }	    

	    // For example, with 2 plugins where one fails with a runtime error and one is unresolved,
	    // sizes 1 and 2 differ, so 1 plugin is returned. The next pass has 1 unresolved out of 1,
	    // so it logs that plugin and throws.
	    if( unresolvedExtensions.size() > 0
	            && unresolvedExtensions.size() == extensions.size() ) {

	        for (Map.Entry<IConsoleServicePlugin, UnresolvedExtensionException> unresolvedExtensionEntry : unresolvedExtensions.entrySet()) {
	            getModuleFeedback().error( MessageFormat.format(Messages.getString("ExtensionManagerUserInterface.UnresolvedServiceError_Log" ), unresolvedExtensionEntry.getKey().toString(), unresolvedExtensionEntry.getValue().toString()) ); //$NON-NLS-1$	            
	            getModuleFeedback().verbose(unresolvedExtensionEntry.getValue());
	        }
	        
	        throw new UnresolvedExtensionException(  MessageFormat.format(Messages.getString("ExtensionManagerUserInterface.UnresolvedWorkstationServicesError_Log"), unresolvedExtensions.size()) ); //$NON-NLS-1$	        	        
	    }

	    // The key set comes from a HashMap, so the next pass may try the plugins in any order.
	    return unresolvedExtensions.keySet();        
	}
	
    
    /**
     * Restarts service plugins after a manager change. Menu plugins take effect the next time the
     * submenu is built.
     */
    private class UIExtensionManagerListener implements IExtensionManagerListener
    {
		@Override
		public void extensionsChanged(ExtensionManager manager) {
			// Old services are stopped before new instances are created, so both sets never run
			// together.
			unloadConsoleServicePlugins();
			
			fConsoleMenuPlugins = manager.getAllConsoleMenuPlugins();        
			fConsoleServicePlugins = manager.getAllConsoleServicePlugins();
			// When the nexus manager reports no login, services stay stopped until the next change
			// event.
			if (fExtensionManager.getNexusManager().isLoggedIn()) {
				initializeConsoleServicePlugins(getThornhillUserInterface());
				loadEclipseExtensions();
				resetDashboardExtensionPlugins();
			}
		}
    }
}
