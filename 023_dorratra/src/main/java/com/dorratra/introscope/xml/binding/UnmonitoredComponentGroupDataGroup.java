/*
 * Adds a repeatable UnmonitoredComponentGroup child element list to what DataGroupType already
 * binds. The list is created lazily, and callers add entries through the live list the getter
 * returns.
 */
package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnmonitoredComponentGroupDataGroup", propOrder = {
		"unmonitoredComponentGroup" })
public class UnmonitoredComponentGroupDataGroup extends DataGroupType {

	@XmlElement(name = "UnmonitoredComponentGroup")
	protected List<UnmonitoredComponentGroupType> unmonitoredComponentGroup;

	// Creates the list on the first call, so it never returns null, and later calls return that
	// same list.
	public List<UnmonitoredComponentGroupType> getUnmonitoredComponentGroup() {
		if (unmonitoredComponentGroup == null) {
			unmonitoredComponentGroup = new ArrayList<UnmonitoredComponentGroupType>();
		}
		return this.unmonitoredComponentGroup;
	}

	public boolean isSetUnmonitoredComponentGroup() {
		return ((this.unmonitoredComponentGroup != null) && (!this.unmonitoredComponentGroup.isEmpty()));
	}

	// Drops the list, so a list obtained earlier is no longer attached, and the next get starts a
	// new empty one.
	public void unsetUnmonitoredComponentGroup() {
		this.unmonitoredComponentGroup = null;
	}

}
