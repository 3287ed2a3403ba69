package com.dorratra.ui.swing;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * The borders the panels of the user interface share.
 */
public final class WilyBorderFactory
{
	/**
	 * Color of the dark borders, e.g. around the selected item.
	 */
	public static final Color fDarkBorderColor = new Color(102, 102, 102);

	private static final Color kLightBorderColor = new Color(204, 204, 204);

	private static final Border kDarkSelectionBorder = BorderFactory.createLineBorder(fDarkBorderColor, 2);

	private static final Border kLightSelectionBorder = BorderFactory.createLineBorder(kLightBorderColor, 2);

	private WilyBorderFactory()
	{
	}

	/**
	 * @return the etched border around a group of fields
	 */
	public static Border createDefaultBorder()
	{
		return BorderFactory.createEtchedBorder();
	}

	public static TitledBorder createDefaultTitledBorder(String title)
	{
		return BorderFactory.createTitledBorder(createDefaultBorder(), title);
	}

	public static Border getDefaultDarkSelectionBorder()
	{
		return kDarkSelectionBorder;
	}

	public static Border getDefaultLightSelectionBorder()
	{
		return kLightSelectionBorder;
	}
}
