package com.dorratra.introscope.autoprobe.connector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Static helpers for locating, identifying and checksumming a JVM runtime archive. The class is
 * never instantiated.
 */
public final class AutoProbeConnectorJVMUtilities {
	/**
	 * Path of manifest.
	 */
	public static final String MANIFEST_PATH = "META-INF/MANIFEST.MF"; //$NON-NLS-1$

	private AutoProbeConnectorJVMUtilities() {
		// disable instantiation from outside
	}

	/**
	 * Get paths (absolute) to prepend to JVM paths.
	 * 
	 * @return the array of path Strings, or <code>null</code> if none are configured.
	 */
	private static String[] getPrependPaths() {
		// Returns null rather than an empty array when the property is unset or holds only
		// separators, so callers must check for null.
		String[] result = null;
		String prependProp = System.getProperty(KAutoProbeConnectorConstants.kConnectorPrependPathProperty);
		if (prependProp != null) {
			// Splits on the platform path separator, e.g. a:b on Unix gives two entries. Empty
			// entries between separators are dropped.
			StringTokenizer st = new StringTokenizer(prependProp, File.pathSeparator);
			int nTokens = st.countTokens();
			if (nTokens > 0) {
				result = new String[nTokens];
				int index = 0;
				while (st.hasMoreTokens()) {
					result[index++] = st.nextToken();
				}
			}
		}
		return result;
	}

	/**
	 * Try and locate the runtime jar for the given JVM directory. Will also load the classloader and verify it as a side effect.
	 * 
	 * @param jvmDirectory
	 *            the directory of the JVM used to build the Connector
	 * @return ZipFile the successfully found jar
	 * @throws AutoProbeConnectorException
	 *             if the runtime jar could not be found
	 * @throws IOException
	 *             if a runtime file could not be read
	 */
	public static final ZipFile findRuntimeJar(File jvmDirectory) throws AutoProbeConnectorException, IOException {

		// search the prepended paths first for the runtime JAR
		String[] prependPaths = getPrependPaths();
		// Prepend paths are tried before any location under the JVM directory, and the first
		// usable archive wins.
		if (prependPaths != null) {
			for (int i = 0; i < prependPaths.length; i++) {
				// find the runtime JAR in the prepend path
				File runtimeFile = new File(prependPaths[i]);
				if (runtimeFile.exists()) {
					// An existing entry that is neither .jar nor .zip ends the whole search with
					// an exception instead of trying the next candidate.
					ZipFile result = null;

					// it is a jar
					if (isJarFile(runtimeFile)) {
						result = new JarFile(runtimeFile);
					}

					// it is a zip
					else if (isZipFile(runtimeFile)) {
						result = new ZipFile(runtimeFile);
					}

					// we have a problem!!!
					else {
						// our search was fruitless!!!
						throw new AutoProbeConnectorException(KAutoProbeConnectorConstants.kCannotFindRuntimeJarErrorMessage);
					}

					// test to see if the class is bad...we don't want to
					// collect bad jars
					try {
						// An archive without the ClassLoader class file, or one that fails to
						// read, is printed and the next candidate is tried.
						loadClassLoader(result);
						return result;
					}

					// the class loader was not able to be loaded
					catch (AutoProbeConnectorException e) {
						e.printStackTrace();
						continue;
					}

					catch (Exception e) {
						e.printStackTrace();
						continue;
					}

				}
			}
		}

		// go through each option of where the runtimejar could exist
		for (int i = 0; i < KAutoProbeConnectorConstants.kRuntimeRelativeFilenameOptions.length; ++i) {
			// the file relative to the jvm that may exist
			File runtimeFile = new File(jvmDirectory, KAutoProbeConnectorConstants.kRuntimeRelativeFilenameOptions[i]);

			// skip options that do not exist
			if (!runtimeFile.exists()) {
				continue;
			}

			// Candidates are tried in the array's order, so earlier layouts take precedence when
			// several exist.
			ZipFile result = null;

			// it is a jar
			if (isJarFile(runtimeFile)) {
				result = new JarFile(runtimeFile);
			}

			// it is a zip
			else if (isZipFile(runtimeFile)) {
				result = new ZipFile(runtimeFile);
			}

			// we have a problem!!!
			else {
				// our search was fruitless!!!
				throw new AutoProbeConnectorException(KAutoProbeConnectorConstants.kCannotFindRuntimeJarErrorMessage);
			}

			// test to see if the class is bad...we don't want to collect bad jars
			try {
				loadClassLoader(result);
				return result;
			}

			// the class loader was not able to be loaded
			catch (AutoProbeConnectorException e) {
				e.printStackTrace();
				continue;
			}

			catch (Exception e) {
				e.printStackTrace();
				continue;
			}

		}

		// our search was fruitless!!!
		throw new AutoProbeConnectorException(KAutoProbeConnectorConstants.kCannotFindRuntimeJarErrorMessage);
	}

	/**
	 * Is the file a zip file
	 * 
	 * @param file
	 * @return true if the path ends in .zip or .ZIP
	 * @throws IOException
	 */
	private static boolean isZipFile(File file) throws IOException {
		if (file != null) {
			// The canonical path is used, so a symbolic link is judged by the name of its target.
			// Only .zip or .ZIP match; .Zip does not.
			String path = file.getCanonicalPath();

			if (path != null) {
				path = path.trim();

				// if the path ends in .zip or .ZIP then we have a ZIP
				if (path.endsWith(".zip") || path.endsWith(".ZIP")) //$NON-NLS-1$ $NON-NLS-2$
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Is the file a jar file?
	 * 
	 * @param file
	 * @return true if the path ends in .jar or .JAR
	 * @throws IOException
	 */
	private static boolean isJarFile(File file) throws IOException {
		if (file != null) {
			// Same rule as isZipFile: only .jar or .JAR, judged on the canonical path.
			String path = file.getCanonicalPath();

			if (path != null) {
				path = path.trim();

				// if the path is a jar or a JAR then we have a JAR
				if (path.endsWith(".jar") || path.endsWith(".JAR")) //$NON-NLS-1$ $NON-NLS-2$
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * With the runtime jar located; identify the JVM. Zips without a manifest are identified as IBM_J9_Hybrid. Otherwise the identity is the 'Created-By' manifest entry.
	 * 
	 * @param runtimeZip
	 *            the jar to identify
	 * @return the identity of the given JVM to be used to identify connectors for auditing purposes
	 * @throws AutoProbeConnectorException
	 * @throws IOException
	 *             the jar could not be read
	 */
	public static String loadJVMIdentity(ZipFile runtimeZip) throws AutoProbeConnectorException, IOException {

		// This default also stays in place for a JarFile that has no manifest.
		String identity = "IBM_J9_Hybrid"; //$NON-NLS-1$

		// check to see if the given runtime zip is a jar and get the identity
		// from the manifest if so
		if (runtimeZip instanceof JarFile) {
			JarFile runtimeJar = (JarFile) runtimeZip;
			Manifest manifest = runtimeJar.getManifest();
			if (manifest != null) {
				// A manifest without Created-By yields the not-provided text, not the default
				// identity.
				identity = getMainAttributeFromManifest(manifest, KAutoProbeConnectorConstants.kCreatedByAttributeName);
			}
		}

		// the runtime is a zip
		else {
			Manifest manifest = getManifestFromZIP(runtimeZip);
			if (manifest == null) {
				identity = "IBM_J9_Hybrid"; //$NON-NLS-1$
			} else {
				identity = getMainAttributeFromManifest(manifest, KAutoProbeConnectorConstants.kCreatedByAttributeName);
			}
		}

		return identity;
	}

	/**
	 * Get a main attribute value from a manifest.
	 * 
	 * @param manifest
	 * @param attributeName
	 * @return the value, or "NOT PROVIDED IN THE JVM RUNTIME JAR" if it is missing or empty
	 * @throws AutoProbeConnectorException
	 */
	public static String getMainAttributeFromManifest(Manifest manifest, String attributeName) throws AutoProbeConnectorException {
		// A null manifest, missing main attributes or an empty value all give this same text, so
		// callers never get null.
		String identity = "NOT PROVIDED IN THE JVM RUNTIME JAR"; //$NON-NLS-1$

		if (manifest == null) {
			return identity;
		}

		// start in the main section
		Attributes attributes = manifest.getMainAttributes();
		if (attributes == null) {
			return identity;
		}

		// look up the attribute
		identity = attributes.getValue(attributeName);
		if (identity == null || identity.length() == 0) {
			identity = "NOT PROVIDED IN THE JVM RUNTIME JAR"; //$NON-NLS-1$
		}

		return identity;
	}

	/**
	 * @param zipFile
	 * @return the manifest of the zip, or <code>null</code> if there is none
	 * @throws IOException
	 */
	public static Manifest getManifestFromZIP(ZipFile zipFile) throws IOException {
		Manifest manifest = null;

		if (zipFile != null) {
			ZipEntry zipEntry = zipFile.getEntry(AutoProbeConnectorJVMUtilities.MANIFEST_PATH);
			if (zipEntry != null) {
				manifest = new Manifest(zipFile.getInputStream(zipEntry));
			}
		}
		return manifest;
	}

	/**
	 * Load a classloader from the runtime jar
	 * 
	 * @param runtimeJar
	 * @return a stream over the ClassLoader classfile
	 * @throws IOException
	 * @throws AutoProbeConnectorException
	 */
	public static InputStream loadClassLoader(ZipFile runtimeJar) throws AutoProbeConnectorException, IOException {
		// Zip entry names always use / separators, so this is java/lang/ClassLoader.class on every
		// platform.
		ZipEntry entry = runtimeJar.getEntry(KAutoProbeConnectorConstants.kClassLoaderResource);

		if (entry == null) {
			throw new AutoProbeConnectorException(KAutoProbeConnectorConstants.kCannotFindClassLoaderEntryErrorMessage);
		}

		// The caller owns the returned stream and must close it.
		return runtimeJar.getInputStream(entry);
	}

	/**
	 * Get a numeric checksum of the runtime captured only from the ClassLoader.
	 * 
	 * @param runtimeJar
	 * @return a checksum of the given runtime jar
	 * @throws IOException
	 *             if the runtime could not be opened
	 * @throws AutoProbeConnectorException
	 *             if the ClassLoader entry could not be found
	 */
	public static long generateCheckSum(ZipFile runtimeJar) throws AutoProbeConnectorException, IOException {
		long result;
		// Only the ClassLoader class file is hashed, so runtimes that differ elsewhere get the
		// same checksum.
		InputStream classLoader = loadClassLoader(runtimeJar);

		try {
			CRC32 crc = new CRC32();
			result = computeCheckSum(crc, classLoader);
		} finally {
			// The stream is closed even when reading fails.
			classLoader.close();
		}

		return result;
	}

	/**
	 * 
	 * @param crc
	 *            to update
	 * @param input
	 *            to compute from
	 * @return the CRC checksum of the given stream
	 * @throws IOException
	 */
	private static long computeCheckSum(CRC32 crc, InputStream input) throws IOException {
		byte temp[] = new byte[1024];
		int size;
		// A read into a non-empty buffer returns at least one byte or -1, so the loop ends only at
		// end of stream.
		while ((size = input.read(temp)) > 0)
			crc.update(temp, 0, size);
		// A CRC32 value fits in 32 bits, so the result lies between 0 and 4294967295.
		return crc.getValue();
	}
}
