package com.dorratra.introscope.server.enterprise.entity.persistenttransactiontrace.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "traceSession" })
@XmlRootElement(name = "PersistentTracerConfiguration")
public class PersistentTracerConfiguration {

	@XmlElement(name = "TraceSession")
	protected List<TraceSession> traceSession;

	/**
	 * Gets the value of the traceSession property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the traceSession property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getTraceSession().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link TraceSession }
	 * 
	 * 
	 */
	public List<TraceSession> getTraceSession() {
		if (traceSession == null) {
			traceSession = new ArrayList<TraceSession>();
		}
		return this.traceSession;
	}

	/**
	 * Returns whether the traceSession list exists and is not empty.
	 * 
	 */
	public boolean isSetTraceSession() {
		// A null list and an empty list both count as unset, so calling getTraceSession alone does
		// not change this result.
		return ((this.traceSession != null) && (!this.traceSession.isEmpty()));
	}

	// Drops the list reference, so lists already handed out are detached and the next getter call
	// starts a fresh empty list.
	public void unsetTraceSession() {
		this.traceSession = null;
	}

}
