package com.dorratra.introscope.console.thornhill.ui.appmap.graph;

import java.awt.Color;
import java.awt.Image;

/**
 * <p>
 * Custom frontend class.     
 * </p>
 *
 */
public abstract class ACustomFrontendVertex extends ACustomVertex implements IFrontendVertex {
	/**
	 * {@inheritDoc}
	 * @return An empty string.
	 */
	@Override
	public final String getLabel() {
		// Final and empty, so frontend vertices never carry their own label.
		return "";
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public abstract Color getLogicalVertexColor();
	
	/**
	 * {@inheritDoc}
	 * @return null.
	 */
	@Override
	public final Image getVertexAgedImage() {
		// All images and colors here are final and null; subclasses supply only the logical vertex
		// color.
		return null;
	}

	/**
	 * {@inheritDoc}
	 * @return null.
	 */
	@Override
	public final Color getVertexBorderColor() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 * @return null.
	 */
	@Override
	public final Color getVertexColor() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 * @return null.
	 */
	@Override
	public final Image getVertexDefaultImage() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 * @return null.
	 */
	@Override
	public final Image getVertexDisabledImage() {
		return null;
	}
}
