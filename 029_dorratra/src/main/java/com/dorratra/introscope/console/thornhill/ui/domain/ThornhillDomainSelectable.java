package com.dorratra.introscope.console.thornhill.ui.domain;

import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemSelectable;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.IExtendedAction;

import java.awt.Component;

/**
 * This concrete class represents a selectable version of {@link ThornhillDomain}.
 */
public class ThornhillDomainSelectable
	extends AThornhillItemSelectable
{
	/**
	 * Constructor.
	 * 
	 * @param thornhillDomain
	 * 		The {@link ThornhillDomain} for which to create a selectable.
	 * @param services
	 *		The generic services to access shared resources.
	 * @param parent
	 *		The parent {@link Component} to parent any dialogs to.
	 */
	public ThornhillDomainSelectable(ThornhillDomain thornhillDomain, IGenericServices services, Component parent)
	{
		// call on superclass
		super(thornhillDomain, services, parent, null);
	}

	/**
	 * A domain selectable exposes no actions: every key reports false here.
	 */
	@Override
	public boolean hasAction(String pActionKey) 
	{
		return false;
	}

	/**
	 * Returns null for every key, matching hasAction, so callers must check before using the
	 * result.
	 */
	@Override
	public IExtendedAction getAction(String pActionKey) 
	{
		return null;
	}
	
	/**
	 * Gets the {@link ThornhillBundle} (direct access to "user object" field).
	 * 
	 * @return
	 * 		user object.
	 */
	protected ThornhillBundle getThornhillBundle()
	{
		return (ThornhillBundle)getUserObject();
	}
}
