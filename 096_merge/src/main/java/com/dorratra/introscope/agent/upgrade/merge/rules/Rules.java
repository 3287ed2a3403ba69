/*
 * Stores merge rules grouped by mergeable type, with one collection per rule kind, and answers
 * lookups on them. Each add method creates the per-type collection on first use. Each has method
 * builds a fresh rule from the type and name and asks the set whether it holds an equal one, so
 * the answer depends on that rule class's equals and hashCode. Preferred and rename rules are kept
 * in maps instead, so they can be returned and not only tested.
 */
package com.dorratra.introscope.agent.upgrade.merge.rules;

import com.dorratra.introscope.agent.upgrade.merge.IMetadataEntry;
import com.dorratra.introscope.agent.upgrade.merge.IRulesEngine;
import com.dorratra.introscope.agent.upgrade.merge.profile.Key;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Rules
{
	private Map<IRulesEngine.MergeableType, Set<DeleteFileRule>> fDeleteFileRules;
	private Map<IRulesEngine.MergeableType, Set<OverwriteFileRule>> fOverwriteFileRules;
	private Map<IRulesEngine.MergeableType, Set<NoMergeFileRule>> fNoMergeFileRules;
	private Map<IRulesEngine.MergeableType, Set<DeleteEntryRule>> fDeleteEntryRules;
	private Map<IRulesEngine.MergeableType, Map<String, PreferredEntryRule>> fPreferredEntryRules;
	/**
	 * Keys are Key objects built from each rule's old name, and each value holds the new name.
	 */
	private Map<IRulesEngine.MergeableType, Map<IMetadataEntry, RenamedEntryRule>> fRenameEntryRules;

	public Rules()
	{
		fDeleteFileRules = new HashMap<IRulesEngine.MergeableType, Set<DeleteFileRule>>();
		fOverwriteFileRules = new HashMap<IRulesEngine.MergeableType, Set<OverwriteFileRule>>();
		fNoMergeFileRules = new HashMap<IRulesEngine.MergeableType, Set<NoMergeFileRule>>();
		fDeleteEntryRules = new HashMap<IRulesEngine.MergeableType, Set<DeleteEntryRule>>();
		fPreferredEntryRules = new HashMap<IRulesEngine.MergeableType, Map<String, PreferredEntryRule>>();
		fRenameEntryRules = new HashMap<IRulesEngine.MergeableType, Map<IMetadataEntry, RenamedEntryRule>>();
	}

	public boolean hasDeleteFileRule(IRulesEngine.MergeableType type, String fileName)
	{
		boolean retValue = false;
		// A type with no rules added yet has no set, so the answer is false.
		Set<DeleteFileRule> rules = fDeleteFileRules.get(type);
		if(rules != null)
		{
			retValue = rules.contains(new DeleteFileRule(type, fileName));
		}

		return retValue;
	}

	public void addDeleteFileRule(DeleteFileRule rule)
	{
		IRulesEngine.MergeableType type = rule.getType();
		Set<DeleteFileRule> rules = fDeleteFileRules.get(type);
		if(rules == null)
		{
			rules = new HashSet<DeleteFileRule>();
			fDeleteFileRules.put(type, rules);
		}

		// Adding a rule equal to one already in the set keeps the existing rule and drops the new
		// one.
		rules.add(rule);
	}

	public boolean hasOverwriteFileRule(IRulesEngine.MergeableType type, String fileName)
	{
		boolean retValue = false;
		Set<OverwriteFileRule> rules = fOverwriteFileRules.get(type);
		if(rules != null)
		{
			retValue = rules.contains(new OverwriteFileRule(type, fileName));
		}

		return retValue;
	}

	public void addOverwriteFileRule(OverwriteFileRule rule)
	{
		IRulesEngine.MergeableType type = rule.getType();
		Set<OverwriteFileRule> rules = fOverwriteFileRules.get(type);
		if(rules == null)
		{
			rules = new HashSet<OverwriteFileRule>();
			fOverwriteFileRules.put(type, rules);
		}

		rules.add(rule);
	}

	public boolean hasNoMergeFileRule(IRulesEngine.MergeableType type, String fileName)
	{
		boolean retValue = false;
		Set<NoMergeFileRule> rules = fNoMergeFileRules.get(type);
		if(rules != null)
		{
			retValue = rules.contains(new NoMergeFileRule(type, fileName));
		}

		return retValue;
	}

	public void addNoMergeFileRule(NoMergeFileRule rule)
	{
		IRulesEngine.MergeableType type = rule.getType();
		Set<NoMergeFileRule> rules = fNoMergeFileRules.get(type);
		if(rules == null)
		{
			rules = new HashSet<NoMergeFileRule>();
			fNoMergeFileRules.put(type, rules);
		}

		rules.add(rule);
	}

	public boolean hasDeleteEntryRule(IRulesEngine.MergeableType type, String propName)
	{
		boolean retValue = false;
		Set<DeleteEntryRule> rules = fDeleteEntryRules.get(type);
		if(rules != null)
		{
			retValue = rules.contains(new DeleteEntryRule(type, propName));
		}

		return retValue;
	}

	public void addDeleteEntryRule(DeleteEntryRule rule)
	{
		IRulesEngine.MergeableType type = rule.getType();
		Set<DeleteEntryRule> rules = fDeleteEntryRules.get(type);
		if(rules == null)
		{
			rules = new HashSet<DeleteEntryRule>();
			fDeleteEntryRules.put(type, rules);
		}

		rules.add(rule);
	}

	public PreferredEntryRule getPreferredEntryRule(IRulesEngine.MergeableType type, String string)
	{
		PreferredEntryRule retValue = null;
		Map<String, PreferredEntryRule> rules = fPreferredEntryRules.get(type);
		if(rules != null)
		{
			// Null when the type has no preferred rules, or none with this name.
			retValue = rules.get(string);
		}

		return retValue;
	}

	public void addPreferredEntryRule(PreferredEntryRule rule)
	{
		IRulesEngine.MergeableType type = rule.getType();
		Map<String, PreferredEntryRule> rules = fPreferredEntryRules.get(type);
		if(rules == null)
		{
			rules = new HashMap<String, PreferredEntryRule>();
			fPreferredEntryRules.put(type, rules);
		}

		// Keyed by rule name, so a second rule with the same type and name replaces the first.
		rules.put(rule.getName(), rule);
	}

	public RenamedEntryRule getRenameEntryRule(IRulesEngine.MergeableType type, String key)
	{
		RenamedEntryRule retValue = null;
		Map<IMetadataEntry, RenamedEntryRule> rules = fRenameEntryRules.get(type);
		if(rules != null)
		{
			// This lookup works only if Key's equals and hashCode match a Key built from the same
			// name.
			retValue = rules.get(new Key(key));
		}

		return retValue;
	}

	public Set<IMetadataEntry> getAllRenamedEntryRules(IRulesEngine.MergeableType type)
	{
		Set<IMetadataEntry> allRenameEntryRules = new HashSet<>();
		if(fRenameEntryRules.get(type) != null)
		{
			// Returns the map's live key view, so rename rules added later for this type appear in
			// it. A type with no rules gets a new empty set instead.
			allRenameEntryRules = fRenameEntryRules.get(type).keySet();
		}

		return allRenameEntryRules;
	}

	public void addRenameEntryRule(RenamedEntryRule rule)
	{
		IRulesEngine.MergeableType type = rule.getType();
		Map<IMetadataEntry, RenamedEntryRule> rules = fRenameEntryRules.get(type);
		if(rules == null)
		{
			rules = new HashMap<IMetadataEntry, RenamedEntryRule>();
			fRenameEntryRules.put(type, rules);
		}

		// For example, a rule from old name "a" to new name "b" is stored under Key("a"), so
		// getRenameEntryRule(type, "a") returns it.
		rules.put(new Key(rule.getName()), rule);
	}

}
