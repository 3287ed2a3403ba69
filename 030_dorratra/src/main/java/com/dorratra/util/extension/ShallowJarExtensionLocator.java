/*
 * Scans one directory, without descending, for files named *.jar and wraps each in a
 * JarExtensionProxy, returning the proxies that built successfully. A failing jar is reported to
 * the module feedback channel and skipped, so the scan goes on. When a validation channel is
 * supplied, each accepted jar also gets an info line with its path and its name, release and build
 * attributes, and each rejected jar gets an error. The shorter constructors default to not loading
 * Eclipse plugins and to no validation channel.
 */
package com.dorratra.util.extension;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.IValidationFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * The task of this locator is small. Locate all jar files directly inside a certain directory
 * and wrap each one that is a valid extension in a proxy.
 */
public final class ShallowJarExtensionLocator implements IExtensionLocator {

	private final IModuleFeedbackChannel fFeedback;
	private final ExtendedFile fDirectory;
	private final boolean fLoadEclipsePlugins;
	/**
	 * May be null; both log helpers check it before use.
	 */
	private final IValidationFeedbackChannel fValidationFeedback;

	public ShallowJarExtensionLocator(final IModuleFeedbackChannel feedback,
			 final IStringLocalizer localizer,
			 final ExtendedFile directoryWithJars) {
		this(feedback, localizer, directoryWithJars, false);
	}

	public ShallowJarExtensionLocator(final IModuleFeedbackChannel feedback,
			 final IStringLocalizer localizer,
			 final ExtendedFile directoryWithJars,
			 final boolean loadEclipsePluginsAsExtensions) {
		this(feedback, localizer, directoryWithJars, loadEclipsePluginsAsExtensions, null);
	}

	public ShallowJarExtensionLocator(final IModuleFeedbackChannel feedback,
			 final IStringLocalizer localizer,
			 final ExtendedFile directoryWithJars,
			 final boolean loadEclipsePluginsAsExtensions,
			 final IValidationFeedbackChannel validationFeedback) {
		
		Assertion.wilyAssert(false);
		Assertion.wilyAssert(false);
		Assertion.wilyAssert(false);

		fFeedback = feedback;
		fDirectory = directoryWithJars;
		fLoadEclipsePlugins = loadEclipsePluginsAsExtensions;
		fValidationFeedback = validationFeedback;

    }

	/**
	 * Log a message in the info channel of the validation feedback channel
	 * @param message
	 */
	private void logInfoValidationFeedback(String message) {
		if (fValidationFeedback != null) {
			fValidationFeedback.info(message);
		}
	}
	
	/**
	 * Log a message in the error channel of the validation feedback channel
	 * @param message
	 */
	private void logErrorValidationFeedback(String message, Throwable cause) {
		if (fValidationFeedback != null) {
			fValidationFeedback.error(message, cause);
		}
	}

	private final IModuleFeedbackChannel getFeedback() {
		return fFeedback;
	}

	public IExtensionProxy[] IExtensionLocator_locateExtensionProxies() {

		List extensionProxies = new ArrayList();
		// A null listing yields an empty result rather than an exception.
		final File[] jars = fDirectory.listFiles(new JarFilenameFilter());
		if (jars == null) {
			return new IExtensionProxy[0];
		}

		for (int x = 0; x < jars.length; x++) {
			final ExtendedFile jar = new ExtendedFile(jars[x].getPath());

			try {
				final JarExtensionProxy jarExtensionProxy = new JarExtensionProxy(jar, fLoadEclipsePlugins, getFeedback());
				extensionProxies.add(jarExtensionProxy);
				// The proxy is added before this message is built, so if building it throws, as
				// getCanonicalPath can, the proxy stays in the result while the Throwable branch
				// also reports an error.
				logInfoValidationFeedback("Artifact: " + jar.getCanonicalPath() //$NON-NLS-1$
						+ " name: " + getAttribute(jarExtensionProxy, KExtensionConstants.kNameAttribute, KExtensionConstants.kUnknownName) //$NON-NLS-1$
						+ " release: " + getAttribute(jarExtensionProxy, KExtensionConstants.kReleaseAttribute, KExtensionConstants.kUnknownRelease) //$NON-NLS-1$
						+ " build: " + getAttribute(jarExtensionProxy, KExtensionConstants.kBuildAttribute, KExtensionConstants.kUnknownBuild)); //$NON-NLS-1$
				
			}
			catch (InvalidExtensionException ioe) {
				// Invalid extensions get the exception's text plus a debug trace; any other
				// Throwable, errors included, goes to the next catch so the loop continues.
				getFeedback().error("Candidate jar file " + jar + " is not a legal extension: " + ioe);
				getFeedback().debug(ioe);
				
				logErrorValidationFeedback("Candidate jar file " + jar + " is not a legal extension: ", ioe); //$NON-NLS-1$ //$NON-NLS-2$
			}
			catch( Throwable t)
			{
				getFeedback().error("Unexpected exception while loading candidate jar file " + jar, t);
				
				logErrorValidationFeedback("Unexpected exception while loading candidate jar file " + jar, t); //$NON-NLS-1$
			}
				
				

		}

		// Presized, so toArray fills this array rather than allocating another.
		return (IExtensionProxy[])extensionProxies.toArray(new IExtensionProxy[extensionProxies.size()]);

	}

	
	/**
	 * Missing attributes fall back to the given default, so the log line always shows three
	 * values.
	 */
	private final String getAttribute(JarExtensionProxy jarExtensionProxy, String attributeName, String defaultValue)
	{
		String result = jarExtensionProxy.getMainAttributeValue(attributeName);
		return (result == null) ? defaultValue : result;
	}

	/**
	 * Accepts by case-sensitive name suffix only: a.JAR is skipped, while a directory named x.jar
	 * passes.
	 */
	private static class JarFilenameFilter implements FilenameFilter {

		public boolean accept(File dir, String name) {
			return name.endsWith(KExtensionConstants.kJarExtensionName);
		}

	}

}
