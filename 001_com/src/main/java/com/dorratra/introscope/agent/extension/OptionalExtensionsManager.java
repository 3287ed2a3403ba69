package com.dorratra.introscope.agent.extension;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.sustainability.SustainabilityService;
import com.dorratra.introscope.agent.transformer.dynamic.IDirectiveLoadListener;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.util.extension.IPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class helps extensions to do things like dynamically unloading and reloading jars. 
 */
public class OptionalExtensionsManager implements IDirectiveLoadListener {

    private boolean fFailedDuringLoad = false;
    private Set<String> fFailedExtensions = Collections.synchronizedSet(new HashSet<String>());
    private AtomicBoolean fIsListDirty = new AtomicBoolean(false);
    /**
     * Starts true, so no update pass runs until setLoadingFlag(false) marks the initial load as
     * finished.
     */
    private AtomicBoolean fIsLoadingInProgress = new AtomicBoolean(true);
    private ScheduledExecutorService executor; // created lazily by startExecutor
    private IAgent fAgent;
    private ExtensionWorker optionExtWorker;
    private final boolean fIsDynamic;
    private List<ExtensionListener> fExtensionListeners = new ArrayList<ExtensionListener>();
    private Object fMonitor = new Object();
    private boolean fRedefinitionDone = true;

    private volatile IDynamicInstrumentationTransformer fTransformer = null;

    /**
     * Leaves fAgent null.
     */
    private OptionalExtensionsManager() {
        fIsDynamic = true;
    }

    /**
     * @param agent handle to the agent
     * @param isDynamic set to true if the Extensions are dynamically loaded; otherwise, false.
     */
    public OptionalExtensionsManager(IAgent agent, boolean isDynamic) {
        fAgent = agent;
        fIsDynamic = isDynamic;
    }

    /**
     * Kick off the dynamic extension manager thread.
     */
    public void start() {
        startExecutor();
    }

    /**
     * A null name is ignored. Otherwise the failure is recorded, the list is marked dirty, the
     * failure-during-load path is selected, and the worker is queued to run.
     */
    public void addExtensionWithError(String ext, Throwable exception) {
        if (ext == null) {
            return;
        }
        fAgent.IAgent_getModuleFeedback().error("Failed to load extension directives for " + ext + ":" +
                                                exception.getMessage());
        fAgent.IAgent_getModuleFeedback().debug("Failed to load extension directives for " + ext, exception);
        fFailedExtensions.add(ext);
        setListDirtyFlag(true);
        fFailedDuringLoad = true; // if loading of extension fails
        // we have to make sure the dirty flag gets set at least once
        // so extension.jar loading/unloading doesn't happen before the
        // manager notices
        startExecutor();
    }

    /**
     * To notify the extension manager that the OptionalExtensionsManager is in the process of loading. This ensures
     * that the list dirty flag does not get cleared by the manager before addExtensionWithError is invoked.
     * 
     * @param flag boolean value to indicate whether the OptionalExtensionsManager is currently loading or not.
     */
    public void setLoadingFlag(boolean flag) {
        // Ends holding flag either way. A call with the value already held changes nothing.
        fIsLoadingInProgress.compareAndSet(!flag, flag);
    }

    public void startExecutor() {
        // The executor and worker are created on the first call only. Later calls just queue the
        // same worker again.
        if (executor == null) {
            ThreadFactory tf = new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = Executors.defaultThreadFactory().newThread(r);
                    // Daemon thread, so it does not keep the JVM alive.
                    thread.setDaemon(true);
                    String poolName = thread.getName();
                    thread.setName("Agent Extension Manager: " + poolName);
                    return thread;
                }
            };
            // A single thread means worker runs never overlap each other.
            executor = Executors.newSingleThreadScheduledExecutor(tf);
            optionExtWorker = new ExtensionWorker(fAgent, this);
        }

        try {
            executor.execute(optionExtWorker);
        } catch (RejectedExecutionException e) {
            // should not ever reach here as lifecycle is controlled by this class
            e.printStackTrace();
        }
    }

    /**
     * @return true if the extensions are loaded dynamically
     */
    public boolean isDynamic() {
        return fIsDynamic;
    }

    public void setListDirtyFlag(boolean flag) {
        fIsListDirty.set(flag);
    }

    public void updateExtensions(IAgent agent) {
        if (fIsListDirty.get()) {
            // Only one pass runs at a time. While a load is in progress the dirty flag stays set
            // and the worker is rescheduled, so the change is applied later rather than dropped.
            if (fIsLoadingInProgress.compareAndSet(false, true)) {
                try {
                    // The dirty flag is cleared before the sets are computed. A change flagged
                    // during this pass stays set for a later worker run instead of being wiped out
                    // at the end.
                    fIsListDirty.set(false);

                    // Unload sets are computed before calculateLoadExtensions because that call
                    // can clear fFailedExtensions, and calculateUnloadExtensions first drops
                    // failures for extensions no longer configured. Reordering changes both
                    // results.
                    HashSet<String> extensionsToUnload = calculateUnloadExtensions();
                    HashSet<String> pbdsDuringUnload = calculateExtensionPBDsDuringUnload(extensionsToUnload);
                    HashSet<String> extensionsToLoad = calculateLoadExtensions();
                    HashSet<String> pbdsDuringLoad = calculateExtensionPBDsDuringLoad();
                    HashSet<String> profilesDuringLoad = calculateExtensionPropertiesDuringLoad();

                    unloadExtensions(agent, extensionsToUnload, pbdsDuringUnload);
                    loadExtensions(agent, extensionsToLoad, profilesDuringLoad, pbdsDuringLoad);

                } finally {
                    fIsLoadingInProgress.set(false);
                    // Runs even if a load or unload throws, so the loading flag is always released
                    // and the metrics reflect the sets as they are after the pass.
                    SustainabilityService sustainabilityService = SustainabilityService.getSustainabilityServiceInstance();
                    if (sustainabilityService != null && sustainabilityService.isSustainabilityMetricsEnabled()) {
                        sustainabilityService.setOptionalExtensionsLoadedMetricCount(calculateExtensionPBDsDuringLoad().size());
                        sustainabilityService.setOptionalExtensionsFailedMetricCount(fFailedExtensions.size());
                    }
                }
            } else {
                // Retry in 10 seconds on the same single-thread executor.
                executor.schedule(optionExtWorker, 10, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * This method returns the list of PBDs that are active when the extensions are loaded.
     * 
     * @return A hashset of the currently included extension names, excluding all the failed extensions.
     */
    public HashSet<String> calculateExtensionPBDsDuringLoad() {
        // if introscope.agent.optionalExtensions is changed dynamically to exclude an extension
        HashSet<String> currentIncludedExtensions = new HashSet<String>(OptionalExtensionsIncludeConfiguration.getIncludedExtensions());
        // Example: included {a,b,c} with failed {b} gives {a,c}.
        currentIncludedExtensions.removeAll(fFailedExtensions);
        return currentIncludedExtensions;
    }

    /**
     * This method returns the set of PBDs being active while extensions are about to unload during a dynamic change in the optional
     * extensions property.
     * 
     * @param extensionsToUnload HashSet of extensions to unload.
     * @return HashSet of PBD's which are to be active while unloading the current set of extensions.
     */
    private HashSet<String> calculateExtensionPBDsDuringUnload(HashSet<String> extensionsToUnload) {

        // Example: previous {a,b,c}, unloading {c}, failed {b} leaves {a} active during the
        // unload.
        HashSet<String> previousIncludedExtensions = new HashSet<String>(OptionalExtensionsIncludeConfiguration.getPrevIncludedExtensions());
        // All of the Extensions which still remain to be present and active during the unloading.

        previousIncludedExtensions.removeAll(extensionsToUnload);
        // The set of extensions which are to be excluded from the active list during the unloading of other modules.

        previousIncludedExtensions.removeAll(fFailedExtensions);
        // The failed extensions cannot be part of currently loaded extensions so we have to exclude failed extensions
        // from the new PBD list.

        return previousIncludedExtensions;
    }

    /**
     * This method determines which PBD's should be active during the time of property activation
     * 
     * @return HashSet<String> containing the PBD's of all the extensions to be loaded excluding failed extensions.
     */
    private HashSet<String> calculateExtensionPropertiesDuringLoad() {
        HashSet<String> currentIncludedExtensions = new HashSet<String>(OptionalExtensionsIncludeConfiguration.getIncludedExtensions());
        // Get a new extension PBD list based on the current optionalextensions property setting.
        HashSet<String> result = new HashSet<String>(currentIncludedExtensions);
        // The new result set has a shallow copy of the currently included extensions.

        if (fFailedExtensions != null) {
            // Failures are dropped only when they happened in the last load. Otherwise their
            // profiles stay in the set so a retry can use them.
            if (fFailedDuringLoad) {
                result.removeAll(fFailedExtensions);
                // This is an extension failure during the loading phase. Remove the failed extensions from the provided
                // set of extensions to be loaded.
            }
        }

        return result;
    }

    /**
     * This method helps in determining the list of extensions to load when the loading completes.
     * @return HashSet<String> of the extension names/directories that are to be loaded.
     */
    private HashSet<String> calculateLoadExtensions() {
        // get a snapshot of the extension list that we want to parse
        HashSet<String> currentIncludedExtensions = new HashSet<String>(OptionalExtensionsIncludeConfiguration.getIncludedExtensions());
        HashSet<String> previousIncludedExtensions = new HashSet<String>(OptionalExtensionsIncludeConfiguration.getPrevIncludedExtensions());
        HashSet<String> result = new HashSet<String>(currentIncludedExtensions);
        // The result set shallow copy of the current extensions.
        if (previousIncludedExtensions != null) {
            // The result set should not contain the previous extensions.
            result.removeAll(previousIncludedExtensions);
        }

        if (fFailedExtensions != null) {
            if (fFailedDuringLoad) {
                // This is an extension failure during the loading phase. Remove the failed extensions from the provided
                // set of extensions to be loaded.
                result.removeAll(fFailedExtensions);
            } else {
                // Failed extensions are retried only when at least one new extension is being
                // added. Example: current {a,b,d}, previous {a,b}, failed {b,x} gives result {d},
                // then failed is trimmed to {b}, result becomes {d,b}, and the failed set is
                // emptied.
                if (!result.isEmpty()) { // Update the failed extensions set if and only if the extensions set contains
                    // any values.
                    fFailedExtensions.retainAll(currentIncludedExtensions);
                    // Keep only the failed extensions that are still in the current extension list.
                    result.addAll(fFailedExtensions);
                    // Include all the extensions that have failed during load so that they can be retried.
                    fFailedExtensions.clear();
                }
            }
        }

        return result;
    }

    /**
     * This method helps in determining the list of extensions to be unloaded if and only if they have been loaded
     * previously.
     * 
     * @return HashSet<String> of the extension names/directories that are to be unloaded.
     */
    private HashSet<String> calculateUnloadExtensions() {
        // get a snapshot of the extension list that we want to parse
        HashSet<String> currentIncludedExtensions = new HashSet<String>(OptionalExtensionsIncludeConfiguration.getIncludedExtensions());
        // Current extension list.
        HashSet<String> previousIncludedExtensions = new HashSet<String>(OptionalExtensionsIncludeConfiguration.getPrevIncludedExtensions());
        // The extension list prior to the property change.
        HashSet<String> result = new HashSet<String>(previousIncludedExtensions);
        // The unload list would have a shallow copy of previous extension list.
        result.removeAll(currentIncludedExtensions);
        // The unload list should not contain any element from the current extension list.

        HashSet<String> removedExt = new HashSet<String>();
        synchronized (fFailedExtensions) { // iterating a synchronized set requires holding its lock
            for (String ext : fFailedExtensions) {
                // Such an extension is already in the unload result as previous minus current;
                // only its failure record is dropped.
                if (previousIncludedExtensions.contains(ext) && !currentIncludedExtensions.contains(ext)) {
                    // The current failed extension came as a part of the previous extension list and not the current
                    // extension list.
                    removedExt.add(ext);
                } else if (fFailedDuringLoad) {
                    // After a failure during load, a failed extension that is still configured is
                    // unloaded so its jar and profiles go, while the other extensions stay as they
                    // are.
                    if (currentIncludedExtensions.contains(ext)) { // Include failed extension during current include
                        // operation in the unload extensions list.
                        result.add(ext);
                    }
                }
            }
        }
        // Removed after the loop, since removing from the set while iterating it would break the
        // iteration.
        fFailedExtensions.removeAll(removedExt);
        return result;
    }

    private IDynamicInstrumentationTransformer getTransformer() {
        // Looked up lazily and registered as a listener only once a transformer exists. While it
        // is null, reloads are skipped and the lookup is retried on the next call.
        if (fTransformer == null) {
            fTransformer = fAgent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer();
            if (fTransformer != null) {
                fTransformer.registerDirectiveLoadListener(this);
            }
        }

        return fTransformer;
    }

    private void reloadDirectivesAndWait(IAgent agent, HashSet<String> pbds) {
        if (getTransformer() != null) {
            agent.IAgent_getModuleFeedback().info("Reloading Directives");
            // Cleared before reloading so the wait below covers this reload. A false return means
            // no class needs redefining, so no completion notice will come.
            fRedefinitionDone = false;
            if (!fTransformer.reloadDirectives(pbds)) {
                // nothing to redefine
                fRedefinitionDone = true;
            }
            synchronized (fMonitor) {
                // Counted in one-second waits, so the default of 60 gives roughly a minute at
                // most.
                int waitTime = Integer.parseInt(agent.IAgent_getIndexedProperties()
                                                     .getProperty("introscope.agent.extensions.redefinition.wait.duration",
                                                                  "60"));
                while (!fRedefinitionDone && waitTime > 0) {
                    try {
                        // Bounded one-second waits recheck the flag even if a notification is
                        // missed. An interrupt still uses up one tick.
                        fMonitor.wait(1000);
                    } catch (InterruptedException e) {
                        // ignore, check while condition
                    }
                    --waitTime;
                }

                // waitTime reaches 0 only after every tick is used without a completion notice.
                if (waitTime == 0) {
                    agent.IAgent_getModuleFeedback()
                         .warn("Class redefinition timed out during extension load or unload.");
                }
            }
        }
    }

    /**
     * The method is used to process extension unloads and make the necessary calls to unload classes and resources
     * in the agent. It assumes that fFailedExtension list has already been updated for failures in the current load.
     * @param agent Handle to the agent
     * @param extensionsToUnload HashSet of extension names to be unloaded.
     * @param pbdsDuringUnload HashSet of pbds to be enabled during unload phase.
     */
    public void unloadExtensions(IAgent agent, HashSet<String> extensionsToUnload, HashSet<String> pbdsDuringUnload) {
        agent.IAgent_getModuleFeedback().info("Begin Unloading Extensions: " + extensionsToUnload);
        agent.IAgent_getModuleFeedback().info("PBD list: " + pbdsDuringUnload);

        // Unloading of Extensions requires a redefinition of classes
        if (extensionsToUnload != null && extensionsToUnload.size() > 0) {

            // Reinstrument with the set of directives not to include.
            // Do this prior to the ExtensionAdministrator call since it unloads directiveLists
            if (pbdsDuringUnload != null) {
                // Classes are redefined without the departing extensions' directives before their
                // jars and profiles are removed.
                reloadDirectivesAndWait(agent, pbdsDuringUnload);
            }


            // Provides all of the unload list of extensions to be unloaded in one call
            agent.IAgent_getModuleFeedback().info("Unloading Jars");
            agent.IAgent_getExtensionAdministrator().unloadExtensions(extensionsToUnload);

            agent.IAgent_getModuleFeedback().info("Unloading Properties");
            agent.IAgent_getExtensionAdministrator().getExensionProfileAdministrator().unloadExtensionProfiles(extensionsToUnload);
            notifyExtensionsUnloaded(extensionsToUnload);
        }
    }

    /**
     * The method is used to process extension additions and make the necessary calls to enable the extension jars
     * on the agent. This method deals with two cases of module load: if the fFailedDuringLoad is set it represents the
     * case when the failed extension was hotdeployed and we should retry PBD instrumentation to switch off the instrumentation from
     * failed jar.
     * If the fFailedDuringLoad flag is false then we should proceed ahead with the extension addition process.
     * 
     * @param agent   The agent handle
     * @param extensionsToLoad  The extension list that requires a hotdeploy.
     * @param profilesDuringLoad  The extensions whose configuration profiles are loaded.
     * @param pbdsDuringLoad  The set of directives to be included in the PBD when instrumentation begins.
     */
    public void loadExtensions(IAgent agent, HashSet<String> extensionsToLoad, HashSet<String> profilesDuringLoad, HashSet<String> pbdsDuringLoad) {
        // Failure path: the jars stay as they are and classes are only re-instrumented with the
        // PBDs of the extensions that did not fail. Clearing the flag makes the next pass a normal
        // load.
        if (fFailedDuringLoad) {
            agent.IAgent_getModuleFeedback().info("Begin re-loading PBDs after extension failure.");
            agent.IAgent_getModuleFeedback().info("PBD list: " + pbdsDuringLoad);
            // Setting the flag here means that the last jar has failed during its load
            // which has caused fFailedDuringLoad to be true. We keep the contents of all the other jars
            // in the same state as before but re-instrument the process definitions.
            // This saves us from the jar load / unload calls.
            fFailedDuringLoad = false;
            reloadDirectivesAndWait(agent, pbdsDuringLoad); // Redefine classes with current PBDs
            return;
        }

        agent.IAgent_getModuleFeedback().info("Begin Loading Extensions: " + extensionsToLoad);
        agent.IAgent_getModuleFeedback().info("PBD list: " + pbdsDuringLoad);

        // Loading of Extensions requires a redefinition of classes
        if (extensionsToLoad != null && extensionsToLoad.size() > 0) {
            // Load up any properties
            agent.IAgent_getModuleFeedback().debug("Loading Properties");
            // Profiles are loaded and configuration is reloaded before the jars, and
            // re-instrumentation happens only after the jars are in.
            agent.IAgent_getExtensionAdministrator()
                 .getExensionProfileAdministrator()
                 .loadExtensionProfiles(profilesDuringLoad);
            agent.IAgent_getExtensionAdministrator()
                 .getExensionProfileAdministrator()
                 .reloadConfiguration();

            // Provides all of the list of extensions to be loaded in one call
            agent.IAgent_getModuleFeedback().debug("Loading Jars");
            agent.IAgent_getExtensionAdministrator().loadExtensions(extensionsToLoad);
            // Reinstrument after the jars are loaded
            reloadDirectivesAndWait(agent, pbdsDuringLoad);
            notifyExtensionsLoaded(extensionsToLoad);
        }
    }

    /**
     * Runnable that applies pending changes of the extension list on the manager's executor.
     */
    public static class ExtensionWorker implements Runnable {
        private OptionalExtensionsManager fManager = null;
        IAgent fAgent = null;

        public ExtensionWorker(IAgent agent, OptionalExtensionsManager mgr) {
            fAgent = agent;
            fManager = mgr;
        }

        @Override
        public void run() {
            fManager.updateExtensions(fAgent);
        }

    }

    public interface ExtensionListener {
        public void notifyExtensionLoaded(String ext);

        public void notifyExtensionUnloaded(String ext);
    }

    public void addExtensionListener(ExtensionListener listener) {
        fExtensionListeners.add(listener);
    }

    public void notifyExtensionsLoaded(Set<String> extensionsToLoad) {
        for (String extension : extensionsToLoad) {
            // Every listener is told about each extension, one extension at a time.
            for (ExtensionListener listener : fExtensionListeners) {
                listener.notifyExtensionLoaded(extension);
            }
        }
    }

    public void notifyExtensionsUnloaded(Set<String> extensionsToUnload) {
        for (String extension : extensionsToUnload) {
            for (ExtensionListener listener : fExtensionListeners) {
                listener.notifyExtensionUnloaded(extension);
            }
        }
    }

    @Override
    public void notifyDirectivesLoaded(Object dgCompilerSettigs) {
        // nothing
    }

    @Override
    public void notifyRedefinitionComplete() {
        synchronized (fMonitor) {
            fRedefinitionDone = true;
            // Wakes the thread waiting in reloadDirectivesAndWait.
            fMonitor.notifyAll();
        }
    }

    public void addExtensionWithError(IPlugin plugin, Throwable e) {
        if (plugin == null) {
            return;
        }   

        // Don't do anything when extension loading is not in progress.
        if (fIsLoadingInProgress.get()) {
            String path = plugin.IPlugin_getOwningExtension().IExtension_getSource();
            reportErrorToExtensionManager(path, e);
            fAgent.IAgent_getModuleFeedback().error("Failed to Load:" + path);
        }

    }

    /**
     * Utility method used to extract the extension name (PBD name) from the PBD Path
     * 
     * @param fileName - It is the full path of the PBD file
     * @param e - Exception
     */
    private void reportErrorToExtensionManager(String fileName, Throwable e) {
        // fileName format is
        // <BASE_DIR>/wily/extensions/<ExtensionName>/instrumentationdefs/<PBD_File_Name.pbd

        if ((fileName == null) || (fAgent == null)) {
            return;
        }

        // On Unix this is "/extensions/".
        String strExt = File.separatorChar + "extensions" + File.separatorChar; // full string -> '/extensions/'

        // The last occurrence is used, so an earlier "extensions" directory higher in the base
        // path is not matched.
        int index = fileName.lastIndexOf(strExt);

        // The error is reported to the manager held by the extension administrator, not
        // necessarily to this instance.
        OptionalExtensionsManager oem = fAgent.IAgent_getExtensionAdministrator()
                                              .getOptionalExtensionManager();

        if ((oem == null) || (index == -1)) {
            return;
        }

        // Example: ".../wily/extensions/Foo/instrumentationdefs/x.pbd" yields "Foo".
        int indexOfSep = fileName.indexOf(File.separatorChar, index + strExt.length());
        String ext = fileName.substring(index + strExt.length(), indexOfSep);

        oem.addExtensionWithError(ext, e);
    }

    /**
     * Returns the live synchronized set, so a caller iterating it must hold the set's lock.
     */
    public Set<String> getFailedExtensions() {
        return fFailedExtensions;
    }
}
