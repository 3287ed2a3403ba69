/*
 * Keys business parameters by their type in a raw HashMap, so each type holds one parameter and a
 * later put replaces the earlier one.
 */
package com.dorratra.introscope.agent.bizdef.parameters;

import com.dorratra.introscope.agent.bizdef.IBizParameter;
import com.dorratra.introscope.agent.bizdef.IBizParameterType;

import java.util.HashMap;

public class BizParameterSet  extends HashMap {
	
	public void put(IBizParameterType type, IBizParameter parameter){
		super.put(type, parameter);
	}
	
	/**
	 * The cast throws ClassCastException if another IBizParameter implementation was stored under
	 * this type; a missing type returns null.
	 */
	public BizParameter get(IBizParameterType type){
		return (BizParameter)super.get(type);
	}

	public int size()
	{
		return super.size();
	}

}
