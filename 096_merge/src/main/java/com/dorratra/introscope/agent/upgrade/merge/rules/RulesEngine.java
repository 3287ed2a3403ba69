package com.dorratra.introscope.agent.upgrade.merge.rules;

import com.dorratra.introscope.agent.upgrade.merge.IMetadataEntry;
import com.dorratra.introscope.agent.upgrade.merge.IRulesEngine;
import com.dorratra.introscope.agent.upgrade.merge.exceptions.MergeException;
import com.dorratra.introscope.agent.upgrade.merge.profile.Key;

import java.util.Set;

/**
 * Implementation of the RulesEngine
 */
public class RulesEngine implements IRulesEngine
{
	private Rules fRules;
	private RulesParser fParser;
	
	/**
	 * Constructor for the RulesEngine
	 * @param rulesFile - the rules file path and name
	 * @throws MergeException - thrown if the file could not be found
	 */
	public RulesEngine(String rulesFile) throws MergeException
	{
		// The parser reads the rules file here, so the defaults below are added on top of the
		// file's rules.
		this.fParser = new RulesParser(rulesFile);
		addDefaultRules();
		// getRules returns the same object addDefaultRules filled, so the defaults are kept.
		fRules = fParser.getRules();
	}

	private void addDefaultRules() {
		// These delete rules apply only to PROFILE files. If the file already holds an equal rule,
		// adding it again changes nothing.
		fRules = this.fParser.getRules();
		fRules.addDeleteEntryRule(createDeleteRule("acc.package.id"));
		fRules.addDeleteEntryRule(createDeleteRule("acc.server.id"));
		fRules.addDeleteEntryRule(createDeleteRule("acc.package.name"));
		fRules.addDeleteEntryRule(createDeleteRule("acc.package.version"));
		fRules.addDeleteEntryRule(createDeleteRule("acc.package.truststore.hash"));
	}

	private DeleteEntryRule createDeleteRule(String property) {
		return new DeleteEntryRule(MergeableType.PROFILE, property);
	}

	/**
	 * Returns <true> if there is a File Delete rule for a file of this type
	 */
	@Override
	public boolean isDelete(MergeableType type, String fileName)
	{
		return fRules.hasDeleteFileRule(type, fileName);
	}

	/**
	 * Returns <true> if there is a File Overwrite rule for a file of this type
	 */
	@Override
	public boolean isOverwrite(MergeableType type, String fileName)
	{
		return fRules.hasOverwriteFileRule(type, fileName);
	}

	/**
	 * Returns <true> if the file should be merged (i.e. no NO_MERGE rule for that file)
	 */
	@Override
	public boolean isMerge(MergeableType type, String fileName)
	{
		return !fRules.hasNoMergeFileRule(type, fileName);
	}

	/**
	 * Returns <true> if there is a property Delete rule for a file of this type
	 */
	@Override
	public boolean isEntryDelete(MergeableType type, IMetadataEntry entry)
	{
		return fRules.hasDeleteEntryRule(type, entry.getKey());
	}

	/**
	 * Returns the preference for the entry, CURRENT if there is no valid rule for it
	 */
	@Override
	public PreferenceType getPreferredType(MergeableType type, IMetadataEntry entry)
	{
		PreferenceType preferred = PreferenceType.CURRENT;
		PreferredEntryRule rule = fRules.getPreferredEntryRule(type, entry.getKey());
		if(rule != null)
		{
			preferred = rule.getPreference();
			// An INVALID preference from a rule is treated as CURRENT, the same as having no rule.
			if(preferred == PreferenceType.INVALID)
			{
				preferred = PreferenceType.CURRENT;
			}
		}
		
		return preferred;
	}
	
	@Override
	public Key getRenamedEntry(MergeableType type, IMetadataEntry entry)
	{
		// Precondition: entry must be a Key or the cast throws ClassCastException. Without a rule
		// the entry itself is returned.
		Key renamedKey = (Key)entry;
		
		RenamedEntryRule rule = fRules.getRenameEntryRule(type, entry.getKey());
		if(rule != null)
		{
			renamedKey = rule.getRenamedKey();
		}

		return renamedKey;
	}

	@Override
	public Set<IMetadataEntry> getAllRenamedEntries(MergeableType type)
	{
		return fRules.getAllRenamedEntryRules(type);
	}
}
