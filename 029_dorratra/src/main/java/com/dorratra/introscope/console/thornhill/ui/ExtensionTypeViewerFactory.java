/*
 * Builds type viewers from an Eclipse extension configuration element whose "class" attribute
 * names the viewer class. The constructor records that class name and also creates one executable
 * extension, which it discards. An element that cannot be instantiated therefore fails with
 * CoreException when the factory is built, not on first use. Each getTypeViewer call creates a
 * fresh instance, casts it to ATypeViewer and initializes it with the stored UI services and the
 * caller's generic services. isFactoryForTypeViewer matches requests by exact, case-sensitive
 * class name.
 */
package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewer;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewerFactory;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.text.MessageFormat;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

class ExtensionTypeViewerFactory extends ATypeViewerFactory
{
    private final IConfigurationElement fConfigurationElement;
    private final IUserInterfaceServices fUserInterfaceServices;
    private final String fTypeViewerClassName;

    public ExtensionTypeViewerFactory(IUserInterfaceServices userInterfaceServices, IConfigurationElement element) throws CoreException
    {
        fConfigurationElement = element;
        fUserInterfaceServices = userInterfaceServices;
        fTypeViewerClassName = element.getAttribute("class"); //$NON-NLS-1$
        fConfigurationElement.createExecutableExtension("class"); //$NON-NLS-1$
    }

    /**
     * On CoreException, the stack is logged at verbose level and an error naming the class and
     * exception text is logged. The exception is then rethrown inside UnexpectedExceptionError, so
     * callers never receive null.
     */
    public ITypeViewer getTypeViewer(IGenericServices genericServices, Map widgetProperties)
    {
        try
        {
            ATypeViewer typeViewer = (ATypeViewer) fConfigurationElement.createExecutableExtension("class"); //$NON-NLS-1$
            typeViewer.initialize(fUserInterfaceServices, genericServices);
            return typeViewer;
        }
        catch (CoreException e)
        {
            fUserInterfaceServices.getGenericServices().IGenericServices_getModuleFeedback().verbose(e);
            fUserInterfaceServices.getGenericServices().IGenericServices_getModuleFeedback().error(MessageFormat.format(Messages.getString("ExtensionTypeViewerFactory.LoadTypeViewerError_Log"), //$NON-NLS-1$
                    fTypeViewerClassName, e.toString()));
            throw new UnexpectedExceptionError(e);
        }
    }

    /**
     * The argument is the receiver of equals, so a null name throws NullPointerException rather
     * than returning false.
     */
    public boolean isFactoryForTypeViewer(String typeViewerClassName)
    {
        return typeViewerClassName.equals(fTypeViewerClassName);
    }

    public String toString()
    {
        return Messages.getString("ExtensionTypeViewerFactory.TypeViewerName_Log", fTypeViewerClassName); //$NON-NLS-1$
    }
}
