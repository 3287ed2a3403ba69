/*
 * Holds a point as two required int attributes, XCoordinate and YCoordinate, read and written
 * through plain getters and setters.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OriginPointType")
public class OriginPointType {

    /**
     * Int fields default to 0, so a missing attribute unmarshals as coordinate 0.
     */
    @XmlAttribute(name = "XCoordinate", required = true)
    protected int xCoordinate;
    @XmlAttribute(name = "YCoordinate", required = true)
    protected int yCoordinate;

    public int getXCoordinate() {
        return xCoordinate;
    }

    public void setXCoordinate(int value) {
        this.xCoordinate = value;
    }

    /**
     * Always true, so an absent coordinate cannot be told apart from 0; the same holds for
     * isSetYCoordinate.
     */
    public boolean isSetXCoordinate() {
        return true;
    }

   
    public int getYCoordinate() {
        return yCoordinate;
    }

  
    public void setYCoordinate(int value) {
        this.yCoordinate = value;
    }

   
    public boolean isSetYCoordinate() {
        return true;
    }

}
