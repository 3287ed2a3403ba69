package com.dorratra.introscope.agent.arf.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorratra.introscope.agent.arf.ArfAppExceptionFactory;
import com.dorratra.introscope.agent.arf.ArfMap;
import com.dorratra.introscope.agent.arf.ArfMessage;

/**
 * 
 * Gson based implementation of ArfMessage.
 *
 */
public class ArfMessageGSON extends ArfMessage 
{
	/**
	 * parseMessage fills these fields by name through Gson reflection, so each field name is the
	 * JSON key it reads; renaming one changes the expected input.
	 */
	private String op;
	private String cmd;
	private String fn;
	private int fnid;
	private long ts;
	private String pid;
	private String tid;
	private String instid;
	private long seq;
	private long cseq;
	private ArfAppExceptionGSON exc;
	private String msg;
	private String probe;
	private String ver;
	private String pgm;
	private ArfMap prms;
	private long mn;
	private long mx;
	private long av;
	private String val;
	private long ct;
	private String mid;
	private int mtype;
	private String mod;
	/**
	 * Boxed, so a te absent from parsed input stays null, which isTeSet reports as unset.
	 */
	private Long te;
	private int reprocessCount;
	
    
    public ArfMessageGSON (String op) 
    {
		// Sets only op; every other field keeps its default, null or 0.
		this.op = op;
    }

    /**
     * Gson's reflective parsing in parseMessage creates instances through this no-arg constructor.
     */
    public ArfMessageGSON() 
    {
	}

	/**
	 * set op value.
	 * @param _op
	 */
	@Override
    public void setOp (String _op)
    {
    	this.op = _op;
    }
    
	/**
	 * set cmd.
	 * @param _cmd
	 */
	@Override
    public void setCmd (String _cmd)
    {
    	this.cmd = _cmd;
    }

	/**
	 * set fn.
	 * @param _fn
	 */
	@Override
    public void setFn (String _fn)
    {
    	this.fn = _fn;
    }

	/**
	 * set fn id.
	 * @param _fnid
	 */
	@Override
    public void setFnid (int _fnid)
    {
    	this.fnid = _fnid;
    }
    
	/**
	 * set ts(time stamp).
	 * @param _ts
	 */
	@Override
    public void setTs (long _ts)
    {
    	this.ts = _ts;
    }

	/**
	 * set process id.
	 * @param _pid
	 */
	@Override
    public void setPid (String _pid)
    {
    	this.pid = _pid;
    }

	/**
	 * set tid(thread id).
	 * @param _tid
	 */
	@Override
    public void setTid (String _tid)
    {
    	this.tid = _tid;
    }

	/**
	 * set instance id.
	 * @param _instid
	 */
	@Override
    public void setInstId (String _instid)
    {
    	this.instid = _instid;
    }

	/**
	 * set seq.
	 * @param _seq
	 */
	@Override
    public void setSeq (long _seq)
    {
    	this.seq = _seq;
    }
    
	/**
	 * set cseq.
	 * @param _cseq
	 */
	@Override
    public void setCseq (long _cseq)
    {
    	this.cseq = _cseq;
    }

	/**
	 * set exception object.
	 * @param _exc
	 */
    public void setExc (Object _exc)
    {
		// Accepts null; any type other than ArfAppExceptionGSON throws ClassCastException.
		this.exc = (ArfAppExceptionGSON)_exc;
    }
    
	/**
	 * set message.
	 * @param _msg
	 */
	@Override
    public void setMsg (String _msg)
    {
    	this.msg = _msg;
    }
    
	/**
	 * set probe.
	 * @param _probe
	 */
	@Override
    public void setProbe (String _probe)
    {
    	this.probe = _probe;
    }

	/**
	 * set version.
	 * @param _ver
	 */
	@Override
    public void setVersion (String _ver)
    {
    	this.ver = _ver;
    }
    
	/**
	 * set params.
	 * @param _params
	 */
	@Override
    public void setParams (Object _params)
    {
    	// Same rule: null or an ArfMap, otherwise ClassCastException.
    	this.prms = (ArfMap)_params;
    }

	/**
	 * set program.
	 * @param pgm
	 */
	@Override
	public void setProgram (String pgm)
    {
		this.pgm = pgm;
	}
	
	/**
	 * set exception.
	 * @param exp
	 */
	@Override
	public void setException (Object exp)
	{
		try {
			// Round-trips through the factory: exp.toString() must give the exception's JSON, as
			// ArfAppExceptionGSON.toString does, and the factory must return an
			// ArfAppExceptionGSON for the cast.
			ArfAppExceptionGSON e = (ArfAppExceptionGSON) ArfAppExceptionFactory.getInstance ().parseObject (exp.toString ());
			this.exc = e;
		} catch (Exception e) {
			// On any failure, including a null exp, the trace is printed and exc keeps its
			// previous value.
			e.printStackTrace ();
		}
	}
	
	/**
	 * set te.
	 * @param te
	 */
	@Override
	public void setTe (long te)
	{
		this.te = te;
	}

	/**
	 * set reprocess count.
	 * @param reprocessCount
	 */
	public void setReprocessCount (int reprocessCount)
	{
		this.reprocessCount = reprocessCount;
	}

	/**
	 * get params.
	 */
	@Override
    public ArfMap getParams ()
    {
		return this.prms;
    }

	/**
	 * get op.
	 */
	@Override
    public String getOp ()
    {
    	return this.op;
    }
    
	/**
	 * get cmd.
	 */
	@Override
    public String getCmd ()
    {
    	return this.cmd;
    }

	/**
	 * get fn.
	 */
	@Override
    public String getFn ()
    {
    	return this.fn;
    }

	/**
	 * get fnid.
	 */
	@Override
    public int getFnid ()
    {
    	return this.fnid;
    }
    
	/**
	 * get ts(time stamp).
	 */
	@Override
    public long getTs ()
    {
    	return this.ts;
    }

	/**
	 * get pid.
	 */
	@Override
    public String getPid ()
    {
    	return this.pid;
    }

	/**
	 * get tid(thread id).
	 */
	@Override
    public String getTid ()
    {
    	return this.tid;
    }

	/**
	 * get instance id.
	 */
	@Override
    public String getInstId ()
    {
    	return this.instid;
    }
    
	/**
	 * get seq.
	 */
	@Override
    public long getSeq ()
    {
    	return this.seq;
    }

	/**
	 * get cseq.
	 */
	@Override
    public long getCseq ()
    {
    	return this.cseq;
    }

	/**
	 * get exception object.
	 * @return
	 */
	public ArfAppExceptionGSON getExc ()
    {
    	return this.exc;
    }
    
	/**
	 * get message.
	 */
	@Override
    public String getMsg ()
    {
    	return this.msg;
    }

	/**
	 * get probe.
	 */
	@Override
    public String getProbe ()
    {
    	return this.probe;
    }
    
	/**
	 * get message version.
	 */
	@Override
    public String getVersion ()
    {
    	return this.ver;
    }

	/**
	 * get program.
	 */
	@Override
	public String getProgram ()
	{
		return this.pgm;
	}


	@Override
	public ArfAppExceptionGSON getException ()
	{
		return this.exc;
	}
	
	/**
	 * set min value.
	 */
	@Override
	public void setMin (long mn)
	{
		this.mn = mn;
	}
	
	/**
	 * get min value.
	 */
	@Override
	public long getMin ()
	{
		return this.mn;
	}

	/**
	 * set max value.
	 */
	@Override
	public void setMax (long mx)
	{
		this.mx = mx;
	}
	
	/**
	 * get max value.
	 */
	@Override
	public long getMax ()
	{
		return this.mx;
	}

	/**
	 * set average.
	 */
	@Override
	public void setAverage (long av)
	{
		this.av = av;
	}
	
	/**
	 * get average.
	 */
	@Override
	public long getAverage ()
	{
		return this.av;
	}

	/**
	 * set count.
	 */
	@Override
	public void setCount (long ct)
	{
		this.ct = ct;
	}
		
	/**
	 * get count.
	 */
	@Override
	public long getCount ()
	{
		return this.ct;
	}

	/**
	 * get te.
	 */
	@Override
	public long getTe ()
	{
		return this.te == null ? 0 : this.te;
	}
	
	/**
	 * set metric id.
	 */
	@Override
	public void setMetricId (String mid)
	{
		this.mid = mid;
	}
	
	/**
	 * get metric id.
	 */
	@Override
	public String getMetricId ()
	{
		return this.mid;
	}

	/**
	 * set metric type.
	 */
	@Override
	public void setMetricType (int mType)
	{
		mtype = mType;
	}
	
	/**
	 * get metric type.
	 */
	@Override
	public int getMetricType ()
	{
		return mtype;
	}

	/**
	 * set metric value.
	 */
	@Override
	public void setMetricValue (String value)
	{
		val = value;
	}
	
	/**
	 * get metric value as long.
	 */
	@Override
	public long getMetricValueAsLong ()
	{
		// Parses the stored string, e.g. "42" gives 42; a null or non-numeric value throws
		// NumberFormatException.
		return Long.valueOf (val);
	}
	
	/**
	 * get metric value.
	 */
	@Override
	public String getMetricValue ()
	{
		return val;
	}

	/**
	 * set mod.
	 */
	@Override
	public void setMod (String mod)
	{
		this.mod = mod;
	}
	
	/**
	 * get mod.
	 */
	@Override
	public String getMod ()
	{
		return mod;
	}

	/**
	 * get the object in String format and create ArfMessage object a json format.
	 */
	@Override
	public ArfMessage parseMessage (String gmsg)
	{
		GsonBuilder gsonBuilder = new GsonBuilder();
		// Hierarchy adapters also match subclasses; prms goes through ArfMapDeserializer and exc
		// through ArfAppExceptionDeserializer, while the other fields are filled by name.
		gsonBuilder.registerTypeHierarchyAdapter (ArfMap.class, new ArfMapDeserializer());
		gsonBuilder.registerTypeHierarchyAdapter (ArfAppExceptionGSON.class, new ArfAppExceptionDeserializer ());
		Gson gson = gsonBuilder.disableHtmlEscaping ().create ();
		// A null or empty gmsg gives null; malformed JSON throws JsonSyntaxException.
		ArfMessageGSON amg = gson.fromJson(gmsg, ArfMessageGSON.class);

		return amg;
	}
	
    /**
     * returns the json format string of ArfMessageGSON.
     */
    @Override
	public String writeMessage ()
	{
		String msg = null;
		GsonBuilder gsonBuilder = new GsonBuilder();
		// Registered for the exact class only; passing ArfMessageGSON.class to toJson selects it
		// even when this is a subclass instance.
		gsonBuilder.registerTypeAdapter (ArfMessageGSON.class, new ArfMessageTypeAdapter());
		Gson gson = gsonBuilder.disableHtmlEscaping ().create ();
		msg = gson.toJson (this,ArfMessageGSON.class);

		return msg;		
	}
    
	@Override
    /**
     * returns the string representation of this class. Basically call writeMessage()
     */   
	public String toString()
	{
		// toString yields the JSON message, so logging or concatenating an instance serializes it.
		return writeMessage ();
	}
	
	/**
	 * checks whether the instId is set or not.
	 * @return
	 */
	@Override
	public boolean isInstIdSet ()
	{
		return isAttributeSet (instid);
	}
	
	/**
	 * checks whether the Program is set or not.
	 * @return
	 */
	@Override
	public boolean isProgramSet ()
	{
		return isAttributeSet (pgm);
	}
	
	/**
	 * checks whether the probe is set or not.
	 * @return
	 */
	@Override
	public boolean isProbeSet ()
	{
		return isAttributeSet (probe);
	}
	
	/**
	 * checks whether the Process Id is set or not.
	 * @return
	 */
	@Override
	public boolean isPidSet ()
	{
		return isAttributeSet (pid);
	}
	
	/**
	 * checks whether the thread id is set or not.
	 * @return
	 */
	@Override
	public boolean isTidSet ()
	{
		return isAttributeSet (tid);
	}
	
	/**
	 * checks whether the seq is set or not.
	 * @return
	 */
	@Override
	public boolean isSeqSet ()
	{
		// seq is boxed to Long, so a sequence number of 0 counts as unset; the same holds for ts,
		// cseq, fnid, mtype and the min, max, average and count values.
		return isAttributeSet (seq);
	}
	
	/**
	 * checks whether the params is set or not.
	 * @return
	 */
	@Override
	public boolean isParamsSet ()
	{
		// Non-null counts as set, even when the map is empty.
		return isAttributeSet (prms);
	}

	/**
	 * checks whether the fnid is set or not.
	 * @return
	 */
	@Override
	public boolean isFnidSet ()
	{
		return isAttributeSet (fnid);
	}
	
	/**
	 * checks whether the Exception is set or not.
	 * @return
	 */
	@Override
	public boolean isExceptionSet ()
	{
		return isAttributeSet (exc);
	}
	
	/**
	 * checks whether the cmd is set or not.
	 * @return
	 */
	@Override
	public boolean isCmdSet ()
	{
		return isAttributeSet (cmd);
	}
	
	/**
	 * checks whether the fn is set or not.
	 * @return
	 */
	@Override
	public boolean isFnSet ()
	{
		return isAttributeSet (fn);
	}

	/**
	 * checks whether the ts is set or not.
	 * @return
	 */
	@Override
	public boolean isTsSet ()
	{
		return isAttributeSet (ts);
	}
	
	/**
	 * checks whether the cseq is set or not.
	 * @return
	 */
	@Override
	public boolean isCseqSet ()
	{
		return isAttributeSet (cseq);
	}
	
	/**
	 * checks whether the msg is set or not.
	 * @return
	 */
	@Override
	public boolean isMsgSet ()
	{
		return isAttributeSet (msg);
	}
	
	/**
	 * checks whether the version is set or not.
	 * @return
	 */
	@Override
	public boolean isVersionSet ()
	{
		return isAttributeSet (ver);
	}
	
	/**
	 * checks whether the Class is set or not.
	 * @return
	 */
	public boolean isClassSet ()
	{
		// Guards a null exc, then applies the exception's own rule that an empty class name is
		// unset.
		return exc != null && exc.isClassSet ();
	}
	
	/**
	 * checks whether the min is set or not.
	 * @return
	 */
	@Override
	public boolean isMinSet ()
	{
		return isAttributeSet (mn);
	}
	
	/**
	 * checks whether the max is set or not.
	 * @return
	 */
	@Override
	public boolean isMaxSet ()
	{
		return isAttributeSet (mx);
	}
	
	/**
	 * checks whether the average is set or not.
	 * @return
	 */
	@Override
	public boolean isAverageSet ()
	{
		return isAttributeSet (av);
	}
	
	/**
	 * checks whether the count is set or not.
	 * @return
	 */
	@Override
	public boolean isCountSet ()
	{
		return isAttributeSet (ct);
	}	

	/**
	 * checks whether the metricId is set or not.
	 * @return
	 */
	@Override
	public boolean isMetricIdSet()
	{
		return isAttributeSet (mid);
	}	
	
	/**
	 * checks whether the metricType is set or not.
	 * @return
	 */
	@Override
	public boolean isMetricTypeSet ()
	{
		return isAttributeSet (mtype);
	}	

	/**
	 * checks whether the metricValue is set or not.
	 * @return
	 */
	@Override
	public boolean isMetricValueSet ()
	{
		return isAttributeSet (val);
	}	

	/**
	 * checks whether the mod is set or not.
	 * @return
	 */
	@Override
	public boolean isModSet ()
	{
		return isAttributeSet (mod);
	}	
	
	/**
	 * checks whether the te is set or not.
	 * @return
	 */
	@Override
	public boolean isTeSet()
	{
		// Both null and 0 count as unset.
		return isAttributeSet (te);
	}

	
	@Override
	public int getReprocessCount()
	{
		return reprocessCount;
	}
	
	/**
	 * check whether the attribute is set or not.
	 * @param attribute
	 * @return
	 */
	public boolean isAttributeSet (Object attribute)
	{
		// Longs and Integers count as set when non-zero, Strings when non-empty, ArfMap and
		// ArfAppExceptionGSON when non-null; null and other types, such as Boolean, give false.
		if (attribute instanceof Long)
		{
			if (((Long)attribute) != 0)
			{
				return true;
			}
		}
		else if (attribute instanceof String)
		{
			if (attribute.toString() != null && !attribute.toString().isEmpty())
			{
				return true;
			}
		}
		else if (attribute instanceof Integer)
		{
			if (((Integer)attribute) != 0)
			{
				return true;
			}
		}
		else if (attribute instanceof ArfMap || attribute instanceof ArfAppExceptionGSON)
		{
			if (attribute != null)
			{
				return true;
			}
		}
		return false;
	}
}
