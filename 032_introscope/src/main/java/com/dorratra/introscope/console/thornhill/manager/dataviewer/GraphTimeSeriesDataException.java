package com.dorratra.introscope.console.thornhill.manager.dataviewer;

/**
 *
 * Exception to be thrown when there is an error retrieving or manipulating time series data for a graph.
 */
public class GraphTimeSeriesDataException extends Exception{	
	/**
	 * A fixed value keeps serialized instances compatible. Change it only when the serialized form
	 * changes incompatibly.
	 */
	private static final long serialVersionUID = 6407030726738817522L;

	/**
	 * Obligatory constructor
	 */
	public GraphTimeSeriesDataException() { super(); }
	
	/**
	 * Obligatory constructor, with an error message
	 * @param s The error message as a String
	 */
	public GraphTimeSeriesDataException( String s ) { super( s ); }
	
	/**
	 * Obligatory constructor, giving access to the causative exception when thrown
	 * @param message The error message as a String
	 * @param cause The causative Throwable (error or exception)
	 */
	public GraphTimeSeriesDataException(String message, Throwable cause) {super(message, cause);}
	
}
