package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;

/**
 * Parameters used to create a construct, able to produce its concrete descriptor and creation flags.
 */
public interface IConstructCreationParameters<D extends IDescriptor> {
		public Object clone();
		
		/**
		 * Builds the descriptor for the construct to create; fails when a name is badly formed or
		 * the descriptor cannot be built.
		 */
		public D IConstructCreationParameters_getConcreteDescriptor() throws BadlyFormedNameException, ESEDescriptorException;
		
		public int IConstructCreationParameters_getCreationFlags();
}
