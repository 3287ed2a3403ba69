/*
 * Serializable pairing of an alert name with a StatusData record that reads activity and threshold
 * values from the alert's descriptor. Each accessor first asks whether the name marks a simple
 * alert, then checks that the descriptor has the matching concrete type. If the type does not
 * match, it returns false or 0 instead of failing on a cast.
 */
package com.dorratra.introscope.spec.server.beans.alertext;

import com.dorratra.introscope.server.beans.alert.AlertName;
import com.dorratra.introscope.spec.server.descriptor.AESEAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESESimpleAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESESummaryAlertDescriptor;

import java.io.Serializable;

/**
 * Holds alert definition and status data.
 */
public class AlertDefnSnapshot implements Serializable {
	
	private static final long serialVersionUID = 648074534041285357L;
	private AlertName alertName;
	private StatusData alertStatus;
	
	/**
	 * Used only by copy, which sets both fields itself.
	 */
	private AlertDefnSnapshot() {
		
	}
	
	public AlertDefnSnapshot(AlertName alertName) {
		this.alertName = alertName;
		this.alertStatus = new StatusData();
	}	
	
	/**
	 * Reuses the same alert name and gets the status through StatusData.copy.
	 */
	public AlertDefnSnapshot copy() {
		AlertDefnSnapshot alertDefnSnapshot = new AlertDefnSnapshot();
		alertDefnSnapshot.setAlertName(getAlertName());
		alertDefnSnapshot.setAlertStatus(getAlertStatus().copy());
		return alertDefnSnapshot;
	}
	
	public StatusData getAlertStatus() {
		return alertStatus;
	}

	public void setAlertStatus(StatusData alertStatus) {
		this.alertStatus = alertStatus;
	}

	/**
	 * A simple alert needs an ESESimpleAlertDescriptor and any other alert needs an
	 * ESESummaryAlertDescriptor. With a mismatched descriptor, the answer is false.
	 */
	public boolean getActive() {
		if (alertName.isSimpleAlert()) {
			AESEAlertDescriptor aesdesc = alertName.getDescriptor();
			if(aesdesc instanceof ESESimpleAlertDescriptor) {
				ESESimpleAlertDescriptor simpleAleDesc = (ESESimpleAlertDescriptor)aesdesc;
				return simpleAleDesc.isIndividuallyActive();
			} else {
				return false;
			}			
		} else {
			AESEAlertDescriptor aesdesc = alertName.getDescriptor();
			if(aesdesc instanceof ESESummaryAlertDescriptor) {
				ESESummaryAlertDescriptor summAleDesc = (ESESummaryAlertDescriptor)aesdesc;
				return summAleDesc.isIndividuallyActive();
			} else {
				return false;
			}			
		}		
	}

	public AlertName getAlertName() {
		return this.alertName;
	}

	/**
	 * Only simple alerts give a threshold; summary alerts and mismatched descriptors give 0.
	 * intValue narrows the target to int, so a fractional target such as 7.9 becomes 7.
	 */
	public int getCriticalThresholdValue() {
		if (alertName.isSimpleAlert()) {
			AESEAlertDescriptor aesdesc = alertName.getDescriptor();
			if(aesdesc instanceof ESESimpleAlertDescriptor) {
				ESESimpleAlertDescriptor simpleAleDesc = (ESESimpleAlertDescriptor)aesdesc;
				return simpleAleDesc.getDangerTargetValue().intValue();						
			} else {
				return 0;
			}			
		} else {
			return 0;
		}		
	}
	
	/**
	 * Same checks as the critical threshold, but reads the caution target instead of the danger
	 * target.
	 */
	public int getWarningThresholdValue() {
		if (alertName.isSimpleAlert()) {
			AESEAlertDescriptor aesdesc = alertName.getDescriptor();
			if(aesdesc instanceof ESESimpleAlertDescriptor) {
				ESESimpleAlertDescriptor simpleAleDesc = (ESESimpleAlertDescriptor)aesdesc;
				return simpleAleDesc.getCautionTargetValue().intValue();						
			} else {
				return 0;
			}			
		} else {
			return 0;
		}		
	}
	

	public void setAlertName(AlertName alertName) {
		this.alertName = alertName;		
	}

	public String getAlertIdentifier() {
		return this.alertName.getAlertName();
	}
}
