package com.dorratra.introscope.agent.upgrade.merge.rules;

import com.dorratra.introscope.agent.upgrade.merge.IRulesEngine;

/**
 * Rule that drops an entry (a profile property, PBL entry or PBD directive) of the existing file while merging.
 */
public class DeleteEntryRule extends ARule
{
	/**
	 * Constructor for the rule
	 * 
	 * @param aType - the type of the file
	 * @param aName - the entry name
	 */
	public DeleteEntryRule(IRulesEngine.MergeableType aType, String aName)
	{
		super(aType, aName);
	}
}
