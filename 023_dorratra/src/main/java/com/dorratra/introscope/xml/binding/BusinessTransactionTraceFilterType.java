package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class represents BTFilterDataType.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { })
@XmlRootElement(name = "BTFilterData")
public class BusinessTransactionTraceFilterType {
	
	// The empty propOrder lets these four elements appear in any order. Both int fields read as 0
	// when their element is absent, so a 0 cannot be told apart from a missing value.
	@XmlElement(name = "TTThreshold", required = true)
	protected int TTThreshold;
	
	@XmlElement(name = "TTDuration", required = true)
	protected int TTDuration;
	
	// Boolean rather than boolean, so both flags stay null until set or unmarshalled; callers
	// unboxing the getters must handle null.
	@XmlElement(name = "isTraceAll", required = true)
	protected Boolean isTraceAll;
	
	@XmlElement(name = "isBusinessSegment", required = true)
	protected Boolean isBusinessSegment;
	
	
	/**
	 * Use to get TT Threshold
	 *
	 * @return threshold
	 */
	public int getTTThreshold() {
		return TTThreshold;
	}
	
	/**
	 * Use to get TT duration.
	 *
	 * @return duration
	 */
	public int getTTDuration() {
		return TTDuration;
	}
	
	
	/**
	 * Use to get is Trace All.
	 *
	 * @return Boolean true / false
	 */
	public Boolean getIsTraceAll () {
		return isTraceAll;
	}
	
	/**
	 * Use to get is business Segment.
	 *
	 * @return Boolean true / false
	 */
	public Boolean getIsBusinessSegment () {
		return isBusinessSegment;
	}

	
	/**
	 * Use to set TT threshold.
	 *
	 * @param tTThreshold
	 */
	public void setTTThreshold (int tTThreshold) {
		this.TTThreshold = tTThreshold;
	}
	
	
	/**
	 * Use to set TT duration.
	 *
	 * @param tTDuration
	 */
	public void setTTDuration (int tTDuration) {
		this.TTDuration = tTDuration;
	}
	
	
	/**
	 * Use to set is TraceAll.
	 *
	 * @param isTraceAll
	 */
	public void setIsTraceAll (Boolean isTraceAll) {
		this.isTraceAll = isTraceAll;
	}
	
	
	/**
	 * Use to set isBusinessSegment.
	 *
	 * @param isBusinessSegment
	 */
	public void setIsBusinessSegment (Boolean isBusinessSegment) {
		this.isBusinessSegment = isBusinessSegment;
	}
}
