package com.dorratra.isengard.postofficehub.link.v1;

import java.io.IOException;

/**
 * Thrown when an object stream refers to a cached class that its cache does not hold, so the
 * stream can no longer be read.
 */
public class CacheCorruptionException extends IOException {
	private static final long serialVersionUID = 3120548893214440675L;

	public CacheCorruptionException(String message) {
		super(message);
	}
}
