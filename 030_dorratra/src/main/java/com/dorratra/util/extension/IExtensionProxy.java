package com.dorratra.util.extension;

import com.dorratra.util.adt.ITopologicalSort;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * A located extension that has not been loaded yet: enough to pick and order it, and to make the
 * extension itself.
 */
public interface IExtensionProxy extends ITopologicalSort
{
    String IExtensionProxy_getName();

    /**
     * @return the names of the extensions this one needs
     */
    String[] IExtensionProxy_getDependencies();

    /**
     * @return the extension type, or null when the extension declares none
     */
    String IExtensionProxy_getType();

    /**
     * Makes the extension with its class loader built on parentClassLoader.
     */
    IExtension IExtensionProxy_newInstance(IModuleFeedbackChannel feedback, ClassLoader parentClassLoader) throws InvalidExtensionException;
}
