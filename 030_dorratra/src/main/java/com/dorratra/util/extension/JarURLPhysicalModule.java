/*
 * Wraps a jar reachable by any URL as a jar: URL, loads its manifest, and turns the manifest's
 * space-separated Class-Path entries into jar URLs that passed a connection probe. The constructor
 * fixes the order: it normalises the URL and derives the parent directory string. It then opens
 * the connection, which also keeps the JarFile for getJarFile and close, resolves Class-Path
 * against that parent and the original protocol, and prepends the jar's own URL. Entries are tried
 * as full URLs, as slash-ended directories whose jars are listed from disk, as absolute paths, or
 * relative to the parent, possibly through the ExtensionBroker resolver. getBundleClassLoaders
 * separately merges the nested jars named by Bundle-ClassPath into one in-memory loader.
 */
package com.dorratra.util.extension;

import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.wilyassert.Assertion;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Represents a jar file having an arbitrary url, and computing its classpath based on the class-path
 * in the manifest of the given JarURL.
 *
 */
public final class JarURLPhysicalModule {

    /**
     * Shared empty array, returned as-is when the manifest has no Class-Path and otherwise passed
     * to toArray only for its element type, so a non-empty list gets a new array.
     */
    private static final URL[] kZeroLengthURLArray = new URL[0];
    public static final String FILE_SEPARATOR = "/"; //$NON-NLS-1$
    public static final String FILE_PREFIX = "file:"; //$NON-NLS-1$

    private final URL fTargetURL;
    /**
     * Parent directory of the jar, still carrying the jar: prefix; for file:/opt/ext/a.jar it is
     * jar:file:/opt/ext.
     */
    private final String fParent;
	/**
	 * Protocol of the URL as passed in, before the jar: wrapping, used to rebuild absolute
	 * Class-Path entries; for file:/opt/ext/a.jar it is file.
	 */
	private final String fProtocol;
    private final Manifest fManifest;
    private final URL[] fClassPath;
    private final URL[] fClassPathIncludingSelf;
    /**
     * Not final because findManifest assigns it while opening the connection; close relies on the
     * constructor having set it.
     */
    private JarFile fJarFile;

    /**
     * @param url
     * @param feedback the feedback channel to report any errors to
     * @throws java.io.IOException
     * @throws java.net.MalformedURLException if the given URL cannot be converted into a jar file
     */
    JarURLPhysicalModule(final URL url,
			final IModuleFeedbackChannel feedback)
        throws IOException, MalformedURLException  {

        //
        // we assume here that this is a jar file.
        //
        fProtocol = url.getProtocol();
        // Each step reads fields set by the ones before it: the parent needs the normalised URL,
        // the class path needs the manifest, parent and protocol, and the self-inclusive path
        // needs the class path.
        fTargetURL = getJarURL(url);
        fParent = getParentURLString(fTargetURL.toString());
        fManifest = findManifest();
        fClassPath = computeClassPath(feedback);
        fClassPathIncludingSelf = computeClassPathWithSelf();
    }
    
    final URL[] getClassPath() {
        return fClassPath;
    }

    final URL[] getClassPathIncludingSelf() {
        return fClassPathIncludingSelf;
    }

    final URL getURL() {
        return fTargetURL;
    }
    

    /**
     * Reads the comma-separated Bundle-ClassPath of the given jar and loads each entry that ends
     * in .jar after trimming from inside that jar into one InMemoryJarFile; the first entry
     * creates it and later ones are appended. An entry failing with IOException or
     * ClassNotFoundException is reported and skipped while the rest still load. If the attribute
     * is empty or nothing loaded, the parent loader itself is returned, otherwise a new
     * InMemoryJarClassLoader over the merged file with that parent.
     */
    static ClassLoader getBundleClassLoaders( IModuleFeedbackChannel feedback, ClassLoader parentClassLoader, IJarFile jarFile)
    {
        final String classPathString = jarFile.getMainAttributes().getValue("Bundle-ClassPath"); //$NON-NLS-1$
        if( !StringUtils.isEmpty( classPathString))
        {
            InMemoryJarFile memFile = null;

            // Example: "lib/a.jar, classes/, lib/b.jar" loads lib/a.jar and lib/b.jar; classes/ is
            // passed over because only .jar names are read.
            final StringTokenizer tokenizer = new StringTokenizer( classPathString, ","); //$NON-NLS-1$
            while( tokenizer.hasMoreTokens())
            {
                final String classpath = tokenizer.nextToken().trim();
                if( classpath.endsWith( ".jar")) //$NON-NLS-1$
                {
                    JarInputStream jarStream = null;
                    try
                    {
                        jarStream = new JarInputStream( jarFile.getInputStream( classpath));
                        if( memFile == null) {
                            memFile = new InMemoryJarFile(jarStream);
                        } else {
                            memFile.appendJarFile( jarStream);
                        }
                    }
                    catch( IOException ioe)
                    {
                    	feedback.error(ioe.toString());
                        feedback.verbose( ioe);
                    }
                    catch( ClassNotFoundException cnfe)
                    {
                    	feedback.error(cnfe.toString());
                        feedback.verbose( cnfe);
                    }
                    finally
                    {
                        // Runs whether loading succeeded or not; a close failure is reported but
                        // does not stop the remaining entries.
                        if( jarStream != null)
                        {
                            try
                            {
                                jarStream.close();
                            }
                            catch( IOException e)
                            {
                            	feedback.error(e.toString());
                                feedback.debug(e);
                            }
                        }
                    }
                }
            }
            if( memFile != null)
            {
                return new InMemoryJarClassLoader( parentClassLoader, memFile);
            }
            else
            {
                return parentClassLoader;
            }
        }
        else
        {
            return parentClassLoader;
        }
    }
    @Override
    public String toString() {
        return getURL().toString();
    }
    
    public JarFile getJarFile() {
    	return fJarFile;
    }

    /**
     * Falls back to scanning the jar's entries when the connection reports no manifest and throws
     * IOException if neither finds one, so a constructed module always holds a manifest.
     */
    private Manifest findManifest() throws IOException {
        final JarURLConnection conn = (JarURLConnection) fTargetURL.openConnection();
        conn.connect();
        // Stored before any manifest lookup, so getJarFile and close see the JarFile this
        // connection opened.
        fJarFile = conn.getJarFile();
        Manifest manifest = conn.getManifest();
        if ( manifest == null ) {
        	manifest = getManifestFromJarFile(conn.getJarFile());
        	if ( manifest == null ) {
        		throw new IOException("manifest not found"); //$NON-NLS-1$
        	}
        }
        Assertion.wilyAssert(manifest != null);
        return manifest;
    }

    public Manifest getManifest() {
        Assertion.wilyAssert(fManifest != null);
        return fManifest;
    }

    /**
     * With no Class-Path attribute the result is the shared empty array; otherwise the value is
     * split on spaces, each token trimmed, and the tokens resolved by
     * getStringClassPathElementsAsURLCollection.
     */
    private URL[] computeClassPath( IModuleFeedbackChannel feedbackChannel) throws MalformedURLException {

    	Manifest manifest = getManifest();
        Attributes mainAttributes = manifest.getMainAttributes();
        final String classPathString = mainAttributes.getValue( KExtensionConstants.kManifestClassPathKey);
        URL[] result;
        if (classPathString == null) {
            result = kZeroLengthURLArray;
        }
        else {
        	Collection urlBag = getStringClassPathElementsAsURLCollection( getStringTokensAsArray(classPathString, KExtensionConstants.kClassPathSeparator), fParent, fProtocol, feedbackChannel);
        	result = (URL[])urlBag.toArray(kZeroLengthURLArray);
        }
    	return result;
    }

    /**
     * Puts the jar's own URL first, followed by the Class-Path URLs in manifest order; for self
     * plus [b.jar] the result is [self, b.jar].
     */
    private URL[] computeClassPathWithSelf() {
    	
    	List completeList = new ArrayList();
    	completeList.add(getURL());
    	
    	List deepList = Arrays.asList(getClassPath());
    	
    	completeList.addAll(deepList);
    	return (URL[])completeList.toArray(kZeroLengthURLArray);
    }

    /**
     * Resolves each Class-Path token in order and keeps only URLs that survive a connection probe;
     * jars found through a directory entry are inserted at that entry's position.
     */
    private final static Collection getStringClassPathElementsAsURLCollection(final String[] paths, final String parent, final String protocol, IModuleFeedbackChannel feedback)
            throws MalformedURLException {
        ArrayList list = new ArrayList();
        int y = paths.length;
        for (int x = 0; x < y; x ++) {
            String path = paths[x];
        	URL url = null;
        	try {
        		// A token that is already a full URL, such as file:/opt/lib/b.jar, becomes
        		// jar:file:/opt/lib/b.jar!/ here; tokens the URL constructor rejects go to the
        		// catch below.
        		url = new URL(getJarURLString(path));
        	} catch (MalformedURLException e) {
                // Directory entries skip the probe further down because addURL probes each jar it
                // finds.
                if (path.endsWith(FILE_SEPARATOR)) {
                    directoryBasedUrl(parent, list, path, feedback);
                    continue;
                }
        		// Absolute paths are rebuilt with the module's original protocol and a single
        		// leading slash: with protocol file, /opt/lib/b.jar becomes
        		// jar:file:/opt/lib/b.jar!/.
        		if (ExtendedFile.isAbsolutePath(path))
        			url = new URL(getJarURLString(protocol + ':' + (path.startsWith(FILE_SEPARATOR) ? "" : FILE_SEPARATOR) + path)); //$NON-NLS-1$
        		else
                	if (ExtensionBroker.getExtensionClassPathResolver() != null)
                	{
        	        	// A registered resolver alone decides relative entries; without one the
        	        	// entry is appended to the parent, so lib/b.jar under jar:file:/opt/ext
        	        	// becomes jar:file:/opt/ext/lib/b.jar!/, the jar: prefix being already
        	        	// present.
        	        	url = ExtensionBroker.getExtensionClassPathResolver().resolveClassPathJarEntry(path, parent, protocol);
                	}
        			else
        				url = new URL(getJarURLString(parent + FILE_SEPARATOR+ path));
        		
        	}
        	
        	// check if the url exists; entries that cannot be reached are skipped
        	try {
        		// Only an IOException from this probe keeps the URL out of the list; the content
        		// type is discarded and nothing is reported.
        		url.openConnection().getContentType();
            	list.add(url);
        	}
        	catch (IOException e) {
        		// connection check failed, jar doesn't exist
        	}
        }

        return list;
    }

    /**
     * Acts only on parents containing file:, taking the text after its last occurrence as a local
     * path; for parent jar:file:/opt/ext and entry lib/ it lists /opt/ext/lib/ and hands each
     * non-directory file ending in .jar to addURL.
     */
    private static void directoryBasedUrl(final String parent, ArrayList list, String path, IModuleFeedbackChannel feedback)
        throws MalformedURLException {
        if (parent.contains(FILE_PREFIX)) {
            String parentFilePath = parent.substring(parent.lastIndexOf(FILE_PREFIX) + FILE_PREFIX.length());
            String filePath = parentFilePath + FILE_SEPARATOR + path;
            ExtendedFile extendedFile = new ExtendedFile(filePath);
            if (extendedFile.exists()) {
                File[] files = extendedFile.getFile().listFiles();
                for (File f : files) {
                    if (!f.isDirectory() && f.getName().endsWith(KExtensionConstants.kJarExtensionName)) {
                        addURL(list, path, feedback, parentFilePath, f);
                    }
                }
            }
        }
    }

    /**
     * Builds file: plus parent path, a slash, the entry and the file name, giving
     * jar:file:/opt/ext/lib/b.jar!/, and adds it only if the connection probe succeeds; feedback
     * may be null, which makes a failed probe silent.
     */
    private static void addURL(ArrayList list, String path, IModuleFeedbackChannel feedback, String parentFilePath, File f)
        throws MalformedURLException {
        URL url = new URL(getJarURLString(FILE_PREFIX + parentFilePath + '/' + path + f.getName()));
        //same as in getStringClassPathElementsAsURLCollection: check if the url exists
        try {
            url.openConnection().getContentType();
            list.add(url);
        }
        catch (IOException e) {
            if (feedback != null) {
            	feedback.verbose("Could not find jar file " + url.toString() + " on disk, it will not be added to the classpath"); //$NON-NLS-1$//$NON-NLS-2$
            }
        }
    }

    /**
     * Returns a Manifest read from the first entry whose name equals META-INF/MANIFEST.MF ignoring
     * case, or null when no entry matches.
     */
    private static final Manifest getManifestFromJarFile(JarFile jar) throws IOException {
        Enumeration e = jar.entries();
        JarEntry entry = null;
        while (e.hasMoreElements()) {
            entry = (JarEntry) e.nextElement();
            if (entry.getName().equalsIgnoreCase(KExtensionConstants.kJarManifestPath))
                return new Manifest(jar.getInputStream(entry));

        }
        return null;
    }

    /**
     * Cuts at the last '!' and then at the last '/' before it: jar:file:/opt/ext/a.jar!/ gives
     * jar:file:/opt/ext. Without a '!' or without a '/' before it, substring receives -1 and
     * throws StringIndexOutOfBoundsException.
     */
    public final static String getParentURLString(String url) {
        url = url.substring(0, url.lastIndexOf('!'));
        url = url.substring(0, url.lastIndexOf('/'));
        return url;
    }

    public final static URL getJarURL(URL url) throws MalformedURLException {
        return new URL(getJarURLString(url.toString()));
    }

    /**
     * Adds the jar: prefix when missing and the !/ tail when the string has no '!' anywhere:
     * file:/x/a.jar becomes jar:file:/x/a.jar!/, while a string already holding '!' keeps its own
     * entry path.
     */
    public final static String getJarURLString(String urlString) {
        if (!urlString.startsWith(KExtensionConstants.kJarURLHeaderString))
            urlString = KExtensionConstants.kJarURLHeaderString + urlString;
    
        if (urlString.indexOf('!') == -1)
            urlString += KExtensionConstants.kJarURLTailString;
        return urlString;
    }

    /**
     * StringTokenizer drops empty tokens, so repeated spaces in Class-Path produce no empty
     * entries.
     */
    private final static String[] getStringTokensAsArray(final String list, final String token) {
        final StringTokenizer strTok;
        strTok = new StringTokenizer(list, token);
        final String[] array = new String[strTok.countTokens()];
        for (int x = 0; x < array.length; x ++)
            array[x] = strTok.nextToken().trim();
        return array;
    }
    
    /**
     * Closes the underlying jar file.
     * @throws IOException 
     */
    public void close() throws IOException {
    	
    	fJarFile.close();
    }
}
