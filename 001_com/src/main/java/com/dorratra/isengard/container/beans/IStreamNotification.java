package com.dorratra.isengard.container.beans;

import com.dorratra.isengard.messageprimitives.stream.StreamSpecifier;
import com.dorratra.isengard.registry.RegistryEntry;

/**
 * Implemented by beans that want to hear when a stream matching one of their dynamic subscriptions
 * comes or goes.
 */
public interface IStreamNotification {
	public void streamAvailable(StreamSpecifier stream, RegistryEntry properties);

	public void streamWentAway(StreamSpecifier stream, RegistryEntry properties);
}
