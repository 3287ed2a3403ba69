package com.dorratra.isengard.postofficehub.link.v1;

/**
 * Settings shared by the Isengard object streams.
 */
final class IsengardObjectStreamConstants {
	/**
	 * Set to log every object the streams write and read. For debugging only.
	 */
	static final boolean kDebugStream = false;

	/**
	 * The number of strings an output stream keeps to send again as references.
	 */
	static final int kStringCacheSize = 1024;

	private IsengardObjectStreamConstants() {
	}
}
