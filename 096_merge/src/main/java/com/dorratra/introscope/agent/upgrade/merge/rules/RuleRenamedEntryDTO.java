/*
 * Adds the new name for the entry given in name.
 */
package com.dorratra.introscope.agent.upgrade.merge.rules;

public class RuleRenamedEntryDTO extends ARuleDTO
{
	public String renamed;	
}
