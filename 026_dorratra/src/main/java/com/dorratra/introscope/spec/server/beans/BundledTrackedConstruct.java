/*
 * Adds the owning module's ID to a domain-aware tracked construct and carries that ID through
 * externalization after the superclass fields.
 */
package com.dorratra.introscope.spec.server.beans;

import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class BundledTrackedConstruct<I extends AESEConstructID, D extends IBundledDescriptor>
		extends DomainAwareTrackedConstruct<I, D> implements IBundledConstruct<I, D>{

	private static final long serialVersionUID = 8143366932820266425L;

	/**
	 * This field is null after the no-arg constructor until readExternal fills it in.
	 */
	private ESEModuleID fOwningModuleID;

	public BundledTrackedConstruct(I constructid, D descriptor,
			boolean isEditable, boolean isEffectivelyActive, String domain,
			ESEModuleID owningModuleID) {
		super(constructid, descriptor, isEditable, isEffectivelyActive, domain);
		fOwningModuleID = owningModuleID;
	}
	
	/**
	 * Externalizable needs this public no-arg constructor, and every field stays unset until
	 * readExternal runs.
	 */
	public BundledTrackedConstruct(){
	}
	
	@Override
	public ESEModuleID getOwningModuleID() {
		return fOwningModuleID;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		// The module ID is read after the superclass data, matching the order in writeExternal;
		// swapping either side would misalign the stream.
		fOwningModuleID = (ESEModuleID)in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// writeObject accepts a null module ID, and readExternal then restores it as null.
		out.writeObject(fOwningModuleID);
	}
	
}
