package com.dorratra.introscope.server.enterprise.entity.persistenttransactiontrace.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Named base type for AndFilter and OrFilter; XmlSeeAlso registers both subclasses with the
 * context.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TracerList", propOrder = { "andFilterOrOrFilterOrParameterFilter" })
@XmlSeeAlso({ AndFilter.class, OrFilter.class })
public class TracerList {

	// A repeating choice of six filter kinds, kept in document order. Nesting is recursive, since
	// AndFilter and OrFilter items carry lists of their own. The element name is chosen from each
	// item's class.
	@XmlElements({
		@XmlElement(name = "AndFilter", type = AndFilter.class), 
		@XmlElement(name = "OrFilter", type = OrFilter.class), 
		@XmlElement(name = "ParameterFilter", type = ParameterFilter.class), 
		@XmlElement(name = "ErrorFilter", type = ErrorFilter.class), 
		@XmlElement(name = "ThresholdFilter", type = ThresholdFilter.class), 
		@XmlElement(name = "NotFilter", type = NotFilter.class) 
	})
	protected List<Object> andFilterOrOrFilterOrParameterFilter;

	/**
	 * Gets the value of the andFilterOrOrFilterOrParameterFilter property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the andFilterOrOrFilterOrParameterFilter property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getAndFilterOrOrFilterOrParameterFilter().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link AndFilter }
	 * {@link OrFilter }
	 * {@link ParameterFilter }
	 * {@link ErrorFilter }
	 * {@link ThresholdFilter }
	 * {@link NotFilter }
	 * 
	 * 
	 */
	public List<Object> getAndFilterOrOrFilterOrParameterFilter() {
		if (andFilterOrOrFilterOrParameterFilter == null) {
			andFilterOrOrFilterOrParameterFilter = new ArrayList<Object>();
		}
		return this.andFilterOrOrFilterOrParameterFilter;
	}

	/**
	 * Returns whether the andFilterOrOrFilterOrParameterFilter list exists and is not empty.
	 * 
	 */
	public boolean isSetAndFilterOrOrFilterOrParameterFilter() {
		// A null list and an empty list both count as unset.
		return ((this.andFilterOrOrFilterOrParameterFilter != null) && (!this.andFilterOrOrFilterOrParameterFilter.isEmpty()));
	}

	// Discards the list, so references returned earlier no longer affect marshalling.
	public void unsetAndFilterOrOrFilterOrParameterFilter() {
		this.andFilterOrOrFilterOrParameterFilter = null;
	}

}
