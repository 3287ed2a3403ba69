package com.dorratra.introscope.autoprobe.connector;

import java.io.File;

/**
 * Constants for the Connector.
 * 
 * Mostly bad names, handle with extreme care!
 */
public final class KAutoProbeConnectorConstants {

	/**
	 * System property holding the JVM home directory.
	 */
	public static final String kJavaHomeProperty = "java.home"; //$NON-NLS-1$

	/**
	 * Runtime archive paths relative to the JVM directory, tried in this order; reordering changes
	 * which archive wins when several exist. Entries starting with .. look one level above the
	 * given directory.
	 */
	public final static String[] kRuntimeRelativeFilenameOptions = { "bin" + File.separator + "default" + File.separator + "jclSC160" + File.separator + "vm.jar", // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$ $NON-NLS-6$
			"lib" + File.separator + "s390x" + File.separator + "default" + File.separator + "jclSC160" + File.separator + "vm.jar", // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$ $NON-NLS-6$ $NON-NLS-7$
			"lib" + File.separator + "s390x" + File.separator + "compressedrefs" + File.separator + "jclSC160" + File.separator + "vm.jar", // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$ $NON-NLS-6$ $NON-NLS-7$
			".." + File.separator + "jre" + File.separator + "lib" + File.separator + "amd64" + File.separator + "default" + File.separator + "jclSC160" + File.separator + "vm.jar", // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$ $NON-NLS-6$ $NON-NLS-7$ $NON-NLS-8$ $NON-NLS-9$
			"jre" + File.separator + "lib" + File.separator + "amd64" + File.separator + "default" + File.separator + "jclSC160" + File.separator + "vm.jar", // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$ $NON-NLS-6$ $NON-NLS-7$
			"jre" + File.separator + "lib" + File.separator + "s390x" + File.separator + "default" + File.separator + "jclSC160" + File.separator + "vm.jar", // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$ $NON-NLS-6$ $NON-NLS-7$
			"jre" + File.separator + "bin" + File.separator + "default" + File.separator + "jclSC160" + File.separator + "vm.jar", // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$ $NON-NLS-6$
			"jre" + File.separator + "bin" + File.separator + "j9vm" + File.separator + "jclSC14" + File.separator + "classes.zip", // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$ $NON-NLS-6$
			"lib" + File.separator + "vm.jar", // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
			"jre" + File.separator + "lib" + File.separator + "vm.jar", // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
			"lib" + File.separator + "ppc64" + File.separator + "default" + File.separator + "jclSC160" + File.separator + "vm.jar", // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$ $NON-NLS-6$ $NON-NLS-7$
			"lib" + File.separator + "rt.jar", "jre" + File.separator + "lib" + File.separator + "rt.jar", // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$
			"lib" + File.separator + "core.jar", "jre" + File.separator + "lib" + File.separator + "core.jar", // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$
			".." + File.separator + "Classes" + File.separator + "classes.jar" }; // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$

	/**
	 * This is the slash-separated internal name, used to build a zip entry path, not a dotted
	 * class name.
	 */
	public static final String kClassLoaderClassName = "java/lang/ClassLoader"; //$NON-NLS-1$
	public static final String kClassLoaderResource = kClassLoaderClassName + ".class"; //$NON-NLS-1$

	/**
	 * message digest algorithms that are supported
	 */
	public static final String kMessageDigestAlgorithms = "MD5 SHA-1 SHA-256 SHA-384 SHA-512 MD2"; //$NON-NLS-1$

	/**
	 * Thrown both when no candidate works and when an existing candidate is neither a jar nor a
	 * zip.
	 */
	public static final String kCannotFindRuntimeJarErrorMessage = "Unable to locate the Java runtime classes to build the connector."; //$NON-NLS-1$

	public static final String kCannotFindRuntimeJarManifestErrorMessage = "Unable to locate manifest for the Java runtime classes."; //$NON-NLS-1$

	public static final String kCannotFindRuntimeJarManifestEntriesErrorMessage = "Unable to locate manifest entries for the Java runtime classes."; //$NON-NLS-1$

	public static final String kCannotFindRuntimeJarCreatedByManifestEntryErrorMessage = "Unable to locate 'Created-By' manifest entry for the Java runtime classes."; //$NON-NLS-1$

	public static final String kCannotFindClassLoaderEntryErrorMessage = "Unable to locate the java.lang.ClassLoader classfile."; //$NON-NLS-1$

	/**
	 * The message lists every algorithm in kMessageDigestAlgorithms, not only the unsupported
	 * ones.
	 */
	public static final String kMessageDigestAlgorithmNotSupportedErrorMessage = "The following message digest algorithms are not supported: " + //$NON-NLS-1$
			kMessageDigestAlgorithms;

	/**
	 * Appended to a directory output location. It ends in .jar, so isOutputFilenameSpecified would
	 * also accept it as a full name.
	 */
	public static final String kConnectorDefaultFilename = "AutoProbeConnector.jar"; //$NON-NLS-1$

	/**
	 * JAR standard...do not change (these are standards for JAR files)
	 */
	public static final String kManifestVersionAttributeName = "Manifest-Version"; //$NON-NLS-1$

	/**
	 * The value that the JAR format expects for Manifest-Version.
	 */
	public static final String kManifestVersionAttributeValue = "1.0"; //$NON-NLS-1$

	/**
	 * JAR standard...do not change (these are standards for JAR files)
	 */
	public static final String kCreatedByAttributeName = "Created-By"; //$NON-NLS-1$

	public static final String kCreatedByAttributeValue = "Example Software, Inc."; //$NON-NLS-1$

	/**
	 * The com-wily- prefix keeps these custom manifest attributes apart from the standard JAR
	 * attributes.
	 */
	public static final String kComWilyNameAttributeName = "com-wily-Name"; //$NON-NLS-1$

	public static final String kComWilyNameAttributeValue = "Introscope AutoProbe Connector"; //$NON-NLS-1$

	public static final String kComWilyReleaseAttributeName = "com-wily-Release"; //$NON-NLS-1$

	public static final String kComWilyBuildAttributeName = "com-wily-Build"; //$NON-NLS-1$

	public static final String kComWilyConnectorJVMIdentityAttributeName = "com-wily-Connector-JVM-Identity"; //$NON-NLS-1$

	// this should not be internationalized
	/**
	 * defineClass method name and descriptor
	 */
	public static final String kDefineClassMethodName = "defineClass"; //$NON-NLS-1$
	/**
	 * JVM descriptor for defineClass(String, byte[], int, int, ProtectionDomain) returning Class.
	 * It must match the signature exactly, or a lookup by name and descriptor finds nothing.
	 */
	public static final String kDefineClassMethodDescriptor = "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;"; //$NON-NLS-1$

	// this should not be internationalized
	/**
	 * JAR directory standard...do not change (these are standards for JAR
	 * files)
	 */
	public static final String kConnectorPackageName = "com/dorratra/introscope/autoprobe/connector/"; //$NON-NLS-1$
	/**
	 * Dotted form of kConnectorPackageName. Keep the two in step: the slashed form builds resource
	 * paths, this one builds class names.
	 */
	public static final String kConnectorDotSeparatedPackageName = "com.dorratra.introscope.autoprobe.connector."; //$NON-NLS-1$
	public static final String kConnectorClassClassName = kConnectorPackageName + "AutoProbeConnector"; //$NON-NLS-1$
	/**
	 * Resource path of the connector class inside a jar, e.g.
	 * com/dorratra/introscope/autoprobe/connector/AutoProbeConnector.class.
	 */
	public static final String kConnectorClassResource = kConnectorClassClassName + ".class"; //$NON-NLS-1$
	/**
	 * Name of the RelaxedJVMCheckMarker class used by the Connector.
	 */
	public static final String kConnectorInnerClassClassName = kConnectorDotSeparatedPackageName + "RelaxedJVMCheckMarker"; //$NON-NLS-1$
	/**
	 * Resource path of the same class as kConnectorInnerClassClassName, written with slashes and a
	 * .class suffix.
	 */
	public static final String kConnectorInnerClassClassResource = kConnectorPackageName + "RelaxedJVMCheckMarker.class"; //$NON-NLS-1$
	/**
	 * Name of the Connector's addProbes method.
	 */
	public static final String kConnectorClassMethodName = "addProbes"; //$NON-NLS-1$

	/**
	 * Name of the hidden property that disables runtime checks
	 */
	public static final String kSecretHiddenPropertyName = "disableRuntimeChecks"; //$NON-NLS-1$

	/**
	 * KAutoProbeConnectorConstants class
	 */
	public static final String kConnectorConstantsResource = kConnectorPackageName + "KAutoProbeConnectorConstants.class"; //$NON-NLS-1$

	/**
	 * AutoProbeConnectorJVMUtilities class
	 */
	public static final String kConnectorJVMUtilitiesResource = kConnectorPackageName + "AutoProbeConnectorJVMUtilities.class"; //$NON-NLS-1$

	/**
	 * AutoProbeConnectorException class
	 */
	public static final String kConnectorExceptionResource = kConnectorPackageName + "AutoProbeConnectorException.class"; //$NON-NLS-1$
	/**
	 * System property listing paths that are searched first for the runtime JAR.
	 */
	public static final String kConnectorPrependPathProperty = "com.dorratra.autoprobe.prependToJVMRuntimePath"; //$NON-NLS-1$
}
