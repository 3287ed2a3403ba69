package com.dorratra.introscope.api.iplanet.appserver;

import java.util.Hashtable;

/**
 * Class preprocessor that the iPlanet application server's class loading hook calls:
 * initialized once with the hook's settings, then handed the bytes of each class before it
 * is defined.
 */
public interface IASPreprocessor {

    void initialize(Hashtable properties);

    /**
     * @return the bytes to define for the class
     */
    byte[] preprocess(String className, byte[] bytes);
}
