/*
 * Holds the parsed contents of an element of the UnderlyingLongMetricTypeType schema type, binding
 * up to four optional child elements to fields. Each child stays null when its element is absent,
 * and the isSet methods report presence by testing for null.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, JAXB reads and writes the fields directly, so the getters and setters are not
 * run during marshalling or unmarshalling. propOrder fixes the order in which the child elements
 * are written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnderlyingLongMetricTypeType", propOrder = { 
		"counterType", 
		"durationType",
		"timestampType", 
		"intervalCounterType" })
public class UnderlyingLongMetricTypeType {

	@XmlElement(name = "CounterType")
	protected CounterTypeType counterType;
	@XmlElement(name = "DurationType")
	protected DurationType durationType;
	@XmlElement(name = "TimestampType")
	protected TimestampType timestampType;
	@XmlElement(name = "IntervalCounterType")
	protected IntervalCounterType intervalCounterType;

	public CounterTypeType getCounterType() {
		return counterType;
	}

	public void setCounterType(CounterTypeType value) {
		this.counterType = value;
	}

	public boolean isSetCounterType() {
		return (this.counterType != null);
	}

	public DurationType getDurationType() {
		return durationType;
	}

	public void setDurationType(DurationType value) {
		this.durationType = value;
	}

	public boolean isSetDurationType() {
		return (this.durationType != null);
	}

	public TimestampType getTimestampType() {
		return timestampType;
	}

	public void setTimestampType(TimestampType value) {
		this.timestampType = value;
	}

	public boolean isSetTimestampType() {
		return (this.timestampType != null);
	}

	public IntervalCounterType getIntervalCounterType() {
		return intervalCounterType;
	}

	public void setIntervalCounterType(IntervalCounterType value) {
		this.intervalCounterType = value;
	}

	public boolean isSetIntervalCounterType() {
		return (this.intervalCounterType != null);
	}

}
