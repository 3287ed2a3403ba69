/*
 * Collects directive sources into a raw list. A name ending in the list suffix becomes a
 * DirectivesListFile, which is parsed in its constructor, and a name ending in the single-file
 * suffix becomes a DirectivesFile. Any other name is treated as a directory, and each of its
 * single-file entries is added. The add overloads come in pairs: one reads from the file system
 * and the other goes through an IResourceReader. applyToSettings then walks the entries in
 * insertion order and hands each to a CompilerSettingsBuilder.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.parser.DGParserException;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.resource.IResourceReader;
import com.dorratra.util.resource.InvalidResourceException;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.wilyassert.Assertion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Raw ArrayList whose elements are the DirectivesListFile and DirectivesFile objects built by the
 * add overloads below, plus anything added through the inherited methods.
 */
public class DirectivesFileList extends ArrayList {

    private static final String kDoesNotExistError = "The specified directory does not exist.";
    private static final String kNotADirectoryError = "The specified entry is not a directory.";
    private static final String kDirectivesListFileSuffix = ".pbl";
    private static final String kDirectivesFileSuffix = ".pbd";

    /**
     * These four collaborators are passed on to each DirectivesListFile built in add; a
     * DirectivesFile receives only the personality.
     */
    private final IModuleFeedbackChannel fFeedback;
    private final ICompilerLog fLog;
    private final IStringLocalizer fLocalizer;
    private final ICompilerPersonality fPersonality;

    public DirectivesFileList(IModuleFeedbackChannel feedback,
            ICompilerLog log,
            IStringLocalizer localizer,
            ICompilerPersonality personality) {
        super();
        fLog = log;
        fFeedback = feedback;
        fLocalizer = localizer;
        fPersonality = personality;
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
     * Adds each name in order through add(String). A null array adds nothing and null entries are
     * skipped. An exception on one name stops the loop, leaving the earlier names already added.
     */
    public void add(String[] names)
    throws DGParserException, DirectivesException, IOException {
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                add(names[i]);
            }
        }
    }

    /**
     * Same as the array overload above, but each name is opened through resourceReader; earlier
     * names stay added if a later one fails.
     */
    public void add(IResourceReader resourceReader, String[] names)
    throws DGParserException, DirectivesException, InvalidResourceException, IOException {
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                add(resourceReader, names[i]);
            }
        }
    }

    /**
     * Picks the kind of entry from the name's suffix alone, checking the list suffix first. For
     * example, "base.pbl" becomes a DirectivesListFile, "extra.pbd" a DirectivesFile, and "conf"
     * is taken as a directory.
     */
    public void add(String name)
    throws DGParserException, DirectivesException, IOException {
        if (name != null) {
            if (name.endsWith(kDirectivesListFileSuffix)) {
                DirectivesListFile listFile = new DirectivesListFile(
                        fFeedback,
                        fLog,
                        fLocalizer,
                        fPersonality,
                        name);
                add(listFile);
            } else if (name.endsWith(kDirectivesFileSuffix)) {
                DirectivesFile file = new DirectivesFile(fPersonality, name);
                add(file);
            } else { // assume name is a directory name
                File dir = new File(name);

                // A missing path and a path that is a plain file each raise
                // DirectivesDirectoryException, carrying the absolute path for the localized
                // message.
                if (!dir.exists()) {
                    throw new DirectivesDirectoryException(
                        kDoesNotExistError,
                        new FormattedLocalizableMessage(
                                "Diagnos_Directives_Directory_Does_Not_Exist_Error",
                                dir.getAbsolutePath() ));
                } else if (!dir.isDirectory()) {
                    throw new DirectivesDirectoryException(
                        kNotADirectoryError,
                        new FormattedLocalizableMessage(
                                "Diagnos_Directives_Directory_Not_A_Directory_Error",
                                dir.getAbsolutePath() ));
                } else {
                    // Only names ending in the single-file suffix are taken from the directory;
                    // list files and other names are ignored. The order follows File.list, which
                    // is not guaranteed to be sorted.
                    String[] fileList = dir.list();
                    if (fileList != null) {
                        for (int j = 0; j < fileList.length; j++) {
                            if (fileList[j].endsWith(kDirectivesFileSuffix)) {
                                File fileInDir = new File(dir, fileList[j]);
                                DirectivesFile directivesFile =
                                    new DirectivesFile(fPersonality, fileInDir);
                                add(directivesFile);
                            }
                        }
                    } else {
                        // File.list returns null when the directory cannot be read; that case is
                        // only reported on the feedback channel and adds nothing.
                        fFeedback.info("Couldn't read directives from directory: " +
                                       dir.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Same suffix dispatch as add(String), but every entry is opened through resourceReader, and a
     * name without a suffix must be a resource that supports listing.
     */
    public void add(IResourceReader resourceReader, String name)
    throws DGParserException, DirectivesException, InvalidResourceException, IOException {
        if (name != null) {
            if (name.endsWith(kDirectivesListFileSuffix)) {
                DirectivesListFile listFile = new DirectivesListFile(
                        fFeedback,
                        fLog,
                        fLocalizer,
                        fPersonality,
                        resourceReader,
                        name);
                add(listFile);
            } else if (name.endsWith(kDirectivesFileSuffix)) {
                DirectivesFile file = new DirectivesFile(fPersonality, resourceReader, name);
                add(file);
            } else { // assume name is a resource directory name
                // Without list support the name cannot be expanded, so it is reported as not a
                // directory, using the reader's location for it. Unlike the file-system branch,
                // there is no separate does-not-exist error.
                if( !resourceReader.IResourceReader_supportsResourceLists( name )) {
                    throw new DirectivesDirectoryException(
                            kNotADirectoryError,
                            new FormattedLocalizableMessage(
                                    "Diagnos_Directives_Directory_Not_A_Directory_Error",
                                    resourceReader.IResourceReader_getResourceLocation(name) ));
                } else {
                    // Listed entries are opened through the reader obtained for the directory
                    // name, not the outer reader. A null listing adds nothing and is not reported.
                    IResourceReader listReader = resourceReader.IResourceReader_getResourceReader( name );
                    String[] resourceList = resourceReader.IResourceReader_getResourceList(name);
                    if (resourceList != null) {
                        for (int j = 0; j < resourceList.length; j++) {
                            if (resourceList[j].endsWith(kDirectivesFileSuffix)) {
                                DirectivesFile directivesFile =
                                    new DirectivesFile(fPersonality, listReader, resourceList[j]);
                                add(directivesFile);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Applies every entry to builder in list order; log must not be null, which is asserted.
     * DirectivesListFile entries go through the list overload, entries implementing
     * IDirectiveCollection through the collection overload, and any other element is skipped
     * silently.
     */
    public void applyToSettings(CompilerSettingsBuilder builder,
            ICompilerLog log)
    throws ValidationException {
        Assertion.wilyAssert(log != null);

        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            if (obj instanceof IDirectiveCollection) {
                IDirectiveCollection file = (IDirectiveCollection)obj;
                builder.applySettings(file, log);
            } else if (obj instanceof DirectivesListFile) {
                DirectivesListFile listFile = (DirectivesListFile)obj;
                builder.applySettings(listFile, log);
            }
        }
    }
}
