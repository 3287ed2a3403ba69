package com.dorratra.introscope.console.thornhill.manager.dataviewer.filter;

/**
 * Exception thrown when dealing with Numerical Range's and their operations
 * (passing the wrong values in) 
 */
public class NumericalRangeException extends Exception {
	
	/**
	 * A fixed value keeps serialized instances compatible while the class shape is unchanged. This
	 * is a checked exception, so callers of the single-value NumericalRange constructor must catch
	 * or declare it.
	 */
	private static final long serialVersionUID = -9148704403196808215L;

	/**
	 * Creates a new NumericalRangeException
	 */
	public NumericalRangeException() {
		super();
	}
	
	/**
	 * Creates a new NumericalRangeException with the specified message
	 * 
	 * @param message The message for this exception
	 */
	public NumericalRangeException(String message) {
		super(message);
	}
	
	/**
	 * Creates a new NumericalRangeException with the specified message and throwable
	 * 
	 * @param message The message for this exception
	 * @param t The throwable
	 */
	public NumericalRangeException(String message, Throwable t) {
		super(message, t);
	}
}
