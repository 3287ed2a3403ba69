/*
 * Lays out buttons built from the navigator's backward and forward actions, then a home button
 * only when a home action is given; the buttons follow their actions' enabled state.
 */
package com.dorratra.ui.linking;

import java.awt.FlowLayout;
import java.awt.Image;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The back and forward buttons of a navigator, with an optional home button.
 */
public class HyperlinkNavigationBar
	extends JPanel
{
	private static final long serialVersionUID = -6359081339883926541L;

	public HyperlinkNavigationBar(HyperlinkNavigator navigator, Image backwardImage, Image forwardImage)
	{
		this(navigator, null, null, backwardImage, forwardImage);
	}

	public HyperlinkNavigationBar(HyperlinkNavigator navigator, Action homeAction, Image homeImage, Image backwardImage,
		Image forwardImage)
	{
		// Left-aligned, with 2 pixels between buttons and no vertical gap.
		super(new FlowLayout(FlowLayout.LEFT, 2, 0));
		add(makeButton(navigator.getBackwardAction(), backwardImage));
		add(makeButton(navigator.getForwardAction(), forwardImage));
		if (homeAction != null)
		{
			add(makeButton(homeAction, homeImage));
		}
	}

	private static JButton makeButton(Action action, Image image)
	{
		JButton button = new JButton(action);
		if (image != null)
		{
			button.setIcon(new ImageIcon(image));
			// With an image the button shows only the icon, so the tooltip and accessible name
			// below carry the action's name.
			button.setHideActionText(true);
		}
		button.setToolTipText((String) action.getValue(Action.NAME));
		button.getAccessibleContext().setAccessibleName((String) action.getValue(Action.NAME));
		return button;
	}
}
