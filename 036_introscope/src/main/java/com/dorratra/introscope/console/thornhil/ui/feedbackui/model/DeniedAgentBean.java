/*
 * Describes one agent shown in the denied-agents view: its display name, the time it was denied,
 * and an image broker used to fetch the icon drawn beside it. Equality depends on the name alone,
 * so a bean built with only a name can find and remove a stored bean that also carries a time.
 */
package com.dorratra.introscope.console.thornhil.ui.feedbackui.model;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IDeniedAgentBean;

import java.util.Date;

import javax.swing.ImageIcon;

public class DeniedAgentBean implements IDeniedAgentBean {
	
	private String fAgentName = null;
	private Date fDeniedAgentTime = null;
	@SuppressWarnings("unused")
	private String fAgentDescription = null;
	private ImageBroker fImageBroker;
	
	public void setAgentName(String agentName) {
		this.fAgentName = agentName;
	}
	
	public void setDeniedDateTime(Date deniedAgentTime) {
		this.fDeniedAgentTime = deniedAgentTime;
	}
	
	@Override
	public Date getAgentDeniedTime() {
		return this.fDeniedAgentTime;
	}

	@Override
	public String getAgentName() {
		return this.fAgentName;
	}

	/**
	 * @return Returns the ImageBroker
	 */
	public ImageBroker getImageBroker() {
		return fImageBroker;
	}

	/**
	 * @param imageBroker the imageBroker to set
	 */
	public void setImageBroker(ImageBroker imageBroker) {
		this.fImageBroker = imageBroker;
	}
	
	/**
	 * Create an Icon for the Severity of the event
	 * @return An instance of <code>javax.swing.ImageIcon</code>
	 */
	public ImageIcon getStatusIcon() {
		ImageIcon sevImage = null;
		//get Image from broker
		sevImage = this.fImageBroker.getImageIcon("Danger_Event_Icon");
		return sevImage;
	}
	
	
	@Override
	public boolean equals(Object obj) {
		boolean eval = false;
		if(this == obj) { 
			eval = true;
		} else if(obj instanceof DeniedAgentBean) {
			DeniedAgentBean otherObj = (DeniedAgentBean) obj;
			// A null name equals nothing but the same instance, and the denied time plays no part
			// in the comparison.
			if( this.fAgentName != null && this.fAgentName.equals(otherObj.fAgentName) ) {
				eval = true;
			}
		} 
		return eval;
	}
	
	public String toString() {
		StringBuilder str = new StringBuilder("Class: DeniedAgentBean ");
		str.append(new StringBuilder("\n\t DeniedAgent Name:         ").append(this.fAgentName).toString())
		   .append(new StringBuilder("\n\tDenied Time:   ").append(this.fDeniedAgentTime).toString());
		return str.toString();
	}
}
