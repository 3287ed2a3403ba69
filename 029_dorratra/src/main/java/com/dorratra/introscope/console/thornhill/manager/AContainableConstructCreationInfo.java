/*
 * Creation info for containable bundled constructs; it adds nothing of its own and passes the
 * descriptor and server construct ID to BundledConstructCreationInfo.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.spec.server.descriptor.AESEBundledDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;

public abstract class AContainableConstructCreationInfo	
	extends BundledConstructCreationInfo
	{
	public AContainableConstructCreationInfo(final AESEBundledDescriptor					descriptor,
						 final AESEConstructID				rServerConstruct)
		{
		super(descriptor, rServerConstruct);
		}
	}
