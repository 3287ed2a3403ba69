package com.dorratra.introscope.console.thornhill.ui;

/**
 * Provides IDs for filters in the filterpool that are specialized to Thornhill UI
 * classes and objects.
 */
public interface KThornhillFilterIDConstants
{
    /**
     * A filter key for use in adding TNChartSeries filters that can decorate
     * with the readonly icon.
     */
    public final static String kReadOnlyDecoratorFilterKey = "ReadOnlyDecorator"; //$NON-NLS-1$

    /**
     * A filter key for Doctors or other tools that will request to filter "Warned"
     * TreeNodes (e.g., Agent nodes that have not yet registered or are disconnected.)
     */
    public final static String kWarningDecoratorFilterKey = "WarningDecorator"; //$NON-NLS-1$

    /**
     * A filter key for filtering on or for Agents that are connected. 
     */
    public final static String kConnectedDecoratorFilterKey = "ConnectedDecorator"; //$NON-NLS-1$

    /**
     * A filter key for filtering on or for Agents that are not connected. 
     */
    public final static String kNotConnectedDecoratorFilterKey = "NotConnectedDecorator"; //$NON-NLS-1$

    /**
     * A filter key for filtering on or for Agents that are recording. 
     */
    public final static String kRecordingDecoratorFilterKey = "RecordingDecorator"; //$NON-NLS-1$

    /**
     * A filter key for filtering on or for Agents that are not recording. 
     */
    public final static String kNotRecordingDecoratorFilterKey = "NotRecordingDecorator"; //$NON-NLS-1$

    /**
     * A filter key for filtering on inactive nodes. 
     */
    public final static String kInactiveFilterKey = "InactiveFilter"; //$NON-NLS-1$

}
