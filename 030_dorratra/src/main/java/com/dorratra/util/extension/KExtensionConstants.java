/*
 * Holds the manifest attribute names, attribute values, separators and URL fragments the extension
 * code uses to read jars, plus shared empty arrays and a helper that builds per-plugin attribute
 * key prefixes.
 */
package com.dorratra.util.extension;

public class KExtensionConstants
{
	public static final String kCustomClassloaderSystemProperty = "com.dorratra.extension.classloader";
	public static final int kCurrentVersion = 1;

	public static final IExtension[] kZeroLengthExtensionArray = new IExtension[0];
	public static final IPlugin[] kZeroLengthPluginArray = new IPlugin[0];

	public static final String kExtensionNameKey = "com-wily-Extension-Name";
	public static final String kExtensionEclipseBundleSymbolicNameKey = "Bundle-SymbolicName";
	public static final String kExtensionEclipseBundleNameKey = "Bundle-Name";
	public static final String kExtensionLocationKey = "com-wily-Extension-Location";
	public static final String kExtensionTypeKey = "com-wily-Extension-Type";
	public static final String kExtensionClassloaderKey = "com-wily-Extension-Classloader-Key";
	public static final String kExtensionDependsKey = "com-wily-Extension-depends-on";
	public static final String kExtensionVersionKey = "com-wily-Extension-Version";
	public static final String kExtensionLocalizedResourceListKey = "com-wily-Extension-Localized-Resource-List";
	public static final String kExtensionClassLoader ="com-wily-Extension-ClassLoader";
	public static final String kExtensionPluginsListKey = "com-wily-Extension-Plugins-List";
	public static final String kExtensionAssemblyContainer = "com-wily-Extension-Assembly-Container";
	
	/**
	 * Per-plugin keys are this prefix, the plugin's label, a dash and one of the suffixes below;
	 * label Foo gives com-wily-Extension-Plugin-Foo-Name.
	 */
	public static final String kPluginKeyPrefix = "com-wily-Extension-Plugin-";
	public static final String kPluginNameKeySuffix = "Name";
	public static final String kPluginTypeKeySuffix = "Type";
	public static final String kPluginVersionKeySuffix = "Version";
	public static final String kPluginEntryPointClassKeySuffix = "Entry-Point-Class";
	
	public static final String kManifestBundleClassPathKey = "Bundle-ClassPath";
	/**
	 * JarURLPhysicalModule splits its value on kClassPathSeparator, a single space.
	 */
	public static final String kManifestClassPathKey = "Class-Path";
	public static final String kExtensionClassSeparator = ",";
	public static final String kClassPathSeparator = " ";
	public static final String kManifestSetKeyValueSeparator = "=";

	/**
	 * Matched case-sensitively as a file-name suffix, so a name ending in .JAR does not qualify.
	 */
	public static final String kJarExtensionName = ".jar";
	/**
	 * getJarURLString adds this header and the tail when missing, turning file:/x/a.jar into
	 * jar:file:/x/a.jar!/.
	 */
	public static final String kJarURLHeaderString = "jar:";
	public static final String kJarURLTailString = "!/";
	/**
	 * Compared with entry names ignoring case when a connection reports no manifest.
	 */
	public static final String kJarManifestPath = "META-INF/MANIFEST.MF";

	// extension debug constants
	public static final String kNameAttribute = "com-wily-Name";
	public static final String kReleaseAttribute = "com-wily-Release";
	public static final String kBuildAttribute = "com-wily-Build";
	public static final String kUnknownName = "<Unknown Name>";
	public static final String kUnknownRelease = "<Unknown Release>";
	public static final String kUnknownBuild = "<Unknown Build>";
	
	
	public static final String kAspectJar = "com-wily-Extension-AspectJar";
	
	// values of extension attributes
	public static final String kExtensionUseEagerClassLoader = "Eager";
	public static final String kExtensionUseChildFirstClassLoader = "ChildFirst";
	public static final String kEclisePluginExtensionType = "Eclipse-Plugin";
	
	public static final String kJavaVersionCompatibilityKey = "Java-Version-Compatibility";
	public static final String kJavaVersionCompatibilityShortKey = "Java-Version";

	/**
	 * Returns kPluginKeyPrefix, the plugin's label and a trailing dash; Plugin calls it during
	 * construction, so the label must already be set then.
	 */
	public static String buildPluginAttributeKeyPrefix(IPlugin plugin)
	{
		return new StringBuffer()
			.append(KExtensionConstants.kPluginKeyPrefix)
			.append(plugin.IPlugin_getLabel()).append('-')
			.toString();
	}



}
