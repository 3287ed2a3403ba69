package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.introscope.agent.subscription.ISubscriber;
import com.dorratra.introscope.agent.subscription.ISubscriberAdministrator;
import com.dorratra.util.classfile.IModeledMethod;

import java.io.IOException;

/**
 * A mutation that subscribes to a single method.
 *
 */
public class SubscribeToOneMethodMutation extends AJavaMethodMutation {
	private final String fSubscriberPluginName;
	private final ISubscriberAdministrator fSubscriberAdministrator;
	
	/**
	 * Constructor
	 * 
	 * @param cfg compiler configuration. Not <code>null</code>.
	 * @param mutatorFV The mutator factory and validator
	 * @param targetMethod The mthod we are adding
	 * @param pluginName The name of the subscriber plugin
	 */
	public SubscribeToOneMethodMutation(DGCompilerSettings cfg, IClassMutator mutatorFV, IModeledMethod targetMethod, String pluginName) {
		super(cfg, mutatorFV, targetMethod);
		fSubscriberPluginName = pluginName;
		// The administrator is taken from the settings once, at construction. The subscriber
		// itself is looked up on each mutation.
		fSubscriberAdministrator = cfg.getSubscriberAdminstrator();
	}

	@Override
	protected void doMutate(DGMethod target) throws DGClassModificationException, IOException {
		ISubscriber subscriber = fSubscriberAdministrator.getSubscriber(fSubscriberPluginName);
		// If no subscriber is registered under the plugin name, the method is left unchanged and
		// no error is raised.
		if(subscriber != null) subscriber.onMethod(target);
	}
}
