/*
 * Mirrors the JSON rules file with one list per rule kind. The lists start empty, so the parser's
 * loops run zero times for a section the file leaves out.
 */
package com.dorratra.introscope.agent.upgrade.merge.rules;

import java.util.ArrayList;
import java.util.List;

public class RulesDTO
{
	public List<ARuleDTO> deleteEntryRules = new ArrayList<>();
	public List<RuleRenamedEntryDTO> renamedEntryRules = new ArrayList<>();
	public List<RulePreferredEntryDTO> preferredEntryRules = new ArrayList<>();	
	public List<ARuleDTO> noMergeFileRules = new ArrayList<>();
	public List<ARuleDTO> overwriteFileRules = new ArrayList<>();
	public List<ARuleDTO> deleteFileRules = new ArrayList<>();
}
