package com.dorratra.org.apache.log4j.spi;

/**
 * A class that converts a Throwable to an array of strings describing the Throwable.
 *
 */
public interface ThrowableRenderer {
	/**
	 * Render throwable.
	 * @param throwable throwable to render.
	 * @return string representation.
	 */
	public String[] doRender(Throwable throwable);

}
