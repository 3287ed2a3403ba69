package com.dorratra.ui;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Colors, borders and insets shared by the windows of the user interface.
 */
public interface KWilyUserInterfaceConstants
{
	/**
	 * Empty border around the content of a window or panel.
	 */
	public static final Border kStandardEmptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);

	/**
	 * Border around the content of a dialog.
	 */
	public static final Border kStandardDialogBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);

	public static final Insets kEmptyInsets = new Insets(0, 0, 0, 0);

	/**
	 * Color of text a dialog highlights, e.g. a computed value in a read-only field.
	 */
	public static final Color kDialogHighlightColor = new Color(0, 0, 153);

	// alert state colors shared by the viewers, graphs and lights

	public static final Color kSharedDangerThresholdColor = new Color(204, 0, 0);

	public static final Color kSharedWarningThresholdColor = new Color(255, 204, 0);

	public static final Color kSharedUnderThresholdColor = new Color(0, 153, 0);

	public static final Color kSharedNeutralColor = new Color(153, 153, 153);

	public static final Color kSharedEmptyColor = new Color(230, 230, 230);

	/**
	 * Danger color of the thresholds drawn in the dashboard viewers.
	 */
	public static final Color kSharedDTDangerThresholdColor = new Color(255, 102, 102);

	/**
	 * Caution color of the thresholds drawn in the dashboard viewers.
	 */
	public static final Color kSharedDTWarningThresholdColor = new Color(255, 230, 102);
}
