package com.dorratra.introscope.agent.upgrade.merge.rules;

import com.dorratra.introscope.agent.upgrade.merge.IRulesEngine;

/**
 * Rule that leaves a configuration file out of the merge.
 */
public class NoMergeFileRule extends ARule
{
	/**
	 * Constructor for the rule
	 * 
	 * @param aType - the type of the file
	 * @param aName - the file name
	 */
	public NoMergeFileRule(IRulesEngine.MergeableType aType, String aName)
	{
		super(aType, aName);
	}
}
