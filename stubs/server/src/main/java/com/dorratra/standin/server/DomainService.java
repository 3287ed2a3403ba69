/*
 * The server's stand-in: the domain service of the server (not in this repo). It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.beans.domain.Domain;
import com.dorratra.introscope.spec.server.descriptor.ESEDomainDescriptor;
import com.dorratra.introscope.spec.server.id.ESEDomainID;
import com.dorratra.introscope.spec.server.type.DomainItemType;
import com.dorratra.isengard.postoffice.PostOffice;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The domains: the stand-in starts with the super domain, where all its agents are ({@link AgentService}); kept by
 * a {@link ConstructStateService}, which hands IDomainService's own methods that the console calls to this.
 */
final class DomainService {

	private final ConstructStateService fDomains;

	DomainService(PostOffice po, SessionManagerService sessions, PrintStream out) {
		fDomains = new ConstructStateService(po, sessions, out, DomainItemType.kDomainItemType,
				(serialNumber, descriptor) -> new Domain(new ESEDomainID(serialNumber), (ESEDomainDescriptor) descriptor, true, true),
				this);
		try {
			fDomains.add(new ESEDomainDescriptor(AgentService.kSuperDomain));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	ConstructStateService getConstructs() {
		return fDomains;
	}

	Domain[] getDomains() {
		List<Domain> domains = new ArrayList<Domain>();
		for (IConstruct domain : fDomains.getConstructs()) {
			domains.add((Domain) domain);
		}
		return domains.toArray(new Domain[0]);
	}

	Domain getDomainByName(String name) {
		for (Domain domain : getDomains()) {
			if (domain.getSimpleName().equals(name)) {
				return domain;
			}
		}
		return null;
	}

	Domain getDomain(ESEDomainID id) {
		for (Domain domain : getDomains()) {
			if (domain.getDomainID().equals(id)) {
				return domain;
			}
		}
		return null;
	}

	Domain getSuperDomain() {
		return getDomainByName(AgentService.kSuperDomain);
	}
}
