/*
 * Narrows the bundled construct base to constructs identified by a contained-construct ID; the
 * constructor passes its arguments on unchanged and adds no state.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptor;
import com.dorratra.introscope.spec.server.id.AESEContainedConstructID;

public abstract
class
	AThornhillContainableConstruct<D extends IBundledDescriptor>
extends
	AThornhillBundledConstruct<D>
{
//	CONSTRUCTORS

	protected
	AThornhillContainableConstruct(
				AConstructTrackingConsoleManager	owningManager,
				AESEContainedConstructID			remoteConstruct,
				D									initialDescriptor,
				Class								listenerClass )
	{
		super(	owningManager,
				remoteConstruct,
				initialDescriptor,
				listenerClass );
	}
}
