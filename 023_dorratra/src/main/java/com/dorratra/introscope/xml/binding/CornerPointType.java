/*
 * Binds a point as two required integer XML attributes, XCoordinate and YCoordinate, rather than
 * as child elements, so no propOrder is declared.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CornerPointType")
public class CornerPointType {

    /**
     * The lowercase field names map to the capitalised attribute names given here, so renaming a
     * field does not change the XML.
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
     * A constant true because the int cannot be null; a coordinate that was never set reads as 0.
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
