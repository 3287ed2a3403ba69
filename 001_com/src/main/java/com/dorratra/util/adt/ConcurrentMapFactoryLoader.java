/*
 * Loads a concurrent map factory at run time by its class name, using reflection to call its
 * public no-argument constructor and cast the result to IConcurrentMapFactory. Each failure along
 * the way goes to the caller's feedback channel as an error message plus a debug entry with the
 * exception. The method then returns null instead of throwing, so callers must check the result
 * for null.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

final public class ConcurrentMapFactoryLoader
{
    /**
     * The class is named only as a string and resolved when getConcurrentMapFactory runs, so this
     * loader links without it.
     */
    private static final String kConcurrentMapFactoryClassName = "com.dorratra.util.adt.ConcurrentMapFactory";

    /** Gets ConcurrentMap factory. */
    final static public IConcurrentMapFactory getConcurrentMapFactory(IModuleFeedbackChannel aFeedbackChannel)
    {
        // Initializing.
        Class tmpClass = null;
        Constructor tmpConstructor = null;
        try
        {
            // Class.forName also initializes the named class, so its static initializers run here
            // on first use.
            tmpClass = Class.forName(ConcurrentMapFactoryLoader.kConcurrentMapFactoryClassName);
        }
        catch (ClassNotFoundException ex)
        {
            aFeedbackChannel.error("Error while loading ConcurrentMapFactory.");
            aFeedbackChannel.debug("getConcurrentMapFactory()", ex);
            return null;
        }

        // Allocating constructor using reflection.
        try
        {
            // Assigning default no parameter constructor.
            tmpConstructor = tmpClass.getConstructor();
        }
        catch (SecurityException ex)
        {
            aFeedbackChannel.error("Error while loading ConcurrentMapFactory.");
            aFeedbackChannel.debug("getConcurrentMapFactory()", ex);
            return null;
        }
        catch (NoSuchMethodException ex)
        {
            // Reached when the named class has no public constructor that takes no arguments.
            aFeedbackChannel.error("Error while loading ConcurrentMapFactory.");
            aFeedbackChannel.debug("getConcurrentMapFactory()", ex);
            return null;
        }

        // Creating an object instance of appropriate interface. (Reflection).
        if (tmpConstructor != null)
        {
            Object tmpReflectionObject = null;
            try
            {
                // Any exception thrown inside the constructor arrives wrapped as
                // InvocationTargetException; after any of these catches tmpReflectionObject stays
                // null and control falls through to the final return null.
                tmpReflectionObject = tmpConstructor.newInstance();
            }
            catch (IllegalArgumentException ex)
            {
                aFeedbackChannel.error("Error while loading ConcurrentMapFactory.");
                aFeedbackChannel.debug("getConcurrentMapFactory()", ex);
            }
            catch (InstantiationException ex)
            {
                aFeedbackChannel.error("Error while loading ConcurrentMapFactory.");
                aFeedbackChannel.debug("getConcurrentMapFactory()", ex);
            }
            catch (IllegalAccessException ex)
            {
                aFeedbackChannel.error("Error while loading ConcurrentMapFactory.");
                aFeedbackChannel.debug("getConcurrentMapFactory()", ex);
            }
            catch (InvocationTargetException ex)
            {
                aFeedbackChannel.error("Error while loading ConcurrentMapFactory.");
                aFeedbackChannel.debug("getConcurrentMapFactory()", ex);
            }
            if (tmpReflectionObject != null)
            {
                // This cast is not guarded, so a loaded class that does not implement
                // IConcurrentMapFactory throws ClassCastException to the caller.
                return (IConcurrentMapFactory) tmpReflectionObject;
            } // If tmpReflectionObject is non-null.
        } // If tmpConstructor is non-null.

        // Reached only when instantiation failed in one of the catches above.
        return null;
    }
}
