/*
 * Defines a fixed set of named severity levels, each with a rank, that can be compared by rank and
 * looked up by exact name.
 */
package com.dorratra.util.feedback;

public final class SeverityLevel {
    
	/**
	 * OFF and FATAL share rank 0, so compareTo between them returns 0 and isLessThan returns false
	 * both ways.
	 */
	public static final SeverityLevel OFF = new SeverityLevel( "OFF", 0 );
	public static final SeverityLevel FATAL = new SeverityLevel( "FATAL", 0 );
	public static final SeverityLevel ERROR = new SeverityLevel( "ERROR", 1 );
	public static final SeverityLevel WARN = new SeverityLevel( "WARN", 2 );
	public static final SeverityLevel INFO = new SeverityLevel( "INFO", 3 );
	public static final SeverityLevel VERBOSE = new SeverityLevel( "VERBOSE", 4 );
	public static final SeverityLevel DEBUG = new SeverityLevel( "DEBUG", 5 );
	public static final SeverityLevel TRACE = new SeverityLevel( "TRACE", 6 );
	public static final SeverityLevel ALL = new SeverityLevel( "ALL", 7 );

	private final String fLevelString;
	private int fLevelNumber;
	
	private SeverityLevel( String levelString, int number ) {
		fLevelString = levelString;
		fLevelNumber = number;
	}
	
	@Override
	public String toString() {
		return fLevelString;
	}
	
	/**
	 * Returns the difference in rank; for example WARN.compareTo(DEBUG) gives 2 - 5 = -3.
	 */
	public int compareTo( SeverityLevel level ) {
		return fLevelNumber  - level.fLevelNumber;
	}
	
    public boolean isLessThan( SeverityLevel level ) {
    	if( fLevelNumber < level.fLevelNumber ) {
    		return true;
    	}
    	return false;
    }
    
	/**
	 * Matching is exact and case-sensitive, so "warn", null or any unknown name returns TRACE.
	 */
	public static SeverityLevel getLevelByName(String name) {
		if( null == name )
			return SeverityLevel.TRACE; // default to trace
		
		if( name.equals("OFF") ) {
			return OFF;
		}
		if( name.equals("FATAL")) {
			return FATAL;
		}
		if( name.equals("ERROR")) {
			return ERROR;
		}
		if( name.equals("WARN")) {
			return WARN;
		}
		if( name.equals("INFO")) {
			return INFO;
		}
		if( name.equals("VERBOSE")) {
			return VERBOSE;
		}
		if( name.equals("DEBUG")) {
			return DEBUG;
		}
		if( name.equals("TRACE")) {
			return TRACE;
		}
		if( name.equals("ALL")) {
			return ALL;
		}

		// can't match a string, return trace
		return TRACE;
	}

}
