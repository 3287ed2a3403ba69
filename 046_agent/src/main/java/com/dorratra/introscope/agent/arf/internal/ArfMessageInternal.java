package com.dorratra.introscope.agent.arf.internal;

import com.dorratra.introscope.agent.arf.ArfAppExceptionFactory;
import com.dorratra.introscope.agent.arf.ArfException;
import com.dorratra.introscope.agent.arf.ArfMap;
import com.dorratra.introscope.agent.arf.ArfMessage;

/**
 * A message whose fields are read from and written to a string through one shared parser and one
 * shared writer. Each field keeps its value plus a flag that records whether it was set. The
 * writer emits a field only when its flag is set, except op, which is always written, and the
 * metric fields, which all follow the mid flag. Every parser entry goes through a static setter
 * that raises the flag, so a field read from input is written again by writeMessage.
 */
public class ArfMessageInternal extends ArfMessage
{
	/**
	 * Shared by every instance and filled once, per class load, by the static block at the end of
	 * the class. Static initializers run in textual order, and these two are declared above that
	 * block, so they already exist when the entries are registered.
	 */
	static ArfParser sParser = new ArfParser();
	static ArfWriter sWriter = new ArfWriter();

	
	/**
	 * Fills this instance from s and returns it, so a parse can be chained onto a constructor.
	 */
	public ArfMessageInternal parseMessage(String s) throws ArfException
	{
		// An ArfException from the prms entry reaches the caller from here. A malformed exc value
		// does not, because its entry catches its own exceptions.
		sParser.parseFields(this, s);
		return this;
	}

	/**
	 * Write the message to a string
	 **/
	public String writeMessage()
	{
		// Each registered writer decides for itself whether its field appears, so the output holds
		// only set fields plus op.
		return sWriter.write(this);
	}

	/**
	 * Write the message to a string
	 **/
	public String toString()
	{
		// The string form is the wire form. It throws wherever writeMessage throws, for example
		// when the exc or prms flag is set but the object is null.
		return writeMessage();
	}
	
	
	/**
	 * Leaves op null. After construction only the static setOp, which the parser uses, can assign
	 * it.
	 */
	public ArfMessageInternal()
	{
	}
	
	public ArfMessageInternal(String op)
	{
		// This is the only instance-side way to give a message its op, because setOp(String)
		// ignores its argument.
		fOp = op;
	}

	
	/**
	 *  The message op (operation).
	 **/
	private static final String fOpName = "op";
	/** 
	 * Known values for the message op. 
	 */
	public static final String kDataConn = "dataConn";
	public static final String kCommandConn = "commandConn";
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

	
	/**
	 * Op has no set flag, unlike the other fields. Its writer runs for every message, including
	 * one whose op is still null.
	 */
	private String fOp;
	/**
	 * Set the Op for message
	 */
	public static void setOp(Object o, String s)
	{
		((ArfMessageInternal)o).fOp = s;
	}

	/**
	 * Setting the op on an existing instance has no effect
	 */
	public void setOp(String op)
	{
	}
	
	/**
	 * Get the Operation for this message
	 */
	public String getOp()
	{
		return fOp;
	}


	/**
	 *  The message cmd (command).
	 **/
	private static final String fCmdName = "cmd";
	/**
	 * The flag is raised even when the value is null, so setCmd(null) still causes a cmd entry to
	 * be written.
	 */
	private String fCmd;

	/**
	 * Set the command for message
	 */
	public static void setCmd(Object o, String s)
	{
		((ArfMessageInternal)o).fCmd = s;
		((ArfMessageInternal)o).bIsCmdSet = true;
	}
	
	/**
	 * Set the command for message
	 */
	public void setCmd(String s)
	{
		setCmd(this, s);
	}
	
	/**
	 * Get the command for this message
	 */
	public String getCmd()
	{
		return fCmd;
	}

	/** 
	 * Known values for the message command. 
	 */
	public static final String kCmdMap = "map";
	public static final String kCmdFilter = "flt";
	public static final String kCmdReset = "rst";

	// Each of the fields written by ArfWriter should have some kind of indicator
	// in the object that the value has been set. 

	private boolean bIsCmdSet = false;
	public boolean isCmdSet()
	{
		return bIsCmdSet;
	}
	

	/**
	 * The message event associated with the Operation
	 */
	private static final String fFnName = "fn";
	private String fFn;
	private boolean bIsFnSet = false;

	/**
	 * Set the event name for message
	 */
	public static void setFn(Object o, String s)
	{
		((ArfMessageInternal)o).fFn = s;
		((ArfMessageInternal)o).bIsFnSet = true;
	}
	
	/**
	 * Set the event name for message
	 */
	public void setFn(String s)
	{
		setFn(this, s);
	}
	
	/**
	 * Get the Event associated with the message 
	 */
	public String getFn()
	{
		return fFn;
	}

	/**
	 * Check if the event name is set
	 * 
	 */	
	public boolean isFnSet()
	{
		return bIsFnSet;
	}
	
	/**
	 * The message fnid
	 */
	public void setFnid(int i)
	{
		setFnid(this, i);
	}
	
	/**
	 * Get the fnid for this message 
	 */
	public int getFnid()
	{
		return fFnid;
	}

	private boolean bIsFnidSet = false;
	private static final String fFnidName = "fnid";
	/**
	 * The flag is what tells an explicit 0 apart from "never set". After setFnid(0), fnid=0 is
	 * written; a new message writes no fnid at all.
	 */
	private int fFnid;
	
	/**
	 * Check if the Fnid is set
	 * 
	 */	
	public boolean isFnidSet()
	{
		return bIsFnidSet;
	}

	/**
	 * Set the Fnid on the message.
	 */
	public static void setFnid(Object o, int i)
	{
		((ArfMessageInternal)o).fFnid = i;
		((ArfMessageInternal)o).bIsFnidSet = true;
	}
	
	/**
	 * The message ts (timestamp)
	 */
	public void setTs(long i)
	{
		setTs(this, i);
	}
	
	/**
	 * Get the Timestamp for the message
	 */
	public long getTs()
	{
		return fTs;
	}

	private boolean bIsTsSet = false;
	private static final String fTsName = "ts";
	private long fTs;
	
	/**
	 * Check if the Timestamp is set
	 * 
	 */	
	public boolean isTsSet()
	{
		return bIsTsSet;
	}

	/**
	 * Set the Timestamp. 
	 */
	public static void setTs(Object o, long i)
	{
		((ArfMessageInternal)o).fTs = i;
		((ArfMessageInternal)o).bIsTsSet = true;
	}
	
	/**
	 * The message te (timestamp end)
	 */
	public void setTe(long i)
	{
		setTe(this, i);
	}
	
	/**
	 * Get the Timestamp end for the message
	 */
	public long getTe()
	{
		return fTe;
	}

	private boolean bIsTeSet = false;
	private static final String fTeName = "te";
	private long fTe;
	
	/**
	 * Check if the Timestamp end is set
	 * 
	 */	
	public boolean isTeSet()
	{
		return bIsTeSet;
	}

	/**
	 * Set the Timestamp end. 
	 */
	public static void setTe(Object o, long i)
	{
		((ArfMessageInternal)o).fTe = i;
		((ArfMessageInternal)o).bIsTeSet = true;
	}

	/**
	 * The message pid (process id)
	 */
	public void setPid(String i)
	{
		setPid(this, i);
	}
	
	/**
	 * Get the process id associated with the message
	 */
	public String getPid()
	{
		return fPid;
	}

	private boolean bIsPidSet = false;
	private static final String fPidName = "pid";
	private String fPid;
	
	/**
	 * Check if the Process id is set. 
	 * 
	 */	
	public boolean isPidSet()
	{
		return bIsPidSet;
	}

	/**
	 * Set the process id. 
	 */
	public static void setPid(Object o, String i)
	{
		((ArfMessageInternal)o).fPid = i;
		((ArfMessageInternal)o).bIsPidSet = true;
	}

	private boolean bIsTidSet = false;
	private static final String fTidName = "tid";
	private String fTid;
	
	/**
	 * The message tid (thread id)
	 */
	public void setTid(String i)
	{
		setTid(this, i);
	}
	
	/**
	 * Get the thread id for the message
	 */
	public String getTid()
	{
		return fTid;
	}

	/**
	 * Check if the Thread id is set. 
	 * 
	 */	
	public boolean isTidSet()
	{
		return bIsTidSet;
	}

	/**
	 * Set the thread id. 
	 */
	public static void setTid(Object o, String i)
	{
		((ArfMessageInternal)o).fTid = i;
		((ArfMessageInternal)o).bIsTidSet = true;
	}

	private boolean bIsInstIdSet = false;
	private static final String fInstIdName = "instid";
	private String fInstId;
	
	/**
	 * The message instid (instanceId)
	 */
	public void setInstId(String i)
	{
		setInstId(this, i);
	}
	
	/**
	 * Get the instance id for the message
	 */
	public String getInstId()
	{
		return fInstId;
	}

	/**
	 * Check if the Instance id is set. 
	 * 
	 */	
	public boolean isInstIdSet()
	{
		return bIsInstIdSet;
	}

	/**
	 * Set the instance id. 
	 */
	public static void setInstId(Object o, String i)
	{
		((ArfMessageInternal)o).fInstId = i;
		((ArfMessageInternal)o).bIsInstIdSet = true;
	}

	private boolean bIsSeqSet = false;
	private static final String fSeqName = "seq";
	private long fSeq;
	
	/**
	 * The message seq (sequence id)
	 */
	public void setSeq(long i)
	{
		setSeq(this, i);
	}
	
	/**
	 * Get the sequence id for the message
	 */
	public long getSeq()
	{
		return fSeq;
	}

	/**
	 * Check if the Sequence id is set. 
	 * 
	 */
	public boolean isSeqSet()
	{
		return bIsSeqSet;
	}

	/**
	 * Set the sequence id. 
	 */
	public static void setSeq(Object o, long i)
	{
		((ArfMessageInternal)o).fSeq = i;
		((ArfMessageInternal)o).bIsSeqSet = true;
	}

	/**
	 * The message cseq (callee sequence id)
	 */
	public void setCseq(long i)
	{
		setCseq(this, i);
	}
	
	/**
	 * Get the callee sequence id for the message
	 */
	public long getCseq()
	{
		return fCseq;
	}

	/**
	 * Check if the callee Sequence id is set. 
	 * 
	 */
	public boolean isCseqSet()
	{
		return bIsCseqSet;
	}

	/**
	 * Set the callee sequence id. 
	 */
	public static void setCseq(Object o, long i)
	{
		((ArfMessageInternal)o).fCseq = i;
		((ArfMessageInternal)o).bIsCseqSet = true;
	}

	private boolean bIsCseqSet = false;
	private static final String fCseqName = "cseq";
	private long fCseq;


	private static final String fExceptionName = "exc";
	/**
	 * Must be non-null whenever bIsExceptionSet is true, because the exc writer calls writeObject
	 * on it without a check.
	 */
	private ArfAppExceptionInternal	fException;
	private boolean bIsExceptionSet;

	/**
	 * Set the Exception object
	 */
	public static void setException(Object o, Object e)
	{
		((ArfMessageInternal)o).fException = (ArfAppExceptionInternal) e;
		((ArfMessageInternal)o).bIsExceptionSet = true;
	}
	
	/**
	 * Set the Exception object
	 */
	public void setException(Object e)
	{
		// Anything other than an ArfAppExceptionInternal or null fails the cast with a
		// ClassCastException. Null is accepted here and still raises the flag.
		setException(this, e);
	}
	
	/**
	 * Get the Exception object on this message
	 */
	public ArfAppExceptionInternal getException()
	{
		return fException;
	}

	/**
	 * Is the Exception set on the messsage? 
	 */
	public boolean isExceptionSet()
	{
		return bIsExceptionSet;
	}

	
	private static final String fParamsName = "prms";
	/**
	 * Same rule as fException: the prms writer calls writeObject on this whenever bIsParamsSet is
	 * true.
	 */
	private ArfMap fParams;
	private boolean bIsParamsSet;

	/**
	 * Set the Params object
	 */
	public static void setParams(Object o, Object p)
	{
		((ArfMessageInternal)o).fParams = (ArfMap) p;
		((ArfMessageInternal)o).bIsParamsSet = true;
	}
	
	/**
	 * Set the Params object
	 */
	public void setParams(Object e)
	{
		// Non-ArfMap arguments fail the cast in the static setter. Null is stored and raises the
		// flag.
		setParams(this, e);
	}
	
	/**
	 * Get the Params object on this message
	 */
	public ArfMap getParams()
	{
		return fParams;
	}

	/**
	 * Is the Params set on the messsage? 
	 */
	public boolean isParamsSet()
	{
		return bIsParamsSet;
	}

	//-----------------------------------------------------------------------
	//	msg
	//-----------------------------------------------------------------------

	private static final String fMsgName = "msg";
	private String fMsg;
	private boolean bIsMsgSet;

	/**
	 * Set the message
	 */
	public static void setMsg(Object o, String s)
	{
		((ArfMessageInternal)o).fMsg = s;
		((ArfMessageInternal)o).bIsMsgSet = true;
	}
	
	/**
	 * Set the msg
	 */
	public void setMsg(String s)
	{
		setMsg(this, s);
	}
	
	/**
	 * Get the msg on this message
	 */
	public String getMsg()
	{
		return fMsg;
	}

	/**
	 * Is the msg set on the messsage? 
	 */
	public boolean isMsgSet()
	{
		return bIsMsgSet;
	}

	//-----------------------------------------------------------------------
	//	probe
	//-----------------------------------------------------------------------

	private static final String fProbeName = "probe";
	private String fProbe;
	private boolean bIsProbeSet;

	/**
	 * Set the probe
	 */
	public static void setProbe(Object o, String s)
	{
		((ArfMessageInternal)o).fProbe = s;
		((ArfMessageInternal)o).bIsProbeSet = true;
	}
	
	/**
	 * Set the probe
	 */
	public void setProbe(String s)
	{
		setProbe(this, s);
	}
	
	/**
	 * Get the probe on this message
	 */
	public String getProbe()
	{
		return fProbe;
	}

	/**
	 * Is the probe set on the messsage? 
	 */
	public boolean isProbeSet()
	{
		return bIsProbeSet;
	}

	public static final String kJavaProbe 	= "java";
	public static final String kPhpProbe 	= "php";
	public static final String kRubyProbe 	= "ruby";
	public static final String kDotNetProbe = "dotnet";
	public static final String kNodejsProbe = "nodejs"; 
	//-----------------------------------------------------------------------
	//	ver
	//-----------------------------------------------------------------------

	private static final String fVersionName = "ver";
	private String fVersion;
	private boolean bIsVersionSet;

	/**
	 * Set the version
	 */
	public static void setVersion(Object o, String s)
	{
		((ArfMessageInternal)o).fVersion = s;
		((ArfMessageInternal)o).bIsVersionSet = true;
	}
	
	/**
	 * Set the version
	 */
	public void setVersion(String s)
	{
		setVersion(this, s);
	}
	
	/**
	 * Get the version on this message
	 */
	public String getVersion()
	{
		return fVersion;
	}

	/**
	 * Is the version set on the messsage? 
	 */
	public boolean isVersionSet()
	{
		return bIsVersionSet;
	}

	
	
	//-----------------------------------------------------------------------
	//	pgm
	//-----------------------------------------------------------------------

	private static final String fProgramName = "pgm";
	private String fProgram;
	private boolean bIsProgramSet;

	/**
	 * Set the program
	 */
	public static void setProgram(Object o, String s)
	{
		((ArfMessageInternal)o).fProgram = s;
		((ArfMessageInternal)o).bIsProgramSet = true;
	}
	
	/**
	 * Set the program
	 */
	public void setProgram(String s)
	{
		setProgram(this, s);
	}
	
	/**
	 * Get the program on this message
	 */
	public String getProgram()
	{
		return fProgram;
	}

	/**
	 * Is the program set on the messsage? 
	 */
	public boolean isProgramSet()
	{
		return bIsProgramSet;
	}
	
	//-----------------------------------------------------------------------
	//	min
	//-----------------------------------------------------------------------
	
	private static final String minName = "mn";
	private long min;
	/**
	 * Kept up to date but not read by the writer. The mn writer checks isMetricIdSet instead.
	 */
	private boolean isMinSet;
	
	/**
	 * Set the min
	 */
	public static void setMin(Object o, long l)
	{
		((ArfMessageInternal)o).min = l;
		((ArfMessageInternal)o).isMinSet = true;
		((ArfMessageInternal)o).isMetricIdSet = true;
	}
	
	/**
	 * Set the min
	 */
	public void setMin(long l)
	{
		// Also raises the mid flag, so all metric fields get written. For example, setMin(5) alone
		// produces mn=5, with mx, av, ct and mtype written as 0 and mid and val written from null.
		setMin(this, l);
	}
	
	/**
	 * Get the min on this message
	 */
	public long getMin()
	{
		return min;
	}
	
	/**
	 * Is the min set on the message?
	 */
	public boolean isMinSet()
	{
		return isMinSet;
	}
	
	//-----------------------------------------------------------------------
	//	max
	//-----------------------------------------------------------------------
	
	private static final String maxName = "mx";
	private long max;
	private boolean isMaxSet;
	
	/**
	 * Set the max
	 */
	public static void setMax(Object o, long l)
	{
		((ArfMessageInternal)o).max = l;
		((ArfMessageInternal)o).isMaxSet = true;
		((ArfMessageInternal)o).isMetricIdSet = true;
	}
	
	/**
	 * Set the max
	 */
	public void setMax(long l)
	{
		// Raises the mid flag as well, with the same effect on the other metric fields as setMin.
		setMax(this, l);
	}
	
	/**
	 * Get the max on this message
	 */
	public long getMax()
	{
		return max;
	}
	
	/**
	 * Is the max set on the message?
	 */
	public boolean isMaxSet()
	{
		return isMaxSet;
	}
	
	//-----------------------------------------------------------------------
	//	val
	//-----------------------------------------------------------------------
	
	private static final String metricValueName = "val";
	private String metricValue;
	private boolean isMetricValueSet;
	
	/**
	 * Set the val
	 */
	public static void setMetricValue(Object o, String value)
	{
		((ArfMessageInternal)o).metricValue = value;
		((ArfMessageInternal)o).isMetricValueSet = true;
	}
	
	/**
	 * Set the metric value
	 */
	public void setMetricValue(String val)
	{
		// Does not raise the mid flag. A message with only a val set writes no val.
		setMetricValue(this, val);
	}
	
	/**
	 * Get the metric value on this message
	 */
	public long getMetricValueAsLong()
	{
		// Long.valueOf throws NumberFormatException for null or non-numeric text, and the result
		// is unboxed. For example, "42" gives 42, while "4.2" or an unset value throws.
		return Long.valueOf(metricValue);
	}
	
	/**
	 * Get the metric value on this message as String
	 */
	public String getMetricValue()
	{
		return metricValue;
	}
	
	/**
	 * Is the metric value set on the message?
	 */
	public boolean isMetricValueSet()
	{
		return isMetricValueSet;
	}
	
	//-----------------------------------------------------------------------
	//	av
	//-----------------------------------------------------------------------
	
	private static final String averageName = "av";
	private long average;
	private boolean isAverageSet;
	
	/**
	 * Set the average
	 */
	public static void setAverage(Object o, long l)
	{
		((ArfMessageInternal)o).average = l;
		((ArfMessageInternal)o).isAverageSet = true;
		((ArfMessageInternal)o).isMetricIdSet = true;
	}
	
	/**
	 * Set the Average
	 */
	public void setAverage(long l)
	{
		// Raises the mid flag like setMin, so every metric field is written.
		setAverage(this, l);
	}
	
	/**
	 * Get the average on this message
	 */
	public long getAverage()
	{
		return average;
	}
	
	/**
	 * Is the average set on the message?
	 */
	public boolean isAverageSet()
	{
		return isAverageSet;
	}
	
	//-----------------------------------------------------------------------
	//	count
	//-----------------------------------------------------------------------
	
	private static final String countName = "ct";
	private long count;
	private boolean isCountSet;
	
	/**
	 * Set the count
	 */
	public static void setCount(Object o, long l)
	{
		((ArfMessageInternal)o).count = l;
		((ArfMessageInternal)o).isCountSet = true;
		((ArfMessageInternal)o).isMetricIdSet = true;
	}
	
	/**
	 * Set the Count
	 */
	public void setCount(long l)
	{
		// Raises the mid flag like setMin, so every metric field is written.
		setCount(this, l);
	}
	
	/**
	 * Get the count on this message
	 */
	public long getCount()
	{
		return count;
	}
	
	/**
	 * Is the count set on the message?
	 */
	public boolean isCountSet()
	{
		return isCountSet;
	}

	//-----------------------------------------------------------------------
	//	mid
	//-----------------------------------------------------------------------
	
	private static final String metricIdName = "mid";

	/**
	 * Raised by setMetricId, setMin, setMax, setAverage and setCount. It gates the writers for
	 * mid, mn, mx, val, av, ct and mtype alike.
	 */
	private boolean isMetricIdSet;
	private String metricId;
	
	/**
	 * Set the Mid
	 */
	public static void setMetricId(Object o, String s)
	{
		((ArfMessageInternal)o).metricId = s;
		((ArfMessageInternal)o).isMetricIdSet = true;
	}
	
	/**
	 * Set the Mid
	 */
	public void setMetricId(String s)
	{
		setMetricId(this, s);
	}
	
	/**
	 * Get the Mid on this message
	 */
	public String getMetricId()
	{
		return metricId;
	}
	
	/**
	 * Is the Mid set on the message?
	 */
	public boolean isMetricIdSet()
	{
		return isMetricIdSet;
	}

	//-----------------------------------------------------------------------
	//	reprocess count
	//-----------------------------------------------------------------------

	/**
	 * Get the reprocess count; always 0 for this message
	 */
	public int getReprocessCount()
	{
		return 0;
	}

	//-----------------------------------------------------------------------
	//	mtype
	//-----------------------------------------------------------------------
	
	private static final String metricTypeName = "mtype";

	private boolean isMetricTypeSet;
	private int metricType;
	
	/**
	 * Set the metric type
	 */
	public static void setMetricType(Object o, int v)
	{
		((ArfMessageInternal)o).metricType = v;
		((ArfMessageInternal)o).isMetricTypeSet = true;
	}
	
	/**
	 * Set the metric type
	 */
	public void setMetricType(int v)
	{
		// Does not raise the mid flag, so mtype alone is not written.
		setMetricType(this, v);
	}
	
	/**
	 * Get the metrictype of the metric for this message
	 */
	public int getMetricType()
	{
		return metricType;
	}
	
	/**
	 * Is the metric type set on the message?
	 */
	public boolean isMetricTypeSet()
	{
		return isMetricTypeSet;
	}
	
	//-----------------------------------------------------------------------
	//	mod
	//-----------------------------------------------------------------------
	
	private static final String fModuleName = "mod";
	private String fMod;
	private boolean bIsModSet;

	/**
	 * Set the Module
	 */
	public static void setMod(Object o, String s)
	{
		((ArfMessageInternal)o).fMod = s;
		((ArfMessageInternal)o).bIsModSet = true;
	}

	/**
	 * Set the Module
	 */
	public void setMod(String s)
	{
		setMod(this, s);
	}

	/**
	 * Get the Module on this message
	 */
	public String getMod()
	{
		return fMod;
	}

	/**
	 * Is the mod set on the messsage? 
	 */
	public boolean isModSet()
	{
		return bIsModSet;
	}

	
	// Parser type codes: 0 = string, 1 = int, 2 = long, 3 = object
	static
	{
		// Each wire name gets one parser entry and one writer entry. The type code always matches
		// the setter interface: 0 with IStringSetter, 1 with IIntSetter, 2 with ILongSetter, 3
		// with IObjectSetter.
		sParser.addParserEntry(fOpName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
			{
				public void set(Object obj, String value)
				{
					ArfMessageInternal.setOp(obj, value);
				}
			}));

		sWriter.addWriterEntry(fOpName, new ArfWriter.IWriter()
			{
				public void write(Object obj, StringBuffer sb)
				{
					// Written with no flag check, so every output carries op.
					ArfWriter.writeStringParam(sb, fOpName, ((ArfMessageInternal) obj).fOp);
				}
			});

		sParser.addParserEntry(fCmdName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
			{
				public void set(Object obj, String value)
				{
					ArfMessageInternal.setCmd(obj, value);
				}
			}));

		sWriter.addWriterEntry(fCmdName, new ArfWriter.IWriter()
			{
				public void write(Object obj, StringBuffer sb)
				{
					// The string writers from here on follow one pattern: skip the field unless
					// its own flag is set.
					if (((ArfMessageInternal)obj).bIsCmdSet)
						ArfWriter.writeStringParam(sb, fCmdName, ((ArfMessageInternal) obj).fCmd);
				}
			});

		sParser.addParserEntry(fFnName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
			{
				public void set(Object obj, String value)
				{
					ArfMessageInternal.setFn(obj, value);
				}
			}));

		sWriter.addWriterEntry(fFnName, new ArfWriter.IWriter()
			{
				public void write(Object obj, StringBuffer sb)
				{
					if (((ArfMessageInternal)obj).bIsFnSet)
						ArfWriter.writeStringParam(sb, fFnName, ((ArfMessageInternal) obj).fFn);
				}
			});


		//  FNID
		// 
		sParser.addParserEntry(fFnidName, new ArfParser.TypedSetter(1, new ArfParser.IIntSetter()
			{
				public void set(Object obj, int value)
				{
					ArfMessageInternal.setFnid(obj, value);
				}
			}));

		sWriter.addWriterEntry(fFnidName, new ArfWriter.IWriter()
			{
				public void write(Object obj, StringBuffer sb)
				{
					// Without the flag check, an unset fnid would be written as 0 and read back as
					// an explicit 0.
					if (((ArfMessageInternal)obj).bIsFnidSet)
						ArfWriter.writeIntParam(sb, fFnidName, ((ArfMessageInternal) obj).fFnid);
				}
			});

		//		TS
		sParser.addParserEntry(fTsName, new ArfParser.TypedSetter(2, new ArfParser.ILongSetter()
			{
				public void set(Object obj, long value)
				{
					ArfMessageInternal.setTs(obj, value);
				}
			}));

		sWriter.addWriterEntry(fTsName, new ArfWriter.IWriter()
			{
				public void write(Object obj, StringBuffer sb)
				{
					if (((ArfMessageInternal)obj).bIsTsSet)
						ArfWriter.writeLongParam(sb, fTsName, ((ArfMessageInternal) obj).fTs);
				}
			});

		//		TE
		sParser.addParserEntry(fTeName, new ArfParser.TypedSetter(2, new ArfParser.ILongSetter()
			{
				public void set(Object obj, long value)
				{
					ArfMessageInternal.setTe(obj, value);
				}
			}));

		sWriter.addWriterEntry(fTeName, new ArfWriter.IWriter()
			{
				public void write(Object obj, StringBuffer sb)
				{
					if (((ArfMessageInternal)obj).bIsTeSet)
						ArfWriter.writeLongParam(sb, fTeName, ((ArfMessageInternal) obj).fTe);
				}
			});

		//  pid
		// 
		sParser.addParserEntry(fPidName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
			{
				public void set(Object obj, String value)
				{
					ArfMessageInternal.setPid(obj, value);
				}
			}));

		sWriter.addWriterEntry(fPidName, new ArfWriter.IWriter()
			{
				public void write(Object obj, StringBuffer sb)
				{
					if (((ArfMessageInternal)obj).bIsPidSet)
						ArfWriter.writeStringParam(sb, fPidName, ((ArfMessageInternal) obj).fPid);
				}
			});
		//  tid
		// 
		sParser.addParserEntry(fTidName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
			{
				public void set(Object obj, String value)
				{
					ArfMessageInternal.setTid(obj, value);
				}
			}));
		sWriter.addWriterEntry(fTidName, new ArfWriter.IWriter()
			{
				public void write(Object obj, StringBuffer sb)
				{
					if (((ArfMessageInternal)obj).bIsTidSet)
						ArfWriter.writeStringParam(sb, fTidName, ((ArfMessageInternal) obj).fTid);
				}
			});
		//  instId
		// 
		sParser.addParserEntry(fInstIdName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
			{
				public void set(Object obj, String value)
				{
					ArfMessageInternal.setInstId(obj, value);
				}
			}));
		sWriter.addWriterEntry(fInstIdName, new ArfWriter.IWriter()
			{
				public void write(Object obj, StringBuffer sb)
				{
					if (((ArfMessageInternal)obj).bIsInstIdSet)
						ArfWriter.writeStringParam(sb, fInstIdName, ((ArfMessageInternal) obj).fInstId);
				}
			});
		//  seq
		// 
		sParser.addParserEntry(fSeqName, new ArfParser.TypedSetter(2, new ArfParser.ILongSetter()
			{
				public void set(Object obj, long value)
				{
					ArfMessageInternal.setSeq(obj, value);
				}
			}));
		sWriter.addWriterEntry(fSeqName, new ArfWriter.IWriter()
			{
				public void write(Object obj, StringBuffer sb)
				{
					if (((ArfMessageInternal)obj).bIsSeqSet)
						ArfWriter.writeLongParam(sb, fSeqName, ((ArfMessageInternal) obj).fSeq);
				}
			});
		//  cseq
		// 
		sParser.addParserEntry(fCseqName, new ArfParser.TypedSetter(2, new ArfParser.ILongSetter()
			{
				public void set(Object obj, long value)
				{
					ArfMessageInternal.setCseq(obj, value);
				}
			}));
		sWriter.addWriterEntry(fCseqName, new ArfWriter.IWriter()
			{
				public void write(Object obj, StringBuffer sb)
				{
					if (((ArfMessageInternal)obj).bIsCseqSet)
						ArfWriter.writeLongParam(sb, fCseqName, ((ArfMessageInternal) obj).fCseq);
				}
			});

		//-----------------------------------------------------------------------
		//	exc
		//-----------------------------------------------------------------------
	
		sParser.addParserEntry(fExceptionName, new ArfParser.TypedSetter(3, new ArfParser.IObjectSetter()
			{
				public void set(Object obj, String value) throws ArfException
				{
					try {
						// Any failure, including a result that is not an ArfAppExceptionInternal,
						// is caught and printed. The exc flag then stays unset and parsing of the
						// other fields goes on.
						ArfAppExceptionInternal e = (ArfAppExceptionInternal) ArfAppExceptionFactory.getInstance().parseObject(value);
						ArfMessageInternal.setException(obj,e);
					} catch (Exception e) { e.printStackTrace(); }
				}
			}));

		sWriter.addWriterEntry(fExceptionName, new ArfWriter.IWriter()
			{
				public void write(Object obj, StringBuffer sb)
				{
					// Relies on fException being non-null whenever the flag is set.
					if (((ArfMessageInternal)obj).bIsExceptionSet)
						ArfWriter.writeObjectParam(sb, fExceptionName, ((ArfMessageInternal) obj).fException.writeObject());
				}
			});

		//-----------------------------------------------------------------------
		//	prms
		//-----------------------------------------------------------------------
	
		sParser.addParserEntry(fParamsName, new ArfParser.TypedSetter(3, new ArfParser.IObjectSetter()
			{
				public void set(Object obj, String value) throws ArfException
				{
					// Unlike exc, a failure here is not caught. The ArfException propagates out of
					// parseMessage.
					ArfMap p = ArfMap.parseObject(value);
					ArfMessageInternal.setParams(obj,p);
				}
			}));

		sWriter.addWriterEntry(fParamsName, new ArfWriter.IWriter()
			{
				public void write(Object obj, StringBuffer sb)
				{
					// Relies on fParams being non-null whenever the flag is set.
					if (((ArfMessageInternal)obj).bIsParamsSet)
						ArfWriter.writeObjectParam(sb, fParamsName, ((ArfMessageInternal) obj).fParams.writeObject());
				}
			});

		//-----------------------------------------------------------------------
		//	msg
		//-----------------------------------------------------------------------
		sParser.addParserEntry(fMsgName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
			{
				public void set(Object obj, String value)
				{
					ArfMessageInternal.setMsg(obj, value);
				}
			}));
		sWriter.addWriterEntry(fMsgName, new ArfWriter.IWriter()
			{
				public void write(Object obj, StringBuffer sb)
				{
					if (((ArfMessageInternal)obj).bIsMsgSet)
						ArfWriter.writeStringParam(sb, fMsgName, ((ArfMessageInternal) obj).fMsg);
				}
			});

		//-----------------------------------------------------------------------
		//	probe
		//-----------------------------------------------------------------------
		sParser.addParserEntry(fProbeName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
			{
				public void set(Object obj, String value)
				{
					ArfMessageInternal.setProbe(obj, value);
				}
			}));
		sWriter.addWriterEntry(fProbeName, new ArfWriter.IWriter()
			{
				public void write(Object obj, StringBuffer sb)
				{
					if (((ArfMessageInternal)obj).bIsProbeSet)
						ArfWriter.writeStringParam(sb, fProbeName, ((ArfMessageInternal) obj).fProbe);
				}
			});

		//-----------------------------------------------------------------------
		//	ver
		//-----------------------------------------------------------------------
		sParser.addParserEntry(fVersionName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
			{
				public void set(Object obj, String value)
				{
					ArfMessageInternal.setVersion(obj, value);
				}
			}));
		sWriter.addWriterEntry(fVersionName, new ArfWriter.IWriter()
			{
				public void write(Object obj, StringBuffer sb)
				{
					if (((ArfMessageInternal)obj).bIsVersionSet)
						ArfWriter.writeStringParam(sb, fVersionName, ((ArfMessageInternal) obj).fVersion);
				}
			});

		//-----------------------------------------------------------------------
		//	pgm
		//-----------------------------------------------------------------------
		sParser.addParserEntry(fProgramName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
			{
				public void set(Object obj, String value)
				{
					ArfMessageInternal.setProgram(obj, value);
				}
			}));
		sWriter.addWriterEntry(fProgramName, new ArfWriter.IWriter()
			{
				public void write(Object obj, StringBuffer sb)
				{
					if (((ArfMessageInternal)obj).bIsProgramSet)
						ArfWriter.writeStringParam(sb, fProgramName, ((ArfMessageInternal) obj).fProgram);
				}
			});
		
		//-----------------------------------------------------------------------
		//	min
		//-----------------------------------------------------------------------
		
		sParser.addParserEntry(minName, new ArfParser.TypedSetter(2, new ArfParser.ILongSetter()
		{
			public void set(Object obj, long l)
			{
				ArfMessageInternal.setMin(obj, l);
			}
		}));
		sWriter.addWriterEntry(minName, new ArfWriter.IWriter()
		{
			public void write(Object obj, StringBuffer sb)
			{
				// Gated on the mid flag, not on isMinSet. mn is written as 0 when only another
				// metric field was set.
				if (((ArfMessageInternal)obj).isMetricIdSet())
					ArfWriter.writeLongParam(sb, minName, ((ArfMessageInternal) obj).min);
			}
		});
		
		//-----------------------------------------------------------------------
		//	max
		//-----------------------------------------------------------------------
		
		sParser.addParserEntry(maxName, new ArfParser.TypedSetter(2, new ArfParser.ILongSetter()
		{
			public void set(Object obj, long l)
			{
				ArfMessageInternal.setMax(obj, l);
			}
		}));
		sWriter.addWriterEntry(maxName, new ArfWriter.IWriter()
		{
			public void write(Object obj, StringBuffer sb)
			{
				// Gated on the mid flag, so mx is written as 0 when only another metric field was
				// set.
				if (((ArfMessageInternal)obj).isMetricIdSet())
					ArfWriter.writeLongParam(sb, maxName, ((ArfMessageInternal) obj).max);
			}
		});
		
		//-----------------------------------------------------------------------
		//	val
		//-----------------------------------------------------------------------
		
		sParser.addParserEntry(metricValueName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
		{
			public void set(Object obj, String value)
			{
				ArfMessageInternal.setMetricValue(obj, value);
			}
		}));
		sWriter.addWriterEntry(metricValueName, new ArfWriter.IWriter()
		{
			public void write(Object obj, StringBuffer sb)
			{
				// Gated on the mid flag, which setMetricValue never raises. val appears only
				// alongside mid or a min, max, average or count, and then it is written even if
				// null.
				if (((ArfMessageInternal)obj).isMetricIdSet())
					ArfWriter.writeStringParam(sb, metricValueName, ((ArfMessageInternal) obj).metricValue);
			}
		});
		
		//-----------------------------------------------------------------------
		//	average
		//-----------------------------------------------------------------------
		
		sParser.addParserEntry(averageName, new ArfParser.TypedSetter(2, new ArfParser.ILongSetter()
		{
			public void set(Object obj, long l)
			{
				ArfMessageInternal.setAverage(obj, l);
			}
		}));
		sWriter.addWriterEntry(averageName, new ArfWriter.IWriter()
		{
			public void write(Object obj, StringBuffer sb)
			{
				// Gated on the mid flag, so av is written as 0 when only another metric field was
				// set.
				if (((ArfMessageInternal)obj).isMetricIdSet())
					ArfWriter.writeLongParam(sb, averageName, ((ArfMessageInternal) obj).average);
			}
		});
		
		//-----------------------------------------------------------------------
		//	count
		//-----------------------------------------------------------------------
		
		sParser.addParserEntry(countName, new ArfParser.TypedSetter(2, new ArfParser.ILongSetter()
		{
			public void set(Object obj, long l)
			{
				ArfMessageInternal.setCount(obj, l);
			}
		}));
		sWriter.addWriterEntry(countName, new ArfWriter.IWriter()
		{
			public void write(Object obj, StringBuffer sb)
			{
				// Gated on the mid flag, so ct is written as 0 when only another metric field was
				// set.
				if (((ArfMessageInternal)obj).isMetricIdSet())
					ArfWriter.writeLongParam(sb, countName, ((ArfMessageInternal) obj).count);
			}
		});
		
		//-----------------------------------------------------------------------
		//	mid
		//-----------------------------------------------------------------------
		
		sParser.addParserEntry(metricIdName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
		{
			public void set(Object obj, String value)
			{
				ArfMessageInternal.setMetricId(obj, value);
			}
		}));
		sWriter.addWriterEntry(metricIdName, new ArfWriter.IWriter()
		{
			public void write(Object obj, StringBuffer sb)
			{
				// Written as null when the flag was raised by a metric setter without setMetricId.
				if (((ArfMessageInternal)obj).isMetricIdSet())
					ArfWriter.writeStringParam(sb, metricIdName, ((ArfMessageInternal) obj).metricId);
			}
		});

		//-----------------------------------------------------------------------
		//	mtype
		//-----------------------------------------------------------------------
		
		sParser.addParserEntry(metricTypeName, new ArfParser.TypedSetter(1, new ArfParser.IIntSetter()
		{
			public void set(Object obj, int s)
			{
				ArfMessageInternal.setMetricType(obj, s);
			}
		}));
		sWriter.addWriterEntry(metricTypeName, new ArfWriter.IWriter()
		{
			public void write(Object obj, StringBuffer sb)
			{
				// Gated on the mid flag, so mtype is written as 0 if setMetricType was never
				// called.
				if (((ArfMessageInternal)obj).isMetricIdSet())
					ArfWriter.writeIntParam(sb, metricTypeName, ((ArfMessageInternal) obj).metricType);
			}
		});
		
		//-----------------------------------------------------------------------
		//	mod
		//-----------------------------------------------------------------------
		sParser.addParserEntry(fModuleName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
			{
				public void set(Object obj, String value)
				{
					ArfMessageInternal.setMod(obj, value);
				}
			}));
		sWriter.addWriterEntry(fModuleName, new ArfWriter.IWriter()
			{
				public void write(Object obj, StringBuffer sb)
				{
					if (((ArfMessageInternal)obj).bIsModSet)
						ArfWriter.writeStringParam(sb, fModuleName, ((ArfMessageInternal) obj).fMod);
				}
			});

	}

}
