package com.dorratra.ui.swing.layout;

import com.dorratra.util.text.IStringLocalizer;

import java.awt.GridBagConstraints;

import javax.swing.JPanel;

/**
 * Builds the panels that line title-field pairs up.
 */
public final class TitleComponentPairsPanelFactory
{
	private TitleComponentPairsPanelFactory()
	{
	}

	/**
	 * @return the pairs in rows, fields stretched across the width
	 */
	public static JPanel getDefaultTitleComponentPairsPanel(TitleComponentPair[] pairs, IStringLocalizer localizer)
	{
		return getDefaultTitleComponentPairsPanel(pairs, GridBagConstraints.HORIZONTAL, localizer);
	}

	/**
	 * @param componentFill how the fields fill their cells, as a GridBagConstraints fill
	 */
	public static JPanel getDefaultTitleComponentPairsPanel(TitleComponentPair[] pairs, int componentFill,
		IStringLocalizer localizer)
	{
		return new YAlignedTitleComponentPairsPanel(pairs, componentFill, localizer);
	}

	public static JPanel getYAlignedTitleComponentPairsPanel(TitleComponentPair[] pairs, IStringLocalizer localizer)
	{
		return new YAlignedTitleComponentPairsPanel(pairs, localizer);
	}
}
