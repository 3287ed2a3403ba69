/*
 * Binds four boolean flags read from the Rule1 to Rule4 child elements. The fields are primitives
 * and so can never be absent, which is why each isSet method returns true unconditionally.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WesternElectricRuleSetType", propOrder = {
		"rule1",
		"rule2",
		"rule3",
		"rule4" })
public class WesternElectricRuleSetType {

	// The annotation default of true is not a Java initializer, so an instance built with the
	// constructor holds false in all four fields until they are set.
	@XmlElement(name = "Rule1", defaultValue = "true")
	protected boolean rule1;
	@XmlElement(name = "Rule2", defaultValue = "true")
	protected boolean rule2;
	@XmlElement(name = "Rule3", defaultValue = "true")
	protected boolean rule3;
	@XmlElement(name = "Rule4", defaultValue = "true")
	protected boolean rule4;

	public boolean isRule1() {
		return rule1;
	}

	public void setRule1(boolean value) {
		this.rule1 = value;
	}

	public boolean isSetRule1() {
		return true;
	}

	public boolean isRule2() {
		return rule2;
	}

	public void setRule2(boolean value) {
		this.rule2 = value;
	}

	public boolean isSetRule2() {
		return true;
	}

	public boolean isRule3() {
		return rule3;
	}

	public void setRule3(boolean value) {
		this.rule3 = value;
	}

	public boolean isSetRule3() {
		return true;
	}

	public boolean isRule4() {
		return rule4;
	}

	public void setRule4(boolean value) {
		this.rule4 = value;
	}

	public boolean isSetRule4() {
		return true;
	}

}
