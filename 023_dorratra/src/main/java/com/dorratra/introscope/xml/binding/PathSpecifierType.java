/*
 * Holds one optional PathSpecifierRegExp child element as a String, in the same way as
 * MetricSpecifierType. The pattern is neither compiled nor checked here, and
 * isSetPathSpecifierRegExp returns false when the element did not appear.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PathSpecifierType", propOrder = {
    "pathSpecifierRegExp"
})
public class PathSpecifierType {

    @XmlElement(name = "PathSpecifierRegExp")
    protected String pathSpecifierRegExp;

    public String getPathSpecifierRegExp() {
        return pathSpecifierRegExp;
    }

    public void setPathSpecifierRegExp(String value) {
        this.pathSpecifierRegExp = value;
    }

    public boolean isSetPathSpecifierRegExp() {
        return (this.pathSpecifierRegExp!= null);
    }

}
