package com.dorratra.introscope.console.thornhil.ui.feedbackui.model;

import com.dorratra.apm.monitor.CollectorInfo;
import com.dorratra.apm.monitor.IMonitorEventContext;
import com.dorratra.apm.monitor.Severity;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IEventDataBean;

import java.util.Date;

/**
 * Bean Class used by <code>CriticalEventModel</code> and 
 * event panel
 *
 */
public class CriticalEventDataBean implements IEventDataBean {

	/**
	 * Plain mutable holder: every field is null, and fIsActiveEvent false, until a setter assigns
	 * it. equals is not overridden, so collections match these beans by identity.
	 */
	private String fEventDescription;
	private Severity fEventSeverity;
	private Date fEventTime;
	private boolean fIsActiveEvent;
	private IMonitorEventContext fEventContext;
	private CollectorInfo fCollectorInfo;
	private String fSource;
	private String fEventName;

	// <!-- Constructors=========================================
	public CriticalEventDataBean() {

	}

	/**
	 * Only description, severity and time are set; the event stays inactive and has no collector,
	 * context, source or name.
	 */
	public CriticalEventDataBean(String description, Severity Severity, Date eventDate) {
		this.fEventDescription = description;
		this.fEventSeverity = Severity;
		this.fEventTime = eventDate;
	}


	/**
	 * Event Breif Description
	 * 
	 * @param none
	 * @return String
	 */
	public String getEventDescription() {
		return fEventDescription;
	}

	/**
	 * Defined by Severity enum
	 * 
	 * @param none;
	 * @return Severity Severity 
	 * 	 
	 */
	public Severity getEventSeverity() {
		return fEventSeverity;
	}

	/**
	 * Time the event occured
	 * 
	 * @param none;
	 * @return Date
	 * 
	 */
	public Date getEventTime() {
		// The stored Date itself is returned, so a caller that mutates it changes this bean's
		// time.
		return fEventTime;
	}
	
	/**
	 * Implied Transaction Context
	 * 
	 * @param none;
	 * @return IMonitorEventContext
	 * 
	 */
	public IMonitorEventContext getClampContext() {		
		// Returns whatever setEventContext stored.
		return fEventContext;
	}

	/**
	 * Collector Information for an Event Occurence
	 * 
	 * @param none;
	 * @return CollectorInfo
	 * 
	 */
	public CollectorInfo getCollectorInfo() {
		return fCollectorInfo;
	}

	/**
	 * Whether the current event is still considered active
	 * 
	 * @param none;
	 * @return boolean
	 */
	public boolean isActive() {
		return fIsActiveEvent;
	}

	/**
	 * The source Object that generated the event
	 * @param none
	 * @return String
	 */
	public String getSource() {
		return fSource;
	}

	/**
	 * Returns the name of the event
	 * @param none
	 * @return String
	 */
	public String getEventName() {
		return fEventName;
	}
	// Mutators ===========================================

	/**
	 * Mutator for <code>fEventDescription</code>
	 * @param String fEventDescription
	 */
	public void setEventDescription(String fEventDescription) {
		this.fEventDescription = fEventDescription;
	}
	/**
	 * Mutator for <code>fEventSeverity</code>
	 * @param Severity severity
	 */
	public void setEventSeverity(Severity fEventSeverity) {
		this.fEventSeverity = fEventSeverity;
	}

	/**
	 * Mutator for <code>fEventTime</code>
	 * @param Date date
	 */
	public void setEventTime(Date fEventTime) {
		// The caller's Date is kept by reference; later changes to that object show here.
		this.fEventTime = fEventTime;
	}

	/**
	 * Mutator for <code>fIsActiveEvent</code>
	 * @param boolean isActive
	 */
	public void setActiveEvent(boolean isActive) {
		this.fIsActiveEvent = isActive;
	}

	/**
	 * Mutator for <code>fEventContext</code>
	 * @param IMonitorEventContext context
	 */
	public void setEventContext(IMonitorEventContext context) {
		this.fEventContext = context;
	}

	/**
	 * Mutator for <code>fCollectorInfo</code>
	 * @param CollectorInfo colInfo
	 */
	public void setCollectorInfo(CollectorInfo colInfo) {
		this.fCollectorInfo = colInfo;
	}

	/**
	 * Mutator for <code>fSource</code>
	 * @param String source
	 */
	public void setSource(String source) {
		this.fSource = source;
	}

	/**
	 * Mutator for <code>fEventName</code>
	 * @param name
	 */
	public void setEventName(String name) {
		this.fEventName = name;
	}

}
