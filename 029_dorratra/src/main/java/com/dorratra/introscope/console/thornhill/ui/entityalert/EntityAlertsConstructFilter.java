package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.introscope.appmap.common.mm.type.BaseTriageMapAlertItemType;
import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.ui.util.IConstructFilter;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.wilyassert.Assertion;

/**
 * Accepts a gizmo only when it belongs to the same module as this filter's bundle and its type is
 * one of the accepted alert item types.
 */
public class EntityAlertsConstructFilter implements IConstructFilter
{
	private final ThornhillBundle fBundle;
	private final BaseTriageMapAlertItemType[] fAcceptedItemTypes;
	public EntityAlertsConstructFilter(ThornhillBundle filterBundle, BaseTriageMapAlertItemType[] acceptedItemTypes)
	{
		super();
		fBundle = filterBundle;
		fAcceptedItemTypes = acceptedItemTypes;
	}

	public EntityAlertsConstructFilter(AThornhillBundledConstruct construct, BaseTriageMapAlertItemType[] accceptedItemTypes) throws ConstructNotFoundException
	{
		this(construct.getThornhillBundle(), accceptedItemTypes);
	}
	
	/**
	 * Return true if this is a valid construct.  
	 * @param targetGizmo	the gizmo to test for validity  
	 * @return true if the construct is valid.
	 */
	public boolean IConstructFilter_isValidConstruct(AThornhillGizmo targetGizmo)
	{
		// first test if the construct is from the same bundle.
		ThornhillBundle targetBundle = getGizmoBundle(targetGizmo);
		// A gizmo whose bundle cannot be resolved trips an assertion and is rejected.
		if ( targetBundle == null )
		{
			Assertion.wilyAssert(false);
			return false;
		}
		// Bundles are matched by module ID only, so distinct bundle objects of one module pass.
		if ( fBundle.getModuleID() != targetBundle.getModuleID() )
		{
			return false;
		}

		// test if the construct is one of the acceptable item types.
		return isCorrectType(targetGizmo.getType());
	}
	
	/**
	 * Each accepted type is checked with the given type's equals. An empty accepted array rejects
	 * every gizmo.
	 */
	private boolean isCorrectType(ItemType type)
	{
		for (BaseTriageMapAlertItemType acceptedType : fAcceptedItemTypes)
		{
			if ( type.equals(acceptedType) )
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Subclasses may override to handle gizmos which are not AThornhillBundledConstructs.
	 */
	protected ThornhillBundle getGizmoBundle(AThornhillGizmo targetGizmo)
	{
		ThornhillBundle bundle = null;

		// A bundle counts as its own bundle.
		if ( targetGizmo instanceof ThornhillBundle )
		{
			bundle = (ThornhillBundle)targetGizmo;
		}
		else if ( targetGizmo instanceof AThornhillBundledConstruct )
		{
			AThornhillBundledConstruct bundledConstruct = (AThornhillBundledConstruct)targetGizmo;
			try
			{
				// A ConstructNotFoundException leaves the result null, which the caller rejects.
				bundle = bundledConstruct.getThornhillBundle();
			}
			catch (ConstructNotFoundException e)
			{
				// bundle will remain null.
			}
		}
		return bundle;
	}
}
