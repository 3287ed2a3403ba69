/*
 * Decides whether a construct, bundle or agent passes the filter by checking that its domain
 * contains every domain given at construction. The method resolves the target's domain according
 * to its type, then walks the stored array and stops at the first domain the target does not
 * contain.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.wilyassert.Assertion;

/**
 * This is an <code>IConstructFilter</code> implementation which will filter 
 * the construct set to remove all APM components that cannot be accessed 
 * by every domain in the <code>IDomains</code> that is passed to the constructor.
 *
 */
public class DomainListConstructFilter implements IConstructFilter
{
	/**
	 * Holds the caller's array itself, not a copy; null turns off the domain check, so any
	 * recognized target passes.
	 */
	private IDomain[] fDomains = null;
	
	public DomainListConstructFilter(IDomain[] domains)
	{
		fDomains = domains;
	}

	/**
	 * @see com.dorratra.introscope.console.thornhill.ui.util.IConstructFilter#IConstructFilter_isValidConstruct(com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo)
	 */
	public boolean IConstructFilter_isValidConstruct(AThornhillGizmo targetGizmo)
	{
		boolean valid = true;
		IDomain targetDomain = null;
		
		if(targetGizmo instanceof AThornhillBundledConstruct) {
			targetDomain = (((AThornhillBundledConstruct)targetGizmo).getThornhillDomain() == null) ? null : ((AThornhillBundledConstruct)targetGizmo).getThornhillDomain().getDomain();
		} else if(targetGizmo instanceof ThornhillBundle) {
			targetDomain = (((ThornhillBundle)targetGizmo).getThornhillDomain() == null) ? null : ((ThornhillBundle)targetGizmo).getThornhillDomain().getDomain();
		} else if(targetGizmo instanceof ThornhillAgent) {
			targetDomain = (((ThornhillAgent)targetGizmo).getThornhillDomain() == null) ? null : ((ThornhillAgent)targetGizmo).getThornhillDomain().getDomain();
		} else {
			Assertion.wilyAssert(false);
			valid = false;
		}
		
		if((valid == true) && (fDomains != null)) {
			// For example, with domains {A, B} and a target whose domain contains A but not B, the
			// first pass keeps valid true, the second sets it false and the loop ends. A target
			// with no domain fails against any non-empty array, while an empty array lets every
			// recognized target pass.
			for(int iter = 0; (valid == true) && (iter < fDomains.length); iter++) {
				if((targetDomain == null) || (targetDomain.IDomain_contains(fDomains[iter]) == false)) {
					valid = false;
				}
			}
		}

		return valid;
	}
}
