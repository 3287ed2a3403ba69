/*
 * Parses a directive list file, from disk or through an IResourceReader, into a title, a
 * description and an ordered list of DirectivesFile entries. Parsing runs in the constructor:
 * DirectivesFileParser calls back into the two IDirectiveHandler methods for each line. The first
 * error met is stored rather than thrown, then rethrown once the whole input has been read.
 * Relative entry paths in a disk file resolve against the list file's own directory, while
 * resource entries are opened through the reader for the list's resource.
 * validateList(DirectivesFile) is a separate, later step that requires both headers and checks the
 * combined settings.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.parser.DGParserException;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.resource.IResourceReader;
import com.dorratra.util.resource.InvalidResourceException;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.LocalizedMessage;
import com.dorratra.util.validate.ValidationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class DirectivesListFile
implements IDirectiveHandler {

    private static final char kCommentChar = '#';
    private static final String kMultipleTitleDirectives = "multiple title directives specified";
    private static final String kMultipleDescriptionDirectives = "multiple description directives specified";
    private static final String kMissingTitleDirective = "missing title directive";
    private static final String kMissingDescriptionDirective = "missing description directive";
    private static final String kInvalidListEntry = "invalid list entry encountered";
    private static final String kInvalidFileLocation = "invalid list file location";
    private static final String kEmptyList = "empty list";
    private static final String kInvalidEntryContents = "invalid list entry contents";
    private static final String kInvalidListContents = "invalid list contents";

    /**
     * Set from the first Title: line; a second Title: line is an error, and the field stays null
     * if the line is absent.
     */
    private String fTitle;
    /**
     * Set from the first Description: line, under the same single-occurrence rule as the title.
     */
    private String fDescription;
    /**
     * DirectivesFile entries, in the order their lines appear.
     */
    private Vector fList;
    /**
     * Every raw input line, including comments and headers, kept in order.
     */
    private Vector fText;
    /**
     * First error recorded while parsing. Once it is set, later directive lines are ignored, and
     * it is cleared when the constructor finishes.
     */
    private DirectivesListFileException fSavedException;
    /**
     * Set by the file constructors. The resource constructor sets fResourceReader instead, and
     * handleDirective and getLocation choose their branch by whether this field is null.
     */
    private File fSource;
    /**
     * Parent directory of fSource, used to resolve relative entries while parsing and reset to
     * null afterwards.
     */
    private File fRelativeDir;
    private String fResourceName;
    private IResourceReader fResourceReader;

    private final IModuleFeedbackChannel fFeedback;
    private final ICompilerLog fLog;
    private final IStringLocalizer fLocalizer;
    private final ICompilerPersonality fPersonality;

    /**
     * Shared initialisation that leaves the object with no source; each public constructor sets
     * one before parsing.
     */
    private DirectivesListFile(IModuleFeedbackChannel feedback,
            ICompilerLog log,
            IStringLocalizer localizer,
            ICompilerPersonality personality) {
        super();
        fLog = log;
        fFeedback = feedback;
        fLocalizer = localizer;
        fPersonality = personality;
        fTitle = null;
        fDescription = null;
        fList = new Vector();
        fText = new Vector();
        fSavedException = null;
        fSource = null;
        fRelativeDir = null;
        fResourceReader = null;
    }

    public DirectivesListFile(IModuleFeedbackChannel feedback,
            ICompilerLog log,
            IStringLocalizer localizer,
            ICompilerPersonality personality,
            String path)
                throws DirectivesListFileException {
        this( feedback, log, localizer, personality, new File(path) );
    }

    public DirectivesListFile(IModuleFeedbackChannel feedback,
            ICompilerLog log,
            IStringLocalizer localizer,
            ICompilerPersonality personality,
            File source)
                throws DirectivesListFileException {
        this( feedback, log, localizer, personality );

        // The path is canonicalised first, so the parent directory and error locations use the
        // resolved path.
        fSource = new File( ExtendedFile.safeGetCanonicalPath( source ));
        try {
            fRelativeDir = getRelativeDirectory(fSource);
            parseFile(fSource);

        } finally {
            // Reset on every exit from parsing. The directory is only needed while lines are
            // handled, and a saved error has either already been rethrown by validateList or been
            // superseded by a thrown I/O error.
            fRelativeDir = null;
            fSavedException = null;
        }
    }

    public DirectivesListFile(IModuleFeedbackChannel feedback,
            ICompilerLog log,
            IStringLocalizer localizer,
            ICompilerPersonality personality,
            IResourceReader resourceReader,
            String resourceName)
                throws DirectivesListFileException {
        this( feedback, log, localizer, personality);

        fResourceName = resourceName;
        fResourceReader = resourceReader;
        try {
            parseFile( fResourceReader, fResourceName);

        } finally {
            fSavedException = null;
        }
    }

    private IModuleFeedbackChannel getModuleFeedback() {
        return fFeedback;
    }
    private ICompilerLog getCompilerLog() {
        return fLog;
    }
    private IStringLocalizer getStringLocalizer() {
        return fLocalizer;
    }
    private ICompilerPersonality getPersonality() {
        return fPersonality;
    }

    /**
     * Entries are resolved relative to the list file's directory, so a path with no parent, such
     * as a filesystem root, is rejected as an invalid location.
     */
    private File getRelativeDirectory(File file)
    throws DirectivesListFileException {
        String dirStr = file.getParent();
        if (dirStr == null) {
            throw new DirectivesListFileException(
                kInvalidFileLocation,
                new FormattedLocalizableMessage(
                        "Diagnos_Directives_List_File_Invalid_File_Location_Error",
                        file.getAbsolutePath() ));
        } else {
            return new File(dirStr);
        }
    }

    /**
     * Parses the file and then throws any error saved during parsing. An IOException from opening
     * or reading is wrapped with the file's absolute path and the I/O message.
     */
    private void parseFile(File file)
    throws DirectivesListFileException {
        try {
            DirectivesFileParser.parse(file, this);
            validateList();
        } catch (IOException ioe) {
            throw new DirectivesListFileException(
                    ioe.getMessage(),
                    new FormattedLocalizableMessage(
                            "Diagnos_Directives_List_File_Unknown_IO_Error",
                            file.getAbsolutePath(),
                            ioe.getMessage() ));
        }
    }

    /**
     * Resource input is read as UTF-8 unless the reader marks the resource as platform-specific,
     * in which case the configured or default charset applies.
     */
    private void parseFile(IResourceReader resourceReader, String resourceName)
    throws DirectivesListFileException {
    	String location = null;
        try {
            // The location is looked up before opening so that an I/O failure message can name it.
            // An InvalidResourceException from any reader call is rethrown with its own localized
            // message.
            location = resourceReader.IResourceReader_getResourceLocation( resourceName );
            InputStream input = resourceReader.IResourceReader_getResource( resourceName );
            boolean forceUtf8 = ! resourceReader.IResourceReader_isPlatformSpecific( resourceName );
            DirectivesFileParser.parse( input, forceUtf8, this );
            validateList();
        } catch (InvalidResourceException ire) {
            throw new DirectivesListFileException(ire.getMessage(), ire.ILocalizableException_getLocalizableMessage());
        } catch (IOException ioe) {
            throw new DirectivesListFileException(
                    ioe.getMessage(),
                    new FormattedLocalizableMessage(
                            "Diagnos_Directives_List_File_Unknown_IO_Error",
                            location,
                            ioe.getMessage() ));
        }
    }

    /**
     * Returns the canonical path for a file source, or the reader's location for a resource
     * source. If that lookup fails it returns the bare resource name, and it returns null when
     * neither source is set.
     */
    public String getLocation() {
        if (fSource != null) {
            return ExtendedFile.safeGetCanonicalPath( fSource );
        } else if (fResourceReader != null) {
            try {
                return fResourceReader.IResourceReader_getResourceLocation(fResourceName);
            } catch (InvalidResourceException e) {
                return fResourceName;
            }
        } else {
            return null;
        }
    }

    /**
     * Only rethrows an error saved by handleDirective; checks for the headers and for the combined
     * contents are done in validateList(DirectivesFile).
     */
    private void validateList()
        throws DirectivesListFileException {

        if (fSavedException != null) {
            throw fSavedException;
        }
    }

    /**
     * Records every line, comments included, before the parser resolves any placeholders.
     */
    public void IDirectiveHandler_handleTextLine(String line) {
        fText.addElement(line);
    }

    public void IDirectiveHandler_handleDirective(String line) {
        if (fSavedException != null) {
            return; // don't bother adding any more directives
        }

        // For example, "Title: Base tracing  # default" is cut to "Title: Base tracing" and the
        // stored value is "Base tracing". A line that is only a comment becomes empty and is
        // skipped.
        line = stripComment(line);
        if (line.length() == 0) {
            return;
        }

        // Header keys are matched case-sensitively at the start of the stripped line; any other
        // line is taken as an entry.
        if (line.startsWith("Title:")) {
            String value = line.substring("Title:".length()).trim();
            // A duplicate header saves an error naming both the existing and the new value, and
            // the first value is kept.
            if (fTitle != null) {
                fSavedException = new DirectivesListFileException(
                        kMultipleTitleDirectives,
                        new FormattedLocalizableMessage(
                                "Diagnos_Directives_List_File_Multiple_Title_Directives_Error",
                                getLocation(),
                                fTitle,
                                value ));
                return;
            } else {
                fTitle = value;
            }
        } else if (line.startsWith("Description:")) {
            String value = line.substring("Description:".length()).trim();
            if (fDescription != null) {
                fSavedException = new DirectivesListFileException(
                        kMultipleDescriptionDirectives,
                        new FormattedLocalizableMessage(
                                "Diagnos_Directives_List_File_Multiple_Description_Directives_Error",
                                getLocation(),
                                fDescription,
                                value ));
                return;
            } else {
                fDescription = value;
            }
        } else if( fSource != null ){
            ExtendedFile curFile = new ExtendedFile(line);
            if (!curFile.isAbsolute()) {
                curFile = new ExtendedFile(fRelativeDir, line);
            }
            if (curFile.isDirectory() || (!curFile.exists())) {
                fSavedException = new DirectivesListFileException(
                        kInvalidListEntry,
                        new FormattedLocalizableMessage(
                                "Diagnos_Directives_List_File_Invalid_Entry_Error",
                                getLocation(),
                                line ));
                return;
            } else {
                // Parser and I/O failures while building the DirectivesFile are saved as
                // invalid-entry-contents errors naming this list file, and the entry is not added.
                try {
                    DirectivesFile file = new DirectivesFile(fPersonality, curFile.getFile());
                    fList.addElement(file);
                } catch (DGParserException dgpe) {
                    fSavedException = new DirectivesListFileException(
                            kInvalidEntryContents,
                            new FormattedLocalizableMessage(
                                    "Diagnos_Directives_List_File_Invalid_Entry_Contents_Error",
                                    new LocalizedMessage(getLocation()),
                                    dgpe.ILocalizableException_getLocalizableMessage() ));
                } catch (IOException ioe) {
                    fSavedException = new DirectivesListFileException(
                            kInvalidEntryContents,
                            new FormattedLocalizableMessage(
                                    "Diagnos_Directives_List_File_Invalid_Entry_Contents_Error",
                                    new LocalizedMessage(getLocation()),
                                    new LocalizedMessage(ioe.toString()) ));
                }
            }
        } else {
            // Resource mode: each entry name is opened through the reader obtained for this list's
            // resource name. All failures are saved rather than thrown.
            try {
                IResourceReader reader = fResourceReader.IResourceReader_getResourceReader( fResourceName );
                DirectivesFile file = new DirectivesFile(fPersonality, reader, line);
                fList.addElement(file);
            } catch (DGParserException dgpe) {
                fSavedException = new DirectivesListFileException(
                        kInvalidEntryContents,
                        new FormattedLocalizableMessage(
                                "Diagnos_Directives_List_File_Invalid_Entry_Contents_Error",
                                new LocalizedMessage(getLocation()),
                                dgpe.ILocalizableException_getLocalizableMessage() ));
            } catch (InvalidResourceException ire) {
                fSavedException = new DirectivesListFileException(
                        kInvalidEntryContents,
                        new FormattedLocalizableMessage(
                                "Diagnos_Directives_List_File_Invalid_Entry_Contents_Error",
                                new LocalizedMessage(getLocation()),
                                ire.ILocalizableException_getLocalizableMessage() ));
            } catch (IOException ioe) {
                fSavedException = new DirectivesListFileException(
                        kInvalidEntryContents,
                        new FormattedLocalizableMessage(
                                "Diagnos_Directives_List_File_Invalid_Entry_Contents_Error",
                                new LocalizedMessage(getLocation()),
                                new LocalizedMessage(ioe.toString()) ));
            }
        }
    }

    /**
     * Cuts at the first '#' wherever it occurs, so a '#' inside a path also truncates the line,
     * then trims; null passes through unchanged.
     */
    private static String stripComment(String line) {
        if (line == null) {
            return line;
        } else {
            int commentStart = line.indexOf(kCommentChar);
            if (commentStart != -1) {
                line = line.substring(0, commentStart);
            }
            return line.trim();
        }
    }

    /**
     * Requires the title, then the description. It then applies additionalSettings, if given,
     * followed by each entry in list order to a new builder and validates the result. Any failure
     * while applying is rethrown with an empty internal message and only the cause's message. A
     * validation failure reports the required condition together with this list's location.
     */
    public void validateList(DirectivesFile additionalSettings)
    throws DirectivesListFileException {

        if (fTitle == null) {
            throw new DirectivesListFileException(
                    kMissingTitleDirective,
                    new FormattedLocalizableMessage(
                            "Diagnos_Directives_List_File_Missing_Title_Error",
                            getLocation() ));
        }
        if (fDescription == null) {
            throw new DirectivesListFileException(
                kMissingDescriptionDirective,
                new FormattedLocalizableMessage(
                        "Diagnos_Directives_List_File_Missing_Description_Error",
                        getLocation() ));
        }

        // The builder is created for this call and is not stored in the object.
        CompilerSettingsBuilder builder = new CompilerSettingsBuilder(
                getModuleFeedback(), getCompilerLog(), getStringLocalizer(), getPersonality());
        if (additionalSettings != null) {
            try {
                additionalSettings.applyDirectivesToSettings(builder);
            } catch (Throwable e) {
                throw new DirectivesListFileException("", new LocalizedMessage(e.getMessage()));
            }
        }

        Iterator iterator = getDirectiveFiles();
        while (iterator.hasNext()) {
            DirectivesFile file = (DirectivesFile)iterator.next();

            try {
                file.applyDirectivesToSettings(builder);
            } catch (Throwable e) {
                throw new DirectivesListFileException("", new LocalizedMessage(e.getMessage()));
            }
        }

        try {
            builder.validate();
        } catch (ValidationException ve) {
            throw new DirectivesListFileException(
                    kInvalidListContents,
                    new FormattedLocalizableMessage(
                            "Diagnos_Directives_List_File_Invalid_List_Contents_Error",
                            new LocalizedMessage(getLocation()),
                            ve.getRequiredCondition() ));
        }
    }

    public String getTitle() {
        return fTitle;
    }

    public String getDescription() {
        return fDescription;
    }


    public Iterator getDirectiveFiles() {
        return fList.iterator();
    }

    /**
     * Returns the internal vector itself rather than a copy.
     */
    public List getText() {
        return fText;
    }

    /**
     * Orders list files by title using case-sensitive String.compareTo; any other argument type
     * throws ClassCastException.
     */
    public int compareTo(Object o) {
        if (o instanceof DirectivesListFile) {
            return getTitle().compareTo(((DirectivesListFile)o).getTitle());
        } else {
            throw new ClassCastException("Invalid object compared to DirectivesListFile");
        }
    }

    public String toString() {
        return getTitle();
    }
}
