/*
 * Persists skip and entry point tracing directives through FilePersistenceService, counting per
 * probe index how often each kind was requested. Slot 0 of each counter array counts tracing
 * requests and slot 1 counts skip requests. The overloads taking an int look up the class, method
 * and signature at that index in kAllIntelligentProbeInfo, while the string overloads compute the
 * index first. As a runnable task, it checks three anomaly conditions; if any holds, it clears the
 * counters and shuts down entry point detection.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint;

import com.dorratra.diagnos.cmp.directives.AnalysedClassesMapInitializer;
import com.dorratra.diagnos.personality.java.tracer.DGIntelligentInstrumentationStreamMethodTracerInstance;
import com.dorratra.introscope.agent.intelligent.detection.IPersistenceService;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.FilePersistenceHelper;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.FilePersistenceService;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.IntelligentInstrumentationConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class EntryPointPersistenceService implements IPersistenceService, AnomalyDetector
{

    /**
     * Maps a probe index to two counters, [tracing requests, skip requests], created on first use
     * by getCounter.
     */
    private final Map<Integer, AtomicInteger[]> probeReqCountMap = new ConcurrentHashMap<>();
    /**
     * A HashSet has no fixed iteration order, so when several anomalies hold, which one gets
     * described is not fixed.
     */
    private final Set<EntryPointAnomaly> anomalies = new HashSet<>( 5 );

    private EntryPointPersistenceService()
    {
        this.anomalies.add( new RedundantRequestsAnomaly() );
        this.anomalies.add( new EPClampHitAnomaly() );
        this.anomalies.add( new BlacklistClampHitAnomaly() );
    }

    @Override
    public boolean persistSkip( String className, String methodName, String signature )
    {
        int probeIndex = AnalysedClassesMapInitializer.getSequentialProbeIndexForMethod( className, methodName,
            signature );
        // The request is counted before persisting, so requests that return false still count
        // toward the anomaly threshold.
        recordSkipPersistRequest( probeIndex );
        return FilePersistenceService.persistInstrumentation( className, methodName, signature,
            FilePersistenceService.TracingType.SKIP );
    }

    @Override
    public boolean persistSkip( int probeIndex )
    {
        recordSkipPersistRequest( probeIndex );
        List<String[]> probeInfo = DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo;
        // probeIndex must be a valid position in the probe info list, otherwise get throws, after
        // the skip counter has already been incremented.
        String className = probeInfo.get( probeIndex )[0];
        String methodName = probeInfo.get( probeIndex )[1];
        String signature = probeInfo.get( probeIndex )[2];
        return FilePersistenceService.persistInstrumentation( className, methodName, signature,
            FilePersistenceService.TracingType.SKIP );
    }

    @Override
    public boolean persistTracing( String className, String methodName, String signature )
    {
        int probeIndex = AnalysedClassesMapInitializer.getSequentialProbeIndexForMethod( className, methodName,
            signature );
        recordEPPersistRequest( probeIndex );
        return FilePersistenceService.persistInstrumentation( className, methodName, signature,
            FilePersistenceService.ENTRY_POINT_TRACINGS );
    }

    @Override
    public boolean persistTracing( int probeIndex )
    {
        recordEPPersistRequest( probeIndex );
        // The same lookup as in persistSkip(int); an invalid index throws after the tracing
        // counter has been incremented.
        List<String[]> probeInfo = DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo;
        String className = probeInfo.get( probeIndex )[0];
        String methodName = probeInfo.get( probeIndex )[1];
        String signature = probeInfo.get( probeIndex )[2];
        return FilePersistenceService.persistInstrumentation( className, methodName, signature,
            FilePersistenceService.ENTRY_POINT_TRACINGS );
    }

    private AtomicInteger getCounter( int probeIndex, int counterIndex )
    {
        // Both counters of a probe are created together the first time either one is requested.
        AtomicInteger[] counters = this.probeReqCountMap.get( probeIndex );
        if ( counters == null )
        {
            counters = new AtomicInteger[] { new AtomicInteger( 0 ), new AtomicInteger( 0 ) };
            this.probeReqCountMap.put( probeIndex, counters );
        }
        return counters[counterIndex];
    }

    private void recordEPPersistRequest( int probeIndex )
    {
        // Slot 0 counts entry point tracing requests.
        getCounter( probeIndex, 0 ).getAndIncrement();
    }

    private void recordSkipPersistRequest( int probeIndex )
    {
        // Slot 1 counts skip requests.
        getCounter( probeIndex, 1 ).getAndIncrement();
    }

    @Override
    public void run()
    {
        Logger.logTraceMessage( "EntryPoint Anomaly Detector task started" );
        if ( hasNoticedAnomaly() )
        {
            takeAction();
        }
    }

    public boolean hasNoticedAnomaly()
    {
        // Stops at the first anomaly found, so only that one is logged.
        for ( EntryPointAnomaly anomaly : this.anomalies )
        {
            if ( anomaly.isPresent() )
            {
                Logger.logInfoMessage( "EntryPoint Anomaly Detector - Detected abnormal behavior: " + anomaly.describe() );
                return true;
            }
        }
        return false;
    }

    public void takeAction()
    {
        // The counters are cleared before the shutdown, so counting starts again from zero.
        clearCache();
        EntryPointDetectionConfiguration.shutdown();
    }

    void clearCache()
    {
        this.probeReqCountMap.clear();
    }

    public static EntryPointPersistenceService getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder
    {

        private static final EntryPointPersistenceService INSTANCE = new EntryPointPersistenceService();
    }

    private interface EntryPointAnomaly
    {

        boolean isPresent();

        String describe();
    }

    /**
     * Not static, because it reads the enclosing instance's probeReqCountMap.
     */
    private class RedundantRequestsAnomaly implements EntryPointAnomaly
    {

        @Override
        public boolean isPresent()
        {
            // The comparison is strict. With a threshold of 10, a probe with 11 tracing or 11 skip
            // requests is an anomaly, but one with 10 is not.
            int anomalyThreshold = EntryPointDetectionConfiguration.getAnomalyDetectorRequestsMax();
            for ( Map.Entry<Integer, AtomicInteger[]> entry : probeReqCountMap.entrySet() )
            {
                AtomicInteger[] counters = entry.getValue();
                if ( entry.getKey() == -1 ) { continue;} // -1 collects all methods without a known probe index
                if ( counters[0] != null && counters[0].get() > anomalyThreshold || counters[1] != null
                    && counters[1].get() > anomalyThreshold ) { return true;}
            }
            return false;
        }

        @Override
        public String describe()
        {
            return "Redundant requests to persist directives";
        }

    }

    private static class EPClampHitAnomaly implements EntryPointAnomaly
    {

        @Override
        public boolean isPresent()
        {
            // Reaching the clamp size exactly already counts as an anomaly.
            return FilePersistenceHelper.getEntryPointMethodsCountInPbd() >= IntelligentInstrumentationConfig.INSTANCE.getPersistenceTraceDirectivesClampSize();
        }

        @Override
        public String describe()
        {
            return "Reached the limit of Entry Point entries in AutoPersist.pbd";
        }

    }

    private static class BlacklistClampHitAnomaly implements EntryPointAnomaly
    {

        @Override
        public boolean isPresent()
        {
            // As with the entry point clamp, being equal to the blacklist clamp size is enough.
            return FilePersistenceHelper.getSkippedMethodsCountInPbd() >= IntelligentInstrumentationConfig.INSTANCE.getPersistenceBlacklistClampSize();
        }

        @Override
        public String describe()
        {
            return "Reached the limit of Skip entries in AutoPersist.pbd";
        }

    }

}
