package com.dorratra.ui.jhotdraw;

/**
 * Names shared by the figures of the drawing editors: the attributes a figure carries over when it
 * is saved as a widget or changed into another kind of figure, and the action keys of the
 * historical zoom commands that a selected figure may offer.
 */
public interface KFigureAttributeConstants
{
	/**
	 * The attributes saved with a figure and carried over to a figure that replaces it; attributes
	 * a figure does not hold read as null and are skipped.
	 */
	public static final String[] kAllAttributeConstants = {
		"FillColor",
		"FrameColor",
		"TextColor",
		"FontName",
		"FontSize",
		"FontStyle",
		"TextAlign",
		"ArrowMode",
		"Border",
		"LinkList",
		"CanHaveLinks",
		"DataProvider",
		"Frequency",
		"Scale",
		"ShowMinMax",
		"LabelsVisible",
		"GraphPercentageSize",
		"GraphTimeSeriesFilter",
		"HistoricalQueryRange",
		"TopNFilter",
		"TristateViewerType",
		"AgentLensSpecifier",
		"ModuleID",
	};

	/**
	 * The action keys of the historical zoom commands, in the order of
	 * KThornhillConsoleStringsKeys.kHistoricalZoomOptionsMenuItemNames.
	 */
	public static final String[] kHistoricalZoomActionKeys = {
		"HistoricalZoomInActionKey",
		"HistoricalZoomOutActionKey",
		"HistoricalZoomToDataActionKey",
		"HistoricalZoomAllTheWayOutActionKey",
	};
}
