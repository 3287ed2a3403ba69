/*
 * Keeps a process-wide registry of ILegacyFeature objects in a concurrent map, keyed by each
 * feature's own key; registering a second feature with an equal key replaces the first.
 */
package com.dorratra.introscope.agent;

import java.util.concurrent.ConcurrentHashMap;

public class CommonFeatureHelper {
    private static final ConcurrentHashMap<String, ILegacyFeature> featureRepository = new ConcurrentHashMap<String, ILegacyFeature>();
    
    private CommonFeatureHelper() {
        // prevent instantiation
    }
    
    public static void deRegisterFeature(ILegacyFeature feature){
        // Removes by key, so whichever feature currently holds this key is dropped, even if it is
        // a different instance.
        featureRepository.remove(feature.getFeatureKey());
    }
    
    public static void registerFeature(ILegacyFeature feature){
        featureRepository.put(feature.getFeatureKey(), feature);
    }
    
    public static ILegacyFeature getFeature(String featureKey){
        return featureRepository.get(featureKey);
    }
}
