/*
 * Loads merge rules from a JSON file into a Rules object through Gson. The file is read into
 * RulesDTO, and each DTO entry becomes its rule class and is added. A null path gives an empty
 * rule set and a missing file throws, but a file that cannot be parsed is only reported on
 * standard error.
 */
package com.dorratra.introscope.agent.upgrade.merge.rules;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.dorratra.introscope.agent.upgrade.merge.IRulesEngine;
import com.dorratra.introscope.agent.upgrade.merge.exceptions.MergeException;
import com.dorratra.introscope.agent.upgrade.merge.util.UpgradeUtil;

import java.io.File;
import java.io.FileReader;

public class RulesParser
{
	private Rules fRules;

	public RulesParser()
	{
		fRules = new Rules();
	}

	public RulesParser(String rulesFile) throws MergeException
	{
		fRules = new Rules();
		// With no path, the parser keeps an empty Rules object.
		if(rulesFile != null)
		{
			File file = new File(rulesFile);
			if(!file.exists())
			{
				throw new MergeException("ERROR: The rule file \"" + rulesFile + "\" doesn't exist.");
			}

			parse(rulesFile);
		}
	}

	public Rules getRules()
	{
		return fRules;
	}

	protected void parse(String rulesFile)
	{
		String ext = UpgradeUtil.getFileExtension(rulesFile);
		// Any extension other than json, in any letter case, is skipped and leaves the rules
		// empty.
		if("json".equalsIgnoreCase(ext))
		{
			parseAsJson(rulesFile);
		}
	}

	private void parseAsJson(String rulesFile)
	{
		Gson gson = (new GsonBuilder()).create();
		try(JsonReader reader = new JsonReader(new FileReader(rulesFile)))
		{
			RulesDTO rules = gson.fromJson(reader, RulesDTO.class);
			for(ARuleDTO rl : rules.deleteEntryRules)
			{
				// valueOf needs the exact enum constant name, so an unknown type name throws and
				// ends the parse.
				DeleteEntryRule rul = new DeleteEntryRule(IRulesEngine.MergeableType.valueOf(rl.type), rl.name);
				fRules.addDeleteEntryRule(rul);
			}
			for(RulePreferredEntryDTO rl : rules.preferredEntryRules)
			{
				PreferredEntryRule rul = new PreferredEntryRule(IRulesEngine.MergeableType.valueOf(rl.type), rl.name, IRulesEngine.PreferenceType.valueOf(rl.preference));
				fRules.addPreferredEntryRule(rul);
			}
			for(RuleRenamedEntryDTO rl : rules.renamedEntryRules)
			{
				RenamedEntryRule rul = new RenamedEntryRule(IRulesEngine.MergeableType.valueOf(rl.type), rl.name, rl.renamed);
				fRules.addRenameEntryRule(rul);
			}
			for(ARuleDTO rl : rules.deleteFileRules)
			{
				DeleteFileRule rul = new DeleteFileRule(IRulesEngine.MergeableType.valueOf(rl.type), rl.name);
				fRules.addDeleteFileRule(rul);
			}
			for(ARuleDTO rl : rules.overwriteFileRules)
			{
				OverwriteFileRule rul = new OverwriteFileRule(IRulesEngine.MergeableType.valueOf(rl.type), rl.name);
				fRules.addOverwriteFileRule(rul);
			}
			for(ARuleDTO rl : rules.noMergeFileRules)
			{
				NoMergeFileRule rul = new NoMergeFileRule(IRulesEngine.MergeableType.valueOf(rl.type), rl.name);
				fRules.addNoMergeFileRule(rul);
			}
		}
		catch(Exception e)
		{
			// Catches I/O, JSON and enum-name failures alike. Rules added before the failure stay
			// in fRules, and no exception reaches the caller.
			System.err.println("ERROR: The rule file \"" + rulesFile + "\" could not be parsed: " + e);
		}

	}

}
