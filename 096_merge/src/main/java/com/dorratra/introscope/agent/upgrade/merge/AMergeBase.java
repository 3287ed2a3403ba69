/*
 * Shared machinery for merging agent configuration files (.profile, .pbl, .pbd) from an update
 * into an existing installation. A subclass sets the target release, calls initializeMergeDiff and
 * resolveWorkingDirectory, then collects files with getConfigFiles, which can copy profiles into
 * the working directory and record .bkp backups. mergeInMemory overwrites or merges each file
 * found on both sides, writes merged profiles onto the working copies and adds their diffs to the
 * shared ConfigDiff. copyFiles then moves those copies over the originals and registers each as a
 * rollback artifact. rollback restores artifacts from their backups, and cleanup empties the
 * release working directory except mergedoutput.
 */
package com.dorratra.introscope.agent.upgrade.merge;

import com.dorratra.introscope.agent.upgrade.merge.diff.model.ConfigDiff;
import com.dorratra.introscope.agent.upgrade.merge.exceptions.MergeException;
import com.dorratra.introscope.agent.upgrade.merge.pbd.PBD;
import com.dorratra.introscope.agent.upgrade.merge.pbl.PBL;
import com.dorratra.introscope.agent.upgrade.merge.profile.Profile;
import com.dorratra.introscope.agent.upgrade.merge.profile.ProfileV2;
import com.dorratra.introscope.agent.upgrade.merge.util.KMergeConstants;
import com.dorratra.introscope.agent.upgrade.merge.util.UpgradeUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds per-run state (working directory, merge diff, target release, backup and rollback records)
 * that the protected helpers read and update, so calls on one instance share it.
 */
public abstract class AMergeBase
{
	/**
	 * Static, so each constructor call replaces the logger for every instance with the one named
	 * by its className.
	 */
	private static Logger sLogger;
	/**
	 * Base directory set by resolveWorkingDirectory; getWorkingDirectory appends the target
	 * release to it.
	 */
	private Path fWorkingDirectory;
	/**
	 * Null until initializeMergeDiff runs; mergeInMemory appends to its mergedFiles list.
	 */
	private ConfigDiff fMergeDiff;
	private String fTargetRelease;
	/**
	 * Files that copyFiles replaced, in order; null until the first addRollbackArtifact.
	 */
	private List<File> fRollbackArtifacts;
	/**
	 * Maps an original file's path string to its .bkp copy; rollback looks artifacts up by the
	 * same string, so both paths must be spelled identically.
	 */
	private HashMap<String, File> fBackedUpArtifacts;	
	
	public AMergeBase(String className)
	{
		setupLogger(className);
	}
	
	/**
	 * setupLogger:: Creates a logger instance +
	 * 		adds a file handler and a console handler to it.
	 * 
	 * @param className
	 */
	private void setupLogger(String className)
	{
		sLogger = Logger.getLogger(className);
		MergeCustomMessageFormatter formatter = new MergeCustomMessageFormatter();
		
		FileHandler fileHandler = null;
		ConsoleHandler consoleHandler = null;
		
		try
		{
			// The log file is opened relative to the process's current directory; if this throws,
			// the catch skips every later step, so no console handler is added and parent handlers
			// stay on.
			fileHandler = new FileHandler("mergeutility.log");
			fileHandler.setFormatter(formatter);
			// Handlers accept every level, but the logger's own level still filters records first,
			// so messages logged at Level.ALL elsewhere pass only if the logger level is lowered
			// to ALL.
			fileHandler.setLevel(Level.ALL);
			sLogger.addHandler(fileHandler);
			
			consoleHandler = new ConsoleHandler();
			consoleHandler.setFormatter(formatter);
			consoleHandler.setLevel(Level.ALL);
			sLogger.addHandler(consoleHandler);

			// Without this the root logger's console handler would print each record a second
			// time.
			sLogger.setUseParentHandlers(false);
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * getLogger
	 * @return the error logger
	 */
	protected Logger getLogger()
	{
		return sLogger;
	}
	
	protected void setTargetRelease(String targetRelease)
	{
		fTargetRelease = targetRelease;
	}
	
	protected String getTargetRelease()
	{
		return fTargetRelease;
	}
	
	
	/**
	 * Dispatches on the extension, compared case-insensitively; any other extension leaves config
	 * null, so callers must handle a null result.
	 */
	protected IMergeable readConfig(BufferedReader reader, String ext) throws IOException
	{
		IMergeable config = null;

		if ("profile".equalsIgnoreCase(ext))
		{
			config = Profile.read(reader);
		}
		else if ("pbl".equalsIgnoreCase(ext))
		{
			config = PBL.read(reader);
		}
		else if ("pbd".equalsIgnoreCase(ext))
		{
			config = PBD.read(reader);
		}
		return config;
	}
	
	protected boolean shouldMerge(String updateFile, String ext, IRulesEngine engine)
	{
		// An extension outside profile/pbl/pbd yields false without consulting the engine;
		// otherwise the engine decides by type and file key, e.g. "config/a.pbl" asks isMerge(PBL,
		// "config/a.pbl").
		return (("profile".equalsIgnoreCase(ext) && engine.isMerge(IRulesEngine.MergeableType.PROFILE, updateFile))
				|| ("pbl".equalsIgnoreCase(ext) && engine.isMerge(IRulesEngine.MergeableType.PBL, updateFile))
				|| ("pbd".equalsIgnoreCase(ext) && engine.isMerge(IRulesEngine.MergeableType.PBD, updateFile)));
	}
	
	protected boolean shouldOverwrite(String updateFile, String ext, IRulesEngine engine)
	{
		// mergeInMemory tests this before shouldMerge, so a file the engine marks for both is
		// overwritten, not merged.
		return (("profile".equalsIgnoreCase(ext) && engine.isOverwrite(IRulesEngine.MergeableType.PROFILE, updateFile))
				|| ("pbl".equalsIgnoreCase(ext) && engine.isOverwrite(IRulesEngine.MergeableType.PBL, updateFile))
				|| ("pbd".equalsIgnoreCase(ext) && engine.isOverwrite(IRulesEngine.MergeableType.PBD, updateFile)));
	}
	
	protected Map<String, String> getConfigFiles(String dirPath) throws MergeException
	{
		Map<String, String> result = new HashMap<String, String>();
		File dir = new File(dirPath);
		if (!dir.exists())
		{
			throw new MergeException(
					KMergeConstants.kNewline + "ERROR: The directory "
							+ "\"" + dirPath + "\"" + " given as input doesn't exist."
							+ "Please check the input.");
		}
		// An existing path that is a plain file returns an empty map; the check also keeps
		// searchConfig away from listFiles, which returns null for non-directories.
		if (dir.isDirectory())
		{
			File[] children = searchConfig(dir, false);
			for (File child : children)
			{
				// Keys are lowercased bare file names, so the same file in two directories with
				// different letter case maps to one key; two files in one directory that differ
				// only by case collide and the later listed one wins.
				result.put(child.getName().toLowerCase(), child.getPath());
			}

		}
		return result;
	}

	/**
	 * @param dirPath
	 * @param takeBakup - if true, profiles are copied into the working directory and backed up
	 * @return
	 * @throws MergeException
	 */
	protected Map<String, String> getConfigFiles(String dirPath, boolean takeBakup) throws MergeException
	{
		// Unlike the one-argument form, this lists only .profile files and prefixes each key with
		// the directory's own name, e.g. core/config/IntroscopeAgent.profile becomes
		// "config/introscopeagent.profile".
		Map<String, String> result = new HashMap<String, String>();
		File dir = new File(dirPath);
		if (!dir.exists())
		{
			throw new MergeException(
					KMergeConstants.kNewline + "ERROR: The directory "
							+ "\"" + dirPath + "\"" + " given as input doesn't exist."
							+ "Please check the input.");
		}
		if (dir.isDirectory())
		{
			File[] children = searchProfiles(dir, false);
			try
			{
				for (File config : children)
				{
					Path target = null;
					if(takeBakup)
					{
						// Copies go to <working directory>/config whatever the source directory is
						// called, and an earlier copy of the same name is deleted first because
						// Files.copy refuses to overwrite.
						target = getWorkingDirectory().resolve("config");
						Files.createDirectories(target);
						target = target.resolve(config.getName());
						Files.deleteIfExists(target);
						Files.copy(config.toPath(), target);						
						// The value points at the working copy, so later merges write there and
						// leave the original untouched until copyFiles moves the copy back.
						result.put(dir.getName() + "/" + config.getName().toLowerCase(), target.toString());
						// Backs up the original, not the copy, keyed by the original's path so
						// rollback can find it.
						takeBackup("config", config);
						getLogger().info("Loaded " + config.getName() + " from :" + target);
					}
					else
					{
						result.put(dir.getName() + "/" + config.getName().toLowerCase(), config.getPath());
					}
				}
			}
			catch (IOException ex)
			{
				// The first I/O failure aborts the loop; files already copied and backed up stay
				// in the working directory.
				getLogger().log(Level.WARNING, "Error while reading configuration files: " + ex.getMessage());
				throw new MergeException("Error while reading configuration files: " + ex.getMessage());
			}
		}
		//Return - <"dirName/file.ext". Path in working directory to use if takeBakup = true; original file path otherwise.>
		return result;
	}
	
	/**
	 * Search for config files at the given location
	 * 
	 * @param dir - the directory to be searched
	 * @param lookProperties - if true, then property files will also be included; if false, only profile, pbl and pbd will be included
	 * @return - the list of files that are to be considered for merging
	 */
	protected File[] searchConfig(File dir, boolean lookProperties)
	{
		// listFiles is not recursive; the filter keeps only regular files whose extension matches
		// case-insensitively, so subdirectories are skipped.
		File[] children = dir.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File pathname)
			{
				boolean retValue = false;
				if (pathname.isFile())
				{
					String ext = UpgradeUtil.getFileExtension(pathname.getName());
					if ("profile".equalsIgnoreCase(ext) 
							|| "pbl".equalsIgnoreCase(ext) 
							|| "pbd".equalsIgnoreCase(ext)
							|| (lookProperties && "properties".equalsIgnoreCase(ext)))
					{
						retValue = true;
					}
				}
				return retValue;
			}
		});
		return children;
	}
	
	protected File[] searchProfiles(File dir, boolean lookProperties)
	{
		// Same filter as searchConfig but limited to .profile files, plus .properties when
		// lookProperties is true.
		File[] children = dir.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File pathname)
			{
				boolean retValue = false;
				if (pathname.isFile())
				{
					String ext = UpgradeUtil.getFileExtension(pathname.getName());
					if ("profile".equalsIgnoreCase(ext) 
							|| (lookProperties && "properties".equalsIgnoreCase(ext)))
					{
						retValue = true;
					}
				}
				return retValue;
			}
		});
		return children;
	}

	/**
	 * searchPBDs :: Method for searching the pbd and pbl files in extension directory
	 * 
	 * @param dir 
	 * @return
	 */
	protected File[] searchPBDs(File dir)
	{
		// Accepts only .pbl and .pbd files; the result is null if dir is not a readable directory,
		// as listFiles returns.
		File[] children = dir.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File pathname)
			{
				boolean retValue = false;
				if (pathname.isFile())
				{
					String ext = UpgradeUtil.getFileExtension(pathname.getName());
					if ("pbl".equalsIgnoreCase(ext) || "pbd".equalsIgnoreCase(ext))
					{
						retValue = true;
					}
				}
				return retValue;
			}
		});
		return children;
	}

	/**
	 * Overwrites or merges every update file that also exists in the existing files.
	 * @return the number of files that were merged with property differences
	 */
	protected int mergeInMemory(IRulesEngine engine, Map<String, String> updateFiles, Map<String, String> existingFiles, Map<String, String> trulyUpdated)
			throws MergeException
	{
		// Only keys present in both maps are handled, so both maps must use the same key form.
		// Overwritten files are not counted; the count covers merges that changed at least one
		// property. Any exception ends the loop with a MergeException and leaves later files
		// unprocessed.
		int mergeFileCount = 0;
		for (String updateFile : updateFiles.keySet())
		{
			if (existingFiles.containsKey(updateFile))
			{
				String ext = UpgradeUtil.getFileExtension(updateFile);
				try
				{
					if (shouldOverwrite(updateFile, ext, engine))
					{
						// The overwrite writes the update's content straight onto the
						// existing-side path, not onto a working copy.
						BufferedReader overWriteReader = new BufferedReader(new FileReader(updateFiles.get(updateFile)));
						IMergeable ovreWrittenConfig = readConfig(overWriteReader, ext);
						write(ovreWrittenConfig, existingFiles.get(updateFile));
						overWriteReader.close();
						
						getLogger().info("Overwritten " + updateFile + " successfully.");
					}
					else if (shouldMerge(updateFile, ext, engine))
					{
						getLogger().log(Level.ALL, "Attempting to merge " + existingFiles.get(updateFile) + " with " + updateFiles.get(updateFile));

						// Both sides are read as Profile whatever the extension; the existing file
						// is the customer profile that merge is called on, the update is its
						// argument.
						Profile profile = mergeProfileNoWrite(existingFiles.get(updateFile), updateFiles.get(updateFile), engine);
						profile.getProfileDiffObject().setFileKey(updateFile);
						if (!profile.getProfileDiffObject().getProfileMergeDiff().propertiesMerged.isEmpty())
						{
							// The merged result is written over the update-side path, and
							// trulyUpdated records that path so copyFiles can later move it onto
							// the original.
							trulyUpdated.put(updateFile, updateFiles.get(updateFile));
							getMergeDiff().mergedFiles.add(profile.getProfileDiffObject().getProfileMergeDiff());
							write(profile, updateFiles.get(updateFile));
							getLogger().log(Level.ALL, "Merged file written in working directory at " + updateFiles.get(updateFile));
							mergeFileCount++;
						}
						else
						{
							getLogger().log(Level.ALL, "No property differences found");
						}
						// Runs after every merge, changed or not, once the diff has been recorded.
						profile.clear();
					}
				}
				catch (IOException e)
				{
					getLogger().log(Level.WARNING, "Could not merge: " + updateFile);
					// The added newline puts the cause on its own line after "because".
					String msg = MessageFormat.format("Failed to merge {0} because {1}.", updateFile, "\n" + e.getMessage());
					throw new MergeException(msg);
				}
				catch (Exception ex)
				{
					getLogger().log(Level.WARNING, "Could not merge: " + updateFile);
					String msg = MessageFormat.format("Failed to merge {0} because {1}.", updateFile, "\n" + ex.getMessage());
					throw new MergeException(msg);
				}
			}
		}		
		return mergeFileCount;
	}

	protected void copyFiles(Map<String, String> originalFiles, Map<String, String> trulyUpdated) throws IOException
	{
		// Iterates trulyUpdated so only files that actually changed are moved; keys missing from
		// originalFiles are skipped.
		for (String file : trulyUpdated.keySet())
		{
			if (originalFiles.containsKey(file))
			{
				File toCopy = new File(trulyUpdated.get(file));
				File targetFile = new File(originalFiles.get(file));
				// A move, not a copy: the merged file leaves its source path, and REPLACE_EXISTING
				// lets it replace the original.
				Files.move(toCopy.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				// Registered only after the move succeeds, so rollback touches only files that
				// were replaced.
				addRollbackArtifact(targetFile);				
				getLogger().info("Copied file: "+ toCopy.getName() +  " , to path: " + targetFile);
			}
		}
	}

	protected void write(IMergeable<?> config, String destination) throws IOException
	{
		try
		{
			// FileWriter truncates an existing destination, so the old content is gone as soon as
			// this opens, even if config.write later fails.
			FileWriter writer = new FileWriter(destination);
			BufferedWriter bufferedWriter = new BufferedWriter(writer);

			try
			{
				config.write(bufferedWriter);
			}
			finally
			{
				// Closing the buffered writer flushes it and closes the underlying writer; the
				// second close then has no further effect.
				bufferedWriter.close();
				writer.close();
			}
		}
		catch (IOException e)
		{
			throw e;
		}
	}
	
	/**
	 * mergeProfileNoWrite: Merged property file would be returned to calling function. Which will do this responsibility
	 * 
	 * @param oldInstallPath
	 * @param fUpdateFilePath
	 * @param engine
	 * @return
	 * @throws IOException
	 */
	protected Profile mergeProfileNoWrite(String oldInstallPath, String fUpdateFilePath, IRulesEngine engine) throws IOException
	{
		// Both readers close in reverse order after the merge returns; a read failure on either
		// file propagates as IOException.
		try (BufferedReader rightReader = new BufferedReader(new FileReader(fUpdateFilePath));
				BufferedReader leftReader = new BufferedReader(new FileReader(oldInstallPath)))
		{
			Profile updateConfig = Profile.read(rightReader);
			Profile customerConfig = Profile.read(leftReader);
			// The returned Profile is handed back unwritten; the caller decides where it goes.
			return customerConfig.merge(updateConfig, engine);
		}
	}

	protected ProfileV2 mergeProfileV3(String oldInstallPath, String newInstallPath, IRulesEngine engine) throws IOException
	{
		try (BufferedReader newFileReader = new BufferedReader(new FileReader(newInstallPath));
				BufferedReader oldFileReader = new BufferedReader(new FileReader(oldInstallPath)))
		{
			// Reference file
			ProfileV2 newFile = ProfileV2.read(newFileReader, true);

			// Customer file to be updated
			ProfileV2 oldFile = ProfileV2.read(oldFileReader, false);

			// Direction is the opposite of mergeProfileNoWrite: the update's ProfileV2, read with
			// the flag true, merges the customer file into itself.
			return newFile.merge(oldFile, engine);
		}
		catch (IOException ex)
		{
			throw ex;
		}
	}
	
	/**
	 * Reads the update first, then the existing file, merges them and writes the result straight
	 * over the existing file, with no backup or working copy.
	 */
	@Deprecated
	public void mergePbd(String customerFilePath, String updateFilePath, IRulesEngine engine) throws IOException
	{
		PBD mergedConfig = null;
		BufferedReader rightReader = new BufferedReader(new FileReader(updateFilePath));
		PBD updateConfig = PBD.read(rightReader);
		rightReader.close();
		BufferedReader leftReader = new BufferedReader(new FileReader(customerFilePath));
		PBD customerConfig = PBD.read(leftReader);
		leftReader.close();

		mergedConfig = customerConfig.merge(updateConfig, engine);
		write(mergedConfig, customerFilePath);
	}
	

	/** </br>
	 * mergePbl method is used to merge two pbl files
	 * @param customerFilePath
	 * @param updateFilePath
	 * @param engine
	 * @throws IOException
	 */
	@Deprecated
	private void mergePbl(String customerFilePath, String updateFilePath, IRulesEngine engine) throws IOException
	{
		// Same flow as mergePbd for PBL files, rewriting the existing file in place.
		PBL mergedConfig = null;
		BufferedReader rightReader = new BufferedReader(new FileReader(updateFilePath));
		PBL updateConfig = PBL.read(rightReader);
		rightReader.close();
		BufferedReader leftReader = new BufferedReader(new FileReader(customerFilePath));
		PBL customerConfig = PBL.read(leftReader);
		leftReader.close();

		mergedConfig = customerConfig.merge(updateConfig, engine);
		write(mergedConfig, customerFilePath);
	}

	protected ConfigDiff initializeMergeDiff(String fromRelease, String toRelease)
	{
		// Replaces any earlier diff, so diffs recorded before this call are dropped; mergedFiles
		// must exist before mergeInMemory adds to it.
		fMergeDiff = new ConfigDiff();
		fMergeDiff.id = UUID.randomUUID();
		fMergeDiff.timeStamp = System.currentTimeMillis();
		fMergeDiff.fromRelease = fromRelease;
		fMergeDiff.toRelease = toRelease;
		fMergeDiff.mergedFiles = new LinkedList<>();
		return fMergeDiff;
	}

	protected ConfigDiff getMergeDiff()
	{
		return fMergeDiff;
	}

	/**
	 * resolveWorkingDirectory
	 * sets up ".acc" folder to serve as a working directory
	 * @param baseDir - the base directory where .acc needs to be placed; if empty, the dir from where the application is running
	 */
	protected void resolveWorkingDirectory(String baseDir) throws IOException
	{
		// setTargetRelease must run first, since the final getWorkingDirectory call reads the
		// target release. An empty baseDir uses the current directory itself, with no .acc folder.
		if (baseDir.isEmpty())
		{
			fWorkingDirectory = new File(System.getProperty("user.dir")).toPath();
		}
		else
		{
			File outputDir = new File(baseDir);
			fWorkingDirectory = outputDir.toPath().resolve(".acc");
			if (!Files.exists(fWorkingDirectory))
			{
				// createDirectory needs baseDir to exist already; it creates only the .acc level.
				Files.createDirectory(fWorkingDirectory);
			}
		}
		// createDirectories builds the release subfolder and does nothing if it already exists.
		Files.createDirectories(getWorkingDirectory()); // the release folder the merges walk
	}

	protected Path getWorkingDirectory()
	{
		// Requires a non-null target release, since isEmpty is called on it; e.g. base "/opt/.acc"
		// with target "rel2" gives "/opt/.acc/rel2", an empty target gives "/opt/.acc".
		if (getTargetRelease().isEmpty())
		{
			return fWorkingDirectory;
		}
		else
		{
			return fWorkingDirectory.resolve(getTargetRelease());
		}
	}

	/**
	 * getLogLocation
	 * @return the "mergedoutput" folder under the given working directory, created if missing
	 */
	protected Path getLogLocation(Path workingDirectory) throws IOException
	{
		// createDirectory fails if workingDirectory is missing, and also if a plain file named
		// mergedoutput exists, because the first branch accepts only a directory.
		if (Files.exists(workingDirectory.resolve("mergedoutput")) && Files.isDirectory(workingDirectory.resolve("mergedoutput")))
		{
			return workingDirectory.resolve("mergedoutput");
		}
		else
		{
			return Files.createDirectory(workingDirectory.resolve("mergedoutput"));
		}
	}

	/**
	 * @param folderToPatch : folder in the working directory where the backup is placed
	 * @param fileToBackup : the existing file to be copied
	 * 
	 * @return : this method will be used to take backup before making any changes to a file.</br>
	 *         this would enable a rollback operation on files that have been changed
	 * 
	 * @throws IOException - in case something goes wrong during file operations
	 */
	protected File takeBackup(String folderToPatch, File fileToBackup) throws IOException
	{
		// The backup lands at <working directory>/<folderToPatch>/<name>.bkp; that folder must
		// already exist, which getConfigFiles ensures by creating it before calling this.
		File bkpFile = new File(getWorkingDirectory().resolve(folderToPatch).resolve(fileToBackup.getName()) + ".bkp");
		// Deleted first because Files.copy does not overwrite; a later backup of the same path
		// also replaces the map entry.
		Files.deleteIfExists(bkpFile.toPath());
		Files.copy(fileToBackup.toPath(), bkpFile.toPath());
		if (fBackedUpArtifacts == null)
		{
			fBackedUpArtifacts = new HashMap<String, File>();
		}
		fBackedUpArtifacts.put(fileToBackup.toString(), bkpFile);
		
		return bkpFile;
	}
	
	protected void rollback()
	{
		getLogger().warning("Merge was unsuccessful.Rollback requested.");
		// Returns early when either record is null; otherwise each artifact with a matching backup
		// key gets its backup moved back over it.
		if (fRollbackArtifacts == null)
		{
			getLogger().warning("No artifacts found for rollback");
			return;
		}
		if (fBackedUpArtifacts == null)
		{
			getLogger().warning("Back up artifacts not found");
			return;
		}
		
		// Artifacts without a backup entry are skipped silently, and a failed move is logged
		// without stopping the rest.
		for (File artifact : fRollbackArtifacts)
		{
			if (fBackedUpArtifacts.containsKey(artifact.toString()))
			{
				File originalFile = fBackedUpArtifacts.get(artifact.toString());
				try
				{
					// copying the backed up artifact over the target artifact.
					Files.move(originalFile.toPath(), artifact.toPath(), StandardCopyOption.REPLACE_EXISTING);
					// The .bkp file was moved, so after a successful restore it no longer exists
					// in the working directory.
					getLogger().warning("Reverted merge operation on file " + artifact);
				}
				catch (IOException e)
				{
					getLogger().warning("Error during rollback :" + e);
				}
			}
		}
	}
	
	protected void addRollbackArtifact(File artifact)
	{
		if(fRollbackArtifacts == null)
		{
			fRollbackArtifacts = new ArrayList<File>();
		}
		// Duplicates are kept, so rollback would process the same path twice.
		fRollbackArtifacts.add(artifact);
	}
	
	protected List<File> getRollbackArtifacts()
	{
		// Null if nothing was registered.
		return fRollbackArtifacts;
	}
	
	/**
	 * cleanup
	 * removes any intermediate files created in the course of merge </br>
	 * the <O>mergedoutput</O> folder remains intact
	 */
	protected void cleanup()
	{
		try
		{
			// Held as a final local so the visitor can tell the root from other directories; the
			// walk starts at the release folder, not at .acc.
			final Path wd = getWorkingDirectory();
			Files.walkFileTree(getWorkingDirectory(), new SimpleFileVisitor<Path>()
			{
					@Override
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
					{
						// Any file whose full path contains "mergedoutput" is kept, including
						// files in its subfolders.
						if(!file.toString().contains("mergedoutput"))
						{
							 Files.delete(file);
						}
						return FileVisitResult.CONTINUE;
					}
					
					@Override 
					public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException
					{
						// Directories are deleted after their contents, except any named
						// mergedoutput and the root itself; compareTo returns 0 only for the same
						// path.
						if(!("mergedoutput".equals(dir.toFile().getName()) || wd.compareTo(dir) == 0))
						{
							 Files.delete(dir);
						}
					      return FileVisitResult.CONTINUE;
					   }
			});
		}
		catch (IOException e)
		{
			// An I/O error ends the walk, so entries not yet visited remain.
			getLogger().severe("Error during cleanup. Error- " + e);
		}
	}
}
