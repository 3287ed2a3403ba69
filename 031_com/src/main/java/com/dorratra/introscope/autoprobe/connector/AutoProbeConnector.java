/*
 * Static bridge that instrumented class-loading code calls, through the call emitted by
 * AutoProbeConnectorByteCode, to add probes to a class as it is defined. addProbes checks the byte
 * range and then gets a shared IntroscopeAutoProbe from getAutoProbeAdapter. On its first call,
 * getAutoProbeAdapter runs a JVM compatibility check against the identity and checksum passed in
 * and creates the probe; the result, null included, is kept for the life of the class. The probe
 * works on a copy of the requested bytes, and any failure yields null, which leaves the caller's
 * class bytes untouched.
 */
package com.dorratra.introscope.autoprobe.connector;

import com.dorratra.introscope.api.autoprobe.AutoProbeCreationFailedException;
import com.dorratra.introscope.api.autoprobe.IntroscopeAutoProbe;
import com.dorratra.introscope.api.autoprobe.IntroscopeAutoProbeFactory;

import java.io.File;
import java.io.IOException;
import java.security.ProtectionDomain;
import java.util.zip.ZipFile;

public final class AutoProbeConnector {
    
    private AutoProbeConnector() {
    }
    
    /**
     * Cleared before the first load attempt, so a failed load is never retried; read and written
     * only inside the synchronized getAutoProbeAdapter.
     */
    private static boolean sNeverAttemptedLoad = true;
    private static IntroscopeAutoProbe sAutoProbe;
    /**
     * Taken once, during class initialization, from the context loader of the thread that runs it;
     * used only to look up the relaxed-check marker class.
     */
    private static ClassLoader instanceLoader = Thread.currentThread().getContextClassLoader();
    
    /**
     * If this class can be loaded through instanceLoader, version mismatches become warnings
     * instead of fatal errors.
     */
    private static final String kRelaxedJVMCheckClass =
            "com.dorratra.introscope.autoprobe.connector.RelaxedJVMCheckMarker";
    private static final String kWarnTag = "[WARN]";
    private static final String kErrorTag = "[ERROR]";
    
    /**
     * Reads the identity and checksum of the runtime jar under java.home and compares them with
     * the expected values. An identity mismatch only warns. A checksum mismatch or a failure to
     * read the jar exits the process unless the check is relaxed. False is returned only when the
     * jar could not be read, so in relaxed mode a checksum mismatch still returns true and loading
     * goes on.
     */
    private static boolean versionCheck(final String connectorJVMIdentity, final long connectorClassLoaderCheckSum) {
        // check to make sure we are running with the JVM the connector was generated for
        boolean result = true;
        boolean isRelaxed = isRelaxedVersionCheck();

        // a relaxed check only warns, otherwise mismatches are errors
        String outputSeverityTag = null;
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
            long actualClassLoaderCheckSum = AutoProbeConnectorJVMUtilities.generateCheckSum(runtimeJar);
            
            // The identity mismatch always uses the warn tag and never sets nastyError, whatever
            // the relaxed setting.
            if (!connectorJVMIdentity.equals(actualJVMIdentity)) {
                System.err.println(kWarnTag
                        + " Attempting to run an AutoProbe Connector with an different JVM (expected version = "
                        + connectorJVMIdentity + ", actual version = " + actualJVMIdentity + ")");
                System.err
                        .println(kWarnTag
                                + " To avoid this warning, re-generate the AutoProbe Connector with the current JVM.");
            }
            if (!(connectorClassLoaderCheckSum == actualClassLoaderCheckSum)) {
                System.err
                        .println(outputSeverityTag
                                + " Attempting to run an AutoProbe Connector with an incompatible JVM (expected checksum = "
                                + connectorClassLoaderCheckSum + ", actual checksum = "
                                + actualClassLoaderCheckSum + ")");
                System.err.println(outputSeverityTag
                        + " To fix, re-generate the AutoProbe Connector with the current JVM.");
                nastyError = true;
            }
        }
        catch (AutoProbeConnectorException apce) {
            System.err.println(outputSeverityTag
                    + " Unable to determine the current JVM identity: " + apce.getMessage());
            System.err.println(outputSeverityTag + " AutoProbe will not run.");
            nastyError = true;
            result = false;
        }
        catch (IOException ioe) {
            System.err.println(outputSeverityTag
                    + " Unable to determine the current JVM identity: " + ioe.getMessage());
            ioe.printStackTrace(System.err);
            System.err.println(outputSeverityTag + " AutoProbe will not run.");
            nastyError = true;
            result = false;
        }
        
        // Example: expected checksum 5 and actual 7, with no marker class, prints ERROR lines and
        // System.exit(1) ends the JVM; with the marker, the same lines print as WARN and true is
        // returned.
        if (nastyError && !isRelaxed) {
            System.exit(1);
        }
        return result;
    }
    
    /**
     * Any exception from loadClass, such as ClassNotFoundException, counts as not relaxed.
     */
    private static boolean isRelaxedVersionCheck() {
        try {
            // the check is relaxed if the marker class can be loaded
            ClassLoader cl = instanceLoader;
            cl.loadClass(kRelaxedJVMCheckClass);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Creates the probe through the factory with a null argument; a creation failure is printed
     * with its stack trace and becomes null, which the caller then caches.
     */
    private static IntroscopeAutoProbe internalLoadAutoProbeAdapter(final String jvmIdentity, final long classLoaderCheckSum) {
        try {
            return IntroscopeAutoProbeFactory.createIntroscopeAutoProbe(null);
        }
        catch (AutoProbeCreationFailedException apcfe) {
            System.err.println(kErrorTag + " Unable to start AutoProbe: "
                    + apcfe.getMessage());
            apcfe.printStackTrace(System.err);
            return null;
        }
    }
    
    /**
     * Creates the probe only when versionCheck returns true; a NoClassDefFoundError from either
     * step is reported and yields null.
     */
    private static IntroscopeAutoProbe loadAutoProbeAdapter(final String jvmIdentity, final long classLoaderCheckSum) {
        IntroscopeAutoProbe result = null;
        try {
            if (versionCheck(jvmIdentity, classLoaderCheckSum)) {
                result = internalLoadAutoProbeAdapter(jvmIdentity, classLoaderCheckSum);
            }
        }
        catch (NoClassDefFoundError ncdfe) {
            System.err
                    .println(kErrorTag
                            + " Unable to locate AutoProbe.  Please make sure Agent.jar is on the bootstrap classpath: "
                            + ncdfe.toString());
        }
        return result;
    }
    
    /**
     * Synchronized so that concurrent first calls load at most once; every later call returns the
     * cached value, so a null here makes every later addProbes return null.
     */
    private static synchronized IntroscopeAutoProbe getAutoProbeAdapter(final String jvmIdentity, final long classLoaderCheckSum) {
        if (sNeverAttemptedLoad) {
            sNeverAttemptedLoad = false;
            sAutoProbe = loadAutoProbeAdapter(jvmIdentity, classLoaderCheckSum);
        }
        return sAutoProbe;
    }
    
    /**
     * Returns the replacement class bytes, or null to mean the class is left as it is; the range
     * must start at offset with the class-file header bytes and lie inside the array.
     */
    public static byte[] addProbes(final String jvmIdentity,
            final long classLoaderCheckSum, final ClassLoader classLoader, final String className,
            final byte[] classBytes, final int offset, final int length,
            final ProtectionDomain protectionDomain) {
        try {
            if (!(classBytes[offset] == (byte) 0xCA && classBytes[offset + 1] == (byte) 0xFE
                    && classBytes[offset + 2] == (byte) 0xBA && classBytes[offset + 3] == (byte) 0xBE)) {
                // it isn't java, really, so just get out
                return null;
            }
            // Rejects a negative offset or length and any range past the end; for example, offset
            // 10 and length 20 on a 25-byte array fail because 30 > 25.
            if (classBytes == null || offset < 0 || length < 0
                    || offset + length > classBytes.length) {
                // invalid input
                return null;
            }
            
            IntroscopeAutoProbe autoProbe = getAutoProbeAdapter(jvmIdentity, classLoaderCheckSum);
            if (autoProbe == null) {
                return null;
            }
            
            // copy out the requested range if it is not the whole array
            byte[] original = classBytes;
            // The array is passed as is only when the range covers all of it; otherwise it is
            // copied, so offset 4 and length 100 give a new 100-byte array holding indices 4 to
            // 103.
            if (!(offset == 0 && length == classBytes.length)) {
                original = new byte[length];
                System.arraycopy(classBytes, offset, original, 0, length);
            }
            return autoProbe.addProbes(classLoader, className, null, original,
                    protectionDomain);
        }
        // never let a failure escape into class loading, except ThreadDeath
        catch (ThreadDeath td) {
            throw td;
        }
        catch (Throwable e) {
            return null;
        }
    }
    
}
