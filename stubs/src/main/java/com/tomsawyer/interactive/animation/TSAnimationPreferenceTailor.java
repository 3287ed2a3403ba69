/*
 * Stand-in for Tom Sawyer Visualization's TSAnimationPreferenceTailor (com.tomsawyer, not served by any registry): the animation preferences of a canvas, kept in its preference data (this stand-in does not animate).
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.interactive.animation;

import java.util.Map;

public class TSAnimationPreferenceTailor
{
	private final Map<String, Object> data;

	public TSAnimationPreferenceTailor(Map<String, Object> data)
	{
		this.data = data;
	}

	protected void put(String name, Object value)
	{
		data.put("animation:" + name, value);
	}

	public void setLayoutAnimationDuration(int value)
	{
		put("layoutAnimationDuration", value);
	}

	public void setLayoutFadeAnimation(boolean value)
	{
		put("layoutFadeAnimation", value);
	}

	public void setLayoutInterpolationAnimation(boolean value)
	{
		put("layoutInterpolationAnimation", value);
	}

	public void setViewportChangeAnimation(boolean value)
	{
		put("viewportChangeAnimation", value);
	}

	public void setViewportChangeAnimationDuration(int value)
	{
		put("viewportChangeAnimationDuration", value);
	}
}
