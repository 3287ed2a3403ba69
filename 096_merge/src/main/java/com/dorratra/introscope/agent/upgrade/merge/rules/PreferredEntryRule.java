package com.dorratra.introscope.agent.upgrade.merge.rules;

import com.dorratra.introscope.agent.upgrade.merge.IRulesEngine;

/**
 * Rule that says which side's value an entry found in both files keeps: the current (existing)
 * file's or the upgrade's.
 */
public class PreferredEntryRule extends ARule
{
	private IRulesEngine.PreferenceType fPreference;

	/**
	 * Constructor for the Preferred Entry rule
	 * 
	 * @param aType - the type of the file
	 * @param aName - the entry name
	 * @param aPreference - the side whose value is kept
	 */
	public PreferredEntryRule(IRulesEngine.MergeableType aType, String aName, IRulesEngine.PreferenceType aPreference)
	{
		super(aType, aName);
		fPreference = aPreference;
	}

	public IRulesEngine.PreferenceType getPreference()
	{
		return fPreference;
	}

	@Override
	public String toString()
	{
		StringBuilder strBldr = new StringBuilder("Class: PreferredEntryRule");
		strBldr.append("\n" + super.toString())
			   .append("\n\tPreference: " + fPreference);

		return strBldr.toString();
	}
}
