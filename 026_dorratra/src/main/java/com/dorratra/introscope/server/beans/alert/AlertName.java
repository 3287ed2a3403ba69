/*
 * Value object that identifies an alert by management module, alert name and simple-alert flag,
 * and carries the alert's descriptor. equals and hashCode both rest on those three fields only:
 * hashCode hashes toString, which is built from the same three. The descriptor does not affect
 * identity. The ObjectInput constructor and writeExternal exchange the fields in a fixed order.
 */
package com.dorratra.introscope.server.beans.alert;

import com.dorratra.introscope.spec.server.descriptor.AESEAlertDescriptor;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AlertName implements IConstructorExternalizable
{

	private static final long serialVersionUID = -7261508478965804597L;

	private final String fManagementModule;
	private final String fAlertName;
	private final boolean fIsSimpleAlert;
	private final AESEAlertDescriptor fDescriptor;

	/**
	 * Reads in the same order writeExternal writes: module, name, flag, descriptor.
	 */
	public AlertName(final ObjectInput in) throws IOException, ClassNotFoundException
	{
		fManagementModule = in.readUTF();
		fAlertName = in.readUTF();
		fIsSimpleAlert = in.readBoolean();
		fDescriptor = (AESEAlertDescriptor) in.readObject();
	}

	public AlertName(
		final AESEAlertDescriptor descriptor,
		final String managementModule,
		final String alertName,
		final boolean isSimpleAlert)
	{
		fDescriptor = descriptor;
		fManagementModule = managementModule;
		fAlertName = alertName;
		fIsSimpleAlert = isSimpleAlert;
	}

	public String getAlertName()
	{
		return fAlertName;
	}

	public String getManagementModule()
	{
		return fManagementModule;
	}

	public boolean isSimpleAlert()
	{
		return fIsSimpleAlert;
	}

	public AESEAlertDescriptor getDescriptor()
	{
		return fDescriptor;
	}

	public boolean equals(final Object obj)
	{
		if (obj instanceof AlertName)
		{
			final AlertName other = (AlertName) obj;

			// The descriptor is not compared, so names that differ only in descriptor are equal. A
			// null name or module here throws NullPointerException.
			if (fAlertName.equals(other.fAlertName) && fManagementModule.equals(other.fManagementModule)
				&& fIsSimpleAlert == other.fIsSimpleAlert) { return true; }
		}

		return false;
	}

	public int hashCode()
	{
		return toString().hashCode();
	}

	public String toString()
	{
		// Example: module "MM", alert "CPU", simple gives "MM:CPU: iSimpleAlert=true".
		return fManagementModule + ":" + fAlertName + ": iSimpleAlert=" + fIsSimpleAlert;
	}

	public void writeExternal(final ObjectOutput out) throws IOException
	{
		// writeUTF does not accept null, so the module and name must be set for serialization. The
		// descriptor goes through writeObject and may be null.
		out.writeUTF(fManagementModule);
		out.writeUTF(fAlertName);
		out.writeBoolean(fIsSimpleAlert);
		out.writeObject(fDescriptor);
	}
}
