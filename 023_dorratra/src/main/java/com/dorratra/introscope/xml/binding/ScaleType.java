package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ScaleType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ScaleType">
 *   &lt;complexContent>
 *     &lt;extension base="{}ValueType">
 *       &lt;sequence>
 *         &lt;element name="ScaleMin" type="{http://www.w3.org/2001/XMLSchema}double"/>
 *         &lt;element name="ScaleMax" type="{http://www.w3.org/2001/XMLSchema}double"/>
 *         &lt;element name="ScaleDefaultMin" type="{http://www.w3.org/2001/XMLSchema}double"/>
 *         &lt;element name="ScaleDefaultMax" type="{http://www.w3.org/2001/XMLSchema}double"/>
 *         &lt;element name="ScaleAutoExpandMin" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="ScaleAutoExpandMax" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="ScaleAutoCollapseMin" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="ScaleAutoCollapseMax" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ScaleType", propOrder = {
    "scaleMin",
    "scaleMax",
    "scaleDefaultMin",
    "scaleDefaultMax",
    "scaleAutoExpandMin",
    "scaleAutoExpandMax",
    "scaleAutoCollapseMin",
    "scaleAutoCollapseMax"
})
public class ScaleType
    extends ValueType
{

    // These are primitive fields, so an element missing from the input leaves 0.0 or false, which
    // cannot be told apart from an explicit value. That is why every isSet method returns true.
    // ValueType's elements are marshalled first, then these in propOrder.
    @XmlElement(name = "ScaleMin")
    protected double scaleMin;
    @XmlElement(name = "ScaleMax")
    protected double scaleMax;
    @XmlElement(name = "ScaleDefaultMin")
    protected double scaleDefaultMin;
    @XmlElement(name = "ScaleDefaultMax")
    protected double scaleDefaultMax;
    // The four flags are xs:boolean. On read, "true", "false", "1" and "0" are accepted; on write,
    // only "true" or "false" is produced.
    @XmlElement(name = "ScaleAutoExpandMin")
    protected boolean scaleAutoExpandMin;
    @XmlElement(name = "ScaleAutoExpandMax")
    protected boolean scaleAutoExpandMax;
    @XmlElement(name = "ScaleAutoCollapseMin")
    protected boolean scaleAutoCollapseMin;
    @XmlElement(name = "ScaleAutoCollapseMax")
    protected boolean scaleAutoCollapseMax;

    /**
     * Gets the value of the scaleMin property.
     * 
     */
    public double getScaleMin() {
        return scaleMin;
    }

    /**
     * Sets the value of the scaleMin property.
     * 
     */
    public void setScaleMin(double value) {
        // Any double is stored as given, NaN and infinities included. Nothing here ties ScaleMin
        // to ScaleMax, or the default bounds to the min and max.
        this.scaleMin = value;
    }

    /**
     * Always true, since the scaleMin property is a primitive.
     * 
     */
    public boolean isSetScaleMin() {
        // Always returns true, so it cannot tell whether ScaleMin was present in the document.
        return true;
    }

    /**
     * Gets the value of the scaleMax property.
     * 
     */
    public double getScaleMax() {
        return scaleMax;
    }

    /**
     * Sets the value of the scaleMax property.
     * 
     */
    public void setScaleMax(double value) {
        this.scaleMax = value;
    }

    /**
     * Always true, since the scaleMax property is a primitive.
     * 
     */
    public boolean isSetScaleMax() {
        return true;
    }

    /**
     * Gets the value of the scaleDefaultMin property.
     * 
     */
    public double getScaleDefaultMin() {
        return scaleDefaultMin;
    }

    /**
     * Sets the value of the scaleDefaultMin property.
     * 
     */
    public void setScaleDefaultMin(double value) {
        // The default bounds are separate fields from ScaleMin and ScaleMax; setting one never
        // changes the other.
        this.scaleDefaultMin = value;
    }

    /**
     * Always true, since the scaleDefaultMin property is a primitive.
     * 
     */
    public boolean isSetScaleDefaultMin() {
        return true;
    }

    /**
     * Gets the value of the scaleDefaultMax property.
     * 
     */
    public double getScaleDefaultMax() {
        return scaleDefaultMax;
    }

    /**
     * Sets the value of the scaleDefaultMax property.
     * 
     */
    public void setScaleDefaultMax(double value) {
        this.scaleDefaultMax = value;
    }

    /**
     * Always true, since the scaleDefaultMax property is a primitive.
     * 
     */
    public boolean isSetScaleDefaultMax() {
        return true;
    }

    /**
     * Gets the value of the scaleAutoExpandMin property.
     * 
     */
    public boolean isScaleAutoExpandMin() {
        // The boolean getters use the is prefix. JAXB does not call them, since binding goes
        // through the fields.
        return scaleAutoExpandMin;
    }

    /**
     * Sets the value of the scaleAutoExpandMin property.
     * 
     */
    public void setScaleAutoExpandMin(boolean value) {
        this.scaleAutoExpandMin = value;
    }

    /**
     * Always true, since the scaleAutoExpandMin property is a primitive.
     * 
     */
    public boolean isSetScaleAutoExpandMin() {
        return true;
    }

    /**
     * Gets the value of the scaleAutoExpandMax property.
     * 
     */
    public boolean isScaleAutoExpandMax() {
        return scaleAutoExpandMax;
    }

    /**
     * Sets the value of the scaleAutoExpandMax property.
     * 
     */
    public void setScaleAutoExpandMax(boolean value) {
        this.scaleAutoExpandMax = value;
    }

    /**
     * Always true, since the scaleAutoExpandMax property is a primitive.
     * 
     */
    public boolean isSetScaleAutoExpandMax() {
        return true;
    }

    /**
     * Gets the value of the scaleAutoCollapseMin property.
     * 
     */
    public boolean isScaleAutoCollapseMin() {
        return scaleAutoCollapseMin;
    }

    /**
     * Sets the value of the scaleAutoCollapseMin property.
     * 
     */
    public void setScaleAutoCollapseMin(boolean value) {
        this.scaleAutoCollapseMin = value;
    }

    /**
     * Always true, since the scaleAutoCollapseMin property is a primitive.
     * 
     */
    public boolean isSetScaleAutoCollapseMin() {
        return true;
    }

    /**
     * Gets the value of the scaleAutoCollapseMax property.
     * 
     */
    public boolean isScaleAutoCollapseMax() {
        return scaleAutoCollapseMax;
    }

    /**
     * Sets the value of the scaleAutoCollapseMax property.
     * 
     */
    public void setScaleAutoCollapseMax(boolean value) {
        this.scaleAutoCollapseMax = value;
    }

    /**
     * Always true, since the scaleAutoCollapseMax property is a primitive.
     * 
     */
    public boolean isSetScaleAutoCollapseMax() {
        return true;
    }

}
