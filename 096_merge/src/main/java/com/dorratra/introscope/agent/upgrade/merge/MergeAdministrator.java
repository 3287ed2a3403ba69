package com.dorratra.introscope.agent.upgrade.merge;

import com.dorratra.introscope.agent.upgrade.merge.exceptions.MergeException;
import com.dorratra.introscope.agent.upgrade.merge.rules.RulesEngine;
import com.dorratra.introscope.agent.upgrade.merge.util.UpgradeUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Entry points for the merge utility.
 */
public class MergeAdministrator
{
	/**
	 * These are appended to an install path, for example "/opt/agent" gives
	 * "/opt/agent/core/config".
	 */
	public static final String CORE_CONFIG = File.separator + "core" + File.separator + "config";
	public static final String EXTENSIONS = File.separator + "extensions";
	public static final String INTROSCOPE_AGENT_PROFILE = "IntroscopeAgent.profile";
	public static final String EXTENSIONS_PROFILE = "Extensions.profile";

	/**
	 * The main method for the merge operation.
	 * 
	 * @param updateDir
	 *            The directory containing the patches of the files.
	 * @param configDir
	 *            The directory containing the configuration files that should be updated.
	 * @param rulesPath
	 *            The path to the file containing the rules.
	 * @throws MergeException
	 *             In case of errors in between.
	 */
	public static void doMergeMain(String updateDir, String configDir, String rulesPath) throws MergeException
	{
		// This entry point always copies profiles to the working directory and backs them up.
		MergeConfigurations administrator = new MergeConfigurations();
		boolean takeBakup = true;
		administrator.doMerge(updateDir, configDir, rulesPath, takeBakup);
	}

	/**
	 * The merge as the agent runs it when it validates an update.
	 * 
	 * @param fromMergeUtility
	 *            whether the merge utility runs it: the results then go to a mergedoutput folder
	 *            of the working directory, else the files of configDir are rewritten in place
	 * @throws MergeException
	 *             In case of errors in between.
	 */
	public static void doMerge(String updateDir, String configDir, String rulesPath, boolean fromMergeUtility) throws MergeException
	{
		new MergeConfigurations().doMerge(updateDir, configDir, rulesPath, fromMergeUtility);
	}

	/** </br>
	 * mergeConfigAndExtensions: Merges the core configuration and the extensions of two installations. </BR>  
	 * oldDir and newDir must have two sub dirs <BR> <Li>core/config <Li>extensions
	 * 
	 * Returns the result map as a string : {Status=0, Message=user readable message}. <br>
	 * In case Status = -1 information regarding the failure will be available in the Message attribute
	 * 
	 * @param oldInstallPath
	 * @param newInstallPath
	 * @param mergeOptionstPath
	 * @param fromRelease
	 * @param toRelease
	 * @param mergePBD
	 * @return the result map as a string : {Status=0, Message=user readable message}. <br>
	 */
	public static String mergeConfigAndExtensions(String oldInstallPath, String newInstallPath, String mergeOptionstPath, String fromRelease,
			String toRelease, boolean mergePBD)
	{
		// HashMap.toString renders "{Status=..., Message=...}", but the key order is not
		// guaranteed.
		Map<String, String> result = new HashMap<String, String>();
		StringBuilder resultMsg = new StringBuilder();

		String oldConfigDir = oldInstallPath + CORE_CONFIG;
		String newConfigDir = newInstallPath + CORE_CONFIG;

		String oldExtnDir = oldInstallPath + EXTENSIONS;
		String newExtnDir = newInstallPath + EXTENSIONS;
		
		MergeConfigExtensions mergeImpl = new MergeConfigExtensions();
		try
		{

			// All four profiles are checked before any working state is set up.
			if (!UpgradeUtil.isFileAvailableAt(newConfigDir, INTROSCOPE_AGENT_PROFILE))
			{
				throw new MergeException("IntroscopeAgent.profile not found. Invalid configuration directory passed-" + newConfigDir);
			}
			else if (!UpgradeUtil.isFileAvailableAt(oldConfigDir, INTROSCOPE_AGENT_PROFILE))
			{
				throw new MergeException("IntroscopeAgent.profile not found. Invalid configuration directory passed-" + oldConfigDir);
			}
			else if (!UpgradeUtil.isFileAvailableAt(newExtnDir, EXTENSIONS_PROFILE))
			{
				throw new MergeException("Extensions.profile not found. Invalid extensions directory passed-" + newExtnDir);
			}
			else if (!UpgradeUtil.isFileAvailableAt(oldExtnDir, EXTENSIONS_PROFILE))
			{
				throw new MergeException("Extensions.profile not found. Invalid extensions directory passed-" + oldExtnDir);
			}


			//Base directory in which the working directory is placed
			String baseDir = newInstallPath;
			//Climb up to the first ancestor whose path no longer contains "releases"
			if (newInstallPath.contains("releases"))
			{
				Path root = Paths.get(newInstallPath);				
				while (root.toString().contains("releases"))
				{
					root = root.getParent();
				}
				baseDir = root.toString();
			}
			
			// Release, diff and working directory are all set before any merge runs, because
			// merges record into the diff and write under the working directory.
			RulesEngine engine = new RulesEngine(mergeOptionstPath);

			//Set Target Release
			mergeImpl.setTargetRelease(toRelease);
			//Initialize MERGE-DIFF
			mergeImpl.initializeMergeDiff(fromRelease, toRelease);
			//Resolve Working Directory [baseDir/.acc]
			mergeImpl.resolveWorkingDirectory(baseDir);
			
			//Start merging PBD
			if (mergePBD)
			{
				// When enabled, PBD merges run before profile merges.
				String configPBDResponse = mergeImpl.mergePBDInCoreConfig(oldConfigDir, newConfigDir);
				resultMsg.append(configPBDResponse);

				String extnPBDResponse = mergeImpl.mergeExtensionsPBD(oldExtnDir, newExtnDir, engine);
				resultMsg.append(extnPBDResponse);
			}

			String configResponse = mergeImpl.mergeConfig(oldConfigDir, newConfigDir, engine);
			resultMsg.append(configResponse);

			String extnResponse = mergeImpl.mergeExtensions(oldExtnDir, newExtnDir, engine);
			resultMsg.append(extnResponse);

			// Built after all merges, so it covers every recorded difference.
			String mergeReport = mergeImpl.createDiffReport();
			resultMsg.append(mergeReport);

			result.put("Status", "0");
			result.put("Message", resultMsg.toString());

			//clean up intermediate files, keep only the mergedoutput folder
			mergeImpl.cleanup();
			return result.toString();
		}
		catch (Exception ex)
		{
			result.put("Status", "-1");
			result.put("Message", ("Error while performing merge action. Error-" + ex.getMessage()));

			//clean up intermediate files, keep only the mergedoutput folder
			mergeImpl.cleanup();			
			return result.toString();
		}
	}
}
