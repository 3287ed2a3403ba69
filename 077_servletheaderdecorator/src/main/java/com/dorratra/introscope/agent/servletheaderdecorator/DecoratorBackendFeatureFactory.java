package com.dorratra.introscope.agent.servletheaderdecorator;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureFactory;

/**
 * Makes the decorator's backend feature for each thread's blame stack, so the backends a
 * decorated servlet calls are tracked as their blame frames are popped. The factory adds itself to
 * the agent's blame stack features the first time the decorator asks for a thread's feature.
 */
public class DecoratorBackendFeatureFactory implements IBlameStackFeatureFactory
{
	private static final DecoratorBackendFeatureFactory kInstance = new DecoratorBackendFeatureFactory();

	private static volatile boolean sRegistered = false;

	/**
	 * The last feature made on each thread.
	 */
	private static final ThreadLocal thread2feature = new ThreadLocal();

	public IBlameStackFeature newFeature(BlameStackFeatureBlameStack stack)
	{
		DecoratorBackendFeature feature = new DecoratorBackendFeature();
		thread2feature.set(feature);
		return feature;
	}

	/**
	 * The current thread's feature. Before the thread's blame stack has made one, a feature of the
	 * thread's own is made here, which then tracks only what recordBackend adds.
	 */
	public static DecoratorBackendFeature getFeatureForCurrentThread()
	{
		register();
		DecoratorBackendFeature feature = (DecoratorBackendFeature) thread2feature.get();
		if (feature == null)
		{
			feature = new DecoratorBackendFeature();
			thread2feature.set(feature);
		}
		return feature;
	}

	private static void register()
	{
		if (sRegistered)
			return;
		synchronized (kInstance)
		{
			if (sRegistered)
				return;
			try
			{
				AgentShim.getAgent().getBlameStackFeatureAdministrator().addFeatureFactory(kInstance);
				sRegistered = true;
			}
			catch (AgentNotAvailableException e)
			{
				// tried again on the next request
			}
		}
	}
}
