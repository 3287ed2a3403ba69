package com.dorratra.introscope.console.thornhill.ui;

/**
 * Provides IDs for when tools are checked and unchecked or activated and
 * inactivated. Also, attempts to capture many different similar tools.
 */
public interface KThornhillToolIDs
{
    /**
     * An identifier used as a base ID for all tools on the TrueView toolbar.
     */
    public final static String kTrueViewToolsBase = "TrueView_"; //$NON-NLS-1$

    /**
     * Each ID is kTrueViewToolsBase plus a suffix. For example, "TrueView_" + "Selection" gives
     * "TrueView_Selection". These are compile-time constants copied into callers, so callers must
     * be recompiled after a change.
     */
    public final static String kTrueViewSelectionTool = kTrueViewToolsBase + "Selection"; //$NON-NLS-1$
    /**
     * The suffix is "Text", so the label tool's ID is "TrueView_Text".
     */
    public final static String kTrueViewLabelTool = kTrueViewToolsBase + "Text"; //$NON-NLS-1$
    public final static String kTrueViewRectangleTool = kTrueViewToolsBase + "Rectangle"; //$NON-NLS-1$
    public final static String kTrueViewRoundRectangleTool = kTrueViewToolsBase + "RoundedRectangle"; //$NON-NLS-1$
    public final static String kTrueViewOvalTool = kTrueViewToolsBase + "Oval"; //$NON-NLS-1$
    public final static String kTrueViewScribbleTool = kTrueViewToolsBase + "Scribble"; //$NON-NLS-1$
    public final static String kTrueViewPolygonTool = kTrueViewToolsBase + "Polygon"; //$NON-NLS-1$
    public final static String kTrueViewLineTool = kTrueViewToolsBase + "Line"; //$NON-NLS-1$
    public final static String kTrueViewConnectionTool = kTrueViewToolsBase + "Connection"; //$NON-NLS-1$
    public final static String kTrueViewElbowConnectionTool = kTrueViewToolsBase + "ElbowConnection"; //$NON-NLS-1$
    
    // Note: these actually are figures but they act much like tools so they're put here. 

    public final static String kTrueViewAlertViewerTool = kTrueViewToolsBase + "AlertViewer"; //$NON-NLS-1$
    /**
     * Viewer IDs use the same prefix as drawing tools, so the prefix alone cannot tell a figure
     * from a tool. A new suffix must not repeat an existing one.
     */
    public final static String kTrueViewLiveBarChartViewerTool = kTrueViewToolsBase + "LiveBarChartViewer"; //$NON-NLS-1$
    public final static String kTrueViewLiveDialMeterViewerTool = kTrueViewToolsBase + "LiveDialMeterViewer"; //$NON-NLS-1$
    public final static String kTrueViewLiveEqualizerViewerTool = kTrueViewToolsBase + "LiveEqualizerViewer"; //$NON-NLS-1$
    public final static String kTrueViewLiveExceptionViewerTool = kTrueViewToolsBase + "LiveExceptionViewer"; //$NON-NLS-1$
    public final static String kTrueViewLiveGraphViewerTool = kTrueViewToolsBase + "LiveGraphViewer"; //$NON-NLS-1$
    public final static String kTrueViewLiveStringViewerTool = kTrueViewToolsBase + "LiveStringViewer"; //$NON-NLS-1$
    public final static String kTrueViewLiveTextViewerTool = kTrueViewToolsBase + "LiveTextViewer"; //$NON-NLS-1$
    public final static String kTrueViewTriageMapViewerTool = kTrueViewToolsBase + "TriageMapViewer"; //$NON-NLS-1$
    public final static String kTrueViewHistoricalGraphViewerTool = kTrueViewToolsBase + "HistoricalGraphViewer"; //$NON-NLS-1$
    public final static String kTrueViewInteractionTool = kTrueViewToolsBase + "Interaction"; //$NON-NLS-1$

}
