package com.dorratra.introscope.autoprobe.connector;

import com.dorratra.introscope.api.autoprobe.AutoProbeCreationFailedException;
import com.dorratra.introscope.api.autoprobe.IntroscopeAutoProbe;
import com.dorratra.introscope.api.autoprobe.IntroscopeAutoProbeFactory;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Loads the Introscope AutoProbe once, after checking the running JVM against the
 * identity and checksum the connector was generated with, and hands class bytes
 * to it for probe injection.
 */
public final class AutoProbeConnector {
    /**
     * <code>true</code> until the first attempt to load the Introscope AutoProbe
     * implementation.  Always check and reset this variable only when holding the
     * class level lock.
     */
    private static boolean sNeverAttemptedLoad = true;

    /**
     * The probe injection implementation loaded by the AutoProbe Connector.
     * Set on the first load attempt; stays <code>null</code> if that attempt failed.
     */
    private static IntroscopeAutoProbe sAutoProbe;

    // Context class loader used to look for the relaxed JVM check marker class.
    private static ClassLoader instanceLoader;

    // Set this at Connector initialization
    static {
        // Captured once, from the thread that initializes this class. If that loader is null, the
        // relaxed check below fails and returns false.
        instanceLoader = Thread.currentThread().getContextClassLoader();
    }

    // Marker class whose presence turns JVM check failures into warnings
    private static final String kRelaxedJVMCheckClass = "com.dorratra.introscope.autoprobe.connector.RelaxedJVMCheckMarker";

    // Error messages
    private static final String kWarnTag = "[WARN]";
    private static final String kErrorTag = "[ERROR]";
    /**
     * Private constructor to be inaccessible to instantiators
     */
    private AutoProbeConnector() {
    }

    // Returns true on success, false on failure
    private static boolean versionCheck(String classLoaderIdentity, long classLoaderCheckSum) {
        boolean result = true;
        boolean isRelaxed = isRelaxedVersionCheck();
        String  outputSeverityTag = null;
        // Set by any failure that should stop the JVM when the check is strict.
        boolean nastyError = false;

        if (isRelaxed) {
            outputSeverityTag = kWarnTag;
        } else {
            outputSeverityTag = kErrorTag;
        }

        try {
            String jvmDirectoryName = System.getProperty("java.home");
            ZipFile runtimeJar = AutoProbeConnectorJVMUtilities.findRuntimeJar(new File(jvmDirectoryName));
            String actualJVMIdentity = AutoProbeConnectorJVMUtilities.loadJVMIdentity(runtimeJar);
            long   actualClassLoaderCheckSum = AutoProbeConnectorJVMUtilities.generateCheckSum(runtimeJar);

            // If the identities aren't the same, warn the user, since it may cause it to not work
            if (!classLoaderIdentity.equals(actualJVMIdentity)) {
                System.err.println(new StringBuffer(kWarnTag)
                                   .append(" Attempting to run an AutoProbe Connector with an different JVM (expected version = ")
                                   .append(classLoaderIdentity)
                                   .append(", actual version = ")
                                   .append(actualJVMIdentity)
                                   .append(")")
                                   .toString());

                System.err.println(kWarnTag + " To avoid this warning, re-generate the AutoProbe Connector with the current JVM.");
            }

            // But if the check sums are different, please don't allow the agent to start
            if (classLoaderCheckSum != actualClassLoaderCheckSum) {
                System.err.println(new StringBuffer(outputSeverityTag)
                                   .append(" Attempting to run an AutoProbe Connector with an incompatible JVM (expected checksum = ")
                                   .append(classLoaderCheckSum)
                                   .append(", actual checksum = ")
                                   .append(actualClassLoaderCheckSum)
                                   .append(")")
                                   .toString());

                System.err.println(new StringBuffer(outputSeverityTag)
                                   .append(" To fix, re-generate the AutoProbe Connector with the current JVM.")
                                   .toString());

                nastyError = true;
            }
        } catch (AutoProbeConnectorException apce) {
            System.err.println(new StringBuffer(outputSeverityTag)
                               .append(" Unable to determine the current JVM identity: ")
                               .append(apce.getMessage())
                               .toString());

            System.err.println(new StringBuffer(outputSeverityTag)
                               .append(" AutoProbe will not run.")
                               .toString());

            // When the identity cannot be read, result is false, so the AutoProbe is not loaded
            // even in relaxed mode.
            nastyError = true;
            result = false;
        } catch(IOException ioe) {
            System.err.println(new StringBuffer(outputSeverityTag)
                               .append(" Unable to determine the current JVM identity: ")
                               .append(ioe.getMessage())
                               .toString());
            ioe.printStackTrace(System.err);

            System.err.println(new StringBuffer(outputSeverityTag)
                               .append(" AutoProbe will not run.")
                               .toString());

            nastyError = true;
            result = false;
        }

        // Ends the whole JVM, not just this load, and only when the relaxed marker class is
        // absent.
        if (nastyError && !isRelaxed)
            System.exit(1);

        return result;
    }


    /**
     * Checks whether the relaxed check marker class can be loaded, in which case
     * JVM check failures only produce warnings.
     */
    private static boolean isRelaxedVersionCheck() {
        try {
            ClassLoader cl = instanceLoader;
            // Any Exception, including ClassNotFoundException or a null loader, means strict
            // checking.
            cl.loadClass(kRelaxedJVMCheckClass);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Attempts to kick off the actual AutoProbe injection functionality.
     * @see #loadAutoProbeAdapter(String, long)
     */
    private static IntroscopeAutoProbe internalLoadAutoProbeAdapter(String classLoaderIdentity, long classLoaderCheckSum) {
        try {
            return IntroscopeAutoProbeFactory.createIntroscopeAutoProbe(null);
        } catch (AutoProbeCreationFailedException apcfe) {
            System.err.println(new StringBuffer(kErrorTag)
                               .append(" Unable to start AutoProbe: ")
                               .append(apcfe.getMessage())
                               .toString());
            apcfe.printStackTrace(System.err);
            
            return null;
        }
    }

    // caller must have a synchronized lock
    private static IntroscopeAutoProbe loadAutoProbeAdapter(String classLoaderIdentity, long classLoaderCheckSum) {
        IntroscopeAutoProbe result = null;
        try {

            boolean passedVersionCheck = versionCheck(classLoaderIdentity, classLoaderCheckSum);
            if (passedVersionCheck)
                result = internalLoadAutoProbeAdapter(classLoaderIdentity, classLoaderCheckSum);

        } catch (NoClassDefFoundError ncdfe) {
            System.err.println(new StringBuffer(kErrorTag)
                               .append(" Unable to locate AutoProbe.  Please make sure Agent.jar is on the bootstrap classpath: ")
                               .append(ncdfe.toString())
                               .toString());
        }
        return result;
    }

    /*
     * Loads the AutoProbe on the first call only and returns the result of that attempt.
     */
    private static synchronized IntroscopeAutoProbe getAutoProbeAdapter(String classLoaderIdentity, long classLoaderCheckSum) {
        // The flag is cleared before loading, so a failed load is never retried. Every later call
        // gets the same instance or the same null.
        if (sNeverAttemptedLoad) {
            sNeverAttemptedLoad = false;
            sAutoProbe          = loadAutoProbeAdapter(classLoaderIdentity, classLoaderCheckSum);
        }

        return sAutoProbe;
    }

    /**
     * Returns the probed class bytes, or null when the input is rejected, the AutoProbe is
     * unavailable or anything fails.
     */
    public static byte[] addProbes(String classLoaderIdentity,
                                   long classLoaderCheckSum,
                                   ClassLoader loader,
                                   String className,
                                   byte[] original,
                                   int offset,
                                   int length,
                                   java.security.ProtectionDomain protDom) {
        try {
            // reject anything that does not start with the class file magic number
            if (!(
                  ((original[offset] == (byte) 0xCA) && (original[offset + 1] == (byte) 0xFE) && (original[offset + 2] == (byte) 0xBA) && (original[offset + 3] == (byte) 0xBE))
                  )) {
                return null;
            }

            // do some sanity checks, if these fail return null
            if ((original == null) || (offset < 0) || (length < 0) || (offset + length > original.length)) {
                return null;
            }
            // The JVM check and loading run only on the first class that passes the checks above.
            IntroscopeAutoProbe autoProbe = getAutoProbeAdapter(classLoaderIdentity, classLoaderCheckSum);
            if (autoProbe == null) return null;
                byte[] originalCopy = original;
                 // Copies only when the slice is not the whole array, e.g. offset 8 with length
                 // 100 copies bytes 8 to 107 into a new 100-byte array.
                 if ((offset != 0) || (length != original.length)) {
                // make a copy of it, because add probes does not expect to get additional offsets
                 originalCopy = new byte[length];
                 System.arraycopy(original, offset, originalCopy, 0, length);
            }
           return autoProbe.addProbes(loader, className, null, originalCopy, protDom);
        } catch (ThreadDeath td) {
             throw td;
        } catch (Throwable e) {
              return null;
        }
    }

}
