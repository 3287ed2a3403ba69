package com.dorratra.introscope.agent.upgrade.merge.rules;

import com.dorratra.introscope.agent.upgrade.merge.IRulesEngine;

/**
 * Rule that deletes an existing configuration file before the merge.
 */
public class DeleteFileRule extends ARule
{
	/**
	 * Constructor for the rule
	 * 
	 * @param aType - the type of the file
	 * @param aName - the file name
	 */
	public DeleteFileRule(IRulesEngine.MergeableType aType, String aName)
	{
		super(aType, aName);
	}
}
