/*
 * Names the type strings under which a dashboard saves each kind of widget, one constant per
 * figure kind. Each value is its constant's name without the k prefix and the WidgetType suffix.
 * These are exact, case-sensitive strings, so any code that compares widget types must match them
 * character for character.
 */
package com.dorratra.introscope.spec.server;

/**
 * The type names under which a dashboard saves its widgets (one per kind of figure).
 */
public interface KESEWidgetTypes
{
	public static final String kRectangleWidgetType = "Rectangle";

	public static final String kRoundRectangleWidgetType = "RoundRectangle";

	public static final String kOvalWidgetType = "Oval";

	public static final String kScribbleWidgetType = "Scribble";

	public static final String kPolygonWidgetType = "Polygon";

	public static final String kLineWidgetType = "Line";

	public static final String kConnectionWidgetType = "Connection";

	public static final String kElbowConnectionWidgetType = "ElbowConnection";

	public static final String kGroupWidgetType = "Group";

	public static final String kLabelWidgetType = "Label";

	public static final String kImageWidgetType = "Image";

	public static final String kLiveAlertWidgetType = "LiveAlert";

	public static final String kLiveBarChartWidgetType = "LiveBarChart";

	public static final String kLiveDialMeterWidgetType = "LiveDialMeter";

	public static final String kLiveEqualizerWidgetType = "LiveEqualizer";

	public static final String kLiveGraphWidgetType = "LiveGraph";

	public static final String kLiveStringWidgetType = "LiveString";

	public static final String kLiveTextWidgetType = "LiveText";

	public static final String kHistoricalGraphWidgetType = "HistoricalGraph";

	public static final String kTypeViewerWidgetType = "TypeViewer";

	public static final String kTriageMapWidgetType = "TriageMap";
}
