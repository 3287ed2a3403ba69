package com.dorratra.util.feedback;

/**
 * Lower numbers mean more severe levels, from OFF and FATAL at 0 up to ALL at 7. compareTo and
 * isLessThan order by that number.
 */
public class SeverityLevel implements Comparable<SeverityLevel> {

	public static final int OFF_VAL = 0;
	public static final SeverityLevel OFF = new SeverityLevel("OFF", OFF_VAL);

	/** Severe errors that cause premature termination. */
	public static final int FATAL_VAL = 0;
	/**
	 * Shares the number 0 with OFF, so equals, hashCode and compareTo treat FATAL and OFF as the
	 * same level.
	 */
	public static final SeverityLevel FATAL = new SeverityLevel("FATAL", FATAL_VAL);

	/** Other runtime errors or unexpected conditions. */
	public static final int ERROR_VAL = 1;
	public static final SeverityLevel ERROR = new SeverityLevel("ERROR", ERROR_VAL);

	/** Use of deprecated APIs, poor use of API, 'almost' errors, other runtime situations that are undesirable or unexpected
	 * but not necessarily "wrong".*/
	public static final int WARN_VAL = 2;
	public static final SeverityLevel WARN = new SeverityLevel("WARN", WARN_VAL);

	/** Interesting runtime events (startup/shutdown) */
	public static final int INFO_VAL = 3;
	public static final SeverityLevel INFO = new SeverityLevel("INFO", INFO_VAL);

	/** More detailed information of the course of the application */
	public static final int VERBOSE_VAL = 4;
	public static final SeverityLevel VERBOSE = new SeverityLevel("VERBOSE", VERBOSE_VAL);

	/** Detailed information on the flow through the system */
	public static final int DEBUG_VAL = 5;
	public static final SeverityLevel DEBUG = new SeverityLevel("DEBUG", DEBUG_VAL);

	/** Most detailed information */
	public static final int TRACE_VAL = 6;
	public static final SeverityLevel TRACE = new SeverityLevel("TRACE", TRACE_VAL);

	public static final int ALL_VAL = 7;
	public static final SeverityLevel ALL = new SeverityLevel("ALL", ALL_VAL);

	protected final String fLevelString;
	protected final int fLevelNumber;

	protected SeverityLevel(String aLevelString, int aLevel) {
		fLevelString = aLevelString;
		fLevelNumber = aLevel;
	}

	@Override
    public String toString() {
	    return fLevelString;
	}

	/**
	 * The severity levels will be compared in the order of their severity. Entities with smaller severity
	 * would be smaller than those that has higher severity.
	 */
	@Override
	public int compareTo(SeverityLevel o) {
		// Plain subtraction cannot overflow for the built-in numbers 0 to 7.
		return this.fLevelNumber - o.fLevelNumber;
    }

	/**
	 * True when this level is more severe: for example, ERROR (1) is less than WARN (2).
	 */
	public boolean isLessThan(SeverityLevel o) {
		if (this.compareTo(o) < 0)
			return true;
		else
			return false;
	}

  /**
	 * Create and return the correct level object for the
	 * given level name.
	 * @param aLevelName A String representing the log level.
	 * @return The SeverityLevel object for the given level name.
	 */
	public static SeverityLevel getLevelByName(String aLevelName) {

		// Matching is exact and case-sensitive. Null and unknown names both yield TRACE.
		if (aLevelName == null){
			return TRACE;
		} else if (aLevelName.equals("OFF"))
			return OFF;
		else if (aLevelName.equals("FATAL")) {
			return FATAL;
		} else if (aLevelName.equals("ERROR")) {
			return ERROR;
		} else if (aLevelName.equals("WARN")) {
			return WARN;
		} else if (aLevelName.equals("INFO")) {
			return INFO;
		} else if (aLevelName.equals("VERBOSE")){
			return VERBOSE;
		} else if (aLevelName.equals("DEBUG")) {
			return DEBUG;
		} else if (aLevelName.equals("TRACE")) {
			return TRACE;
		} else if (aLevelName.equals("ALL")) {
			return ALL;
		} else return TRACE;
	}

	public int getLevelNumber() {
		return fLevelNumber;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + fLevelNumber;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance never equals a built-in level,
		// even with the same number.
		if (getClass() != obj.getClass())
			return false;
		SeverityLevel other = (SeverityLevel) obj;
		if (fLevelNumber != other.fLevelNumber)
			return false;
		return true;
	}
}
