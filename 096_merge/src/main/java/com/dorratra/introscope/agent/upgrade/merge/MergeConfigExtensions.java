package com.dorratra.introscope.agent.upgrade.merge;

import com.dorratra.introscope.agent.upgrade.merge.diff.model.MergedFileDiff;
import com.dorratra.introscope.agent.upgrade.merge.exceptions.MergeException;
import com.dorratra.introscope.agent.upgrade.merge.exceptions.NoMergeCandidatesException;
import com.dorratra.introscope.agent.upgrade.merge.pbd.MergePBDs;
import com.dorratra.introscope.agent.upgrade.merge.pbd.Undo;
import com.dorratra.introscope.agent.upgrade.merge.profile.Profile;
import com.dorratra.introscope.agent.upgrade.merge.profile.ProfileV2;
import com.dorratra.introscope.agent.upgrade.merge.util.KMergeConstants;
import com.dorratra.introscope.agent.upgrade.merge.util.UpgradeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;

/**
 * Merges customer settings from an existing install into the files of a new install. Merged files
 * are written in the working directory first and only then moved into place. Every file moved into
 * place is registered with addRollbackArtifact so that rollback() can undo it.
 */
public class MergeConfigExtensions extends AMergeBase
{

    /**
     * Creates this for a logger with a fixed name.
     */
    public MergeConfigExtensions()
    {
        super(MergeConfigExtensions.class.getName());
    }


    /**
     * Get folder name extracted from file name of gz file if it is gz file. Folder name looks like consul_plugin-10.11.0.0, Root_pds-10.11.0.0 from tar file consul_plugin-10.11.0.0-065.tar.gz or Root_pds-10.11.0.0-b037.tar.gz
     * @param dirname : Path of directory to fetch folder name
     * @return empty text in case of not a gz file or folder name
     */
    private String getArchiveFolderName(Path dirname) {
        String fileName = dirname.getFileName().toString();

        // This is a substring test, so "x.tar.gz.bkp" also passes. Callers treat the empty return
        // as "skip this file".
        if (!fileName.contains("tar.gz") ){
            getLogger().log(Level.WARNING, dirname.getFileName()+" is not tar archive");
            return "";
        }
        return getExtensionFolderName(fileName);
    }

    /**
     * Cuts the name at the second '-' counted from the end.
     * @return the leading part, or empty text if the name has fewer than two '-'
     */
    private String getExtensionFolderName(String fileName){
        int count = 0, i = fileName.length()-1;

        while (i >= 0) {
            if ('-' == fileName.charAt(i))
                count++;
            // The count is checked after the increment, so the cut falls at the index of the
            // second '-' itself and that '-' is excluded.
            if (count == 2)
                return fileName.subSequence(0,i).toString();
            i--;
        }
        return "";
    }
    /**
     * Main entry point for performing the merge of Customer custom config and new installer default config files. The method will also invoke the rules engine
     *
     * @param oldConfigDir as existing installation core/config directory path
     * @param newConfigDir as new installer core/config directory path
     * @param engine       as the rules engine
     */
    public String mergeConfig(String oldConfigDir, String newConfigDir, IRulesEngine engine) throws MergeException
    {
        StringBuilder response = new StringBuilder();

        getLogger().info("Reading configurations from " + newConfigDir);
        // Both maps are read from newConfigDir with different flags. Only updateFiles is checked
        // for emptiness below.
        Map<String, String> originalFiles = getConfigFiles(newConfigDir, false);
        Map<String, String> updateFiles = getConfigFiles(newConfigDir, true);

        getLogger().info("Reading configurations from existing install" + oldConfigDir);
        Map<String, String> customerFiles = getConfigFiles(oldConfigDir, false);

        if (updateFiles.isEmpty()  ){
            getLogger().warning("No files found for merge. Path:" + newConfigDir);
            throw new NoMergeCandidatesException("No files found for merge. Path:" + newConfigDir);
        }else if  (customerFiles.isEmpty()) {
            getLogger().warning("No files found for merge. Path:" + oldConfigDir);
            throw new NoMergeCandidatesException("No files found for merge. Path:" + oldConfigDir);
        }

        //Intializing new map for customerFiles and updating it after deletion complete
        Map<String,String> customerFilesAfterDelete = new HashMap<>();
        // Deletions go to a copy because removing keys from customerFiles while iterating its
        // keySet would break the iteration.
        customerFilesAfterDelete.putAll(customerFiles);

        // For Profile, PBLs and PBDs, look for deletion change
        for(String customerFile : customerFiles.keySet()){

            String ext = UpgradeUtil.getFileExtension(customerFile);

            // && binds tighter than ||, so isDelete is asked only for the type that matches the
            // extension, and at most one type per file.
            if(("profile").equalsIgnoreCase(ext) && engine.isDelete(IRulesEngine.MergeableType.PROFILE, customerFile)
                    || "pbl".equalsIgnoreCase(ext) && engine.isDelete(IRulesEngine.MergeableType.PBL, customerFile)
                    || "pbd".equalsIgnoreCase(ext) && engine.isDelete(IRulesEngine.MergeableType.PBD, customerFile)){

                File custFile = new File(customerFiles.get(customerFile));
                custFile.delete(); // not queued for rollback
                customerFilesAfterDelete.remove(customerFile);

                getLogger().info("Deleted " + customerFile  +  " successfully.");
            }
        }

        // Dropping deleted entries here keeps them out of mergeInMemory. Only keys present in both
        // maps are merged.
        customerFiles = customerFilesAfterDelete;

        Map<String, String> trulyUpdated = new HashMap<>();
        mergeInMemory(engine, updateFiles, customerFiles, trulyUpdated);
        response.append("Merged ");
        for (String s : trulyUpdated.keySet())
        {
            response.append(s).append(" ");
        }
        // If nothing merged, the text reads "Merged in working directory".
        response.append("in working directory").append("\n");

        try{
            copyFiles(originalFiles, trulyUpdated);
            response.append("Files written to /core/config.").append("\n");
        }
        catch(IOException e){
            getLogger().log(Level.WARNING, "Exception while copying files:" + trulyUpdated.keySet());

            // roll back
            rollback();

            String msg = MessageFormat.format("Failed to merge {0} because {1}.", trulyUpdated.keySet(), "\n" + e.getMessage());
            throw new MergeException(msg);
        }

        // customerFiles and customerFilesAfterDelete are now the same map, so both lines clear the
        // same object.
        customerFiles.clear();
        updateFiles.clear();
        originalFiles.clear();
        customerFilesAfterDelete.clear();

        return response.toString();
    }

    /**
     * Main entry point for performing the merge of custom extensions and new installer default extensions config files i.e bundle.properties. The method will also invoke the rules engine
     *
     * @param oldExtensionsDir as old extensions directory path
     * @param newExtensionsDir as new extensions directory path
     * @param engine           as the rules engine
     */
    public String mergeExtensions(String oldExtensionsDir, String newExtensionsDir, IRulesEngine engine) throws MergeException {
        StringBuilder response = new StringBuilder();

        getLogger().info("Reading configurations from " + newExtensionsDir);
        // Reading the new install first copies its bundle.properties into the working directory
        // and takes the backups that the later patch step and rollback rely on.
        Map<String, String> newInstallationFiles = getConfigFilesFromNewInstall(newExtensionsDir);

        if (newInstallationFiles.isEmpty()) {
            getLogger().warning("No files found for merge. Path:" + newExtensionsDir);
            throw new NoMergeCandidatesException("No files found for merge. Path:" + newExtensionsDir);
        }

        getLogger().info("Reading configurations from " + oldExtensionsDir);
        Map<String, String> existingInstallationFiles = getConfigFilesFromExistingInstall(oldExtensionsDir);
        if (existingInstallationFiles.isEmpty()) {
            getLogger().warning("No files found for merge. Path:" + oldExtensionsDir);
            throw new NoMergeCandidatesException("No files found for merge. Path:" + oldExtensionsDir);
        }

        Map<String, String> trulyUpdated = new HashMap<>();
        getLogger().info("Initiating extensions merge..");
        int mergeFileCount = mergeInMemory(engine, newInstallationFiles, existingInstallationFiles, trulyUpdated);
        response.append("Merged ").append(mergeFileCount).append(" extensions profile in working directory").append("\n");
        getLogger().info(response.toString());

        try {
            // The tar backups must be patched in the working directory before
            // copyFilesToOriginalInstallation moves the resulting .gz files into deploy.
            patchConfFilesInWD(trulyUpdated);
            copyFilesToOriginalInstallation(newExtensionsDir);
            response.append("Files written to ").append(newExtensionsDir).append("\n");

        } catch (IOException e) {
            getLogger().warning("Error while patching tar or copying updated profiles. Error-" + e.getMessage());
            // roll back
            rollback();

            String msg = MessageFormat.format("Error while patching tar or copying updated profiles. Error-{0}", "\n" + e.getMessage());
            throw new MergeException(msg);
        }

        return response.toString();
    }

    /**
     * Main method for performing merge of core config PBDs and new installer PBDs files.
     */
    public String mergePBDInCoreConfig(String oldInstallPath, String newInstallPath) {
        // mergePBDs does not propagate an IOException; it calls Undo.revert() and this method
        // still returns the success text.
        mergePBDs(oldInstallPath,newInstallPath);
        return "PBDs in core config directory are merged";
    }

    /**
     * Main entry point for merge PBD
     * @param oldInstallPath as path of existing installation core config pbd path
     * @param newInstallPath as core config pbd path of new installation
     */
    private void mergePBDs(String oldInstallPath,String newInstallPath){
        try {

            MergePBDs mergePBDs = new MergePBDs(oldInstallPath, newInstallPath);
            mergePBDs.merge();
        } catch (IOException e) {
            // The exception is swallowed after the revert, so callers cannot tell a reverted merge
            // from a successful one.
            Undo.revert();
        }
    }
    /**
     * Main entry point for merge PBD
     * @param oldExtensionsDir as path of old extensions directory
     * @param newExtensionsDir as path of new extensions directory
     */
    public String mergeExtensionsPBD(String oldExtensionsDir, String newExtensionsDir, IRulesEngine engine) throws MergeException {
        StringBuilder response = new StringBuilder();

        getLogger().info("Reading configurations from " + newExtensionsDir);
        Map<String, String> newInstallationFiles = getPBDFilesFromNewInstall(newExtensionsDir);

        if (newInstallationFiles.isEmpty()) {
            getLogger().warning("No files found for merge. Path:" + newExtensionsDir);
            throw new NoMergeCandidatesException("No files found for merge. Path:" + newExtensionsDir);
        }

        getLogger().info("Reading configurations from " + oldExtensionsDir);
        Map<String, String> existingInstallationFiles = getPBDFromExistingInstall(oldExtensionsDir);
        if (existingInstallationFiles.isEmpty()) {
            getLogger().warning("No files found for merge. Path:" + oldExtensionsDir);
            throw new NoMergeCandidatesException("No files found for merge. Path:" + oldExtensionsDir);
        }
        // Only extensions found in both installs are merged. New-only extensions are left as
        // shipped.
        for (String updateFile : newInstallationFiles.keySet()) {
            if (existingInstallationFiles.containsKey(updateFile)) {
                mergePBDs(existingInstallationFiles.get(updateFile),newInstallationFiles.get(updateFile));
            }
        }

        try {
            // Every extension found in the new install is patched, not just the ones merged above.
            patchPBDFilesInWD(newInstallationFiles);
            copyFilesToOriginalInstallation(newExtensionsDir);
            response.append("Files written to ").append(newExtensionsDir).append("\n");

        } catch (IOException e) {
            getLogger().warning("Error while patching tar or copying updated profiles. Error-" + e.getMessage());
            // roll back
            rollback();

            String msg = MessageFormat.format("Error while patching tar or copying updated profiles. Error-{0}", "\n" + e.getMessage());
            throw new MergeException(msg);
        }

        return  response.toString();
    }

    /**
     * return statement of update merge json diff file creation
     *
     * @return message
     */
    public String createDiffReport() {
        // This method never throws. An I/O failure is reported only through the returned text.
        try {
            UpgradeUtil.WriteObjectToFileAsJson(getMergeDiff(), "merge-config.diff", getLogLocation(getWorkingDirectory()).toString());
            return "merge-config.diff created.";

        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Cannot create extensions-config.diff");
            return MessageFormat.format("Failed to create extensions-config.diff. Error - {0}", "\n" + e.getMessage());
        }
    }

    /**
     * Main worker method for performing the merge.
     *
     * @param engine        the rules engine
     * @param updateFiles   Map of relative path and definition actual files of within the working directory
     * @param existingFiles Map of relative path and files of the existing installation
     * @param trulyUpdated  Map of relative paths and absolute files paths that are merged and need to be copied
     * @return int merged file count
     */
    @Override
    protected int mergeInMemory(IRulesEngine engine, Map<String, String> updateFiles, Map<String, String> existingFiles, Map<String, String> trulyUpdated) throws MergeException {
        int mergeFileCount = 0;
        // Files present only in updateFiles are ignored. The first failure aborts the loop, and
        // files already written stay written.
        for (String updateFile : updateFiles.keySet())
        {
            if (existingFiles.containsKey(updateFile))
            {
                try
                {
                    getLogger().info("Checking property difference between " + existingFiles.get(updateFile) + " with " + updateFiles.get(updateFile));
                    IMergeable<?> profile;
                    MergedFileDiff mergeDiff;

                    // The flag selects the older Profile path or the ProfileV2 path. Each cast
                    // below relies on the method of the same branch returning that type.
                    if (KMergeConstants.kMergeDisabledProperties){
                        profile = mergeProfileNoWrite(existingFiles.get(updateFile), updateFiles.get(updateFile), engine);
                        Profile p1 = (Profile)profile;
                        p1.getProfileDiffObject().setFileKey(updateFile);
                        mergeDiff = p1.getProfileDiffObject().getProfileMergeDiff();
                    }
                    else {
                        profile = mergeProfileV3(existingFiles.get(updateFile), updateFiles.get(updateFile), engine);
                        ProfileV2 p1 = (ProfileV2)profile;
                        p1.getProfileDiffObject().setFileKey(updateFile);
                        mergeDiff = p1.getProfileDiffObject().getProfileMergeDiff();
                    }


                    // A file is written back and reported only when at least one property was
                    // merged. trulyUpdated then holds its working-directory path.
                    if (!mergeDiff.propertiesMerged.isEmpty() )
                    {
                        trulyUpdated.put(updateFile,updateFiles.get(updateFile));
                        getMergeDiff().mergedFiles.add(mergeDiff);
                        write(profile,updateFiles.get(updateFile));
                        getLogger().info("Merged at " + updateFiles.get(updateFile));
                        mergeFileCount++;
                    }
                    else
                    {
                        getLogger().log(Level.ALL, "No property differences found");
                    }

                }
                catch (IOException e)
                {
                    getLogger().log(Level.WARNING, "Could not merge: " + updateFile);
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

    /**
     * Move the patched tars to the deploy folder and the updated bundle.properties
     * profiles to the matching unzipped extension folders
     */
    private void copyFilesToOriginalInstallation(String newExtensionsDir) throws IOException {

        File extnsDir = new File(newExtensionsDir);
        // The extension folders are listed once, before the walk. The walk then moves files out of
        // the working directory while visiting them.
        File[] extnsCollection = extnsDir.listFiles();

        Files.walkFileTree(getWorkingDirectory(), new SimpleFileVisitor<Path>() {

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                //move the patched tar to deploy directory
                String fullPath = file.toString();
                // The .gz tars produced by updateInTar go to deploy under their own name and
                // replace any tar already there.
                if ("gz".equals(UpgradeUtil.getFileExtension(fullPath))) {
                    Path targetPath = extnsDir.toPath().resolve("deploy").resolve(file.getFileName());
                    Files.move(file, targetPath, StandardCopyOption.REPLACE_EXISTING);
                    addRollbackArtifact(targetPath.toFile());
                    getLogger().info("Copied file: " + file.getFileName() +" to :"+ targetPath);
                    // Returned from visitFile, SKIP_SUBTREE acts like CONTINUE, so the walk goes
                    // on with the next file.
                    return FileVisitResult.SKIP_SUBTREE;
                } else if (fullPath.endsWith(".properties")) {

                    //copy to unzipped extension folder
                    Path parentFolder = file.getParent().getFileName();
                    for (File extractedExtension : extnsCollection)
                    {
                        if (extractedExtension.getName().toString().contains(parentFolder.toString()) )
                        {
                            // The file always lands as bundle.properties, whatever its name in the
                            // working directory.
                            Path targetPath = extractedExtension.toPath().resolve("bundle.properties");
                            Files.move(file, targetPath, StandardCopyOption.REPLACE_EXISTING);
                            addRollbackArtifact(targetPath.toFile());
                            getLogger().info("Copied file: " + extractedExtension.getName() +" to :"+ targetPath);
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Update the bundle.properties profile incase of extension configurations
     * @param trulyUpdated Map of relative path and absolute file path of merged file
     */
    private void patchConfFilesInWD(Map<String,String> trulyUpdated) throws IOException {

        for (String fileKey : trulyUpdated.keySet()){
            //fileKey contains of extension name, loop to find target tar which contains extension name
            String targetFolderName = fileKey.substring(0,fileKey.indexOf("/"));
            String filePath = trulyUpdated.get(fileKey);
            patchFilesInWD(filePath,targetFolderName);
        }
    }

    /**
     * Update the ACC in Extensions
     * @param trulyUpdated map of merged extension PBDs
     */
    private void patchPBDFilesInWD(Map<String,String> trulyUpdated) throws IOException {

        for (String targetFolderName : trulyUpdated.keySet()){
            //key is the extension name, used to find the target tar which contains it
            String filePath = trulyUpdated.get(targetFolderName);
            // Here the key is already the extension folder name, and the value is its directives
            // directory.
            patchFilesInWD(filePath,targetFolderName);
        }
    }

    /**
     * Update the tar.gz bkp file from working directory with merged files
     * @param filePath merged file or directives directory path
     * @param targetFolderName extension name contained in the tar.gz file name
     */
    private void patchFilesInWD(String filePath,String targetFolderName) throws IOException {
        //Patch only the *.tar.gz.bkp files
        try {
            // Every .tar.gz.bkp in the working directory whose name contains targetFolderName is
            // patched, not only the first one.
            Files.walkFileTree(getWorkingDirectory(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    //check if its a backup file if it is then update
                    String fullPath = file.toString();
                    if (fullPath.endsWith(".tar.gz.bkp") && file.getFileName().toString().contains(targetFolderName)) {
                        try {
                            if (!file.toFile().exists()) {
                                // visitFile may throw only IOException, so the MergeException
                                // raised here is wrapped in a RuntimeException. That exception
                                // escapes the walk and is not caught by the IOException handler
                                // below.
                                throw new MergeException(KMergeConstants.kNewline + "ERROR: The archive \"" + file.toFile() + "\" given as input doesn't exist." +
                                        "Please check the input.");
                            }
                            File directiveFile = new File(filePath);
                            if (!directiveFile.exists()) {
                                throw new MergeException(KMergeConstants.kNewline + "ERROR: The file \"" + directiveFile + "\" given as input doesn't exist." +
                                        "Please check the input.");
                            }
                            Map<String, File> fileEntries = new HashMap<>();
                            if (directiveFile.isDirectory()) {
                                //populate fileEntries with profiles inside this folder
                                File[] files = directiveFile.listFiles();
                                for (File fileEntry : files) {
                                    if (!fileEntry.getName().endsWith(".bkp")) {
                                        // Directory contents replace tar entries named
                                        // "directives/<name>". Backup copies ending in .bkp are
                                        // left out.
                                        String fileName = "directives/" + fileEntry.getName();
                                        fileEntries.put(fileName, fileEntry);
                                    }
                                }
                            } else {
                                //only a single file
                                String fileName = directiveFile.getName();
                                fileEntries.put(fileName, directiveFile);
                            }
                            //now patch only those files in the backup file
                            updateInTar(fileEntries, file.toFile());

                            return FileVisitResult.SKIP_SUBTREE;

                        } catch (MergeException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        }catch (IOException e){
            // I/O errors from the walk are printed and not rethrown.
            e.printStackTrace();
        }
    }

    /**
     * Fetch extensions bundle.properties under new version install
     *
     * @param newDir as the new extensions directory
     * @return Map of relative path of profile and absolute path of profile file
     */
    private Map<String, String> getConfigFilesFromNewInstall(String newDir) throws MergeException {

        Map<String, String> result = new HashMap<>();
        File extnsDir = new File(newDir);

        // Unzipped extension folders are read first. A tar in deploy is used only when no unzipped
        // folder already gave the same key.
        getConfigFromExtensions(extnsDir, result, true);

        File deployDir = new File(newDir + "/deploy");

        if (deployDir.isDirectory())
        {
            File[] extensionsCollection = deployDir.listFiles();

            for (File file : extensionsCollection)
            {
                String folderName = getArchiveFolderName(file.toPath());
                if ( "".equals(folderName) || result.containsKey(folderName+"/bundle.properties") ){
                    continue;
                }
                //fetching tar of extensions which is in the deploy folder
                String[] fileDetails = getConfigFileFromTar(file.toString());
                // Index 0 stays null when the tar has no root-level bundle.properties. Such tars
                // add nothing.
                if ( fileDetails[0] != null){
                    result.put(fileDetails[0],fileDetails[1]);
                    getLogger().info("Loaded " + fileDetails[0] +" from :"+ fileDetails[1]);
                }
            }

        }
        return result;
    }

    /**
     * Fetch ACCs PBD in new version install
     * @param newDir as path of new version extensions directory
     * @return Map of extension name and path of its directives directory
     */
    private Map<String,String> getPBDFilesFromNewInstall(String newDir) throws MergeException {

        Map<String,String> result = new HashMap<>();
        File extnsDir = new File(newDir);

        getPBDFromExtensions(extnsDir,result,true);

        File deployDir = new File(newDir + "/deploy");

        if (deployDir.isDirectory())
        {
            File[] extensionsCollection = deployDir.listFiles();

            for (File file : extensionsCollection)
            {
                String folderName = getArchiveFolderName(file.toPath());
                // The key is the bare folder name here, matching what getPBDFromExtensions stores.
                if ( "".equals(folderName) || result.containsKey(folderName) ){
                    continue;
                }
                getPBDFileFromTar(result, file.toString());
            }

        }
        return result;
    }

    /**
     * Fetch extensions bundle.properties under old version install
     *
     * @param oldDir as the old extensions directory
     * @return Map of relative path of profile and absolute path of profile file
     */
    private Map<String, String> getConfigFilesFromExistingInstall(String oldDir) throws MergeException {
        Map<String, String> result = new HashMap<>();
        File extnsDir = new File(oldDir);
        if(!extnsDir.isDirectory()){
            throw new MergeException("Not a directory of extensions-"+oldDir);
        }
        getConfigFromExtensions(extnsDir, result, false);

        return result;
    }

    /**
     * Fetch ACCs PBD under old version install
     *
     * @param oldDir as the old extensions directory
     * @return Map of extension name and path of its directives directory
     */
    private Map<String, String> getPBDFromExistingInstall(String oldDir) throws MergeException {
        Map<String, String> result = new HashMap<>();
        File extnsDir = new File(oldDir);
        if(!extnsDir.isDirectory()){
            throw new MergeException("Not a directory of extensions-"+oldDir);
        }
        getPBDFromExtensions(extnsDir, result, false);

        return result;
    }

    /**
     * Fetch ACCs PBD from extensions directory
     * @param extnsDir path of extensions directory
     * @param result Map of extension name and path of its directives directory
     * @param copyToWorkingDirectory create the directives target path if true otherwise use the existing directives path
     */
    private void getPBDFromExtensions(File extnsDir, Map<String, String> result, boolean copyToWorkingDirectory) throws MergeException {

        File[] extensionsCollection = extnsDir.listFiles();
        assert extensionsCollection != null;

        try {
            for (File file : extensionsCollection)
            {
                if (file.isDirectory())
                {
                    // Extensions without a directives folder are skipped.
                    File directivesFile = new File(file.getPath() + "/directives");
                    if (!directivesFile.exists() || !directivesFile.isDirectory())
                    {
                        continue;
                    }
                    File[] fileDetails = searchPBDs(directivesFile);
                    for (File config : fileDetails)
                    {
                        // The name and the put are the same for every PBD found. The loop only
                        // ensures an entry exists when at least one PBD is present.
                        String folderName = getExtensionFolderName(file.getName());
                        if ("".equals(folderName) ){
                            continue;
                        }
                        if (copyToWorkingDirectory){
                            // This resolves to the same path as directivesFile, so it names the
                            // existing directives folder rather than a working-directory copy.
                            Path directivesTarget = extnsDir.toPath().resolve(file.getName()).resolve("directives");

                            //create just target paths
                            Files.createDirectories(directivesTarget);

                            result.put(folderName, directivesTarget.toString());
                        }else {
                            result.put(folderName, directivesFile.getPath());
                            getLogger().info("Loaded " + config.getName() +" from :"+ directivesFile.getPath());
                        }
                    }
                }
            }
        }
        catch (Exception e){
            // Any exception, including an unexpected null, is reported as this one MergeException
            // without the cause.
            throw new MergeException("Unable to fetch config from extensions.");
        }
    }
    /**
     * Fetch extensions profiles under unzipped extensions directory
     *
     * @param extnsDir            path of extensions directory
     * @param result              Map of relative path of profile and absolute path of profile file
     * @param copyToWorkingDirectory copy to working directory it true otherwise leave it same
     */
    private void getConfigFromExtensions(File extnsDir, Map<String, String> result, boolean copyToWorkingDirectory) throws MergeException {

        File[] extensionsCollection = extnsDir.listFiles();
        assert extensionsCollection != null;
        try {
            for (File file : extensionsCollection)
            {
                if (file.isDirectory())
                {
                    File[] fileDetails = searchProfiles(file, true);

                    for (File config : fileDetails)
                    {
                        String folderName = getExtensionFolderName(file.getName());
                        if ("".equals(folderName) ){
                            continue;
                        }
                        if (copyToWorkingDirectory){
                            // copy to wd
                            Path target = getWorkingDirectory().resolve(folderName);
                            Files.createDirectories(target);
                            target = target.resolve(config.getName());

                            // Files.copy without REPLACE_EXISTING fails on an existing target, so
                            // the old copy is removed first.
                            Files.deleteIfExists(target);
                            Files.copy(config.toPath(), target);
                            //add to result
                            result.put(folderName + "/" + config.getName(), target.toString());
                            //take backup to check for merge success or rollback
                            takeBackup(folderName, config);

                            getLogger().info("Loaded " + config.getName() +" from :"+ target);
                        }else {
                            result.put(folderName + "/" + config.getName(), config.getPath());
                            getLogger().info("Loaded " + config.getName() +" from :"+ config.getPath());
                        }
                    }
                }
            }
        }
        catch (IOException e){
            throw new MergeException("Unable to fetch config from extensions.");
        }

    }

    /**
     * Fetch bundle.properties from a tar
     *
     * @param dirPath of a tar
     * @return relative path and working directory path of the extracted file, nulls if not found
     * @throws MergeException if the tar file doesn't exist
     */
    private String[] getConfigFileFromTar(String dirPath) throws MergeException {

        ArchiveEntry entry ;
        String[] result = new String[2];
        File dir = new File(dirPath);
        if (!dir.exists()) {
            throw new MergeException(KMergeConstants.kNewline + "ERROR: The archive \"" + dirPath + "\" given as input doesn't exist." +
                    "Please check the input.");
        }

        try
        {
            String folderName = getArchiveFolderName(dir.toPath());
            Path target = getWorkingDirectory().resolve(folderName);
            Files.createDirectories(target);

            //take backup before patching information
            File backupFile = takeBackup(folderName, dir);

            // The backup is read rather than the deploy tar, so the tar can later be rebuilt from
            // the backup by updateInTar.
            TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(backupFile)));
            while (( entry = tar.getNextEntry()) != null)  // iterate through tar entries
            {
                // Only an entry named exactly "bundle.properties" at the tar root is taken. The
                // first match ends the scan.
                if ("bundle.properties".equals(entry.getName())) {
                    target = target.resolve(entry.getName());
                    Files.deleteIfExists(target);
                    // The stream yields only the current entry's bytes, so this copies that one
                    // file.
                    Files.copy(tar, target);
                    result[0] = folderName + "/" + entry.getName();
                    result[1] = target.toString();
                    break;
                }
            }
            tar.close();
        }
        catch (FileNotFoundException e)
        {
            // A missing backup is logged and the method returns nulls, which callers skip.
            getLogger().log(Level.WARNING, "File is not a valid tar.gz : " + dir);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Fetch ACCs PBD in a tar
     * @param result Map of extension name and path of its directives directory
     * @param dirPath of a tar
     * @throws MergeException if the tar file doesn't exist
     */
    private void getPBDFileFromTar(Map<String,String> result,String dirPath) throws MergeException {

        ArchiveEntry entry;
        File dir = new File(dirPath);
        if (!dir.exists()) {
            throw new MergeException(KMergeConstants.kNewline + "ERROR: The archive \"" + dirPath + "\" given as input doesn't exist." +
                    "Please check the input.");
        }

        try
        {
            String folderName = getArchiveFolderName(dir.toPath());
            Path target = getWorkingDirectory().resolve(folderName);
            Path targetDirectives = target.resolve("directives");
            Files.createDirectories(targetDirectives);

            //take backup before patching information
            File backupFile = takeBackup(folderName+"/directives", dir);

            Path targetRoot = target.toAbsolutePath().normalize();
            TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(backupFile)));
            while (( entry = tar.getNextEntry()) != null) // iterate through tar entries
            {
                if ( entry.getName().endsWith("pbd")) {
                    // Entries are placed relative to the extension folder, so "directives/x.pbd"
                    // lands in the directives folder created above.
                    Path accTarget = targetRoot.resolve(entry.getName()).normalize();
                    // The path is normalized, so entries such as "../x.pbd" resolve outside the
                    // folder and are skipped instead of written there.
                    if (!accTarget.startsWith(targetRoot)) {
                        getLogger().log(Level.WARNING, "Skipped entry outside of " + target + " : " + entry.getName());
                        continue;
                    }
                    Files.deleteIfExists(accTarget);
                    Files.copy(tar, accTarget);
                    // The map entry is set only if at least one PBD entry was extracted.
                    result.put(folderName, targetDirectives.toString()); // path of directives in working directory
                }
            }
            tar.close();
        }
        catch (FileNotFoundException e)
        {
            getLogger().log(Level.WARNING, "File is not a valid tar.gz : " + dir);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Updates tar file with updated entries
     *
     * @param fileEntries map of entry names in the tar and the files replacing them
     * @param tarName the .bkp tar to read; the patched tar is written without the .bkp suffix
     * @throws MergeException if there was an I/O error while writing merged entries
     */
    private void updateInTar(Map<String, File> fileEntries, File tarName) throws MergeException {
        try
        {
            // The tar is rebuilt in a temporary file. The .bkp input is only read and stays as it
            // was.
            File tmpFile = File.createTempFile("tmp", null);

            TarArchiveInputStream tarInputStream = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(tarName)));
            TarArchiveOutputStream tarOutputStream = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(tmpFile)));
            TarArchiveEntry entry;
            while ((entry = tarInputStream.getNextTarEntry()) != null)
            {
                // Names must match exactly, for example "directives/foo.pbd" or
                // "bundle.properties". Files in fileEntries with no matching entry are not added.
                if (fileEntries.containsKey(entry.getName()))
                {
                    // The replacing entry gets a new header that carries only the name and the
                    // size, not the metadata of the old entry.
                    TarArchiveEntry newEntry = new TarArchiveEntry(entry.getName());
                    File file = fileEntries.get(entry.getName());

                    // The size goes into the header before any data is written, so it must equal
                    // the number of bytes copied next.
                    newEntry.setSize(file.length());

                    tarOutputStream.putArchiveEntry(newEntry);
                    FileInputStream fs = new FileInputStream(file);

                    IOUtils.copy(fs, tarOutputStream);

                    tarOutputStream.closeArchiveEntry();
                    fs.close();

                } else {
                    // Entries that are not replaced keep their original header, and their data is
                    // copied as it is.
                    tarOutputStream.putArchiveEntry(entry);

                    IOUtils.copy(tarInputStream, tarOutputStream);

                    tarOutputStream.closeArchiveEntry();
                }
            }
            tarInputStream.close();
            tarOutputStream.close();
            String targetTar = tarName.toString();
            // Drops the last four characters, for example "x.tar.gz.bkp" gives "x.tar.gz". The
            // input must therefore end in ".bkp".
            targetTar = targetTar.substring(0, targetTar.length() - 4); //remove .bkp
            Files.move(tmpFile.toPath(), new File(targetTar).toPath(), StandardCopyOption.REPLACE_EXISTING);

            getLogger().info("Patched " + targetTar);
        }
        catch (FileNotFoundException e)
        {
            getLogger().log(Level.WARNING, "File is not a valid tar.gz : " + tarName);
        }
        catch (IOException e)
        {
            getLogger().log(Level.WARNING, "Unable to take backup of " + tarName);
            throw new MergeException("Unable to take backup of " + tarName, e);
        }
    }
}
