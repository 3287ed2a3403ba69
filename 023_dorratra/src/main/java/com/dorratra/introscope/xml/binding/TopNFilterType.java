/*
 * Binds a top-N filter that has IncludeList and ExcludeList children and three required
 * attributes. The list children are object fields that can be null. IsActive, IsTop and FilterSize
 * are primitives, so they always hold a value and their isSet methods can only return true.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TopNFilterType", propOrder = {
    "includeList",
    "excludeList"
})
public class TopNFilterType {

    @XmlElement(name = "IncludeList", required = true)
    protected IncludeListType includeList;
    @XmlElement(name = "ExcludeList", required = true)
    protected ExcludeListType excludeList;
    // Primitive boolean, so a missing IsActive attribute leaves the field false rather than
    // marking it absent.
    @XmlAttribute(name = "IsActive", required = true)
    protected boolean isActive;
    @XmlAttribute(name = "IsTop", required = true)
    protected boolean isTop;
    // Primitive int that defaults to 0; a document without FilterSize reads as size 0, and this
    // class applies no range check.
    @XmlAttribute(name = "FilterSize", required = true)
    protected int filterSize;

    public IncludeListType getIncludeList() {
        return includeList;
    }

    public void setIncludeList(IncludeListType value) {
        this.includeList = value;
    }

    public boolean isSetIncludeList() {
        return (this.includeList!= null);
    }

    public ExcludeListType getExcludeList() {
        return excludeList;
    }

    public void setExcludeList(ExcludeListType value) {
        this.excludeList = value;
    }

    public boolean isSetExcludeList() {
        return (this.excludeList!= null);
    }

    // The doubled "isIs" prefix comes from the bean getter convention: "is" is added in front of
    // the property name IsActive.
    public boolean isIsActive() {
        return isActive;
    }

    public void setIsActive(boolean value) {
        this.isActive = value;
    }

    // Always true, because a primitive cannot record absence; callers cannot use this to find a
    // missing attribute.
    public boolean isSetIsActive() {
        return true;
    }

    public boolean isIsTop() {
        return isTop;
    }

    public void setIsTop(boolean value) {
        this.isTop = value;
    }

    public boolean isSetIsTop() {
        return true;
    }

    public int getFilterSize() {
        return filterSize;
    }

    public void setFilterSize(int value) {
        this.filterSize = value;
    }

    // Always true; if FilterSize was absent, getFilterSize returns 0 even though this reports the
    // attribute as set.
    public boolean isSetFilterSize() {
        return true;
    }

}
