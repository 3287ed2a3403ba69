package com.dorratra.util.feedback;

import com.dorratra.util.ConfigurationWatcher;
import com.dorratra.util.adt.IAgedMap;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.resource.IResource;

import java.util.Map;
import java.util.Properties;

/**
 * Delegating channel that an application holds for its own module in place of the application channel it was
 * given. Besides the logging calls, it passes the application-wide calls (configuration, buffering and
 * asynchronous writing) on to that channel, where the channel supports them.
 * <p>
 * Once it has a map factory ({@link #setMapFactory(IConcurrentMapFactory)}), it keeps the answers of the
 * "is ... enabled" checks per module name, one aging map per level, so a level change is seen when the entry
 * ages out; changes made through this channel drop the kept answers at once.
 */
public class CachingDelegatingFeedbackChannel extends DelegatingFeedbackChannel implements IAsynchFeedbackChannel {

    /** the channel given at construction, as an application channel **/
    private final IApplicationFeedbackChannel fApplicationDelegate;

    /** the kept answers per level, <code>null</code> until a map factory is set **/
    private volatile IAgedMap fErrorCache;
    private volatile IAgedMap fWarnCache;
    private volatile IAgedMap fInfoCache;
    private volatile IAgedMap fVerboseCache;
    private volatile IAgedMap fDebugCache;
    private volatile IAgedMap fTraceCache;

    /**
     * Creates a new <code>CachingDelegatingFeedbackChannel</code>.
     *
     * @param delegate the channel that receives every call
     * @param module the module used by the calls that name none
     */
    public CachingDelegatingFeedbackChannel(IApplicationFeedbackChannel delegate, Module module) {
        super(delegate, module);
        fApplicationDelegate = delegate;
    }

    /**
     * Starts keeping the answers of the "is ... enabled" checks in the factory's feedback channel caches.
     *
     * @param factory the factory of the aging maps
     */
    public void setMapFactory(IConcurrentMapFactory factory) {
        fErrorCache = factory.getConcurrentAgingMap(IConcurrentMapFactory.kFeedbackChannelErrorCacheName);
        fWarnCache = factory.getConcurrentAgingMap(IConcurrentMapFactory.kFeedbackChannelWarnCacheName);
        fInfoCache = factory.getConcurrentAgingMap(IConcurrentMapFactory.kFeedbackChannelInfoCacheName);
        fVerboseCache = factory.getConcurrentAgingMap(IConcurrentMapFactory.kFeedbackChannelVerboseCacheName);
        fDebugCache = factory.getConcurrentAgingMap(IConcurrentMapFactory.kFeedbackChannelDebugCacheName);
        fTraceCache = factory.getConcurrentAgingMap(IConcurrentMapFactory.kFeedbackChannelTraceCacheName);
    }

    /**
     * Answers from the cache if it holds the module, else asks the delegate and keeps the answer. Without a
     * cache, or for a module without a name, the delegate is asked every time.
     */
    private boolean isEnabled(IAgedMap cache, SeverityLevel severity, Module module) {
        if (cache == null || module == null || module.getName() == null) {
            return fDelegate.isLogEnabled(severity, module);
        }
        Boolean enabled = (Boolean) cache.getAged(module.getName());
        if (enabled == null) {
            enabled = Boolean.valueOf(fDelegate.isLogEnabled(severity, module));
            cache.addAged(module.getName(), enabled);
        }
        return enabled.booleanValue();
    }

    /**
     * Drops the kept answers, after a change of levels made through this channel.
     */
    private void clearCaches() {
        IAgedMap[] caches = { fErrorCache, fWarnCache, fInfoCache, fVerboseCache, fDebugCache, fTraceCache };
        for (IAgedMap cache : caches) {
            if (cache instanceof Map) {
                ((Map<?, ?>) cache).clear();
            }
        }
    }

    public boolean isErrorEnabled(Module module) {
        return isEnabled(fErrorCache, SeverityLevel.ERROR, module);
    }

    public boolean isWarningEnabled(Module module) {
        return isEnabled(fWarnCache, SeverityLevel.WARN, module);
    }

    public boolean isInfoEnabled(Module module) {
        return isEnabled(fInfoCache, SeverityLevel.INFO, module);
    }

    public boolean isVerboseEnabled() {
        return isEnabled(fVerboseCache, SeverityLevel.VERBOSE, fModule);
    }

    public boolean isVerboseEnabled(Module module) {
        return isEnabled(fVerboseCache, SeverityLevel.VERBOSE, module);
    }

    public boolean isDebugEnabled() {
        return isEnabled(fDebugCache, SeverityLevel.DEBUG, fModule);
    }

    public boolean isDebugEnabled(Module module) {
        return isEnabled(fDebugCache, SeverityLevel.DEBUG, module);
    }

    public boolean isTraceEnabled() {
        return isEnabled(fTraceCache, SeverityLevel.TRACE, fModule);
    }

    public boolean isTraceEnabled(Module module) {
        return isEnabled(fTraceCache, SeverityLevel.TRACE, module);
    }

    public void setLevel(SeverityLevel level, Module module) {
        super.setLevel(level, module);
        clearCaches();
    }

    /** {@inheritDoc} */
    public void setConfiguration(Properties theConfiguration) {
        fApplicationDelegate.setConfiguration(theConfiguration);
        clearCaches();
    }

    /** {@inheritDoc} */
    public void setRootVerbose() {
        fApplicationDelegate.setRootVerbose();
        clearCaches();
    }

    /** {@inheritDoc} */
    public boolean containsLoggingConfiguration(Properties theProperties) {
        return fApplicationDelegate.containsLoggingConfiguration(theProperties);
    }

    /**
     * Passed on only if the delegate writes asynchronously; other channels write at once.
     */
    public void addAsyncLoggingToHeartbeat(IntervalHeartbeat heartbeat) {
        if (fApplicationDelegate instanceof IAsynchFeedbackChannel) {
            ((IAsynchFeedbackChannel) fApplicationDelegate).addAsyncLoggingToHeartbeat(heartbeat);
        }
    }

    /**
     * Passed on only if the delegate writes asynchronously.
     */
    public void removeAsyncLoggingFromHeartbeat() {
        if (fApplicationDelegate instanceof IAsynchFeedbackChannel) {
            ((IAsynchFeedbackChannel) fApplicationDelegate).removeAsyncLoggingFromHeartbeat();
        }
    }

    /**
     * Passed on only if the delegate writes asynchronously; other channels hold no queue.
     */
    public void flush() {
        if (fApplicationDelegate instanceof IAsynchFeedbackChannel) {
            ((IAsynchFeedbackChannel) fApplicationDelegate).flush();
        }
    }

    /**
     * Passed on only if the delegate buffers its messages.
     */
    public void setShouldBuffer(boolean shouldBuffer) {
        if (fApplicationDelegate instanceof IAsynchFeedbackChannel) {
            ((IAsynchFeedbackChannel) fApplicationDelegate).setShouldBuffer(shouldBuffer);
        } else if (fApplicationDelegate instanceof ABufferedApplicationFeedbackChannel) {
            ((ABufferedApplicationFeedbackChannel) fApplicationDelegate).setShouldBuffer(shouldBuffer);
        }
    }

    /**
     * Passed on only if the delegate writes asynchronously.
     */
    public void setConfiguration(ConfigurationWatcher watcher, IResource configurationResource) {
        if (fApplicationDelegate instanceof IAsynchFeedbackChannel) {
            ((IAsynchFeedbackChannel) fApplicationDelegate).setConfiguration(watcher, configurationResource);
        }
    }
}
