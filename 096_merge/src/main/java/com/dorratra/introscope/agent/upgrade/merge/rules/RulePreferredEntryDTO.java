/*
 * Adds the preference name, later matched exactly against PreferenceType constant names.
 */
package com.dorratra.introscope.agent.upgrade.merge.rules;

public class RulePreferredEntryDTO extends ARuleDTO
{
	public String preference;
}
