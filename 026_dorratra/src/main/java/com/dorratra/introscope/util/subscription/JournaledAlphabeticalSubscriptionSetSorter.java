/*
 * Wraps a new AlphabeticalSubscriptionSetSorter in a JournaledSubscriptionSetFilterAdapter,
 * passing the feedback channel, event pump and aging window straight to the adapter's constructor.
 */
package com.dorratra.introscope.util.subscription;

import com.dorratra.util.event.EventPump;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Sorts a subscription set alphabetically.
 */
public final class JournaledAlphabeticalSubscriptionSetSorter extends JournaledSubscriptionSetFilterAdapter
{
	public JournaledAlphabeticalSubscriptionSetSorter( final IModuleFeedbackChannel feedback,
					final EventPump eventPump,
					final long agingWindowInMilliseconds)  {
		super(feedback, eventPump, agingWindowInMilliseconds, new AlphabeticalSubscriptionSetSorter());
	}
}
