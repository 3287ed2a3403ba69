/*
 * Applies an upgrade to a directory of configuration files, using a rules engine built from the
 * merge rules text. First, profile, PBL and PBD files that the rules mark for deletion are removed
 * from the configuration directory. Then each file name present in both directories is either
 * overwritten from the update copy or merged with it, and the overwrite test is checked first.
 * Results go back into the configuration file, or, when run from the merge utility, into a
 * mergedoutput directory under the working directory.
 */
package com.dorratra.introscope.agent.upgrade.merge;

import com.dorratra.introscope.agent.upgrade.merge.exceptions.MergeException;
import com.dorratra.introscope.agent.upgrade.merge.rules.RulesEngine;
import com.dorratra.introscope.agent.upgrade.merge.util.UpgradeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class MergeConfigurations extends AMergeBase {

	public MergeConfigurations() {
		super(MergeConfigurations.class.getName());
	}

	/**
	 * The maps are keyed by file name and hold the path that is opened. Files found only in the
	 * update directory are never touched, and a common file that passes neither test is left as it
	 * is. An IOException while reading or writing ends the run with a MergeException naming the
	 * file, so later files are not processed.
	 */
	protected void doMerge(String updateDir, String configDir, String mergeRules, boolean fromMergeUtility) throws MergeException {
		IRulesEngine engine = new RulesEngine(mergeRules);

		final Map<String, String> updateFiles = this.getConfigFiles(updateDir);
		Map<String, String> customerFiles = this.getConfigFiles(configDir);
		
		// Copying to avoid the concurrent modification exceptions 
		Map<String, String> customerFilesAfterDelete = new HashMap<String, String>();
		customerFilesAfterDelete.putAll(customerFiles);

		for (String customerFile: customerFiles.keySet()) {
			String ext = UpgradeUtil.getFileExtension(customerFile);
			// The delete test is asked only for the type matching the extension, ignoring case.
			// For example, a name with extension PBD is checked as MergeableType.PBD, and any
			// other extension is never deleted.
			if ( ("profile".equalsIgnoreCase(ext) && engine.isDelete(IRulesEngine.MergeableType.PROFILE, customerFile)) || ("pbl".equalsIgnoreCase(ext) && engine.isDelete(IRulesEngine.MergeableType.PBL, customerFile)) || ("pbd".equalsIgnoreCase(ext) && engine.isDelete(IRulesEngine.MergeableType.PBD, customerFile))) {
				final File custFile = new File(customerFiles.get(customerFile));
				// The result of delete is not inspected: the name is dropped from the map and
				// logged as deleted either way.
				custFile.delete();
				customerFilesAfterDelete.remove(customerFile);
				this.getLogger().info("Deleted "+ customerFile+" successfully.");
			}

		}
		// From here on a deleted file counts as absent, so it is neither overwritten nor merged.
		customerFiles = customerFilesAfterDelete;

		for (String updateFile : updateFiles.keySet()) {
			// Check if the entry is present in the customer configFiles.
			if (customerFiles.containsKey(updateFile)) {
				final String ext = UpgradeUtil.getFileExtension(updateFile);
				// mkdir is called only in merge utility mode, and it leaves an existing directory
				// as it is.
				String destDir = System.getProperty("user.dir") + File.separator + "mergedoutput";
				if(fromMergeUtility){
					new File(destDir).mkdir();
				}
				try {
					// Because overwrite is tested first, a file that the rules would both
					// overwrite and merge is only overwritten.
					if (this.shouldOverwrite(updateFile, ext, engine)) {
						// The update copy is parsed and written back through the same readConfig
						// and write path that merges use, not copied as raw bytes.
						final BufferedReader overWriteReader = new BufferedReader(new FileReader(updateFiles.get(updateFile)));
						final IMergeable ovreWrittenConfig = this.readConfig(overWriteReader, ext);
						if(fromMergeUtility){
							write(ovreWrittenConfig, destDir + File.separator + updateFile);
						}else{
							write(ovreWrittenConfig, customerFiles.get(updateFile));
						}
						this.getLogger().info("Overwritten "+ updateFile+" successfully.");
						overWriteReader.close();
						continue;
					} else if (this.shouldMerge(updateFile, ext, engine)) {
						IMergeable mergedConfig = null;
						final BufferedReader rightReader = new BufferedReader(new FileReader(updateFiles.get(updateFile)));
						final IMergeable updateConfig = this.readConfig(rightReader, ext);
						rightReader.close();

						final BufferedReader leftReader = new BufferedReader(new FileReader(customerFiles.get(updateFile)));
						final IMergeable customerConfig = this.readConfig(leftReader, ext);
						leftReader.close();

						// Both configurations are fully read and their readers closed before
						// merging. The customer configuration is the receiver and the update
						// configuration is the argument.
						mergedConfig = customerConfig.merge(updateConfig, engine);
						if(fromMergeUtility){
							write(mergedConfig, destDir + File.separator + updateFile);
						}else{
							write(mergedConfig, customerFiles.get(updateFile));
						}
						this.getLogger().info("Merged "+ updateFile+" successfully.");
					}
				} catch (IOException e) {
					// The cause message is placed on its own line after the word because.
					final String msg = MessageFormat.format("Failed to merge {0} because {1}.", updateFile, "\n"+ e.getMessage());
					throw new MergeException(msg);
				}

			}
		}
		customerFiles.clear();
		updateFiles.clear();
		customerFilesAfterDelete.clear();
	}

}
