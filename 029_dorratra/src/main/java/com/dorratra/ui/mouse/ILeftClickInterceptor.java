package com.dorratra.ui.mouse;

import java.awt.event.MouseEvent;

/**
 * A container that handles the left clicks on the components inside it.
 */
public interface ILeftClickInterceptor
{
	/**
	 * @param event the click, with the component clicked as its source
	 */
	public void ILeftClickInterceptor_leftClick(MouseEvent event);
}
