/*
 * Holds the compiler's run settings as string properties in the inherited IndexedProperties map,
 * with directives file objects and a string localizer kept as plain fields beside them. Path
 * settings are stored under the key constants, read back through getTrimmedProperty, and reported
 * present by has methods when that read is non-null. Boolean modes store a marker value when on
 * and remove their key when off. The processing methods decide which target kind (directory, jar,
 * class or assembly) is selected, and getLogFilePath, getTargetName and validateDirectories all
 * branch on them. IValidatable_validate runs validateDirectives and then validateDirectories,
 * stopping at the first failed check with a ValidationException carrying a message key.
 */
package com.dorratra.diagnos.cmp.batch;

import com.dorratra.diagnos.cmp.directives.DirectivesFile;
import com.dorratra.diagnos.cmp.directives.DirectivesListFile;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * <p>Internal representation of Compiler settings.
 *
 * <p>Settings are stored as properties; boolean modes are represented by the
 * presence or absence of their key.
 *
 */
public class CompilerEnvironment extends IndexedProperties implements IValidatable {
    private static final long serialVersionUID = -6276377230857023962L;

    // -------- keys ----------------------------------------------------------------

    public static final String kSourceClassKey = "SourceClass"; //$NON-NLS-1$

    public static final String kInstrumentedDestClassKey = "InstrumentedDestClass"; //$NON-NLS-1$

    public static final String kSourceJarKey = "SourceJar"; //$NON-NLS-1$

    public static final String kInstrumentedDestJarKey = "InstrumentedDestJar"; //$NON-NLS-1$

    /**
     * The stored key text is SourceFolder, not the constant's name, so anything that reads these
     * properties by literal key must use this string.
     */
    public static final String kSourceDirectoryKey = "SourceFolder"; //$NON-NLS-1$

    public static final String kInstrumentedDestDirectoryKey = "InstrumentedDestFolder"; //$NON-NLS-1$

    public static final String kSourceAssemblyKey = "SourceAssembly"; //$NON-NLS-1$

    public static final String kInstrumentedDestAssemblyKey = "InstrumentedDestAssembly"; //$NON-NLS-1$

    /**
     * Unlike the path keys, the log location is read with raw get, so its value is not passed
     * through getTrimmedProperty.
     */
    public static final String kLogLocationKey = "LogLocation"; //$NON-NLS-1$

    public static final String kUserDirectivesFileKey = "UserDirectivesFile"; //$NON-NLS-1$

    /**
     * This key and the three mode keys after it are boolean modes; their stored value is never
     * inspected, only whether the key exists.
     */
    public static final String kCopyItemsKey = "CopyItems"; //$NON-NLS-1$

    public static final String kFlushDirectoryKey = "FlushDirectory"; //$NON-NLS-1$

    public static final String kVerboseModeKey = "Verbose"; //$NON-NLS-1$

    public static final String kCommandLineUIModeKey = "CommandLineUI"; //$NON-NLS-1$

    public static final String kCommandLineHelpKey = "CommandLineHelp"; //$NON-NLS-1$

    // -------- value conversions ---------------------------------------------------

    /** Right now, the only value true means is that the associated property exists. */
    private static final String kTrue = "true"; //$NON-NLS-1$

    // -------- instance variables --------------------------------------------------

    private DirectivesFile fRequiredDirectivesFile = null;

    /**
     * validateDirectives accepts this list file as an alternative to user directives file names.
     */
    private DirectivesListFile fDirectivesListFile = null;

    /**
     * hasCustomDirectivesFiles only tests for null, so an empty array set here still counts as
     * present.
     */
    private DirectivesFile[] fCustomDirectivesFiles = null;

    /** So we can localize any messages we have to get out. */
    private IStringLocalizer fStringLocalizer;

    // ---------- constructor ---------------------------------------------

    /** Default constructor.
     *
     * @param   stringLocalizer a string localizer to use for localized messages
     *
     */
    public CompilerEnvironment(IStringLocalizer stringLocalizer) {
        // The localizer is only stored and handed out by getStringLocalizer; validation errors
        // carry message keys instead of localized text.
        fStringLocalizer = stringLocalizer;

        // Set some defaults
        setCopyItems(true);
        // Passing false removes the key rather than storing a false value, so after these calls
        // CopyItems is the only one of these three mode keys present.
        setVerboseMode(false);
        setHelpMode(false);
    }

    // ---------------- accessors -----------------------------------------------------

    public IStringLocalizer getStringLocalizer() {
        return fStringLocalizer;
    }

    public void setRequiredDirectivesFile(DirectivesFile requiredDirectivesFile) {
        fRequiredDirectivesFile = requiredDirectivesFile;
    }

    /**
     * True only after setRequiredDirectivesFile was given a non-null object; validation does not
     * consult it.
     */
    public boolean hasRequiredDirectivesFile() {
        if (fRequiredDirectivesFile != null)
            return true;
        return false;
    }

    public DirectivesFile getRequiredDirectivesFile() {
        return fRequiredDirectivesFile;
    }

    public void setDirectivesListFile(DirectivesListFile directivesListFile) {
        fDirectivesListFile = directivesListFile;
    }

    public boolean hasDirectivesListFile() {
        if (fDirectivesListFile != null)
            return true;
        return false;
    }

    public DirectivesListFile getDirectivesListFile() {
        return fDirectivesListFile;
    }

    public void setCustomDirectivesFiles(DirectivesFile[] customDirectivesFiles) {
        fCustomDirectivesFiles = customDirectivesFiles;
    }

    public boolean hasCustomDirectivesFiles() {
        if (fCustomDirectivesFiles != null)
            return true;
        return false;
    }

    public DirectivesFile[] getCustomDirectivesFiles() {
        return fCustomDirectivesFiles;
    }

    public void setUserDirectivesFiles(String[] directivesFileNameList) {
        // The list is stored through the superclass's indexed-property scheme under the
        // UserDirectivesFile key, and getUserDirectivesFiles reads it back through the same
        // scheme.
        putIndexedProperties(kUserDirectivesFileKey, directivesFileNameList);
    }

    public String[] getUserDirectivesFiles() {
        return getIndexedProperties(kUserDirectivesFileKey);
    }

    public boolean hasUserDirectivesFiles() {
        // Reads the array length directly, so this relies on getIndexedProperties returning an
        // array, possibly empty, when no names were stored.
        if (getUserDirectivesFiles().length != 0)
            return true;
        return false;
    }

    // --------------- individual -------------------------------------------------------------

    public void setSourceClass(String sourceClassName) {
        // The setting is cleared with removeSourceClass, not by storing a value; the has method
        // goes by what getSourceClass returns.
        put(kSourceClassKey, sourceClassName);
    }

    public String getSourceClass() {
        return getTrimmedProperty(kSourceClassKey);
    }

    public void removeSourceClass() {
        remove(kSourceClassKey);
    }

    /**
     * Feeds processingClassFile, so storing either the source or the destination class selects
     * class processing.
     */
    public boolean hasSourceClass() {
        if (getSourceClass() != null)
            return true;
        return false;
    }

    public void setInstrumentedDestinationClass(String instrumentedDestClassName) {
        put(kInstrumentedDestClassKey, instrumentedDestClassName);
    }

    public String getInstrumentedDestinationClass() {
        return getTrimmedProperty(kInstrumentedDestClassKey);
    }

    public void removeInstrumentedDestinationClass() {
        remove(kInstrumentedDestClassKey);
    }

    public boolean hasInstrumentedDestinationClass() {
        if (getInstrumentedDestinationClass() != null)
            return true;
        return false;
    }

    public void setSourceJar(String sourceJarName) {
        put(kSourceJarKey, sourceJarName);
    }

    public String getSourceJar() {
        return getTrimmedProperty(kSourceJarKey);
    }

    public void removeSourceJar() {
        remove(kSourceJarKey);
    }

    public boolean hasSourceJar() {
        if (getSourceJar() != null)
            return true;
        return false;
    }

    public void setInstrumentedDestinationJar(String instrumentedDestJarName) {
        put(kInstrumentedDestJarKey, instrumentedDestJarName);
    }

    public String getInstrumentedDestinationJar() {
        return getTrimmedProperty(kInstrumentedDestJarKey);
    }

    public void removeInstrumentedDestinationJar() {
        remove(kInstrumentedDestJarKey);
    }

    public boolean hasInstrumentedDestinationJar() {
        if (getInstrumentedDestinationJar() != null)
            return true;
        return false;
    }

    public void setSourceDirectory(String sourceDirectoryName) {
        put(kSourceDirectoryKey, sourceDirectoryName);
    }

    public String getSourceDirectory() {
        return getTrimmedProperty(kSourceDirectoryKey);
    }

    public boolean hasSourceDirectory() {
        if (getSourceDirectory() != null)
            return true;
        return false;
    }

    public void removeSourceDirectory() {
        remove(kSourceDirectoryKey);
    }

    public void setInstrumentedDestinationDirectory(String instrumentedDestDirectoryName) {
        put(kInstrumentedDestDirectoryKey, instrumentedDestDirectoryName);
    }

    public String getInstrumentedDestinationDirectory() {
        return getTrimmedProperty(kInstrumentedDestDirectoryKey);
    }

    public void removeInstrumentedDestinationDirectory() {
        remove(kInstrumentedDestDirectoryKey);
    }

    public boolean hasInstrumentedDestinationDirectory() {
        if (getInstrumentedDestinationDirectory() != null)
            return true;
        return false;
    }

    public void setInstrumentedDestinationAssembly(String instrumentedDestJarName) {
        put(kInstrumentedDestAssemblyKey, instrumentedDestJarName);
    }

    public String getInstrumentedDestinationAssembly() {
        return getTrimmedProperty(kInstrumentedDestAssemblyKey);
    }

    public void removeInstrumentedDestinationAssembly() {
        remove(kInstrumentedDestAssemblyKey);
    }

    public boolean hasInstrumentedDestinationAssembly() {
        if (getInstrumentedDestinationAssembly() != null)
            return true;
        return false;
    }

    public void setSourceAssembly(String sourceJarName) {
        put(kSourceAssemblyKey, sourceJarName);
    }

    public String getSourceAssembly() {
        return getTrimmedProperty(kSourceAssemblyKey);
    }

    public void removeSourceAssembly() {
        remove(kSourceAssemblyKey);
    }

    public boolean hasSourceAssembly() {
        if (getSourceAssembly() != null)
            return true;
        return false;
    }

    /**
     * True stores the marker and false removes the key, which matches how getCopyItems tests for
     * presence.
     */
    public void setCopyItems(boolean newMode) {
        if (newMode)
            put(kCopyItemsKey, kTrue);
        else
            remove(kCopyItemsKey);
    }

    /**
     * Any stored value counts, including the text false; for example, a CopyItems entry with value
     * false still makes this return true.
     */
    public boolean getCopyItems() {
        if (getProperty(kCopyItemsKey) != null)
            return true;
        return false;
    }

    public void setFlushDirectory(boolean newMode) {
        if (newMode)
            put(kFlushDirectoryKey, kTrue);
        else
            remove(kFlushDirectoryKey);
    }

    public boolean getFlushDirectory() {
        if (getProperty(kFlushDirectoryKey) != null)
            return true;
        return false;
    }

    public void setVerboseMode(boolean newMode) {
        if (newMode)
            put(kVerboseModeKey, kTrue);
        else
            remove(kVerboseModeKey);
    }

    public boolean getVerboseMode() {
        if (getProperty(kVerboseModeKey) != null)
            return true;
        return false;
    }

    /**
     * Alias for getVerboseMode, used by debugLog.
     */
    public boolean isVerbose() {
        return getVerboseMode();
    }

    public void setCommandLineUIMode(boolean newMode) {
        if (newMode)
            put(kCommandLineUIModeKey, kTrue);
        else
            remove(kCommandLineUIModeKey);
    }

    /**
     * Presence is checked with raw get, so a blank or whitespace-only location still counts and
     * getLogFilePath builds a File from it.
     */
    public boolean hasLogLocation() {
        if (get(kLogLocationKey) != null)
            return true;
        return false;
    }

    public void setLogLocation(String location) {
        put(kLogLocationKey, location);
    }

    public String getLogLocation() {
        return (String) get(kLogLocationKey);
    }

    /**
     * An explicit log location wins; otherwise the log is named after the source and placed near
     * the destination, with the branch chosen by the processing methods.
     */
    public File getLogFilePath() {
        File result = null;

        if (hasLogLocation()) {
            result = new File(getLogLocation());
        } else if (!processingJarFile() && !processingClassFile() && !processingAssembly()) {
            File sourceDir = ExtendedFile.getCanonicalFile(getSourceDirectory());
            String lastSegmentOfSourceName = sourceDir.getName();
            String logName = lastSegmentOfSourceName + ".probebuilder.log"; //$NON-NLS-1$

            File destDir = ExtendedFile.getCanonicalFile(getInstrumentedDestinationDirectory());
            result = new File(destDir, logName);
        } else {
            File source = null;
            File dest = null;

            // Precedence here is jar, then assembly, then class; at least one of them holds in
            // this branch, because the directory branch took the case where none do.
            if (processingJarFile()) {
                source = ExtendedFile.getCanonicalFile(getSourceJar());
                dest = ExtendedFile.getCanonicalFile(getInstrumentedDestinationJar());
            } else if (processingAssembly()) {
                source = ExtendedFile.getCanonicalFile(getSourceAssembly());
                dest = ExtendedFile.getCanonicalFile(getInstrumentedDestinationAssembly());
            } else {
                source = ExtendedFile.getCanonicalFile(getSourceClass());
                dest = ExtendedFile.getCanonicalFile(getInstrumentedDestinationClass());
            }

            // For source lib/foo.jar and destination out/foo-inst.jar this gives
            // foo.jar.probebuilder.log, which is then placed beside the destination file.
            String lastSegmentOfSourceName = source.getName();
            String logName = lastSegmentOfSourceName + ".probebuilder.log"; //$NON-NLS-1$

            // getParent returns null for a single-segment destination such as foo-inst.jar;
            // java.io.File then treats the null parent as absent and the log path is just the log
            // name, relative to the working directory.
            String destPath = dest.getParent();
            result = new File(destPath, logName);
        }

        return result;
    }

    public boolean getCommandLineUIMode() {
        if (getProperty(kCommandLineUIModeKey) != null)
            return true;
        return false;
    }

    /**
     * Alias for getCommandLineUIMode.
     */
    public boolean useCommandLineUI() {
        return getCommandLineUIMode();
    }

    public void setHelpMode(boolean newMode) {
        if (newMode)
            put(kCommandLineHelpKey, kTrue);
        else
            remove(kCommandLineHelpKey);
    }

    public boolean getHelpMode() {
        if (getProperty(kCommandLineHelpKey) != null)
            return true;
        return false;
    }

    /**
     * Alias for getHelpMode, used by debugLog.
     */
    public boolean shouldGiveHelp() {
        return getHelpMode();
    }

    /**
     * Either half of the jar pair selects jar processing, so setting only the destination jar
     * still makes this true and validateDirectories then reports the missing source jar.
     */
    public boolean processingJarFile() {
        if (hasSourceJar() || hasInstrumentedDestinationJar()) {
            return true;
        }

        return false;
    }
    
    public boolean processingAssembly() {
        if (hasSourceAssembly() || hasInstrumentedDestinationAssembly()) {
            return true;
        }

        return false;
    }

    public boolean processingDirectory() {
        if (hasSourceDirectory() || hasInstrumentedDestinationDirectory()) {
            return true;
        }

        return false;
    }

    public boolean processingClassFile() {
        if (hasSourceClass() || hasInstrumentedDestinationClass()) {
            return true;
        }

        return false;
    }

    /**
     * Precedence is directory, jar, class, assembly, and the source name is returned even when
     * only the destination is set; for example, with only InstrumentedDestJar stored this returns
     * getSourceJar, which is null.
     */
    public String getTargetName() {
        if (processingDirectory()) {
            return getSourceDirectory();
        } else if (processingJarFile()) {
            return getSourceJar();
        } else if (processingClassFile()) {
            return getSourceClass();
        } else if (processingAssembly()) {
            return getSourceAssembly();
        }
        
        return null;
    }

    // ----------- property validation -----------------------------------------------------

    /** Makes sure at least one user directives file or a directives list file is specified. */
    public void validateDirectives() throws ValidationException {
        // Only user directives file names and the directives list file satisfy this check;
        // required and custom directives file objects are not considered.
        if (!hasUserDirectivesFiles() && !hasDirectivesListFile())
            throwValidationError("Probe_Builder_Validation_Exception_No_User_Directives_Specified_Error");
    }

    /** Makes sure files and directories make sense. */
    public void validateDirectories() throws ValidationException {
        // Make sure exactly one kind of processing (directory, jar, class or assembly) is selected
        int count = 0;

        // Each kind counts once whether one or both of its pair is set; for example, a source
        // folder plus a destination jar gives a count of 2.
        if (processingDirectory())
            count++;
        if (processingJarFile())
            count++;
        if (processingClassFile())
            count++;
        if (processingAssembly())
            count++;
        // throwValidationError always throws, so code below runs only when exactly one processing
        // kind is selected.
        if (count == 0)
            throwValidationError("Probe_Builder_Validation_Exception_No_Options_Specified_Error");
        if (count > 1)
            throwValidationError("Probe_Builder_Validation_Exception_Mixed_Directives_Error");

        // The has checks catch a half-specified pair, since processingDirectory is true when
        // either side alone is set.
        if (processingDirectory()) {
            if (!hasSourceDirectory())
                throwValidationError("Probe_Builder_Validation_Exception_Missing_Source_Dir_Error");
            if (!hasInstrumentedDestinationDirectory())
                throwValidationError("Probe_Builder_Validation_Exception_Missing_Dest_Dir_Error");

            // Plain File objects are used, so relative paths resolve against the process working
            // directory for the existence checks.
            File sourceDir = new File(getSourceDirectory());
            File targetDir = new File(getInstrumentedDestinationDirectory());

            // Only the source must exist and be a directory; the destination folder is not checked
            // here.
            if (!sourceDir.exists())
                throwValidationError("Probe_Builder_Validation_Exception_Source_Dir_Does_Not_Exist_Error");
            if (!sourceDir.isDirectory())
                throwValidationError("Probe_Builder_Validation_Exception_Source_Dir_Not_A_Directory_Error");
            // Rejects a destination that resolves to the same canonical path as the source.
            confirmUnique(sourceDir, targetDir, "Probe_Builder_Validation_Exception_Same_Source_And_Dest_Dir_Error");
        } else if (processingJarFile()) {
            if (!hasSourceJar())
                throwValidationError("Probe_Builder_Validation_Exception_Missing_Source_Jar_Error");
            if (!hasInstrumentedDestinationJar())
                throwValidationError("Probe_Builder_Validation_Exception_Missing_Dest_Jar_Error");

            File sourceJar = new File(getSourceJar());
            File targetJar = new File(getInstrumentedDestinationJar());

            // Only the source archive must exist; the destination archive may be absent.
            if (!sourceJar.exists())
                throwValidationError("Probe_Builder_Validation_Exception_Source_Jar_Does_Not_Exist_Error");

            confirmUnique(sourceJar, targetJar, "Probe_Builder_Validation_Exception_Same_Source_And_Dest_Jar_Error");

            // Extensions from ExtendedFile.getExtension are compared ignoring case; for example,
            // foo.jar to bar.JAR passes while foo.jar to bar.zip fails.
            if (!ExtendedFile.getExtension(sourceJar).equalsIgnoreCase(ExtendedFile.getExtension(targetJar))) {
                throwValidationError("Probe_Builder_Validation_Exception_Incompatible_Archive_Types_Error");
            }
        } else if (processingAssembly()) {
            if (!hasSourceAssembly())
                throwValidationError("Probe_Builder_Validation_Exception_Missing_Source_Assembly_Error");
            if (!hasInstrumentedDestinationAssembly())
                throwValidationError("Probe_Builder_Validation_Exception_Missing_Dest_Assembly_Error");

            File sourceAssembly = new File(getSourceAssembly());
            File targetAssembly = new File(getInstrumentedDestinationAssembly());

            if (!sourceAssembly.exists())
                throwValidationError("Probe_Builder_Validation_Exception_Source_Jar_Does_Not_Exist_Error");

            confirmUnique(sourceAssembly, targetAssembly, "Probe_Builder_Validation_Exception_Same_Source_And_Dest_Assembly_Error");

            // Same case-insensitive extension comparison as the jar branch, applied to the
            // assembly pair.
            if (!ExtendedFile.getExtension(sourceAssembly).equalsIgnoreCase(ExtendedFile.getExtension(targetAssembly))) {
                throwValidationError("Probe_Builder_Validation_Exception_Incompatible_Archive_Types_Error");
            }
        } else if (processingClassFile()) {
            if (!hasSourceClass())
                throwValidationError("Probe_Builder_Validation_Exception_Missing_Source_Class_Error");
            if (!hasInstrumentedDestinationClass())
                throwValidationError("Probe_Builder_Validation_Exception_Missing_Dest_Class_Error");

            // Class processing has no extension check, only the existence and distinct-path
            // checks.
            File sourceClass = new File(getSourceClass());
            File targetClass = new File(getInstrumentedDestinationClass());

            if (!sourceClass.exists())
                throwValidationError("Probe_Builder_Validation_Exception_Source_Class_Does_Not_Exist_Error");

            confirmUnique(sourceClass, targetClass, "Probe_Builder_Validation_Exception_Same_Source_And_Dest_Class_Error");
        } else {
            throwValidationError("Probe_Builder_Validation_Exception_Unknown_Validation_Error");
        }
    }

    /**
     * Always throws, passing only the message key; callers rely on this to stop at the first
     * failure.
     */
    private void throwValidationError(String messageKey) throws ValidationException {
        throw new ValidationException(new SimpleLocalizableMessage(messageKey));
    }

    /** Basic validation interface. The constraint flags are ignored; this
     * validates the directives and the source and destination files.
     *
     */
    @Override
    public void IValidatable_validate(int validationConstraintFlags) throws ValidationException {
        // The flags are ignored, so both validate overloads run the same checks.
        IValidatable_validate();
    }

    /** Basic validation call. See the flag version for details.
     *
     * @throws   ValidationException
     */
    @Override
    public void IValidatable_validate() throws ValidationException {
        // Directives are checked first, so a run that lacks directives reports that error even if
        // its paths are also invalid.
        validateDirectives();
        validateDirectories();
    }

    /** This seems pedantic, but if someone tries to use the same source or dir
     *  they could be clobbering files left and right.
     */
    private void confirmUnique(File source, File dest, String errorMessage) throws ValidationException {
        // Canonical paths make different spellings compare equal; for example, lib/foo.jar and
        // ./lib/foo.jar resolve to the same path and raise the given error.
        try {
            String sourceCanonicalPath = source.getCanonicalPath();
            String targetCanonicalPath = dest.getCanonicalPath();

            if (sourceCanonicalPath.equals(targetCanonicalPath)) {
                // throwValidationError raises ValidationException, not IOException, so the catch
                // below does not swallow it; the catch only turns a failed canonical-path lookup
                // into the generic error.
                throwValidationError(errorMessage);
            }
        } catch (IOException e) {
            // Canonical paths could not be resolved
            throwValidationError("Probe_Builder_Validation_Exception_Unknown_Validation_Error");
        }
    }

    /**
     * Prints the jar and directory settings plus the verbose and help modes; class and assembly
     * settings are not printed.
     */
    public void debugLog(PrintStream stream) {
        stream.println("ProbeBuilderEnvironment debugLog:"); //$NON-NLS-1$
        stream.println("processingJarFile: " + processingJarFile()); //$NON-NLS-1$
        stream.println("source jar file: " + getSourceJar()); //$NON-NLS-1$
        stream.println("instrumented destination jar file: " + getInstrumentedDestinationJar()); //$NON-NLS-1$
        stream.println("processingDirectory: " + processingDirectory()); //$NON-NLS-1$
        stream.println("source directory: " + getSourceDirectory()); //$NON-NLS-1$
        stream.println("instrumented destination directory: " + getInstrumentedDestinationDirectory()); //$NON-NLS-1$
        stream.println("verbose: " + isVerbose()); //$NON-NLS-1$
        stream.println("give help: " + shouldGiveHelp()); //$NON-NLS-1$
    }
}
