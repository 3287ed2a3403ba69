/*
 * The server's stand-in: the cluster service of the server (not in this repo), which tells a console what part the
 * server plays in a cluster. It is no part of the product.
 */
package com.dorratra.standin.server;

/**
 * The stand-in is one server on its own: no collector of a manager of managers, no such manager, no cross-cluster
 * data viewer (IClusterService.isCollector, isMOM, isStandAlone, isCDV: answered through {@link PartialService}).
 */
final class ClusterService {

	boolean isCollector() {
		return false;
	}

	boolean isMOM() {
		return false;
	}

	boolean isStandAlone() {
		return true;
	}

	boolean isCDV() {
		return false;
	}
}
