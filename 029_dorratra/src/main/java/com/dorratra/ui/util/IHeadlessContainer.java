package com.dorratra.ui.util;

/**
 * A container that is laid out and painted without being shown on the screen (e.g. to render a
 * viewer into an image).
 */
public interface IHeadlessContainer
{
}
