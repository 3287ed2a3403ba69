/*
 * Defines the text used to build metric names: category names, metric labels, placeholder names
 * for invalid input, a character-replacement rule and the two pieces of a type-conflict suffix.
 * Many names are put together from a category, a colon and a label, so kHostCategory plus ":Wall
 * Clock Time" gives "Host:Wall Clock Time", and the colon is also the one character listed in
 * kIllegalResourceChars. The private constructor keeps other classes from creating an instance.
 * All values are compile-time constants, so classes that use them hold copies and must be
 * recompiled when one changes.
 */
package com.dorratra.introscope.agent;

public class KMetricNameConstants {

	/**
	 * Private so no other class can create an instance; the explicit super() does nothing beyond
	 * what Java would insert anyway.
	 */
	private KMetricNameConstants() {
		super();
	}

	public static final String kBlamedPrefix = "Called ";
	public static final String kNoResourceBlamedPrefix = "Metric";
	/**
	 * The colon separates category from label in the composed names below, and it is the only
	 * character listed here, with '_' as its replacement; after that substitution a resource text
	 * "a:b" would read "a_b".
	 */
	public static final char kIllegalResourceChars[] = new char[] { ':' };
	public static final char kResourceReplacementChar = '_';
	public static final String kPlaceHolderCategory = "Invalid Names";
	/**
	 * Each placeholder is "Invalid Names", a colon and a fixed description, so this one reads
	 * "Invalid Names:Invalid name given for an integer constant metric". Changing
	 * kPlaceHolderCategory renames every placeholder in this block at once.
	 */
	public static final String kPlaceHolderIntegerConstantName = kPlaceHolderCategory + ":Invalid name given for an integer constant metric";
	public static final String kPlaceHolderLongConstantName = kPlaceHolderCategory + ":Invalid name given for a long constant metric";
	public static final String kPlaceHolderStringConstantName = kPlaceHolderCategory + ":Invalid name given for a string constant metric";
	public static final String kPlaceHolderDeterministicIntegerName = kPlaceHolderCategory + ":Invalid name given for a deterministic integer metric";
	public static final String kPlaceHolderIntegerAverageName = kPlaceHolderCategory + ":Invalid name given for an integer duration metric";
	public static final String kPlaceHolderIntegerRateName = kPlaceHolderCategory + ":Invalid name given for an integer rate metric";
	public static final String kPlaceHolderIntegerSaturationName = kPlaceHolderCategory + ":Invalid name given for an integer saturation metric";
	public static final String kPlaceHolderIntegerFluctuatingCounterName = kPlaceHolderCategory + ":Invalid name given for an integer fluctuating counter metric";
	public static final String kPlaceHolderIntegerAggregatingFluctuatingCounterName = kPlaceHolderCategory + ":Invalid name given for an aggregating integer fluctuating counter metric";
	public static final String kPlaceHolderIntegerMonotonicallyIncreasingCounterName = kPlaceHolderCategory + ":Invalid name given for an integer monotonically increasing counter metric";
	public static final String kPlaceHolderLongAverageName = kPlaceHolderCategory + ":Invalid name given for a long duration metric";
	public static final String kPlaceHolderDistributionStatisticsName = kPlaceHolderCategory + ":Invalid name given for a distribution statistics metric";
	public static final String kPlaceHolderLongFluctuatingCounterName = kPlaceHolderCategory + ":Invalid name given for a long fluctuating counter metric";
	public static final String kPlaceHolderLongMonotonicallyIncreasingCounterName = kPlaceHolderCategory + ":Invalid name given for a long monotonically increasing counter metric";
	public static final String kPlaceHolderLongIntervalCounterName = kPlaceHolderCategory + ":Invalid name given for a long interval counter metric";
	public static final String kPlaceHolderCumulativeCounterName = kPlaceHolderCategory + ":Invalid name given for a long cumulative counter metric";
	public static final String kPlaceHolderStringIndividualEventsName = kPlaceHolderCategory + ":Invalid name given for a string metric";
	/**
	 * The suffix is kept in two parts so that text can go between them: the first ends with a
	 * space and the second starts with one, so inserting X yields " (conflicting type X )".
	 */
	public static final String kConflictingTypeSuffixPartOne = " (conflicting type ";
	public static final String kConflictingTypeSuffixPartTwo = " )";

	public static final String kTotalMethodInvocationString = "Total Method Invocations";
	public static final String kComponentRateString = "Method Invocations Per Second";
	public static final String kComponentAverageString = "Average Method Invocation Time (ms)";
	public static final String kComponentCountString = "Concurrent Method Invocations";
	/**
	 * These three method labels are the component labels under other names, so each pair shares
	 * one value, and changing a component label also changes its method label.
	 */
	public static final String kMethodRateString = kComponentRateString;
	public static final String kMethodAverageString = kComponentAverageString;
	public static final String kMethodCountString = kComponentCountString;
	public static final String kResponseRateString = "Responses Per Second";
	public static final String kResponsesPerInterval = "Responses Per Interval";
	public static final String kResponseAverageString = "Average Response Time (ms)";
	/**
	 * The Java literal puts a single backslash before each parenthesis, giving Average Response
	 * Time \(ms\), the form a regular expression needs to match kResponseAverageString literally.
	 * This value is written out separately, so it does not follow changes to
	 * kResponseAverageString.
	 */
	public static final String kResponseAverageStringEscaped = "Average Response Time \\(ms\\)";
	public static final String kConcurrentInvocations = "Concurrent Invocations";
	public static final String kErrorsPerInterval = "Errors Per Interval";
	/**
	 * Puts the colon separator in front of the label, giving ":Errors Per Interval", which fits
	 * directly after a category name.
	 */
	public static final String kErrorsMetricSuffix = ":"+kErrorsPerInterval;
	public static final String kStallCount = "Stall Count";
	public static final String kFaultsPerInterval = "SOAP Faults Per Interval";

	public static final String kResponseTimeKey = "responsetimemetric";
	public static final String kPerIntervalKey = "perintervalmetric";
	public static final String kConcurrentKey = "concurrentmetric";

	public static final String kSocketCategory = "Sockets";
	public static final String kSocketInputBandwidth = "Input Bandwidth (Bytes Per Second)";
	public static final String kSocketOutputBandwidth = "Output Bandwidth (Bytes Per Second)";
	public static final String kSocketUnknownHost = "Unknown Host";
	public static final String kSocketUnresolvedHost = "Unresolved DNS";
	public static final String kSocketLocalHost = "localhost";
	public static final String kSocketAcceptsPerInterval = "Accepts Per Interval";
	public static final String kSocketOpensPerInterval = "Opens Per Interval";
	public static final String kSocketClosesPerInterval = "Closes Per Interval";
	public static final String kSocketConcurrentReaders = "Concurrent Readers";
	public static final String kSocketConcurrentWriters = "Concurrent Writers";
	public static final String kClientCategory = "Client";
	public static final String kServerCategory = "Server";
	public static final String kBackendsCategory = "Backends";
	public static final String kFrontendsCategory = "Frontends";
	public static final String kAutomaticEntryPointsCategory = "Automatic Entry Points";
	public static final String kEJBKey = "manageejbcontext";

	public static final String kUDPCategory = "UDP";
	/**
	 * Built from the category and the socket bandwidth labels, these read "UDP:Input Bandwidth
	 * (Bytes Per Second)" and "UDP:Output Bandwidth (Bytes Per Second)", and a change to either
	 * socket label carries over to them.
	 */
	public static final String kUDPInputBandwidth = kUDPCategory + ":" + kSocketInputBandwidth;
	public static final String kUDPOutputBandwidth = kUDPCategory + ":" + kSocketOutputBandwidth;

	public static final String kFileSystemCategory = "File System";
	/**
	 * Here the category is joined to literal text rather than another constant, so kFileInputRate
	 * is "File System:File Input Rate (Bytes Per Second)".
	 */
	public static final String kFileInputRate = kFileSystemCategory + ":File Input Rate (Bytes Per Second)";
	public static final String kFileOutputRate = kFileSystemCategory + ":File Output Rate (Bytes Per Second)";

	public static final String kThreadsCategory = "Threads";
	public static final String kActiveThreads = "Active Threads";

	public static final String kPortCategory = "Port";

	public static final String kUnknownDatabaseDriverName = "Unknown Driver";
	public static final String kQueryRateString = "Queries Per Second";
	public static final String kQueryAverageString = "Average Query Time (ms)";
	public static final String kUpdateRateString = "Updates Per Second";
	public static final String kUpdateAverageString = "Average Update Time (ms)";

	public static final String kCPUCategory = "CPU";
	/**
	 * The trailing space is part of the value, so appending a number gives a name such as
	 * "Processor 0" with no further separator needed.
	 */
	public static final String kIndividualCPUCategory = "Processor ";
	public static final String kCPUCount = "Processor Count";
	public static final String kCPUProcessUtilization = "Utilization % (process)";
	public static final String kCPUAggregateUtilization = "Utilization % (aggregate)";

	public static final String kProcessIDMetric = "ProcessID";
	public static final String kLaunchTime = "Launch Time";
	public static final String kVirtualMachine = "Virtual Machine";
	public static final String kJavaVersion = "Java Version";
	public static final String kDotNetVersion = ".NET Version";
	public static final String kAgentBuildAndReleaseVersion = "Build and Release";

	public static final String kHostCategory = "Host";
	/**
	 * Unlike kLaunchTime and the other labels just above, these three already carry the "Host:"
	 * category, for example "Host:IP Address".
	 */
	public static final String kWallClockTime = kHostCategory + ":Wall Clock Time";
	public static final String kOperatingSystem = kHostCategory + ":Operating System";
	public static final String kIPAddress = kHostCategory + ":IP Address";

	public static final String kGCHeapCategory = "GC Heap";
	public static final String kGCHeapMonitorCategory = "GC Monitor";
	public static final String kGCTimeSpentInGC = "Percentage of Time Spent in GC during last 15 minutes";
	public static final String kGCBytesTotal = kGCHeapCategory + ":Bytes Total";
	public static final String kGCBytesInUse = kGCHeapCategory + ":Bytes In Use";

	/**
	 * Written as one literal that begins with the value of kFrontendsCategory, then '|' and
	 * "Apps", rather than built from that constant, so renaming kFrontendsCategory leaves this
	 * value unchanged.
	 */
	public static final String kAppsCategory = "Frontends|Apps";
	public static final String kUnknownAppName = "UnknownApp";
	public static final String kRootContextName = "rootContext";

	public static final String kURLsCategory = "URLs";
	public static final String kUnknownURLName = "UnknownURL";

	public static final String kExceptionsCategory = "Exceptions";
	/**
	 * Both log names join "Exceptions" and a colon to a label, giving "Exceptions:Caught
	 * Exceptions Log" and "Exceptions:Thrown Exceptions Log". The system log names below follow
	 * the same pattern under "System Logs".
	 */
	public static final String kCaughtExceptionsLog = kExceptionsCategory + ":Caught Exceptions Log";
	public static final String kThrownExceptionsLog = kExceptionsCategory + ":Thrown Exceptions Log";

	public static final String kSystemOutputCategory = "System Logs";
	public static final String kSystemOutputLog = kSystemOutputCategory + ":Standard Output";
	public static final String kSystemErrorLog = kSystemOutputCategory + ":Standard Error";

	public static final String kThresholdMethodTimerOverThresholdCount = "Over Threshold Count";
	public static final String kThresholdMethodTimerUnderThresholdCount = "Under Threshold Count";

	public static final String kWebspherePMICategory = "WebSpherePMI";

	/**
	 * Six separate constants hold the same text "Unknown", so each can be changed without
	 * affecting the others.
	 */
	public static final String kUnknownAgent = "Unknown";
	public static final String kUnknownMetric = "Unknown";
	public static final String kUnknownOSName = "Unknown";
	public static final String kUnknownVMVendor = "Unknown";
	public static final String kUnknownVMVersion = "Unknown";
	public static final String kUnknownIPAddress = "Unknown";
	public static final String kUnknownJVMArch = "";
	public static final String kToStringThrewException = "unable to get toString value";
	
	/**
	 * Unlike every other member of this class, this value has the "introscope.agent." form used by
	 * the keys in KAgentConstants.
	 */
	public static final String kAppNamingKey = "introscope.agent.appnaming";
	
	public static final String kDistributionStatisticsNodeName = "distribution statistics";

	public static final String kDefaultUrlGroupName = "Default";
	public static final String kResourcesUrlGroupName = "Resources";

}
