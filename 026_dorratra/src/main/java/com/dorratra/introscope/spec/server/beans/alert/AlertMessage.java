/*
 * Externalizable value holding a localizable notification message, a test flag and the alert
 * context: current status, domain, management module, alert name and item type. writeExternal and
 * readExternal stream all seven fields in one fixed order. The public no-argument constructor lets
 * the Externalizable mechanism build an empty instance before readExternal fills it in. The status
 * and context fields have setters; the message and test flag are set only by a constructor or by
 * readExternal.
 */
package com.dorratra.introscope.spec.server.beans.alert;

import com.dorratra.introscope.spec.server.type.AlertItemType;
import com.dorratra.util.text.ILocalizableMessage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AlertMessage implements Externalizable {

	/**
	 * Externalizable classes are still checked against this ID when a stream is read, so changing
	 * it breaks reading older streams.
	 */
	private static final long serialVersionUID = -3471665827859295804L;

	private ILocalizableMessage fNotificationMessage;
    private boolean fIsTest;
    
    private int fCurrentAlertStatus;
	private String fDomainName;
	private String fManagementModuleName;
	private String fAlertName;
    private AlertItemType fAlertItemType;
    

    public AlertMessage() {
        super();
        // for Externalizable
    }

    /**
     * Leaves the status at 0 and the domain, module, alert name and item type null; writeExternal
     * still writes these defaults.
     */
    public AlertMessage(ILocalizableMessage msg,
                        boolean isTest) {
        super();

        fNotificationMessage = msg;
        fIsTest = isTest;
    }
    
	public AlertMessage(ILocalizableMessage msg, boolean isTest, int currentAlertStatus, String domainName, String managementModuleName, String alertName, AlertItemType alertItemType) {

        super();

        fNotificationMessage = msg;
        fIsTest = isTest;
        fCurrentAlertStatus = currentAlertStatus;
        fDomainName = domainName;
        fManagementModuleName = managementModuleName;
        fAlertName = alertName;
        fAlertItemType = alertItemType;
    }

    public boolean isTest() {
        return fIsTest;
    }

    public ILocalizableMessage getNotificationMessage() {
        return fNotificationMessage;
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput pOutput) 
        throws IOException {
        // Write order is object, boolean, int, then four objects, and readExternal must match it
        // exactly. A new field has to be added at the same position in both methods.
        pOutput.writeObject(fNotificationMessage);
        pOutput.writeBoolean(fIsTest);
        pOutput.writeInt(fCurrentAlertStatus);
        pOutput.writeObject(fDomainName);
        pOutput.writeObject(fManagementModuleName);
        pOutput.writeObject(fAlertName);
        pOutput.writeObject(fAlertItemType);
    }


    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput pInput) 
        throws IOException,
               ClassNotFoundException {

        // Each read mirrors one write in writeExternal. A cast throws ClassCastException if the
        // stream holds another type at that position.
        fNotificationMessage = (ILocalizableMessage) pInput.readObject();
        fIsTest = pInput.readBoolean();
        fCurrentAlertStatus = pInput.readInt();
        fDomainName = (String)pInput.readObject();
        fManagementModuleName = (String)pInput.readObject();
        fAlertName = (String)pInput.readObject();
        fAlertItemType = (AlertItemType)pInput.readObject();
    }
    
    /**
     * The status is a plain int and nothing here checks its range.
     */
    public int getCurrentAlertStatus() {
		return fCurrentAlertStatus;
	}

	public void setCurrentAlertStatus(int currentAlertStatus) {
		this.fCurrentAlertStatus = currentAlertStatus;
	}

	public String getDomain() {
		return fDomainName;
	}

	public void setDomain(String domain) {
		this.fDomainName = domain;
	}

	public String getManagementModule() {
		return fManagementModuleName;
	}

	public void setManagementModule(String managementModule) {
		this.fManagementModuleName = managementModule;
	}

	public String getAlertName() {
		return this.fAlertName;
	}

	public void setAlertName(String alertName) {
		this.fAlertName = alertName;
	}

	public AlertItemType getAlertItemType() {
		return this.fAlertItemType;
	}

	public void setAlertItemType(AlertItemType alertItemType) {
		this.fAlertItemType = alertItemType;
	}


}
