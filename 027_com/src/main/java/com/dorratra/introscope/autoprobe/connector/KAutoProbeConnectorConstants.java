/*
 * Holds shared string constants for building the connector: candidate relative locations of a
 * JVM's runtime class archive, the class and method names involved in instrumentation, digest
 * algorithm names, fixed English error texts, manifest attribute names and values, and resource
 * names for the connector's own classes. All members are static finals. Only the array is built at
 * run time, once, when the class initializes.
 */
package com.dorratra.introscope.autoprobe.connector;

import java.io.File;

/**
 * Common constants used during the creation of the AutoProbe Connector.
 */
public final class KAutoProbeConnectorConstants
{
    /**
     * Standard system property holding the running JVM's installation directory; read by
     * getJVMDirectory when the current JVM is chosen.
     */
    public static final String kJavaHomeProperty = "java.home";

    /**
     * Sixteen relative paths, each joined with File.separator so they match the host platform; on
     * a Unix-like host the ninth becomes lib/vm.jar and the twelfth lib/rt.jar. The fourth and
     * last entries begin with .., so they reach the parent of the directory they are resolved
     * against.
     */
    public static final String[] kRuntimeRelativeFilenameOptions =
    {
        (new StringBuffer()).append("bin").append(File.separator)
                            .append("default").append(File.separator)
                            .append("jclSC160").append(File.separator)
                            .append("vm.jar").toString(),
        (new StringBuffer()).append("lib").append(File.separator)
                            .append("s390x").append(File.separator)
                            .append("default").append(File.separator)
                            .append("jclSC160").append(File.separator)
                            .append("vm.jar").toString(),
        (new StringBuffer()).append("lib").append(File.separator)
                            .append("s390x").append(File.separator)
                            .append("compressedrefs").append(File.separator)
                            .append("jclSC160").append(File.separator)
                            .append("vm.jar").toString(),
        (new StringBuffer()).append("..").append(File.separator)
                            .append("jre").append(File.separator)
                            .append("lib").append(File.separator)
                            .append("amd64").append(File.separator)
                            .append("default").append(File.separator)
                            .append("jclSC160").append(File.separator)
                            .append("vm.jar").toString(),
        (new StringBuffer()).append("jre").append(File.separator)
                            .append("lib").append(File.separator)
                            .append("amd64").append(File.separator)
                            .append("default").append(File.separator)
                            .append("jclSC160").append(File.separator)
                            .append("vm.jar").toString(),
        (new StringBuffer()).append("jre").append(File.separator)
                            .append("lib").append(File.separator)
                            .append("s390x").append(File.separator)
                            .append("default").append(File.separator)
                            .append("jclSC160").append(File.separator)
                            .append("vm.jar").toString(),
        (new StringBuffer()).append("jre").append(File.separator)
                            .append("bin").append(File.separator)
                            .append("default").append(File.separator)
                            .append("jclSC160").append(File.separator)
                            .append("vm.jar").toString(),
        (new StringBuffer()).append("jre").append(File.separator)
                            .append("bin").append(File.separator)
                            .append("j9vm").append(File.separator)
                            .append("jclSC14").append(File.separator)
                            .append("classes.zip").toString(),
        (new StringBuffer()).append("lib").append(File.separator)
                            .append("vm.jar").toString(),
        (new StringBuffer()).append("jre").append(File.separator)
                            .append("lib").append(File.separator)
                            .append("vm.jar").toString(),
        (new StringBuffer()).append("lib").append(File.separator)
                            .append("ppc64").append(File.separator)
                            .append("default").append(File.separator)
                            .append("jclSC160").append(File.separator)
                            .append("vm.jar").toString(),
        (new StringBuffer()).append("lib").append(File.separator)
                            .append("rt.jar").toString(),
        (new StringBuffer()).append("jre").append(File.separator)
                            .append("lib").append(File.separator)
                            .append("rt.jar").toString(),
        (new StringBuffer()).append("lib").append(File.separator)
                            .append("core.jar").toString(),
        (new StringBuffer()).append("jre").append(File.separator)
                            .append("lib").append(File.separator)
                            .append("core.jar").toString(),
        (new StringBuffer()).append("..").append(File.separator)
                            .append("Classes").append(File.separator)
                            .append("classes.jar").toString()
    };

    /**
     * Internal, slash-separated class name as used inside class files and archive entries, not the
     * dotted Java form.
     */
    public static final String kClassLoaderClassName = "java/lang/ClassLoader";
    /**
     * Derived from the constant above, giving the archive entry java/lang/ClassLoader.class, so
     * the two stay in step.
     */
    public static final String kClassLoaderResource = kClassLoaderClassName + ".class";

    /**
     * Six algorithm names held in one space-separated string, which the error message below embeds
     * whole.
     */
    public static final String kMessageDigestAlgorithms = "MD5 SHA-1 SHA-256 SHA-384 SHA-512 MD2";

    /*
     * error message constants
     */
    public static final String kCannotFindRuntimeJarErrorMessage =
        "Unable to locate the Java runtime classes to build the connector.";

    /**
     * Like its neighbours, this is a fixed English text rather than a localization key. The texts
     * name separate failure points when reading the runtime archive: its manifest, the manifest's
     * entries, the Created-By entry and the ClassLoader class file.
     */
    public static final String kCannotFindRuntimeJarManifestErrorMessage =
        "Unable to locate manifest for the Java runtime classes.";

    public static final String kCannotFindRuntimeJarManifestEntriesErrorMessage =
        "Unable to locate manifest entries for the Java runtime classes.";

    /**
     * Refers to the same attribute as kCreatedByAttributeName below.
     */
    public static final String kCannotFindRuntimeJarCreatedByManifestEntryErrorMessage =
        "Unable to locate 'Created-By' manifest entry for the Java runtime classes.";

    public static final String kCannotFindClassLoaderEntryErrorMessage =
        "Unable to locate the java.lang.ClassLoader classfile.";

    /**
     * Built by concatenation, so the text always lists all six algorithms, whichever ones are
     * actually unsupported.
     */
    public static final String kMessageDigestAlgorithmNotSupportedErrorMessage =
        "The following message digest algorithms are not supported: " + kMessageDigestAlgorithms;

    /*
     * Connector constants
     */
    public static final String kConnectorDefaultFilename = "AutoProbeConnector.jar";

    /*
     * manifest constants
     */
    public static final String kManifestVersionAttributeName = "Manifest-Version";
    /**
     * Name and value constants pair up: kManifestVersionAttributeName with this value, and
     * likewise the Created-By and name attribute pairs below.
     */
    public static final String kManifestVersionAttributeValue = "1.0";
    public static final String kCreatedByAttributeName = "Created-By";
    public static final String kCreatedByAttributeValue = "Example Vendor Corp";
    public static final String kComWilyNameAttributeName = "com-wily-Name";
    public static final String kComWilyNameAttributeValue = "Introscope AutoProbe Connector";
    /**
     * The release, build and JVM identity attributes have names only; no values for them are fixed
     * here.
     */
    public static final String kComWilyReleaseAttributeName = "com-wily-Release";
    public static final String kComWilyBuildAttributeName = "com-wily-Build";
    public static final String kComWilyConnectorJVMIdentityAttributeName = "com-wily-Connector-JVM-Identity";

    /*
     * Classfile constants
     */

    // instrumentation method
    public static final String kDefineClassMethodName = "defineClass";
    /**
     * JVM method descriptor for parameters String, byte[], int, int and ProtectionDomain returning
     * Class, which singles out the five-argument defineClass overload among ClassLoader's others.
     */
    public static final String kDefineClassMethodDescriptor =
        "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;";

    // connector class and method
    public static final String kConnectorPackageName = "com/dorratra/introscope/autoprobe/connector/";
    /**
     * Same package in dotted form: the slash form above serves resource paths and internal names,
     * while this one serves binary class names such as kConnectorInnerClassClassName.
     */
    public static final String kConnectorDotSeparatedPackageName = "com.dorratra.introscope.autoprobe.connector.";
    public static final String kConnectorClassClassName = kConnectorPackageName + "AutoProbeConnector";
    public static final String kConnectorClassResource = kConnectorClassClassName + ".class";
    /**
     * The class name uses dots, matching lookup by binary name, while its resource on the next
     * line uses slashes to match an archive entry path.
     */
    public static final String kConnectorInnerClassClassName = kConnectorDotSeparatedPackageName + "RelaxedJVMCheckMarker";
    public static final String kConnectorInnerClassClassResource = kConnectorPackageName + "RelaxedJVMCheckMarker.class";
    public static final String kConnectorClassMethodName = "addProbes";
    /**
     * A bare property name with no package prefix, unlike kConnectorPrependPathProperty.
     */
    public static final String kSecretHiddenPropertyName = "disableRuntimeChecks";

    // connector-related files
    public static final String kConnectorConstantsResource = kConnectorPackageName + "KAutoProbeConnectorConstants.class";
    /**
     * Like its neighbours, it is built on the slash-form package path and ends in .class, naming a
     * class file as it appears in an archive.
     */
    public static final String kConnectorJVMUtilitiesResource = kConnectorPackageName + "AutoProbeConnectorJVMUtilities.class";
    public static final String kConnectorExceptionResource = kConnectorPackageName + "AutoProbeConnectorException.class";

    // system property naming a path to prepend to the JVM runtime path
    public static final String kConnectorPrependPathProperty = "com.dorratra.autoprobe.prependToJVMRuntimePath";
}
