/*
 * Describes a widget as a tree. Each widget carries a Type attribute, a DisplayBox element,
 * property entries and a list of child widgets of this same class, so nesting can go to any depth.
 * The two lists are created lazily and changed in place through their getters, while the single
 * values use setters.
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
@XmlType(name = "WidgetType", propOrder = {
		"widgetProperty",
		"widget",
		"displayBox" })
public class WidgetType {

	@XmlElement(name = "WidgetProperty")
	protected List<WidgetPropertyType> widgetProperty;
	@XmlElement(name = "Widget")
	protected List<WidgetType> widget;
	// Marked required in the binding, but the setter accepts null and the field stays null until
	// set; isSetDisplayBox tells which case holds.
	@XmlElement(name = "DisplayBox", required = true)
	protected DisplayBoxType displayBox;
	@XmlAttribute(name = "Type", required = true)
	protected String type;

	public List<WidgetPropertyType> getWidgetProperty() {
		if (widgetProperty == null) {
			widgetProperty = new ArrayList<WidgetPropertyType>();
		}
		return this.widgetProperty;
	}

	public boolean isSetWidgetProperty() {
		return ((this.widgetProperty != null) && (!this.widgetProperty.isEmpty()));
	}

	public void unsetWidgetProperty() {
		this.widgetProperty = null;
	}

	// Returns the live child list. isSetWidget treats an empty list like a missing one, so a
	// widget with no children reports false either way.
	public List<WidgetType> getWidget() {
		if (widget == null) {
			widget = new ArrayList<WidgetType>();
		}
		return this.widget;
	}

	public boolean isSetWidget() {
		return ((this.widget != null) && (!this.widget.isEmpty()));
	}

	public void unsetWidget() {
		this.widget = null;
	}

	public DisplayBoxType getDisplayBox() {
		return displayBox;
	}

	public void setDisplayBox(DisplayBoxType value) {
		this.displayBox = value;
	}

	public boolean isSetDisplayBox() {
		return (this.displayBox != null);
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public boolean isSetType() {
		return (this.type != null);
	}

}
