package com.dorratra.introscope.server.beans.loadbalancer.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * One collector of an include or exclude list, named by its host and port.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "collectorType")
public class CollectorType {

    @XmlAttribute(name = "host", required = true)
    protected String host;
    @XmlAttribute(name = "port", required = true)
    protected int port;
    @XmlAttribute(name = "latched")
    protected Boolean latched;

    public String getHost() {
        return host;
    }

    public void setHost(String value) {
        this.host = value;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int value) {
        this.port = value;
    }

    /**
     * Whether agents stay on this collector once they are sent to it; false when not given.
     */
    public boolean isLatched() {
        if (latched == null) {
            return false;
        }
        return latched.booleanValue();
    }

    public void setLatched(Boolean value) {
        this.latched = value;
    }
}
