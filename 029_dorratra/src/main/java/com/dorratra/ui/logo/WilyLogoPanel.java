/*
 * Loads the logo image once and paints it centered in a transparent panel, sized to the image when
 * there is one.
 */
package com.dorratra.ui.logo;

import com.dorratra.ui.IGenericServices;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * Shows the product logo (image "wily_logo" of the image broker), centered; empty when the image
 * is missing.
 */
public class WilyLogoPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	public static final String kLogoImageKey = "wily_logo";

	private final Image fLogo;

	public WilyLogoPanel(IGenericServices genericServices)
	{
		fLogo = genericServices.IGenericServices_getImageBroker().getImage(kLogoImageKey);
		setOpaque(false);
		if (fLogo != null)
		{
			// getWidth and getHeight give -1 while the image size is not yet known, so the size is
			// kept at least 1 by 1.
			setPreferredSize(new Dimension(Math.max(fLogo.getWidth(this), 1), Math.max(fLogo.getHeight(this), 1)));
		}
	}

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (fLogo != null)
		{
			int width = fLogo.getWidth(this);
			int height = fLogo.getHeight(this);
			// Example: a 100 wide logo in a 200 wide panel is drawn from x 50.
			g.drawImage(fLogo, (getWidth() - width) / 2, (getHeight() - height) / 2, this);
		}
	}
}
