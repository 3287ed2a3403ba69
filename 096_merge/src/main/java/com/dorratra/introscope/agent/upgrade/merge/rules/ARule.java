/*
 * Base for merge rules, where each rule is identified by a mergeable type and a name. Two rules
 * are equal when both type and name match, so a rule set can find a rule by building a new one
 * with the same type and name.
 */
package com.dorratra.introscope.agent.upgrade.merge.rules;

import com.dorratra.introscope.agent.upgrade.merge.IRulesEngine;

/**
 * Abstract base class for all Merge Rules
 */
public abstract class ARule
{
	private IRulesEngine.MergeableType fType;
	private String              fName;
	
	public ARule(IRulesEngine.MergeableType aType, String aName)
	{
		fType = aType;
		fName = aName;
	}
	
	public IRulesEngine.MergeableType getType()
	{
		return fType;
	}
	
	public String getName()
	{
		return fName;
	}
	
	@Override
	public int hashCode()
	{
		int result = 17;
		
		int hash = (fType == null ? 0 : fType.hashCode());
		result = 31 * result + hash;
		
		hash = (fName == null ? 0 : fName.hashCode());
		result = 31 * result + hash;
		
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean retValue = false;

		if(this == obj)
		{
			retValue = true;
		}
		else if(obj instanceof ARule)
		{
			ARule otherObj = (ARule)obj;
			// A rule with a null type or name equals only itself.
			if(fType != null && fType.equals(otherObj.fType) && fName != null && fName.equals(otherObj.fName))
			{
				retValue = true;
			}
		}

		return retValue;
	}
	
	@Override
	public String toString()
	{
		StringBuilder strBldr = new StringBuilder("Class: ARule");
		strBldr.append("\n\tType: " + fType)
			   .append("\n\tName: " + fName);
			   
		return strBldr.toString();
	}
}
