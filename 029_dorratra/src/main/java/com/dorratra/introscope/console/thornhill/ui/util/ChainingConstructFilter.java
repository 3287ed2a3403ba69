/*
 * Construct filter that accepts a gizmo only if some domain in which the user holds write
 * permission contains the gizmo's domain. When that check passes and a nested filter was given,
 * the nested filter has the final say.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.permission.Activity;

public class ChainingConstructFilter extends SimpleConstructFilter {

	private final IConstructFilter fFilter;
	private final NexusManager fNexusManager;

	public ChainingConstructFilter(NexusManager nexusManager, IConstructFilter filter) {
		// No domain is fixed at construction; each gizmo's domain is worked out per call through
		// getGizmoDomain.
		super((IDomain)null);
		
		fNexusManager = nexusManager;
		fFilter = filter;

	}



	public boolean IConstructFilter_isValidConstruct(AThornhillGizmo targetGizmo) {
		
		boolean permsValid;
		IDomain constructDomain = getGizmoDomain(targetGizmo);

		// The writable domains are fetched again on every call, so permission changes take effect
		// without rebuilding the filter.
		ThornhillDomain[] doms = getNexusManager().getAllDomainsWithPermission(new Activity(Activity.kWrite,null));
		permsValid = false;
		// The loop stops at the first containing domain; if there are no writable domains, the
		// gizmo is rejected.
		for (int i = 0 ; !permsValid && (i < doms.length) ; i++) {
			if (doms[i].getDomain().IDomain_contains(constructDomain)) {
				permsValid = true;
			}
		}
		// The nested filter runs only after the permission check passes; with a null nested
		// filter, permission alone decides.
		if (permsValid && (fFilter!=null)) {
			permsValid = fFilter.IConstructFilter_isValidConstruct(targetGizmo);
		}
		return permsValid;
	}

	public NexusManager getNexusManager() {
		return fNexusManager;
	}
	
}
