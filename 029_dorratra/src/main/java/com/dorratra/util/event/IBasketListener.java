package com.dorratra.util.event;

import java.util.Collection;
import java.util.EventListener;

/**
 * A listener of a basket: told when basketables come and go or change, and when a rewind (the
 * replay of what the basket holds for a new listener) is complete.
 */
public interface IBasketListener extends EventListener
{
	/**
	 * @param availableEvents the events of the basketables now in the basket, one per basketable
	 */
	public void basketablesAvailable(Collection availableEvents);

	/**
	 * @param disappearedEvents the events of the basketables that left the basket
	 */
	public void basketablesDisappeared(Collection disappearedEvents);

	public void basketableChanged(AListenerEvent changeEvent);

	public void rewound(AListenerEvent basketListenerRewindEvent);
}
