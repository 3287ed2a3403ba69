package com.ca.apm.agent.jmxclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The root of a JMX module's YAML file: its list of configuration elements.
 */
public class ConfigElements {

    private List<BeanConfigElement> configElements = new ArrayList<BeanConfigElement>();

    public List<BeanConfigElement> getConfigElements() {
        return configElements;
    }

    public void setConfigElements(List<BeanConfigElement> configElements) {
        this.configElements = configElements;
    }
}
