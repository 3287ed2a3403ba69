package com.dorratra.introscope.spec.server.beans;

import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;

/**
 * Constructs that carry a domain name. DomainConstructsSpecifier filters only these and lets every
 * other construct through.
 */
public interface IDomainAwareConstruct<I extends AESEConstructID, D extends IDescriptor> 
	extends IConstruct<I,D>{

	/**
	 * Gets the full domain name as specified at creation time.
	 * 
	 * @return full domain name
	 */
	public String getFullDomainName();
	
}
