package com.dorratra.introscope.api.websphere;

import java.util.Hashtable;

/**
 * Class preprocessor that WebSphere's class loading hook calls: initialized once with the
 * hook's settings, then handed the bytes of each class before it is defined.
 * WASAutoProbe implements it and chains the preprocessors named in
 * com.dorratra.introscope.api.websphere.waspreprocessorPlugins.
 */
public interface WASPreprocessor {

    void initialize(Hashtable properties);

    /**
     * @return the bytes to define for the class
     */
    byte[] preprocess(String className, byte[] bytes);
}
