/*
 * Decides which gizmos may be offered as alert actions. A gizmo passes only if it is an alert
 * action, its bundle can be resolved, that bundle's module ID matches the filter bundle's, and its
 * descriptor's action key is not the SNMP key. The checks run in that order and the first failure
 * rejects it. getGizmoBundle resolves the bundle and is protected, so subclasses can change how a
 * bundle is found.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;
import com.dorratra.introscope.console.thornhill.manager.alertaction.ThornhillAlertAction;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.ui.util.IConstructFilter;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor;
import com.dorratra.introscope.spec.server.type.AlertActionItemType;
import com.dorratra.wilyassert.Assertion;

/**
 * IConstructFilter that accepts alert actions from the same module as the
 * filter bundle, except SNMP alert actions.
 */
public class EntityAlertActionsConstructFilter
	implements IConstructFilter
{
	private final ThornhillBundle fBundle;

	public EntityAlertActionsConstructFilter(ThornhillBundle pFilterBundle)
	{
		fBundle = pFilterBundle;
	}
	
	/**
	 * Uses the construct's own bundle, and throws if that bundle cannot be found.
	 */
	public EntityAlertActionsConstructFilter(AThornhillBundledConstruct pBundledConstruct) throws ConstructNotFoundException
	{
		this(pBundledConstruct.getThornhillBundle());
	}
	
	public boolean IConstructFilter_isValidConstruct(AThornhillGizmo pTargetGizmo)
	{
		// The type is checked first, so the cast below only ever sees alert actions.
		if(!pTargetGizmo.getType().equals(AlertActionItemType.kAlertActionItemType))
		{
			return false;
		}
		
		ThornhillAlertAction targetAction = (ThornhillAlertAction) pTargetGizmo;
		
		final ThornhillBundle targetBundle = getGizmoBundle(pTargetGizmo);
		if(targetBundle == null)
		{
			// A gizmo without a resolvable bundle fails an assertion and is then rejected.
			Assertion.wilyAssert(false);
			return false;
		}
		if(fBundle.getModuleID() != targetBundle.getModuleID())
		{
			// only actions from the filter bundle's module are valid
			return false;
		}
		
		AAlertActionDescriptor desc = targetAction.getESEDescriptor();
		
		if(desc.getActionKey().equals("SNMP Alert Action")) //$NON-NLS-1$
		{
			// ignore SNMP Alert Actions
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Tries to determine the bundle for a gizmo; returns null if it cannot.
	 */
	protected ThornhillBundle getGizmoBundle(AThornhillGizmo pGizmo)
	{
		ThornhillBundle bundle = null;
		if(pGizmo instanceof ThornhillBundle)
		{
			bundle = (ThornhillBundle) pGizmo;
		}
		else if(pGizmo instanceof AThornhillBundledConstruct)
		{
			AThornhillBundledConstruct bundledConstruct = (AThornhillBundledConstruct) pGizmo;
			try
			{
				bundle = bundledConstruct.getThornhillBundle();
			}
			catch (ConstructNotFoundException e)
			{
				//ignore
			}
		} 
		
		return bundle;			
	}
}
