package com.dorratra.org.apache.log4j.spi;

/**
 * Adds ability to configure components that render throwables.
 *
 */
public interface ThrowableRendererSupport {
	/**
	 * Get throwable renderer.
	 * @return throwable renderer.
	 */
	public ThrowableRenderer getThrowableRenderer();

	/**
	 * Set throwable renderer.
	 * @param renderer throwable renderer.
	 */
	public void setThrowableRenderer(ThrowableRenderer renderer);
}
