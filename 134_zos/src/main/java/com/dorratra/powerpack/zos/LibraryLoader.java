/*
 * Loads the agent's z/OS native library and records in a static flag whether loading succeeded.
 * loadLibrary picks the 64- or 32-bit library file in the agent extension directory from the JVM
 * bit-mode property and calls System.load. libraryLoaded lets callers check the flag before they
 * touch native methods.
 */
package com.dorratra.powerpack.zos;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.File;

/**
 * z/OS library loader for the agent.
 */
public final class LibraryLoader
{
    private static final String BIT_MODE_PROPERTY = "com.ibm.vm.bitmode";

    /**
     * Set only after System.load returns, so a failed load leaves it false and a later call tries
     * again.
     */
    private static boolean loaded = false;

    public static void loadLibrary(IAgent agent)
    {
        if (loaded)
        {
            return;
        }

        IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();

        String libraryFile = pathToLibraryFor(agent);
        try
        {
            System.load(libraryFile);
            loaded = true;
            feedback.info("z/OS Extension library loaded from " + libraryFile);
        }
        catch (Exception | UnsatisfiedLinkError e)
        {
            feedback.error("Failed to load z/OS Extension library from " + libraryFile);
            // Only the cause's message is passed on, and the flag stays false.
            throw new RuntimeException(e.getMessage());
        }
    }

    public static boolean libraryLoaded()
    {
        return loaded;
    }

    private static String pathToLibraryFor(IAgent agent)
    {
        String extDirectory = agent.IAgent_getExtensionAdministrator().getAgentExtensionDirectory().getAbsolutePath();
        String jvmBitMode = System.getProperty(BIT_MODE_PROPERTY);
        String libraryName;
        // Any value other than "64" selects the 32-bit library.
        if (jvmBitMode.equals("64"))
        {
            libraryName = "libsysinfo64.so";
        }
        else
        {
            libraryName = "libsysinfo32.so";
        }
        String fullPathName = extDirectory + File.separator + libraryName;
        File pathAsFile = new File(fullPathName);
        try
        {
            // The canonical form resolves relative segments and links; if that fails, the joined
            // path is loaded as built.
            fullPathName = pathAsFile.getCanonicalPath();
        }
        catch (Exception exception)
        {
            // Do nothing, just use the fullPathName
        }
        return fullPathName;
    }
}
