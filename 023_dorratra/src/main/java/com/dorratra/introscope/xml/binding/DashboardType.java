/*
 * Binds a dashboard: a repeated Widget element plus five XML attributes for pixel size, grid size
 * and an agent-specifier flag, on top of the ElementType content. Required attributes use
 * primitive ints. Optional attributes use wrapper types so that null marks absence, and their
 * getters turn null into a default.
 */
package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DashboardType", propOrder = {
    "widget"
})
public class DashboardType
    extends ElementType
{
    @XmlElement(name = "Widget")
    protected List<WidgetType> widget;
    @XmlAttribute(name = "PixelHeight", required = true)
    protected int pixelHeight;
    @XmlAttribute(name = "PixelWidth", required = true)
    protected int pixelWidth;
    // A wrapper type, so null leaves the attribute out of the XML and getGridWidth falls back to
    // 1.
    @XmlAttribute(name = "GridWidth")
    protected Integer gridWidth;
    @XmlAttribute(name = "GridHeight")
    protected Integer gridHeight;
    @XmlAttribute(name = "ClearAgentSpecifier")
    protected Boolean clearAgentSpecifier;

    // Creates the list on the first call and returns the live list, so widgets are added to it
    // directly; there is no setter.
    public List<WidgetType> getWidget() {
        if (widget == null) {
            widget = new ArrayList<WidgetType>();
        }
        return this.widget;
    }

    public boolean isSetWidget() {
        return ((this.widget!= null)&&(!this.widget.isEmpty()));
    }

    public void unsetWidget() {
        this.widget = null;
    }

    public int getPixelHeight() {
        return pixelHeight;
    }

    public void setPixelHeight(int value) {
        this.pixelHeight = value;
    }

    // Always true because pixelHeight is a primitive; a dashboard whose height was never set reads
    // 0. isSetPixelWidth behaves the same way.
    public boolean isSetPixelHeight() {
        return true;
    }

    public int getPixelWidth() {
        return pixelWidth;
    }

    public void setPixelWidth(int value) {
        this.pixelWidth = value;
    }

    public boolean isSetPixelWidth() {
        return true;
    }

    // Returns 1 when GridWidth is absent. For example, a dashboard with no GridWidth attribute
    // reports a width of 1 while isSetGridWidth stays false.
    public int getGridWidth() {
        if (gridWidth == null) {
            return  1;
        } else {
            return gridWidth;
        }
    }

    // Takes a primitive, so null cannot be passed in; use unsetGridWidth to remove the attribute.
    public void setGridWidth(int value) {
        this.gridWidth = value;
    }

    public boolean isSetGridWidth() {
        return (this.gridWidth!= null);
    }

    public void unsetGridWidth() {
        this.gridWidth = null;
    }

    // Falls back to 1 in the same way when GridHeight is absent.
    public int getGridHeight() {
        if (gridHeight == null) {
            return  1;
        } else {
            return gridHeight;
        }
    }

    public void setGridHeight(int value) {
        this.gridHeight = value;
    }

    public boolean isSetGridHeight() {
        return (this.gridHeight!= null);
    }

    public void unsetGridHeight() {
        this.gridHeight = null;
    }

    // An absent attribute reads as false, so only isSetClearAgentSpecifier can tell an absent flag
    // from an explicit false.
    public boolean isClearAgentSpecifier() {
        if (clearAgentSpecifier == null) {
            return false;
        } else {
            return clearAgentSpecifier;
        }
    }

    public void setClearAgentSpecifier(boolean value) {
        this.clearAgentSpecifier = value;
    }

    public boolean isSetClearAgentSpecifier() {
        return (this.clearAgentSpecifier!= null);
    }

    public void unsetClearAgentSpecifier() {
        this.clearAgentSpecifier = null;
    }

}
