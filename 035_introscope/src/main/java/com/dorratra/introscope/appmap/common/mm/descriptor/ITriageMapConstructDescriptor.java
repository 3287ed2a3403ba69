package com.dorratra.introscope.appmap.common.mm.descriptor;

import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptor;

/**
 * Descriptors that can be created with a placeholder bundle and resolved to the real bundle later.
 */
public interface ITriageMapConstructDescriptor extends IBundledDescriptor {
	
	/**
	 * Returns whether this descriptors' placeholder bundle
	 * needs to be resolved with the actual bundle.
	 * @return  true if this N&S requires resolution
	 * 			false otherwise.
	 */
	public boolean isPlaceHolderBundleSet();
	
}
