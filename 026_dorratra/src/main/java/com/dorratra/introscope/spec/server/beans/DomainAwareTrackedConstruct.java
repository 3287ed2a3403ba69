/*
 * Extends a wire construct with the full domain name given at creation, and writes that name after
 * the superclass fields during externalization.
 */
package com.dorratra.introscope.spec.server.beans;

import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DomainAwareTrackedConstruct<I extends AESEConstructID, D extends IDescriptor>
		extends WireConstruct<I, D> implements IDomainAwareConstruct<I, D> {

	private static final long serialVersionUID = 8143366932820266425L;

	/**
	 * Set by the full constructor or by readExternal, and null after the no-arg constructor alone.
	 */
	private String fDomainName;
	
	public DomainAwareTrackedConstruct(I constructid, D descriptor,
			boolean isEditable, boolean isEffectivelyActive, String domain) {
		super(constructid, descriptor, isEditable, isEffectivelyActive);
		fDomainName = domain;
	}

	// no-arg constructor for externalization
	public DomainAwareTrackedConstruct(){
	}
	
	/**
	 * Gets the full domain name as specified at creation time.
	 * 
	 * @return full domain name
	 */
	@Override
	public String getFullDomainName() {
		return fDomainName;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		// Must stay at the same position as the writeUTF call in writeExternal, after the
		// superclass data.
		fDomainName = in.readUTF();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// writeUTF throws NullPointerException for a null string, so a construct created with a
		// null domain cannot be written out.
		out.writeUTF(fDomainName);
	}

}
