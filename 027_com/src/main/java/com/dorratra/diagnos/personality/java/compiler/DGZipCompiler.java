package com.dorratra.diagnos.personality.java.compiler;

import com.dorratra.diagnos.cmp.DGCompilationFailedException;
import com.dorratra.diagnos.cmp.batch.DGFileSettings;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.ui.ICompilerUI;
import com.dorratra.util.io.ExtendedFile;
import org.quadevex.jxutil.io.StreamCopier;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Rewrites an archive entry by entry: class files are compiled, nested zip and jar entries are
 * rewritten recursively, and other entries are copied or skipped according to the file settings.
 */
public class DGZipCompiler extends DGStreamBatchCompiler {
    private static final String kEmptyArchive = "Archive contains no entries";
    private static final String kTempPrefix = "tmp";
    /**
     * createTempFile turns a null suffix into an empty string, so temp names are just the prefix
     * plus the counter, for example "tmp0" or "tmp1".
     */
    private static final String kTempSuffix = null;
    
    protected boolean fInitializationError = false;
    /**
     * Static, so it is shared by every instance, including nested archive compilers, and temp
     * names stay distinct within the process.
     */
    private static int fTempFileCounter = 0;
    
    private String fDir;
    
    private String fName;
    
    private ZipFile fSourceZip;
    
    private ZipOutputStream fDestZip;
    
    /**
     * Holds the entry names already written. output() ignores any later entry with the same name,
     * so the first data written for a name is kept.
     */
    private Hashtable fWrittenEntries = new Hashtable(47);
    
    private boolean fHasTempFiles;
    
    private File fTempSource;
    private File fTempDest;
    
    private OutputStream fOutput;
    
    public DGZipCompiler(DGCompilerSettings params, DGFileSettings fileSettings, ICompilerUI progress, ICompilerLog log, File in, File out) throws DGCompilationFailedException, IOException {
        super(params, fileSettings, progress, log);
        initialize(in, out);
    }
    
    public DGZipCompiler(DGCompilerSettings params, DGFileSettings fileSettings, ICompilerUI progress, ICompilerLog log, InputStream in, OutputStream out, String name) throws DGCompilationFailedException, IOException {
        super(params, fileSettings, progress, log);
        initialize(in, out, name);
    }

    private void initialize(final File in, final File out) throws DGCompilationFailedException, IOException {
        initialize(in, out, ExtendedFile.safeGetCanonicalPath(in), in.getName());
    }
    
    /**
     * If either archive fails to open, the UI handler decides the outcome. Option 10 copies the
     * whole file unchanged, 11 skips it, and any other option propagates. After 10 or 11,
     * fInitializationError makes compile and close do nothing.
     */
    private void initialize(final File in, final File out, final String dir, final String name) throws DGCompilationFailedException, IOException {
        fDir = dir;
        fName = name;
        try {
            fSourceZip = createSource(in);
            fDestZip = createDest(out);
        } catch (ZipException ze) {
            logException(dir, ze);
            try {
                if (fProgressUI != null)
                    fProgressUI.ICompilerUI_handleExceptionProcessingFile(name, ze);
                // Unless the UI handler throws its own choice first, the default outcome is option
                // 10.
                throw new DGCompilationFailedException(10);
            } catch (DGCompilationFailedException dgcfe) {
                fInitializationError = true;
                switch (dgcfe.getOption()) {
                case 10:
                    fileCopy(in, out);
                    break;
                case 11:
                    skipFile(in.getPath());
                    break;
                default:
                    throw dgcfe;
                }
            }
        }
        if (fInitializationError)
            return;
        // Only non-directory entries count toward the progress total.
        final Enumeration e = fSourceZip.entries();
        int entryCount = 0;
        while (e.hasMoreElements()) {
            final ZipEntry entry = (ZipEntry) e.nextElement();
            if (!entry.isDirectory())
                ++entryCount;
        }
        prepare(fName, entryCount);
    }
    
    protected ZipFile createSource(final File in) throws DGCompilationFailedException, IOException {
        return new ZipFile(in);
    }
    
    protected ZipOutputStream createDest(final File out) throws IOException {
        return new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(out)));
    }
    
    /**
     * STORED forces output() to buffer each entry completely, because a stored entry needs its
     * size and CRC before putNextEntry.
     */
    protected int getCompressionMethod(final ZipEntry entry) {
        return ZipEntry.STORED;
    }
    
    /**
     * ZipFile needs a file, so the input stream is spooled to a temp file. Results go to a second
     * temp file, which close() copies into out.
     */
    private void initialize(final InputStream in, final OutputStream out, final String name) throws DGCompilationFailedException, IOException {
        fHasTempFiles = true;
        fTempSource = createTempFile(kTempPrefix, kTempSuffix);
        final FileOutputStream tempSourceOutput = new FileOutputStream(fTempSource);
        StreamCopier.copy(in, tempSourceOutput);
        fTempDest = createTempFile(kTempPrefix, kTempSuffix);
        fOutput = out;
        initialize(fTempSource, fTempDest, name, name);
    }
    
    /**
     * Creates and returns the first file that does not yet exist, in java.io.tmpdir or, if that
     * property is unset, the working directory. Returns null once the counter reaches 100000.
     */
    private File createTempFile(String prefix, String suffix) {

        // treat null arguments as empty
        if (prefix == null) {
            prefix = "";
        }
        if (suffix == null) {
            suffix = "";
        }

        // use directory and prefix/suffix to form filename
        final String directory = System.getProperty("java.io.tmpdir");
        File result = null;
        do {
            final String name = prefix + fTempFileCounter + suffix;
            if (directory == null) {
                result = new File(name);
            } else {
                result = new File(directory, name);
            }
            // give up once the counter is exhausted
            if (fTempFileCounter >= 100000)
                return null;
            ++fTempFileCounter;
        } while (!createNewFile(result));
        
        return result;
    }
    
    private static boolean createNewFile(final File file) {
        try {
            return file.createNewFile();
        } catch (IOException ioe) {
            // not a name already taken but a folder that cannot hold files: the caller's stream reports it
            return true;
        }
    }
    
    /**
     * Each entry's failure is resolved by its option: 10 copies the raw entry, 11 skips it, and
     * anything else aborts the archive. An IOException while processing becomes option 12, which
     * aborts unless the UI handler throws another option.
     */
    protected void compileClassFiles() throws DGCompilationFailedException {
        if (fInitializationError)
            return;
        final ICompilerLog log = getLog();
        if (log != null)
            log.ICompilerLog_startArchive(fDir);
        final Enumeration enumeration = fSourceZip.entries();
        // An empty archive is only logged. The output is still produced, with no entries.
        if (!enumeration.hasMoreElements())
            logMessage(kEmptyArchive);
        try {
            while (enumeration.hasMoreElements()) {
                // Stop is checked before each entry. Entries not yet reached are never written.
                pauseIfNecessary();
                if (shouldStop()) {
                    if (log != null)
                        log.ICompilerLog_finishAborted(fDir);
                    cancel();
                    return;
                }
                final ZipEntry entry = (ZipEntry) enumeration.nextElement();
                final String entryName = entry.getName();
                try {
                    verifyEntry(entry);
                    try {
                        final InputStream entryIn = getZipStream(entry, fSourceZip);
                        if (isClassFile(entryName)) {
                            handleClassFile(entry, entryIn); 
                            continue;
                        }
                        if (isZipFile(entryName) || isJarFile(entryName)) {
                            handleZipFile(entry, entryIn);
                            continue;
                        }
                        handleGenericFile(entry, entryIn);
                    } catch (IOException ioe) {
                        logException(entryName, ioe);
                        if (fProgressUI != null)
                            fProgressUI.ICompilerUI_handleExceptionCopyingFile(entryName, ioe);
                        throw new DGCompilationFailedException(12);
                   }
                } catch (DGCompilationFailedException dgcfe) {
                    switch (dgcfe.getOption()) {
                    case 10:
                        copyEntry(entry);
                        break;
                    case 11:
                        skipFile(entryName);
                        break;
                    default:
                        throw dgcfe;
                    }
                }
            }
            if (log != null)
                log.ICompilerLog_finishArchive(fDir);
        } catch (DGCompilationFailedException dgcfe) {
            if (log != null)
                log.ICompilerLog_finishException(fDir);
            throw dgcfe;
        } catch (IOException ioe) {
            logException(fName, ioe);
            if (log != null)
                log.ICompilerLog_finishException(fDir);
            throw new DGCompilationFailedException(10);
        }
    }
    
    protected void verifyEntry(final ZipEntry entry) throws DGCompilationFailedException {
        // The default action is to do nothing, but subclasses may 
        // choose to verify their entries to make sure that their content is valid
    }
    
    private InputStream getZipStream(final ZipEntry entry, final ZipFile source) throws IOException {
        final InputStream input = fSourceZip.getInputStream(entry);
        return new BufferedInputStream(new FixZipInputStream(input));
    }
    
    /**
     * A fresh stream is needed because the original one may already be partly consumed by the
     * failed compile.
     */
    private InputStream getZipStreamAgain(final ZipEntry entry) throws IOException {
        return getZipStream(entry, fSourceZip);
    }
    
    private void copyEntry(final ZipEntry entry) throws DGCompilationFailedException, IOException {
        final InputStream entryIn = getZipStreamAgain(entry);
        writeNewEntry(entryIn, entry);
    }
    
    private void handleClassFile(final ZipEntry entry, final InputStream entryIn) throws DGCompilationFailedException, IOException {
        try {
            // Starts at 16 KiB (32 * 512) and grows as needed.
            final ByteArrayOutputStream entryOut = new ByteArrayOutputStream(32 * 512);
            compileClassFile(entryIn, entryOut, entry.getName());
            outputToZip(entry, entryOut);
        } catch (DGCompilationFailedException dgcfe) {
            switch (dgcfe.getOption()) {
            case 10:
                {
                    final InputStream input = getZipStreamAgain(entry);
                    writeNewEntry(input, entry);
                }
                break;
            case 11:
                skipFile(entry.getName());
                break;
            default:
                throw dgcfe;
            }
        }
    }
    
    private void handleZipFile(final ZipEntry entry, final InputStream entryIn) throws DGCompilationFailedException, IOException {
        try {
            final ByteArrayOutputStream entryOut = new ByteArrayOutputStream(32 * 512);
            // The nested compiler spools the entry through its own temp files and shares the
            // interrupt source, so a stop request also halts the nested archive.
            final DGZipCompiler cmp = new DGZipCompiler(fSettings, fFileSettings, fProgressUI, getLog(), entryIn, entryOut, entry.getName());
            cmp.setInterruptSource(getInterruptSource());
            cmp.compileAll();
            outputToZip(entry, entryOut);
        } catch (DGCompilationFailedException dgcfe) {
            switch (dgcfe.getOption()) {
            case 10:
                {
                    final InputStream input = getZipStreamAgain(entry);
                    writeNewEntry(input, entry);
                }
                break;
            case 11:
                skipFile(entry.getName());
                break;
            default:
                throw dgcfe;
            }
        } finally {
            // Runs setupUI for this archive again, even if the nested compile failed.
            setupUI();
        }
    }
    
    private void handleGenericFile(final ZipEntry entry, final InputStream entryIn) throws DGCompilationFailedException, IOException {
        updateStatusBar(entry.getName());
        if (fFileSettings.shouldCopyItems())
            writeNewEntry(entryIn, entry);
        else
            skipFile(entry.getName());
    }
    
    private void outputToZip(final ZipEntry entry, final ByteArrayOutputStream output) throws DGCompilationFailedException, IOException {
        output(entry, null, output.toByteArray(), false);
    }
    
    protected void writeNewEntry(final InputStream entryData, final ZipEntry entry) throws DGCompilationFailedException, IOException {
        output(entry, entryData, null, true);
    }

    protected void writeNewEntry(final InputStream entryData, String entryPath) throws DGCompilationFailedException, IOException {
        // Zip entry names use '/'. On Windows, "a\b.class" becomes "a/b.class".
        entryPath = entryPath.replace(File.separatorChar, '/');
        output(new ZipEntry(entryPath), entryData, null, true);
    }
    
    /**
     * At least one of input or bytes must be non-null. If input is null, bytes is written.
     */
    private void output(final ZipEntry srcEntry, InputStream input, byte[] bytes, boolean isCopy) throws DGCompilationFailedException, IOException {
        if (input == null && bytes == null)
            throw new NullPointerException("No data source supplied!");
        final String entryName = srcEntry.getName();
        if (fWrittenEntries.get(entryName) != null)
            return;
        final int compressionMethod = getCompressionMethod(srcEntry);
        final ZipEntry outEntry = new ZipEntry(entryName);
        outEntry.setMethod(compressionMethod);
        // Example: a 3-byte entry gets size 3 and the CRC32 of those 3 bytes. Any stream input is
        // fully read into memory first.
        if (compressionMethod == ZipEntry.STORED) {
            if (bytes == null) {
                final ByteArrayOutputStream output = new ByteArrayOutputStream(32 * 512);
                StreamCopier.copy(input, output);
                bytes = output.toByteArray();
                input = null;
            }
            final CRC32 crc = new CRC32();
            crc.update(bytes);
            outEntry.setSize(bytes.length);
            outEntry.setCrc(crc.getValue());
        }
        if (input == null)
            input = new ByteArrayInputStream(bytes);
        fDestZip.putNextEntry(outEntry);
        // Raw copies go through copyFile, while compiled bytes are written directly.
        if (isCopy)
            copyFile(input, fDestZip, entryName);
        else
            StreamCopier.copy(input, fDestZip);
        fDestZip.closeEntry();
        fWrittenEntries.put(entryName, entryName);
    }
    
    protected void sign() {
        
    }
        
    /**
     * The destination must be closed, which writes its central directory, before sign() runs and
     * before the temp file is copied to fOutput. Otherwise the copied archive would be incomplete.
     */
    protected void close() throws IOException {
        super.close();
        if (!fInitializationError) {
            fDestZip.close();
            fSourceZip.close();
            sign();
        }
        if (fHasTempFiles) {
            final FileInputStream input = new FileInputStream(fTempDest);
            StreamCopier.copy(input, fOutput);
            fTempSource.delete();
            fTempDest.delete();
        }
    }
    
}
