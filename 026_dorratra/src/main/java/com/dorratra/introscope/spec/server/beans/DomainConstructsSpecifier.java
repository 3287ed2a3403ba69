/*
 * Filters constructs by domain. A domain-aware construct is matched on its full domain name
 * through the wrapped IDomainSpecifier, and every other construct passes. The wrapped specifier is
 * externalized as a single object.
 */
package com.dorratra.introscope.spec.server.beans;

import com.dorratra.introscope.spec.server.api.IDomainSpecifier;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Aids in getting only {@link IConstruct} from specific
 * domains. Simply wraps an {@link IDomainSpecifier}.
 *
 */
public class DomainConstructsSpecifier implements IConstructSpecifier, Externalizable { 
	
	private static final long serialVersionUID = 2337602915035367570L;
	
	/**
	 * Null after the no-arg constructor until readExternal runs, and matching a domain-aware
	 * construct requires it to be set.
	 */
	private IDomainSpecifier fDomainSpecifier;

	public DomainConstructsSpecifier(){
	}
	
	public DomainConstructsSpecifier(IDomainSpecifier specifier) {
		fDomainSpecifier = specifier;
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(fDomainSpecifier);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fDomainSpecifier = (IDomainSpecifier) in.readObject();
	}

	@Override
	public boolean matchesTrackedConstruct(IConstruct construct) {
		if (construct instanceof IDomainAwareConstruct) {
			IDomainAwareConstruct typedConstruct = (IDomainAwareConstruct) construct;
			// If the specifier rejects the construct's full domain name, the result is false. A
			// construct that is not an IDomainAwareConstruct never reaches this line.
			return fDomainSpecifier.matchesDomain(typedConstruct.getFullDomainName());
		}
		//constructs that are not domain aware always match
		return true;
	}
	
}
