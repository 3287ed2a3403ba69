package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.introscope.agent.subscription.ISubscriber;
import com.dorratra.introscope.agent.subscription.ISubscriberAdministrator;
import com.dorratra.util.classfile.IModeledClass;

import java.io.IOException;

/**
 * A mutation that subscribes to a class.
 *
 */
public class SubscribeToClassMutation extends AJavaClassMutation {
	private final String fSubscriberPluginName;
	private final ISubscriberAdministrator fSubscriberAdministrator;
	
	/**
	 * Constructor
	 * 
	 * @param cfg the compiler configuration. Not <code>null</code>.
	 * @param mutatorFV The mutator factory and validator
	 * @param targetClass The class we are adding
	 * @param pluginName The name of the subscriber plugin
	 */
	public SubscribeToClassMutation(DGCompilerSettings cfg, IClassMutator mutatorFV, IModeledClass targetClass, String pluginName) {
		super(cfg, mutatorFV, targetClass);
		fSubscriberPluginName = pluginName;
		// The administrator is taken from the settings once, at construction. The subscriber
		// itself is looked up on each mutation.
		fSubscriberAdministrator = cfg.getSubscriberAdminstrator();
	}

	@Override
	protected void doMutate(DGClass target) throws DGClassModificationException, IOException {
		ISubscriber subscriber = fSubscriberAdministrator.getSubscriber(fSubscriberPluginName);
		// If no subscriber is registered under the plugin name, the class is left unchanged and no
		// error is raised.
		if(subscriber != null) subscriber.onClass(target);
	}
}
