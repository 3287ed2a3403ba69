/*
 * Builds the type viewers offered by the console, once, in the constructor. It starts from the
 * built-in viewers passed in. For each element contributed to the managedTypeViewer extension
 * point, it registers a factory keyed by the element's class attribute and adds one instance
 * created right away. The getters then only read the resulting list and map. Factories create a
 * new viewer on every call, so viewers the factories hand out are never the instances held in the
 * list.
 */
package com.dorratra.introscope.console.thornhill.ui.manager;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewer;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewerFactory;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewerFactoryManager;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

/* package */class TypeViewerFactoryManager implements ITypeViewerFactoryManager
{
	/**
	 * Suffix of the extension point ID; the full ID is "com.dorratra.introscope.workstation." followed
	 * by this name.
	 */
	static final String MANAGEDTYPEVIEWER_EXTENSION_POINT = "managedTypeViewer";
	/**
	 * Configuration attribute naming the viewer class; it is both the factory map key and the
	 * attribute passed to createExecutableExtension.
	 */
	private static final String CLASS_EXTENSION_ATTRIBUTE_NAME = "class";
	
	/**
	 * Maps a contributed class name to its factory; built-in viewers have no entry, and a repeated
	 * class name keeps only the last factory.
	 */
	private final Map<String, ATypeViewerFactory> fTypeViewerFactories = new HashMap<String, ATypeViewerFactory>();
	
	/**
	 * Built-in viewers first, then one initialized instance per contributed element that could be
	 * created.
	 */
	private final List<ATypeViewer> fTypeViewers = new ArrayList<ATypeViewer>();
	
	/**
	 * uiServices is captured by every factory, while genericServices is used only for the eager
	 * instances and for logging failures.
	 */
	public TypeViewerFactoryManager(final IUserInterfaceServices uiServices, final IGenericServices genericServices, final ATypeViewer ...builtInViewers)
	{
		fTypeViewers.addAll(Arrays.asList(builtInViewers));
		//	base the generic viewers on an extension point	
		IExtensionPoint tvExtensionPoint = Platform.getExtensionRegistry().getExtensionPoint("com.dorratra.introscope.workstation."+MANAGEDTYPEVIEWER_EXTENSION_POINT);
		for (IExtension extension: tvExtensionPoint.getExtensions())
		{
			for (final IConfigurationElement configElement: extension.getConfigurationElements())
			{
				// The same value serves as the map key and as the name matched by
				// isFactoryForTypeViewer.
				final String className = configElement.getAttribute(CLASS_EXTENSION_ATTRIBUTE_NAME);
				final IConfigurationElement finalConfigElement = configElement;
				ATypeViewerFactory factory = 
						new ATypeViewerFactory()
				{
					// Creates and initializes a new instance on each call; widgetProperties is not
					// used, and creation failure becomes an unchecked UnexpectedExceptionError.
					public ITypeViewer getTypeViewer(final IGenericServices genericServices2, final Map widgetProperties)
					{
						try
						{
							// Uses the services passed to this call rather than the constructor's
							// genericServices.
							ATypeViewer typeViewer = (ATypeViewer)finalConfigElement.createExecutableExtension(CLASS_EXTENSION_ATTRIBUTE_NAME);
							typeViewer.initialize(uiServices, genericServices2);
							return typeViewer;
						}
						catch (CoreException e)
						{
							throw new UnexpectedExceptionError(e);
						}
					}
	
					// Plain string equality against the contributed class name, so the fully
					// qualified name must match exactly.
					public boolean isFactoryForTypeViewer(final String typeViewerClassName)
					{
						return className.equals(typeViewerClassName);
					}
					
				};
				// The factory is registered before the eager instance is tried, so a class that
				// fails here still has a factory.
				fTypeViewerFactories.put(className, factory);
				try
				{
					ATypeViewer typeViewer = (ATypeViewer)configElement.createExecutableExtension(CLASS_EXTENSION_ATTRIBUTE_NAME);
					typeViewer.initialize(uiServices, genericServices);
					fTypeViewers.add(typeViewer);
				}
				catch (CoreException e)
				{
					// A failed eager instance is only reported verbosely and skipped, leaving the
					// list without it.
					genericServices.IGenericServices_getModuleFeedback().verbose(e);
				}
			}
		}
	}
	
	public Collection<ATypeViewer> getTypeViewers()
	{
		// Read-only view over the live list; callers cannot add or remove viewers.
		return Collections.unmodifiableCollection(fTypeViewers);
	}

	public ATypeViewerFactory getTypeViewerFactory(final Map typeViewerProperties)
	{
		// Returns null when the properties name a class with no registered factory, including
		// built-in viewers.
		String className = ATypeViewerFactory.getTypeViewerClassNameFromProperties(typeViewerProperties);
		return fTypeViewerFactories.get(className);
	}
	
	public ATypeViewerFactory getTypeViewerFactory(final ITypeViewer typeViewer)
	{
		// Looks up by the runtime class name, so a built-in viewer or a subclass of a contributed
		// class gives null.
		return fTypeViewerFactories.get(typeViewer.getClass().getName());
	}
	
}
