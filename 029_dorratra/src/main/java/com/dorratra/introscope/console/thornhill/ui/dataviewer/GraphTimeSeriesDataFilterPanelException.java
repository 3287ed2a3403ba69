package com.dorratra.introscope.console.thornhill.ui.dataviewer;

/**
 * An exception for GraphTimeSeriesDataFilterPanels.
 */
public class GraphTimeSeriesDataFilterPanelException extends Exception {
	/**
	 * Checked exception that filter panels throw from setValue when given a value they cannot
	 * show. restoreStateFromExistingFilters catches it, logs it and skips that one filter.
	 */
	private static final long serialVersionUID = -3974873864021447225L;

	/**
     * Constructs a <code>GraphTimeSeriesDataFilterPanelException</code>
     * with no detail message.
     */
    public GraphTimeSeriesDataFilterPanelException() {
        super();
    }
    
    
    /**
	 * Constructs an <code>GraphTimeSeriesDataFilterPanelException</code>
	 * with the specified detail message. A detail message is a String 
	 * that describes this particular exception.
	 */
    public GraphTimeSeriesDataFilterPanelException(String message) {
        super(message);
    }



    /**
	 * Constructs an <code>GraphTimeSeriesDataFilterPanelException</code>
	 * with the specified detail message and cause of Throwable type.  
	 * </p>
	 * The cause is saved for later retrieval by the <code>Throwable.getCause()</code>
	 * method. The message is intended to describe this
	 * particular exception than the details of the cause.
	 * 
	 * @see java.lang.Throwable.getCause() 
	 * 
	 */
    public GraphTimeSeriesDataFilterPanelException(String message, Throwable cause) {
        // The message describes this panel failure. The cause stays reachable through getCause().
        super(message, cause);
    }


}
