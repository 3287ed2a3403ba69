/*
 * Instruments a whole directory tree into a mirrored destination tree. compileAll first prepares
 * the destination, creating it or optionally emptying it, and then the inherited batch run calls
 * compileClassFiles. That method pulls one source and destination pair at a time from a
 * LiveTraversal and dispatches by type: class files are compiled, zip and jar files go to a nested
 * DGZipCompiler, and other files are copied or skipped. LiveTraversal walks depth first with an
 * explicit stack, listing each folder only on entry and creating matching destination folders as
 * it goes. Each failure carries an option that decides whether the file is copied, skipped or ends
 * the run.
 */
package com.dorratra.diagnos.personality.java.compiler;

import com.dorratra.diagnos.cmp.DGCompilationFailedException;
import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.ui.ICompilerUI;
import com.dorratra.util.io.DeletionFailedException;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.io.LazyFileOutputStream;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;

/**
 * DGFolderCompiler traverses a directory and its subdirectories, instrumenting any ".class" file found therein.
 * Its constructor accept a source "root" path and a destination "root" path.
 * The compileAll() public method instruments all ".class" files under the source root directory
 * and places the result in the target directory root.
 *
 * The directory tree is traversed live, listing each folder only when it is reached.
 *
 */
public class DGFolderCompiler extends DGStreamBatchCompiler {

    /**
     * Logged when the traversal finds no eligible file at all, which also covers an unreadable
     * root whose listing is null.
     */
    private static final String kEmptyDirectory = "Directory contains no files";
    /**
     * Logged when the plain-copy fallback after a compile failure itself fails; that error is not
     * rethrown, so the walk goes on.
     */
    private static final String kCopyFailedMessage    = "An error occurred while attempting to copy the file";

    private File fRootFolder;
    private File fDestFolder;
    /**
     * Built once in the constructor and never reset, so the traversal keeps its position between
     * calls for the life of this compiler.
     */
    private LiveTraversal fTraversal;

    public DGFolderCompiler(DGCompilerSettings settings,
                            DGFileSettings fileSettings,
                            ICompilerUI ui,
                            ICompilerLog log,
                            File rootFolder,
                            File destFolder) throws IOException {
        // Subfolders are included unless the longer constructor is used.
        this(settings, fileSettings, ui, log, rootFolder, destFolder, true);
    }

    public DGFolderCompiler(DGCompilerSettings settings,
                            DGFileSettings fileSettings,
                            ICompilerUI ui,
                            ICompilerLog log,
                            File rootFolder,
                            File destFolder,
                            boolean includeSubFolders) throws IOException {
        super(settings, fileSettings, ui, log);

        // Null roots are rejected up front, before LiveTraversal would call list() on the source.
        if (rootFolder == null) {
            throw new NullPointerException("no source folder specified");
        }
        fRootFolder = rootFolder;

        if (destFolder == null) {
            throw new NullPointerException("no target folder specified");
        }
        fDestFolder = destFolder;

        // Constructing the traversal lists the root folder right away, so the listing is taken
        // before the destination is prepared in compileAll.
        fTraversal = new LiveTraversal(fileSettings, fRootFolder, fDestFolder, includeSubFolders);
    }

    @Override
    public void compileAll() throws DGCompilationFailedException {
        // The destination must be prepared before the inherited run starts, because LiveTraversal
        // creates subfolders inside it with mkdir, which needs an existing parent.
        prepareDestinationFolder(fDestFolder);

        // Initialize the number of files. Set it to 1000, just to start with.
        prepare(fRootFolder.getAbsolutePath(), 1000);
        super.compileAll();
    }

    /**
     * An existing non-directory destination, or a failed mkdirs, aborts with option 12. An
     * existing directory is emptied only when the file settings ask for it. A deletion failure is
     * logged, then aborts unless a progress UI exists and its handler returns true, in which case
     * compilation continues over the partly flushed folder.
     */
    private void prepareDestinationFolder(File destFolder) throws DGCompilationFailedException {
        if (destFolder.exists()) {
            if (!destFolder.isDirectory()) {
                throw new DGCompilationFailedException(12);
            }

            if (fFileSettings.shouldFlushDestination()) {
                if (fProgressUI != null) {
                    fProgressUI.ICompilerUI_setStatusMessage(new SimpleLocalizableMessage("Diagnos_Flushing_Target_Directory"));
                }

                try {
                    flushDirectory(destFolder, true);
                } catch (DeletionFailedException dfe) {
                    logException(dfe);

                    if (fProgressUI == null) {
                        throw new DGCompilationFailedException(12);
                    }

                    if (!fProgressUI.ICompilerUI_handleException(dfe)) {
                        throw new DGCompilationFailedException(12);
                    }
                }
            }
        } else {
            if (!destFolder.mkdirs()) {
                throw new DGCompilationFailedException(12);
            }
        }
    }

    /**
     * Deletes depth first, so each folder is emptied before its own delete. The top-level call
     * passes skipTopLevel true, so the root itself survives. Files for which skipFileDeletion
     * returns true are kept, which then makes the delete of their parent folder fail and throw.
     * The first failed delete stops the whole flush.
     */
    private void flushDirectory(File file, boolean skipTopLevel) throws DeletionFailedException {
        if (file.exists()) {
            if (file.isDirectory()) {
                // list() returns null for a folder that cannot be listed; its contents are then
                // left alone and only the folder's own delete is attempted.
                String[] files = file.list();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File dirFile = new File(file, files[i]);
                        flushDirectory(dirFile, false);
                    }
                }

                if (!skipTopLevel) {
                    if (!file.delete()) {
                        throw new DeletionFailedException(new FormattedLocalizableMessage("Diagnos_Exception_Deletion_Failed", file.getAbsolutePath(), false));
                    }
                }
            } else {
                if (!skipTopLevel) {
                    if (!fFileSettings.skipFileDeletion(file)) {
                        if (!file.delete()) {
                            throw new DeletionFailedException(new FormattedLocalizableMessage("Diagnos_Exception_Deletion_Failed", file.getAbsolutePath(), false));
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void compileClassFiles() throws DGCompilationFailedException {
        // The canonical root path is the key for every directory event sent to the log below.
        String dir = ExtendedFile.safeGetCanonicalPath(fRootFolder);

        ICompilerLog log = getLog();
        if (log != null) {
            log.ICompilerLog_startDirectory(dir);
        }

        // This call already advances the traversal to the first file; the cached lookahead makes
        // the loop's first hasAnotherSource return it again rather than skipping it.
        if (!fTraversal.hasAnotherSource()) {
            logMessage(kEmptyDirectory);
        }

        try {
            while (fTraversal.hasAnotherSource()) {
                // Pause and stop are checked before each file; a stop logs an aborted directory
                // and returns without throwing, leaving the remaining files unprocessed.
                pauseIfNecessary();
                if (shouldStop()) {
                    if (log != null) {
                        log.ICompilerLog_finishAborted(dir);
                    }
                    cancel();
                    return;
                }

                // Obtain the src and dest
                File srcFile = fTraversal.getNextSource();
                // Each pair must be taken by exactly one getNextSource and one getNextDest call.
                // getNextElement overwrites both cached fields, so an extra call on either side
                // advances the walk and splits a source from its destination.
                File destFile = fTraversal.getNextDest();

                try {
                    try {
                        if (isClassFile(srcFile)) {
                            handleClassFile(srcFile, destFile);
                        } else if (isZipFile(srcFile) || isJarFile(srcFile)) {
                            handleZipFile(srcFile, destFile);
                        } else {
                            handleGenericFile(srcFile, destFile);
                        }
                    } catch (FileNotFoundException fnfe) {
                        logException(srcFile.getPath(), fnfe);
                        throw new DGCompilationFailedException(11);
                    } catch (IOException ioe) {
                        logException(srcFile.getPath(), ioe);
                        if (fProgressUI != null) {
                            fProgressUI.ICompilerUI_handleExceptionCopyingFile(srcFile.getPath(), ioe);
                        }

                        throw new DGCompilationFailedException(12);
                    }
                } catch (DGCompilationFailedException dgcfe) {
                    // Resolves the failures that reach this level: option 10 copies the source
                    // unchanged, and a failure of that copy is only logged; 11 skips the file;
                    // anything else leaves the loop.
                    switch(dgcfe.getOption()) {
                        case 10:
                            try {
                                fileCopy(srcFile, destFile);
                            } catch (IOException ioe) {
                                logMessage(kCopyFailedMessage);
                                logException(srcFile.getPath(), ioe);
                            }
                            break;

                        case 11:
                            skipFile(srcFile.getPath());
                            break;

                        default:
                            throw dgcfe;
                    }
                }
            }

            // Reached only when the traversal runs out of files; a stop returns earlier and logs
            // an aborted directory instead.
            if (log != null) {
                log.ICompilerLog_finishDirectory(dir);
            }
        } catch (DGCompilationFailedException dgcfe) {
            // Any failure that escapes the loop, including option 12 from a failed mkdir in the
            // traversal, closes the directory in the log before it propagates.
            if (log != null) {
                log.ICompilerLog_finishException(dir);
            }
            throw dgcfe;
        }
    }

    /**
     * Closes the output, then the input, in nested finally blocks. Compile failures are mapped
     * here to copy, skip or rethrow, so only options other than 10 and 11 reach compileClassFiles
     * from this handler.
     */
    private void handleClassFile(File source, File dest) throws DGCompilationFailedException, IOException {
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(source), 16384);
            try {
                OutputStream out = new BufferedOutputStream(new LazyFileOutputStream(dest), 16384);
                try {
                    compileClassFile(in, out, source.getName());
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (DGCompilationFailedException dgcfe) {
            switch(dgcfe.getOption()) {
                case 10:
                    fileCopy(source, dest);
                    break;

                case 11:
                    skipFile(source.getPath());
                    break;

                default:
                    throw dgcfe;
            }
        }
    }

    /**
     * An archive is handed to a nested DGZipCompiler that shares the settings, UI, log and
     * interrupt source, so a pause or stop request also reaches inside the archive. setupUI runs
     * in finally, so the title and icon are restored whether the archive succeeds or fails.
     */
    private void handleZipFile(File source, File dest) throws DGCompilationFailedException, IOException {
        try {
            DGZipCompiler cmp = new DGZipCompiler(fSettings, fFileSettings, fProgressUI, getLog(), source, dest);
            cmp.setInterruptSource(getInterruptSource());
            cmp.compileAll();
        } catch (DGCompilationFailedException dgcfe) {
            switch(dgcfe.getOption()) {
                case 10:
                    fileCopy(source, dest);
                    break;

                case 11:
                    skipFile(source.getPath());
                    break;

                default:
                    throw dgcfe;
            }
        } finally {
            // Reset the title and icon
            setupUI();
        }
    }

    private void handleGenericFile(File source, File dest) throws DGCompilationFailedException, IOException {
        // Copy the file
        updateStatusBar(source.getName());
        // When the settings disable copying, files that are neither class files nor archives are
        // skipped and never reach the destination.
        if (fFileSettings.shouldCopyItems()) {
            InputStream input = new BufferedInputStream(new FileInputStream(source), 16384);
            copyToFile(source.getName(), input, dest);
            input.close();
        } else {
            skipFile(source.getPath());
        }
    }

    /**
     * Writes one entry, given by a slash-separated path, under the destination root. Slashes
     * become the platform separator first; for example, "a/b/" becomes "a\b\" on Windows. A path
     * that ends in the separator after that change is a directory entry, so only its folders are
     * created.
     */
    protected void writeNewEntry(InputStream in, String path) throws DGCompilationFailedException, IOException {
        path = path.replace('/', File.separatorChar);
        File outFile = new File(fDestFolder, path);
        if (path.endsWith(File.separator)) {
            // Create the directory and skip
            outFile.mkdirs();
            return;
        }
        copyToFile(path, in, outFile);
    }

    // Stack Element for Live Traversal
    static class StackElement {
        // Folders
        public File fSourceFolder;
        public File fDestFolder;

        // Files
        public String[] fFiles;
        /**
         * Index of the next name in fFiles to examine. It is advanced before the name is handled,
         * so returning to this folder after a subfolder resumes at the following entry.
         */
        public int fCurIndex;

        public StackElement(File sourceFolder, File destFolder, String[] files) {
            fSourceFolder = sourceFolder;
            fDestFolder = destFolder;
            // fFiles is null when the folder could not be listed; getNextElement then treats the
            // folder as empty.
            fFiles = files;
            fCurIndex = 0;
        }
    }

    /**
     * Helper class to iterate through a directory.
     * Not thread safe.
     */
    static class LiveTraversal {
        /**
         * Destination root, kept so that the walk can exclude it from the sources.
         */
        private File fInitialDestination;
        private DGFileSettings fFileSettings;
        /**
         * Holds StackElement entries: the top is the folder being read, the bottom is the root.
         */
        private Stack fDirectories;
        private boolean fIncludeSubFolders;
        /**
         * One-file lookahead that getNextElement fills and each getter clears as it hands the file
         * out.
         */
        private File fNextSource;
        private File fNextDest;

        public LiveTraversal(DGFileSettings fileSettings, File sourceFolder, File destFolder, boolean includeSubFolders) {
            fInitialDestination = destFolder;
            fFileSettings = fileSettings;
            fDirectories = new Stack();
            // The root is listed immediately; a null listing simply yields an empty walk.
            fDirectories.push(new StackElement(sourceFolder, destFolder, sourceFolder.list()));
            fIncludeSubFolders = includeSubFolders;
            fNextSource = null;
            fNextDest = null;
        }

        /**
         * Advances to the next eligible file. Names in the top folder are taken in order: ignored
         * entries and the destination root are passed over, and a plain file is stored in the
         * lookahead before returning. An included subfolder gets its destination created and is
         * pushed, and the break makes it the new top. Excluded subfolders fall through all
         * branches and are skipped. For example, a root [a.class, sub] with sub [b.txt] yields
         * a.class, then pushes sub and yields b.txt, then pops both and sets nothing.
         */
        private void getNextElement() throws DGCompilationFailedException {
            while (!fDirectories.empty()) {
                boolean finishedDirectory = true;
                StackElement directory = (StackElement)fDirectories.peek();
                while (directory.fFiles != null && directory.fCurIndex < directory.fFiles.length) {
                    ExtendedFile source = new ExtendedFile(directory.fSourceFolder, directory.fFiles[directory.fCurIndex]);
                    ExtendedFile dest = new ExtendedFile(directory.fDestFolder, directory.fFiles[directory.fCurIndex]);
                    directory.fCurIndex++;

                    // Skipping the destination root keeps output from being read back as input
                    // when it lies inside the source tree; shouldIgnoreFile lets the settings
                    // exclude other entries.
                    if (source.canonicalEquals(fInitialDestination) ||
                        fFileSettings.shouldIgnoreFile(source.getFile())) {
                        // do nothing
                    }
                    // If the source is a directory and we are not supposed to include subfolders
                    // then skip it
                    else if (!source.isDirectory()) {
                        // We have a file
                        fNextSource = source.getFile();
                        fNextDest = dest.getFile();
                        return;
                    }
                    else if (fIncludeSubFolders) {
                        // Create the destination for this element if necessary
                        if (!dest.exists() && !dest.mkdir()) {
                            throw new DGCompilationFailedException(12);
                        }

                        // First save this one away
                        fDirectories.push(new StackElement(source.getFile(), dest.getFile(), source.list()));

                        // Got a new directory to work on
                        finishedDirectory = false;
                        break;
                    }
                }

                // Only a folder whose listing was fully consumed, or was null, is popped; after a
                // push, the new child stays on top and is read next.
                if (finishedDirectory) {
                    fDirectories.pop();
                }
            }
        }

        /**
         * Fills the lookahead only if it is empty, so repeated calls do not skip a file that has
         * not yet been taken.
         */
        public boolean hasAnotherSource() throws DGCompilationFailedException {
            if (fNextSource == null) {
                getNextElement();
            }

            if (fNextSource != null) {
                return true;
            } else {
                return false;
            }
        }

        public File getNextSource() throws DGCompilationFailedException {
            if (fNextSource == null) {
                getNextElement();
            }

            File result = fNextSource;
            fNextSource = null;
            return result;
        }

        /**
         * Mirrors hasAnotherSource using the destination lookahead, which getNextElement always
         * sets together with the source.
         */
        public boolean hasAnotherDest() throws DGCompilationFailedException {
            if (fNextDest == null) {
                getNextElement();
            }

            if (fNextDest != null) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Returns the destination paired with the source just taken; both were set by the same
         * getNextElement call, so it matches that source.
         */
        public File getNextDest() throws DGCompilationFailedException {
            if (fNextDest == null) {
                getNextElement();
            }

            File result = fNextDest;
            fNextDest = null;
            return result;
        }
    } // end inner-class LiveTraversal
}
