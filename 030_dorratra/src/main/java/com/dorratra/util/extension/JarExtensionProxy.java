/*
 * Reads a jar's manifest to learn an extension's name, dependencies and type, and hands these to
 * the topological sort methods without creating any class loader. The constructor takes the name
 * from com-wily-Extension-Name. When Eclipse loading is allowed and that attribute is absent, it
 * takes the name from the bundle headers instead, parses Require-Bundle and returns early.
 * newInstance builds a JarExtension from the same target file, name and dependencies and then
 * gives it the parent class loader. Proxies compare and hash by name alone.
 */
package com.dorratra.util.extension;

import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.text.FormattedLocalizableMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Attributes;

/**
 * An <code>IExtensionProxy</code> implementation for jar file extensions.
 * 
 * This call will fail if it cannot find a Name in the jar attributes.
 */
public class JarExtensionProxy implements IExtensionProxy {

	private final ExtendedFile fTargetFile;
	private final JarURLPhysicalModule fJarModule;
	private final String fName;
	/**
	 * Not final because the Eclipse branch of the constructor assigns these and returns before the
	 * com-wily assignments below.
	 */
	private List<String> fDependencies;
	private String fType;
	private int fRank;
	

	/**
	 * Create an extension proxy for the specified jar file.
	 * 
	 * @param targetFile the jar file
	 * @param loadEclipsePluginsIfPossible whether jar files with an Eclipse bundle manifest are accepted
	 * @param feedbackChannel the channel for emiting feedback
	 * @throws InvalidExtensionException in case the extension is invalid
	 */
	public JarExtensionProxy(ExtendedFile targetFile, boolean loadEclipsePluginsIfPossible, IModuleFeedbackChannel feedbackChannel)
			throws InvalidExtensionException {
		fTargetFile = targetFile;
		// Stays null until a branch sets it; the finally block copies it into the final fName on
		// every exit, including the rethrow.
		String name = null;
		try {
			fJarModule = new JarURLPhysicalModule(fTargetFile.toURL(), feedbackChannel);
		} catch (IOException e) {
			throw new InvalidExtensionException("Invalid jar file", e, new FormattedLocalizableMessage("Extension_Invalid_Jar_File_Message", new String[] { fTargetFile.getAbsolutePath() })); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			name = getMainAttributeValueorThrow("com-wily-Extension-Name"); //$NON-NLS-1$
		} catch (InvalidExtensionException e) {
			if(loadEclipsePluginsIfPossible) {
				String bundleName = getMainAttributes().getValue("Bundle-SymbolicName"); //$NON-NLS-1$
				if(bundleName == null) {
					bundleName = getMainAttributes().getValue("Bundle-Name"); //$NON-NLS-1$
				}
				if(bundleName != null) {
					// Drops bundle directives after the first ';', e.g. "a.b;singleton:=true"
					// becomes "a.b"; a value that starts with ';' (index 0) is kept whole.
					int index = bundleName.indexOf(';');
					if(index > 0) {
						bundleName = bundleName.substring(0, index);
					}
					name = bundleName;
					String dependencies = getMainAttributes().getValue("Require-Bundle"); //$NON-NLS-1$
					if (dependencies != null) {
						fDependencies = new ArrayList<String>();
						// Splits at each comma and keeps the part before any ';', so
						// "x;bundle-version=1,y" yields "x" and "y"; tokens are not trimmed.
						StringTokenizer tokenizer = new StringTokenizer(dependencies, ","); //$NON-NLS-1$
						while (tokenizer.hasMoreElements()) {
							String dependency = tokenizer.nextToken();
							index = dependency.indexOf(';');
							if(index > 0) {
								dependency = dependency.substring(0, index);
							}
							fDependencies.add(dependency);
						}
					}else {
						fDependencies = Collections.emptyList();
					}
					fType = "Eclipse-Plugin"; //$NON-NLS-1$
					// Skips the com-wily dependency and type lookups below; fName is still set by
					// the finally block.
					return;
				}
			}
			// Reached when Eclipse loading is off or neither bundle header exists, so a jar
			// without a usable name is rejected.
			throw e;
		}finally {
			fName = name;
		}
		String commaSeparatedDependencies = getMainAttributeValue("com-wily-Extension-depends-on"); //$NON-NLS-1$
		// A missing attribute gives an empty dependency list rather than null, so the getters
		// never see null here.
		String[] deps = commaSeparatedDependencies == null ? new String[0] : StringUtils.parseAndTrimList(commaSeparatedDependencies, ","); //$NON-NLS-1$
		fDependencies = Arrays.asList(deps);
		// Read with the non-throwing lookup, so fType can be null for a com-wily jar without a
		// type attribute.
		fType = getMainAttributeValue("com-wily-Extension-Type"); //$NON-NLS-1$
	}

	/*
	 * @see IExtensionProxy#getName()
	 */
	public String IExtensionProxy_getName() {
		return fName;
	}
	
	/*
	 * @see IExtensionProxy#getDependencies()
	 */
	public String[] IExtensionProxy_getDependencies() {
		// toArray gives the caller a fresh array, so changes to it do not reach fDependencies.
		return fDependencies.toArray(new String[0]);
	}

	/*
	 * @see IExtensionProxy#getType()
	 */
	public String IExtensionProxy_getType() {
		return fType;
	}

	/*
	 * @see IExtensionProxy#newInstance(IModuleFeedbackChannel, ClassLoader)
	 */
	public IExtension IExtensionProxy_newInstance(IModuleFeedbackChannel feedback, ClassLoader parentClassLoader) throws InvalidExtensionException {
		// The parent class loader must be set right after construction, because that call builds
		// the extension's own class loader and localizer.
		JarExtension extension = new JarExtension(fName, IExtensionProxy_getDependencies(), feedback, fTargetFile);
		extension.IExtension_setParentClassLoader(parentClassLoader);
		return extension;
	}
	
	Attributes getMainAttributes() {
		return fJarModule.getManifest().getMainAttributes();
	}

	private String getMainAttributeValueorThrow(String key) throws InvalidExtensionException {
		String value = getMainAttributes().getValue(key);
		if (value == null) {
			throw new InvalidExtensionException(new FormattedLocalizableMessage(
					"Extension_Missing_Required_Manifest_Attribute_Message", new String[] { fName, fTargetFile.getAbsolutePath(), key })); //$NON-NLS-1$
		}
		return value;
	}

	String getMainAttributeValue(String key) {
		String value = getMainAttributes().getValue(key);
		// Unlike getMainAttributeValueorThrow, a missing key is not an error, and the value is
		// passed through StringUtils.trim.
		return StringUtils.trim(value);
	}

	/*
	 * @see Object#equals(Object)
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof JarExtensionProxy)) {
			return false;
		}
		JarExtensionProxy other = (JarExtensionProxy) obj;
		// Only names are compared, so two different jars that declare the same name are equal,
		// which matches hashCode below.
		return other.IExtensionProxy_getName().equals(fName);
	}

	/*
	 * @see Object#toString()
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Jar File Extension -").append(fName).append("Located at -").append(fTargetFile.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
		return sb.toString();
	}

	/*
	 * @see Object#hashCode()
	 */
	public int hashCode() {
		return fName.hashCode();
	}

	/*
	 * @see ITopologicalSortNode#getId()
	 */
	public String ITopologicalSortNode_getId() {
		return IExtensionProxy_getName();
	}

	/*
	 * @see ITopologicalSort#getDependencies()
	 */
	public String[] ITopologicalSort_getDependencies() {
		return IExtensionProxy_getDependencies();
	}

	/*
	 * @see ITopologicalSort#getRank()
	 */
	public int ITopologicalSort_getRank() {
		return fRank;
	}

	/*
	 * @see ITopologicalSort#setRank(int)
	 */
	public void ITopologicalSort_setRank(int v) {
		fRank = v;
	}

	public JarURLPhysicalModule getfJarModule() {
		return fJarModule;
	}
}
