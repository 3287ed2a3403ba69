/*
 * The server's stand-in: the bundle service's own methods of the server (not in this repo), which copies a
 * management module with what it holds. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.metric.NameException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.ESEBundleDescriptor;
import com.dorratra.introscope.spec.server.id.ESEModuleID;

import java.util.List;

/**
 * Answers IBundleService.cloneModule: a new module of the given descriptor, and in every construct service the
 * stand-in keeps a copy (the safe clone) of each construct of the source module, owned by the new one.
 */
final class BundleService {

	private final SessionManagerService fSessions;
	/** every construct service the stand-in keeps **/
	private final List<ConstructStateService> fServices;
	/** the management modules, set once registered **/
	ConstructStateService fModules;

	BundleService(SessionManagerService sessions, List<ConstructStateService> services) {
		fSessions = sessions;
		fServices = services;
	}

	public ESEModuleID cloneModule(SessionToken token, ESEModuleID moduleIDToClone, ESEBundleDescriptor newModuleDescriptor,
			int configuration) throws Exception {
		fSessions.getSession(token);
		boolean found = false;
		for (IConstruct module : fModules.getConstructs()) {
			found |= module.getConstructID().equals(moduleIDToClone);
			if (module.getESEDescriptor().getName().equals(newModuleDescriptor.getName())) {
				throw new NameException("A management module named " + newModuleDescriptor.getName() + " exists already");
			}
		}
		if (!found) {
			throw new ConstructNotFoundException();
		}
		ESEModuleID copy = (ESEModuleID) fModules.created(fModules.add(newModuleDescriptor)).getConstructID();
		for (ConstructStateService service : fServices) {
			service.copyModule(moduleIDToClone, copy);
		}
		return copy;
	}
}
