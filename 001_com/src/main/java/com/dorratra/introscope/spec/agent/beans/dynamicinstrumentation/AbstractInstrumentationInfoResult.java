package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A result that carries instrumentation infos in a map. The subclasses decide the keys and what
 * the map holds: an info, or a list of infos, per key.
 */
public abstract class AbstractInstrumentationInfoResult extends DynamicDirectivesResult
{
	/**
	 * Created lazily by {@link #getIntrumentationInfo()}; the subclasses serialize it themselves.
	 */
	protected Map instrumentationInfo;

	public AbstractInstrumentationInfoResult()
	{
		super();
	}

	public AbstractInstrumentationInfoResult(int status)
	{
		super(status);
	}

	public AbstractInstrumentationInfoResult(DynamicDirectivesResult input)
	{
		super(input);
	}

	/**
	 * @return the map of the infos, never null
	 */
	public Map getIntrumentationInfo()
	{
		if (instrumentationInfo == null)
		{
			instrumentationInfo = new HashMap();
		}
		return instrumentationInfo;
	}

	public void setInstrumentationInfo(Map instrumentationInfo)
	{
		this.instrumentationInfo = instrumentationInfo;
	}

	/**
	 * @return all infos of the map in a new list; a map value that is a list gives each of its
	 * elements
	 */
	public List getInstrumentationInfos()
	{
		List result = new ArrayList();
		for (Iterator i = getIntrumentationInfo().values().iterator(); i.hasNext();)
		{
			Object value = i.next();
			if (value instanceof List)
			{
				result.addAll((List) value);
			}
			else
			{
				result.add(value);
			}
		}
		return result;
	}
}
