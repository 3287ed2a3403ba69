package com.dorratra.introscope.console.thornhill.ui.appmap.graph;

import com.dorratra.introscope.appmap.common.graph.ABlamePointVertex;

import java.awt.Color;
import java.awt.Image;

/**
 * <p>
 * Custom generic vertex class.
 * </p>
 * 
 */
public abstract class ACustomVertex extends ABlamePointVertex {
	/**
	 * Gets the vertex color.
	 */
	public abstract Color getVertexColor();

	/**
	 * Gets the vertex border color.
	 */
	public abstract Color getVertexBorderColor();

	/**
	 * Gets the image shown for an aged vertex.
	 */
	public abstract Image getVertexAgedImage();

	/**
	 * Gets the image shown for a disabled vertex.
	 */
	public abstract Image getVertexDisabledImage();

	/**
	 * Gets the default vertex image.
	 */
	public abstract Image getVertexDefaultImage();

	/**
	 * Gets the color of the logical vertex.
	 */
	public abstract Color getLogicalVertexColor();
}
