package com.dorratra.isengard.postofficehub.link.v1;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Buffers the stream a connection reads its messages from.
 */
final class InputStreamBufferer {
	private static final int kBufferSize = 32 * 1024;

	private InputStreamBufferer() {
	}

	static InputStream bufferStream(InputStream input) {
		return new BufferedInputStream(input, kBufferSize);
	}
}
