package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.spec.server.descriptor.AESEDescriptor;
import com.dorratra.introscope.spec.server.id.AESEContainedConstructID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.wilyassert.Assertion;

/**
 *	BundledConstructPartialCreationParameters class does not generate a descriptor.  Instead, it identifies the gizmo ID
 *	of a object that should be wrapped on the bundle for its descriptor.
 */
public class BundledConstructPartialCreationParameters extends ABundledConstructCreationParameters {

	private AESEContainedConstructID fContainedConstructID;
	private AThornhillConstruct fContainedThornhillConstruct;

	/**
	 * The contained Thornhill construct stays null with this constructor; only the package-private
	 * one below sets it.
	 */
	public BundledConstructPartialCreationParameters(String name,boolean initiallyActive,int creationFlags,ThornhillBundle bundle,ItemType itemType,AESEContainedConstructID rBundledConstruct) {
		super(name,initiallyActive,creationFlags,bundle,itemType);

		fContainedConstructID = rBundledConstruct;
	}

	/**
	 *	Allow to clone a complete set of params, but a new bundled construct ID that wraps the old bundled construct params
	 */
	BundledConstructPartialCreationParameters(ABundledConstructCreationParameters paramsToClone,AESEContainedConstructID rBundledConstruct,AThornhillConstruct construct) {
		super(paramsToClone);

		fContainedConstructID = rBundledConstruct;
		fContainedThornhillConstruct = construct;
	}

	public AESEContainedConstructID getContainedConstructID() {
		return fContainedConstructID;
	}

	public AThornhillConstruct getContainedThornhillConstruct() {
		return fContainedThornhillConstruct;
	}

	/**
	 * These params never produce a descriptor. Callers must read the contained construct ID, or
	 * hand these params to a Simple, Wrapping, Clone or DeepClone constructor that accepts them.
	 * If the assertion returns, the result is null.
	 */
	public AESEDescriptor IConstructCreationParameters_getConcreteDescriptor() {
		Assertion.unimplemented( Messages.getString( "BundledConstructPartialCreationParameters.CantCreateDescriptorMessage_Log" ) );	//$NON-NLS-1$
		return null;
	}

}/* BundledConstructPartialCreationParameters */
