/*
 * Declares the abstract contract for a message with many optional fields. Each field has a setter
 * and a getter, and most also have an isXxxSet query. The class adds shared string constants, plus
 * parseMessage and writeMessage to convert a message to and from a String. It holds no state or
 * logic itself: storage, the text format and what counts as set are left to subclasses.
 */
package com.dorratra.introscope.agent.arf;

public abstract class ArfMessage {

	/**
	 * These are public static final String constants, so other classes compiled against them
	 * inline the values, and changing one here means recompiling those users.
	 */
	public static final String kCommandConn = "commandConn";
	public static final String kDataConn = "dataConn";
	public static final String kFunctionCall = "fnC";
	public static final String kFunctionReturn = "fnR";
	public static final String kLogData = "log";
	public static final String kPauseCommand = "pause";
	public static final String kContinueCommand = "continue";
	public static final String kConfigCommand = "config";
	public static final String kSpeakCommand = "speak";
	public static final String kArfReply = "arf";
	public static final String kPassThruMetric = "m";
	public static final String kRequireModule = "require";
	public static final String kCmdMap = "map";
	public static final String kCmdFilter = "flt";
	public static final String kCmdReset = "rst";
	/**
	 * The probe constants are lowercase, and String.equals is case-sensitive, so a value such as
	 * "Java" would not match.
	 */
	public static final String kJavaProbe = "java";
	public static final String kPhpProbe = "php";
	public static final String kRubyProbe = "ruby";
	public static final String kDotNetProbe = "dotnet";
	public static final String kNodejsProbe = "nodejs";

	public abstract void setOp(String val);

	public abstract void setCmd(String val);

	public abstract void setFn(String val);

	public abstract void setFnid(int i);

	public abstract void setTs(long l);

	public abstract void setPid(String val);

	public abstract void setTid(String val);

	public abstract void setInstId(String val);

	public abstract void setSeq(long val);

	public abstract void setCseq(long val);

	/**
	 * This takes any Object, while getException returns ArfAppException, so a subclass must turn
	 * an arbitrary value into that type.
	 */
	public abstract void setException(Object val);

	public abstract void setMsg(String val);

	public abstract void setProbe(String val);

	public abstract void setVersion(String val);

	public abstract void setProgram(String val);

	/**
	 * The same split applies here: an Object goes in, and getParams hands back an ArfMap.
	 */
	public abstract void setParams(Object val);

	public abstract void setMin(long min);

	public abstract void setMax(long max);

	/**
	 * This is deprecated together with getAverage and isAverageSet, so callers of any of the three
	 * get deprecation warnings.
	 */
	@Deprecated
	public abstract void setAverage(long average);

	public abstract void setCount(long count);

	public abstract void setMetricId(String metricId);

	public abstract void setMetricType(int metricType);

	/**
	 * The value is held as a String, and getMetricValueAsLong gives its numeric view; the result
	 * for non-numeric text is up to the subclass.
	 */
	public abstract void setMetricValue(String value);

	public abstract void setMod(String val);

	public abstract void setTe(long l);

	public abstract ArfMap getParams();

	public abstract String getOp();

	public abstract String getCmd();

	public abstract String getFn();

	public abstract int getFnid();

	public abstract long getTs();

	public abstract String getPid();

	public abstract String getTid();

	public abstract String getInstId();

	public abstract long getSeq();

	public abstract long getCseq();

	public abstract ArfAppException getException();

	public abstract String getMsg();

	public abstract String getProbe();

	public abstract String getVersion();
	
	public abstract String getProgram();

	public abstract long getMin();

	public abstract long getMax();

	@Deprecated
	public abstract long getAverage();

	public abstract long getCount();

	public abstract String getMetricId();

	public abstract int getMetricType();

	public abstract String getMetricValue();

	public abstract long getMetricValueAsLong();

	public abstract String getMod();

	public abstract long getTe();

	/**
	 * How often the message was queued again for processing.
	 */
	public abstract int getReprocessCount();

	/**
	 * This is an instance method returning an ArfMessage, so a caller needs an object before it
	 * can parse. Whether it fills this object or returns a new one is not fixed here, and parse
	 * failures surface as the checked ArfException.
	 */
	public abstract ArfMessage parseMessage(String str) throws ArfException;

	/**
	 * This is the String counterpart of parseMessage and declares no checked exception.
	 */
	public abstract String writeMessage();

	/**
	 * These queries let callers tell an unset field from one holding a default such as 0 or null;
	 * op and the reprocess count have no such query.
	 */
	public abstract boolean isInstIdSet();
	
	public abstract boolean isProgramSet();

	public abstract boolean isProbeSet();
	
	public abstract boolean isPidSet();

	public abstract boolean isTidSet();

	public abstract boolean isSeqSet();

	public abstract boolean isParamsSet();

	public abstract boolean isFnidSet();

	public abstract boolean isExceptionSet();

	public abstract boolean isCmdSet();

	public abstract boolean isFnSet();

	public abstract boolean isTsSet();

	public abstract boolean isCseqSet();

	public abstract boolean isMsgSet();

	public abstract boolean isVersionSet();

	public abstract boolean isMinSet();

	public abstract boolean isMaxSet();
	
	@Deprecated
	public abstract boolean isAverageSet();

	public abstract boolean isCountSet();

	public abstract boolean isMetricIdSet();

	public abstract boolean isMetricTypeSet();

	public abstract boolean isMetricValueSet();

	public abstract boolean isModSet();

	public abstract boolean isTeSet();
}
