package com.dorratra.util.feedback;

/**
 * Immutable severity levels.
 * 
 * @see org.apache.log4j.Level
 * @see java.util.logging.Level
 */
final public class SeverityLevel {
	/**
	 * The <code>OFF</code> has the highest possible rank and is intended to turn off logging.
	 */
	public static final SeverityLevel OFF = new SeverityLevel("OFF", 0);

	/**
	 * Things like Out of memory errors,.DB is down.. Use sparingly. No exception stack traces should ever be logged as Fatal
	 * errors.
	 */
	public static final SeverityLevel FATAL = new SeverityLevel("FATAL", 0);

	/**
	 * Something happened that should not -- but the application can recover from it. Exceptions should be logged at ERROR level. No
	 * other logging at this level; don't log program logic mistakes.
	 */
	public static final SeverityLevel ERROR = new SeverityLevel("ERROR", 1);

	/**
	 * Something unusual happened that might (or might not) be problematic later.
	 */
	public static final SeverityLevel WARN = new SeverityLevel("WARN", 2);

	/**
	 * High level info on an feature or data coming in from external systems, like which parser a file 
	 * will use, "rc100.10000 has 10000 lines to add to the XXXX table", "rc200 files not found to preprocess" etc.
	 */
	public static final SeverityLevel INFO = new SeverityLevel("INFO", 3);

	/**
	 * Verbose info useful for diagnosing a specific problem on a specific file -- not for significant info that should always be
	 * logged
	 */
	public static final SeverityLevel VERBOSE = new SeverityLevel("VERBOSE", 4);
	
	/**
	 * Debug only -- not needed for configurator sake
	 */
	public static final SeverityLevel DEBUG = new SeverityLevel("DEBUG", 5);
	
	/**
	 * The <code>TRACE</code> level is used for execution tracing in system installations that developers indicate is on a 
	 * scale of KB/s or more at peak execution time. Not useful for normal operations
	 */
	public static final SeverityLevel TRACE = new SeverityLevel("TRACE", 6);

	/**
	 * The <code>ALL</code> has the lowest possible rank and means turn on all logging.
	 */
	public static final SeverityLevel ALL = new SeverityLevel("ALL", 7);

	private final String fLevelString;

	private int fLevelNumber;

	/**
	 * Private, so the constants above are the only instances.
	 */
	private SeverityLevel(String levelString, int number){
		this.fLevelString = levelString;
		this.fLevelNumber = number;
	}

	@Override
	public String toString() {
		return this.fLevelString;
	}

	/**
	 * Lower numbers are more severe. The numbers run from 0 to 7, so the subtraction cannot
	 * overflow, e.g. ERROR.compareTo(TRACE) = 1 - 6 = -5. OFF and FATAL compare equal.
	 */
	public int compareTo(SeverityLevel level) {
		return this.fLevelNumber - level.fLevelNumber;
	}

	/**
	 * True when this level is more severe than the argument, e.g. ERROR.isLessThan(WARN). It is
	 * false both ways between OFF and FATAL.
	 */
	public boolean isLessThan(SeverityLevel level) {
		if (fLevelNumber < level.fLevelNumber)
			return true;
		else
			return false;
	}

	/**
	 * Matching is exact and case-sensitive. Null, "warn" or any unknown name returns TRACE rather
	 * than failing.
	 */
	public static SeverityLevel getLevelByName(String name){
		if (name == null)
			return TRACE;
		if (name.equals("OFF"))
			return OFF;
		if (name.equals("FATAL"))
			return FATAL;
		if (name.equals("ERROR"))
			return ERROR;
		if (name.equals("WARN"))
			return WARN;
		if (name.equals("INFO"))
			return INFO;
		if (name.equals("VERBOSE"))
			return VERBOSE;
		if (name.equals("DEBUG"))
			return DEBUG;
		if (name.equals("TRACE"))
			return TRACE;
		if (name.equals("ALL"))
			return ALL;
		return TRACE;
	}

	public int getLevelNumber() {
		return fLevelNumber;
	}
}
