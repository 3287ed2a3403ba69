package com.dorratra.diagnos.cmp.batch;

import java.io.File;
import java.util.Vector;

/**
 * File handling settings: whether items are copied, whether the destination
 * is flushed, and which files are skipped or ignored.
 */
public class DGFileSettings {

    private boolean fShouldCopyItems;
    private boolean fShouldFlushDestination;
    /**
     * Lookups use File.equals, which compares path strings rather than canonical paths, so
     * out/a.class and ./out/a.class count as different files.
     */
    private Vector  fSkipDeletionFiles; // Contains File objects
    private Vector  fIgnoredFiles;      // Contains File objects

    //-------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------

    public DGFileSettings() {
        // Items are copied by default; flushing starts off in both constructors.
        this(true);
    }

    public DGFileSettings(boolean shouldCopyItems) {
        fShouldCopyItems = shouldCopyItems;
        fShouldFlushDestination = false;
        fSkipDeletionFiles = new Vector();
        fIgnoredFiles = new Vector();
    }

    
    //-------------------------------------------------------------
    // Accessor methods
    //-------------------------------------------------------------

    public boolean shouldCopyItems() {
        return fShouldCopyItems;
    }

    public void setShouldCopyItems(boolean shouldCopyItems) {
        fShouldCopyItems = shouldCopyItems;
    }

    public boolean shouldFlushDestination() {
        return fShouldFlushDestination;
    }

    public void setShouldFlushDestination(boolean shouldFlushDestination) {
        fShouldFlushDestination = shouldFlushDestination;
    }

    /**
     * Tells DGFileSettings that we don't want this File deleted, should we try
     * to flush the destination.
     * Pass a null File into this method to have no effect.
     *
     * @param   file  the file to skip if we're trying to flush
     */
    public void addSkippedFile(File file) {
        // Nulls are never stored, so a lookup with null returns false. Duplicates are kept but
        // change no answer.
        if (file != null) {
            fSkipDeletionFiles.addElement(file);
        }
    }

    /**
     * Tell whether or not the file should be skipped if we're flushing, or not.
     * Will return false for null files.
     *
     * @param   file  the file to be skipped
     *
     * @return  whether or not the file should be skipped if we're flushing the dest
     */
    public boolean skipFileDeletion(File file) {
        return fSkipDeletionFiles.contains(file);
    }

    // -------------------------------------------------------------
    // Files to ignore across the board
    // -------------------------------------------------------------

    /**
     * Tells DGFileSettings that we don't want this <code>File</code>
     * touched at all, during the compile. This method will have no
     * effect if the given <code>file</code> is <code>null</code>.
     *
     * @param   file   the file we want to ignore
     */
    public void addIgnoredFile(File file) {
        if (file != null)
            fIgnoredFiles.addElement(file);
    }

    /**
     * Adds each file in the array as an ignored file. This method has no effect
     * on null arrays.
     *
     * @param   files   the files to be ignored.
     */
    public void addIgnoredFiles(File[] files) {
        // Null entries inside the array are skipped by addIgnoredFile.
        if (files != null) {
            for (int i = 0; i < files.length; ++i)
                addIgnoredFile(files[i]);
        }
    }

    public boolean shouldIgnoreFile(File file) {
        return fIgnoredFiles.contains(file);
    }

}
