package com.dorratra.introscope.agent.upgrade.merge.rules;

import com.dorratra.introscope.agent.upgrade.merge.IRulesEngine;

/**
 * Rule that replaces an existing configuration file with the upgrade's file instead of merging the two.
 */
public class OverwriteFileRule extends ARule
{
	/**
	 * Constructor for the rule
	 * 
	 * @param aType - the type of the file
	 * @param aName - the file name
	 */
	public OverwriteFileRule(IRulesEngine.MergeableType aType, String aName)
	{
		super(aType, aName);
	}
}
