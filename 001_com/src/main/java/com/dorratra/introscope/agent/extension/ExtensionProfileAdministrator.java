package com.dorratra.introscope.agent.extension;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.util.DefaultOptionalExtensionsProfileFinder;
import com.dorratra.introscope.agent.util.OptionalExtensionsProfileFinder;
import com.dorratra.util.ConfigurationWatcher;
import com.dorratra.util.ConfigurationWatcherElement;
import com.dorratra.util.IConfigurationVariableResolver;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.finder.IResourceFinder;
import com.dorratra.util.finder.IResourceFinderFeedback;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.FileBasedResource;
import com.dorratra.util.resource.IResource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the configuration watcher's extension profiles in step with the optional extensions
 * profile. Each extension profile is registered under its extension name, and the main profile
 * under "optionalExtProfile".
 */
public final class ExtensionProfileAdministrator {
	private final IAgent fAgent;
	private final ExtensionAdministrator fExtensionAdministrator;
	private final ConfigurationWatcher fConfigurationWatcher;
	private final IModuleFeedbackChannel fFeedback;
	private final IResource fCoreProfileResource;
	private IResource fResourceOptionalExtensionsProfile;
	private final IResourceFinderFeedback fResourceFinderFeedback;
	private final ExtensionProfileVariableResolver fVariableResolver;

	// This class will search and replace the extension home directory
	// pattern in the properties of a bundle.properties profile after load.
	// Substitute the variable {ApmExtensionHome} with the correct
	// extension home directory path
	private static class ExtensionProfileVariableResolver implements IConfigurationVariableResolver {
		public ExtensionProfileVariableResolver() {
		}
		
		/**
		 * Only a file named exactly bundle.properties gets {ApmExtensionHome} replaced, by the
		 * canonical path of its parent directory. For example, .../ext/foo/bundle.properties gives
		 * .../ext/foo. Non-String values are left as they are.
		 */
		@Override
		public void resolve(IndexedProperties props, ConfigurationWatcherElement element) {
			
			String extensionHome = null;
			File profile = element.getfConfigurationFile();
			
			// only set the extensionHome property value for bundle.properties
			if (profile.getName().equals("bundle.properties")) {
				// If the canonical path cannot be resolved, extensionHome stays null and no value
				// is substituted.
				try {
					extensionHome = profile.getParentFile().getCanonicalPath();
				}
				catch (IOException e) {
				}
			}
			
			for (Map.Entry<Object, Object> e : props.entrySet()) {

				if (e.getValue() instanceof String) {
					String value = (String) e.getValue();

					// for bundle ext properties, substitute extension home dir.
					if (extensionHome != null && value.contains("{ApmExtensionHome}")) {
						value = value.replace("{ApmExtensionHome}", extensionHome);
						props.setProperty((String) e.getKey(), value);							
					}
				}
			}
		}
	}
	
	public ExtensionProfileAdministrator(IAgent agent, ExtensionAdministrator extensionAdministrator,
			ConfigurationWatcher configWatcher, IResource coreProfile, IExtensionLocatorPolicy policy,
			IResourceFinderFeedback resourceFinderFeedback) {
		fAgent = agent;
		fVariableResolver = new ExtensionProfileVariableResolver();
		fExtensionAdministrator = extensionAdministrator;
		fConfigurationWatcher = configWatcher;
		// When no watcher is given, the resolver is never registered, and the load, unload and
		// reload methods below return early.
		if (fConfigurationWatcher != null) {
			fConfigurationWatcher.addVariableResolver(fVariableResolver);
		}
		fFeedback = fAgent.IAgent_getModuleFeedback();
		fCoreProfileResource = coreProfile;
		fResourceFinderFeedback = resourceFinderFeedback;
		// The main optional extensions profile is located once, relative to the core profile, and
		// the getter below returns this same resource.
		IResourceFinder finderOptionalExtensions = new DefaultOptionalExtensionsProfileFinder(fAgent,
				fCoreProfileResource);
		fResourceOptionalExtensionsProfile = finderOptionalExtensions
				.IResourceFinder_findResource(fResourceFinderFeedback);
	}

	public IResource getfOptionalExtensionsProfileResource() {
		return fResourceOptionalExtensionsProfile;
	}

	/**
	 * This resolves again on every call, under the optional extension directory. Callers should
	 * allow for a null result, as addExtensionProfile does.
	 */
	public IResource getExtensionProfile(String extName) {
		IResourceFinder finderOptionalExtensionsProfile = new OptionalExtensionsProfileFinder(
				fExtensionAdministrator.getOptionalExtensionDirectory().getAbsolutePath(), extName);
		return finderOptionalExtensionsProfile.IResourceFinder_findResource(fResourceFinderFeedback);
	}
	
	public IResource getExtensionProfileByAbsolutePath(String extensionAbsolutePath) {
		IResourceFinder finderOptionalExtensionsProfile = new OptionalExtensionsProfileFinder(extensionAbsolutePath);
		return finderOptionalExtensionsProfile.IResourceFinder_findResource(fResourceFinderFeedback);
	}

	/**
	 * Only file-based profiles are registered; any other resource is skipped without a message.
	 * The element starts with the file's current modification time and zero failures.
	 */
	private void addExtensionProfile(String extName) {

		IResourceFinder finderOptionalExtensionsProfile = new OptionalExtensionsProfileFinder(
				fExtensionAdministrator.getOptionalExtensionDirectory().getAbsolutePath(), extName);
		IResource fResourceExtension = finderOptionalExtensionsProfile
				.IResourceFinder_findResource(fResourceFinderFeedback);
		if (fResourceExtension != null && fResourceExtension.IResource_isFileResource()) {
			ConfigurationWatcherElement configWatcherElem = new ConfigurationWatcherElement();
			FileBasedResource fileResource = (FileBasedResource) fResourceExtension;
			File fConfigurationFile = new File(fileResource.IResource_getLocation());
			long fLastModified = fConfigurationFile.lastModified();
			configWatcherElem.setfConfigurationFile(fConfigurationFile);
			configWatcherElem.setfLastModified(fLastModified);
			configWatcherElem.setResource(fResourceExtension);
			configWatcherElem.setConsecutiveFailures(0);
			fConfigurationWatcher.addConfigWatcherElement(extName, configWatcherElem);
			fFeedback.debug("Extension Profile Names Add: " + extName);
		}
	}

	/**
	 * The steps run in order: register the main profile, reload so its properties are live, read
	 * both load lists, register each extension in dependency order, then reload again. The main
	 * profile must be a FileBasedResource for the cast to succeed.
	 */
	public void initialLoadExtensionProfiles(OptionalExtensionsManager manager) {

		ConfigurationWatcherElement configWatcherElem = new ConfigurationWatcherElement();
		FileBasedResource fileResource = (FileBasedResource) fResourceOptionalExtensionsProfile;
		File configurationFile = new File(fileResource.IResource_getLocation());
		long lastModified = configurationFile.lastModified();
		configWatcherElem.setfConfigurationFile(configurationFile);
		configWatcherElem.setfLastModified(lastModified);
		configWatcherElem.setResource(fResourceOptionalExtensionsProfile);
		configWatcherElem.setConsecutiveFailures(0);
		fConfigurationWatcher.addConfigWatcherElement("optionalExtProfile", configWatcherElem);
		fFeedback.info("Extension Profile: " + configurationFile.getAbsolutePath());
		reloadConfiguration();
		try {
			IndexedProperties newProps = new IndexedProperties();
			newProps.load(fResourceOptionalExtensionsProfile.IResource_getSourceContents());
			List<String> extensionList = new LinkedList<String>();
			// first boot extensions
			String extensionsBoot = newProps.getProperty("introscope.agent.extensions.bundles.boot.load");
			if (extensionsBoot != null) {
				// Example: " a , b,,c " splits to ["a","b","","c"], and the empty entry is
				// dropped. Names listed in both properties are kept twice. Boot entries go first,
				// but orderExtensions decides the final order.
				String[] extensionsArr = extensionsBoot.trim().split("\\s*,\\s*");

				for (int i = 0; i < extensionsArr.length; i++) {
					String extName = extensionsArr[i];
					if (extName.length() > 0) {
						extensionList.add(extName);
					}
				}
			}
			// dynamic extensions
			String extensions = newProps.getProperty("introscope.agent.extensions.bundles.load");
			if (extensions != null) {
				String[] extensionsArr = extensions.trim().split("\\s*,\\s*");

				for (int i = 0; i < extensionsArr.length; i++) {
					String extName = extensionsArr[i];
					if (extName.length() > 0) {
						extensionList.add(extName);
					}
				}
			}

			List<String> sortedExtensions = orderExtensions(extensionList);
			fAgent.IAgent_getModuleFeedback().debug("Extension profile load order:" + sortedExtensions.toString());
			for (String extName : sortedExtensions) {
				addExtensionProfile(extName);
			}
		}
		catch (Exception e) {
			// A failure while reading the lists is only logged. The final reload still runs with
			// whatever profiles were registered before it.
			fFeedback.warn(
					"Error loading configuration resource " + fResourceOptionalExtensionsProfile.IResource_getLocation());
			fFeedback.verbose(e);
		}
		// This second reload makes the properties of the extension profiles just registered take
		// effect.
		reloadConfiguration();
	}
	/**
	 * Profiles are registered in dependency order, but there is no reload here. Their properties
	 * take effect at the next reloadConfiguration.
	 */
	public void loadExtensionProfiles(HashSet<String> profiles) {

		if (fConfigurationWatcher == null) {
			fAgent.IAgent_getModuleFeedback().info("ConfigurationWatcher is null, can't load extension profiles");
			return;
		}

		fAgent.IAgent_getModuleFeedback().debug("Extension Profile Names to Load:" + profiles.toString());
		List<String> extensionList = new LinkedList<String>();
		Iterator<String> iterator = profiles.iterator();
		while (iterator.hasNext()) {
			String extName = iterator.next();
			extensionList.add(extName);
			// remove to refresh (in case contents of file changed)
			fConfigurationWatcher.removeConfigWatcherElement(extName);
		}
		List<String> sortedExtensions = orderExtensions(extensionList);
		fAgent.IAgent_getModuleFeedback().debug("Extension profile load order:" + sortedExtensions.toString());
		for (String extName : sortedExtensions) {
			addExtensionProfile(extName);
		}
	}

	public void unloadExtensionProfiles(HashSet<String> remove) {

		if (fConfigurationWatcher == null) {
			fFeedback.info("ConfigurationWatcher is null, can't unload extension profiles");
			return;
		}
		Iterator<String> iterator = remove.iterator();
		fFeedback.info("Extension Profile Names Remove:" + remove.toString());
		while (iterator.hasNext()) {
			String extName = iterator.next();
			fConfigurationWatcher.removeConfigWatcherElement(extName);
			fFeedback.info("Extension Profile Names Remove: " + extName);
		}
		// Unloading reloads at once, so the removed profiles' properties disappear now.
		reloadConfiguration();
	}

	/**
	 * Only added and removed keys are logged. A key present before and after with a changed value
	 * is not reported.
	 */
	public void reloadConfiguration() {

		if (fConfigurationWatcher == null) {
			fFeedback.info("ConfigurationWatcher is null, can't reload extension profiles");
			return;
		}
		// reload all of the configuration
		IndexedProperties prevProps = fConfigurationWatcher.getProperties();
		fFeedback.debug("Extension Profile Names reload Configuration");
		fConfigurationWatcher.reloadConfig();
		IndexedProperties newProps = fConfigurationWatcher.getProperties();

		// new properties added
		HashSet<String> newSet = new HashSet<String>((Set) newProps.keySet());
		// old properties removed
		HashSet<String> prevSet = new HashSet<String>((Set) prevProps.keySet());
		// Example: previous keys {a,b} and new keys {b,c} give added {c} and removed {a}.
		newSet.removeAll(prevProps.keySet());
		prevSet.removeAll(newProps.keySet());
		if (!newSet.isEmpty()) {
			fFeedback.info("Loaded these new properties: " + newSet.toString());
			for (Iterator<String> iterator = newSet.iterator(); iterator.hasNext();) {
				String propKey = iterator.next();
				if (propKey == null || propKey.trim().equals(""))
					continue;
				// Keys containing these fragments, matched as case-insensitive substrings, have
				// their values masked. For example, "db.Pwd.file" is masked.
				if (propKey.toLowerCase().contains("password") || propKey.toLowerCase().contains("pwd")
						|| propKey.toLowerCase().contains("passcode") || propKey.toLowerCase().contains("passphrase")
						|| propKey.toLowerCase().contains("secretkey") || propKey.toLowerCase().contains("clientsecret")) {
					fFeedback.info(propKey + " = *****");
				} else {
					fFeedback.info(propKey + " = " + newProps.getProperty(propKey));
				}
			}
		}
		if (!prevSet.isEmpty()) {
			fFeedback.info("Unloaded these properties: " + prevSet.toString());
			for (Iterator<String> iterator = prevSet.iterator(); iterator.hasNext();) {
				String propKey = iterator.next();
				if (propKey == null || propKey.trim().equals(""))
					continue;
				if (propKey.toLowerCase().contains("password") || propKey.toLowerCase().contains("pwd")
						|| propKey.toLowerCase().contains("passcode") || propKey.toLowerCase().contains("passphrase")
						|| propKey.toLowerCase().contains("secretkey") || propKey.toLowerCase().contains("clientsecret")) {
					fFeedback.info(propKey + " = *****");
				} else {
					// Removed keys show the value they had before the reload.
					fFeedback.info(propKey + " = " + prevProps.getProperty(propKey));
				}
			}
		}

	}

	/**
	 * Calculate the loading sequence of extensions based on their dependencies.
	 * For this we use a sort algorithm-like approach.
	 * 
	 * Each extension name is wrapped into a ComparableExtension object that holds
	 * the extension manifest to create a dependency list containing all direct
	 * and indirect dependencies.
	 * 
	 * Two ComparableExtension objects can be compared based on their dependency
	 * graph.
	 * 
	 * This information is then used to order the list of extensions.
	 */
	private static class ComparableExtension implements Comparable {
		/**
		 * This cache is static and keyed by manifest name, shared by all instances and all
		 * orderings. Entries are never removed.
		 */
		private static Map<String, ExtensionManifest> cache = new HashMap<String, ExtensionManifest>();

		private String name;
		private ExtensionManifest manifest;
		private List<String> dependencies;

		/**
		 * Constructor
		 *
		 * @param name Name of the extension
		 * @param manifest Manifest extension
		 */
		public ComparableExtension(String name, ExtensionManifest manifest) {
			this.name = name;
			this.manifest = manifest;
			if (manifest != null) {
				cache.put(manifest.getName(), manifest);
			}
		}

		/**
		 * Only dependencies whose manifest is in the cache are recorded and followed. The contains
		 * check stops revisits, so cyclic dependencies still terminate.
		 */
		private void addSubDependecies(ExtensionManifest mf) {
			for (String dep : mf.getDependencies()) {
				if (!dependencies.contains(dep)) {
					ExtensionManifest depmf = cache.get(dep);
					if (depmf != null) {
						dependencies.add(dep);
						addSubDependecies(depmf);
					}
				}
			}
		}

		/**
		 * Transitively calculate all dependencies.
		 */
		private void calculateDependencies() {
			dependencies = new LinkedList<String>();
			if (manifest != null) {
				addSubDependecies(manifest);
			}
		}

		/**
		 * Compares two ComparableExtension objects with each other.
		 *
		 * @param o the object to compare to, must be of type ComparableExtension
		 * @return -1 if the other extension has this extension as an indirect or
		 *         direct dependency, 1 if this extension has the other extension as an
		 *         indirect or direct dependency, otherwise the extension with fewer
		 *         dependencies is less, and equal counts fall back to a string value
		 *         comparison between the two names
		 */
		@Override
		public int compareTo(Object o) {
			if (o instanceof ComparableExtension) {
				ComparableExtension other = (ComparableExtension) o;

				// calculate dependencies if needed
				if (dependencies == null) {
					calculateDependencies();
				}
				if (other.dependencies == null) {
					other.calculateDependencies();
				}

				// The manifest name, when present, is what dependency lists contain. Example: if A
				// depends on B, A.compareTo(B) returns 1, so B loads first.
				String myname = manifest != null ? manifest.getName() : name;
				// if the other has me as an indirect dependency, I am less.
				for (String dep : other.dependencies) {
					if (dep.equals(myname))
						return -1;
				}

				String oname = other.manifest != null ? other.manifest.getName() : other.name;
				// otherwise if I have the other as an indirect dependency, then the other
				// should be loaded first.
				for (String dep : dependencies) {
					if (dep.equals(oname))
						return 1;
				}

				// otherwise the one with fewer dependencies is less; a dependency always has
				// fewer than its dependent, which keeps the order consistent
				if (dependencies.size() != other.dependencies.size())
					return dependencies.size() < other.dependencies.size() ? -1 : 1;
				// otherwise return the string comparison value of myname to target name
				return myname.compareTo(oname);
			}
			else {
				// otherwise, assume we are less than the other
				return -1;
			}
		}
	}

	/**
	 * A null manifest gives an extension no dependencies, and it is matched by its list name.
	 */
	private List<ComparableExtension> createComparableList(List<String> input) {
		List<ComparableExtension> result = new ArrayList<ComparableExtension>(input.size());
		for (String name : input) {
			ExtensionManifest manifest = fExtensionAdministrator.getExtensionManifest(name, false);
			result.add(new ComparableExtension(name, manifest));
		}
		return result;
	}

	private List<String> orderExtensions(List<String> input) {
		List<ComparableExtension> extensions = createComparableList(input);
		List<String> result = new ArrayList<String>(input.size());
		// Every instance is built before sorting, so the cache holds all listed manifests when
		// dependencies are first computed.
		Collections.sort(extensions);
		for (ComparableExtension ce : extensions) {
			// The result uses the names as requested, not manifest names.
			result.add(ce.name);
		}
		return result;
	}
}
