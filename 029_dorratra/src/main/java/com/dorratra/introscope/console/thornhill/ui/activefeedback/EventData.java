/*
 * Holds one monitored event for the event grid: name, description, time, severity, source,
 * context, collector and an active flag, all set through setters. Two instances are equal when
 * they share an event name and collector, so a newer copy of the same event can replace an older
 * one in a list. Severity is turned into an icon through the image broker, which must be set
 * before getEventStatusIcon is called.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.apm.monitor.CollectorInfo;
import com.dorratra.apm.monitor.IMonitorEventContext;
import com.dorratra.apm.monitor.Severity;
import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.ui.swing.grid.MultilineString;

import java.util.Date;

import javax.swing.ImageIcon;

public class EventData {

	private String fEventName;
	private String fEventDescription;
	private Date fEventTime;
	private Severity fSeverity;
	private ImageBroker fImageBroker;
	private boolean fIsActiveEvent;
	private String fSource;
	private IMonitorEventContext fEventContext;
	private CollectorInfo fCollectorInfo;
	
	public String getEventDescription() {
		return fEventDescription;
	}
	/**
	 * Wraps the description in a new MultilineString on each call; the event grid's description
	 * column refers to this getter by name.
	 */
	public MultilineString getMultiLineEventDesc(){
		return new MultilineString(fEventDescription);
	}
	public Date getEventTime() {
		return fEventTime;
	}
	
	public void setEventDescription(String eventDescription){
		fEventDescription = eventDescription;
	}
	
	public void setEventTime(Date eventTime){
		fEventTime = eventTime;
	}
	
	public void setEventName(String eventName) {
		fEventName = eventName;
	}
	
	public String getEventName(){
		return fEventName;
	}
	
	public ImageBroker getImageBroker() {
		return fImageBroker;
	}
	public void setImageBroker(ImageBroker imageBroker) {
		fImageBroker = imageBroker;
	}
	public void setSeverity(Severity severity) {
		this.fSeverity = severity;
	}
	
	public Severity getSeverity(){
		return fSeverity;
	}
	public IMonitorEventContext getClampContext() {
		return fEventContext;
	}
	
	public CollectorInfo getCollectorInfo() {
		return fCollectorInfo;
	}
	public boolean isActive() {
		return fIsActiveEvent;
	}
	public String getSource() {
		return fSource;
	}
	public void setActiveEvent(boolean isActive) {
		this.fIsActiveEvent = isActive;
	}
	public void setEventContext(IMonitorEventContext context) {
		this.fEventContext = context;
	}
	public void setCollectorInfo(CollectorInfo colInfo) {
		this.fCollectorInfo = colInfo;
	}
	
	public void setSource(String source){
		this.fSource = source;
	}
	
	/**
	 * Maps NORMAL, WARN and DANGER to their named broker icons, and any other severity gives null.
	 * The severity and the broker are not checked for null, so both must be set first.
	 */
	public ImageIcon getEventStatusIcon(){
		ImageIcon sevImage = null;
		if(fSeverity.equals(Severity.NORMAL)){
			sevImage = fImageBroker.getImageIcon("Normal_Event_Icon");
		}else if(fSeverity.equals(Severity.WARN)){
			sevImage = fImageBroker.getImageIcon("Warn_Event_Icon");
		}else if(fSeverity.equals(Severity.DANGER)){
			sevImage = fImageBroker.getImageIcon("Danger_Event_Icon");
		}
       
		return sevImage;
	}
	
	/**
	 * Equality ignores description, time, severity, source and the active flag. This object's name
	 * and collector must be non-null to match, so two instances with null names are equal only
	 * when they are the same object.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean eval = false;
		if (this == obj) {
			eval = true;
		} else if (obj instanceof EventData) {
			EventData otherObj = (EventData)obj;
		    if (fEventName != null && fEventName.equals(otherObj.fEventName)
		          && fCollectorInfo != null && fCollectorInfo.equals(otherObj.fCollectorInfo)
		          ) { 
		      eval = true;
			}
		}
		return eval;
	}
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder("Class: EventData ");
		str.append("\n\tEvent Description:         ").append(fEventDescription);
		str.append("\n\tSeverity:   ").append(fSeverity);
		str.append("\n\t EventTime:        ").append(fEventTime);
		return str.toString();
	}
	
	
}
