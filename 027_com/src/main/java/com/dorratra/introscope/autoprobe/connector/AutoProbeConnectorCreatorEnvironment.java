/*
 * Collects the options supplied for building the connector and checks them as a whole before use.
 * The setters fill four fields. IValidatable_validate then requires exactly one JVM source, either
 * an explicit directory or the running JVM, and checks both the JVM path and the output directory.
 * The getters turn the raw strings into new ExtendedFile objects on each call. An output location
 * ending in .jar (in any case) names the file itself; anything else names a directory.
 */
package com.dorratra.introscope.autoprobe.connector;

import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.wilyassert.Assertion;

import java.io.File;
import java.io.IOException;

/**
 * Keep track of all of the options supplied during the run of the AutoProbeConnectorCreator and
 * provide canonical sanity checking of them.
 */
public class AutoProbeConnectorCreatorEnvironment implements IValidatable
{
    private static final String kJarExtension = ".jar";

    /**
     * Only handed out by getStringLocalizer; validation errors here carry message keys, not
     * localized text.
     */
    private final IStringLocalizer fStringLocalizer;

    private boolean fShowHelp;
    private boolean fUseCurrentJVM;
    private String fJVMDirectory;
    /**
     * Unlike the other fields it is not set in the constructor, so it starts as Java's default
     * null, which getOutputLocation treats as the working directory.
     */
    private String fOutputLocation;

    /**
     * Constructor that sets up the default option values.
     */
    public AutoProbeConnectorCreatorEnvironment(IStringLocalizer stringLocalizer)
    {
        fStringLocalizer = stringLocalizer;
        fShowHelp = false;
        fUseCurrentJVM = false;
        fJVMDirectory = null;
    }

    public IStringLocalizer getStringLocalizer()
    {
        return fStringLocalizer;
    }

    public void setShowHelp(boolean showHelp)
    {
        fShowHelp = showHelp;
    }

    public boolean shouldShowHelp()
    {
        return fShowHelp;
    }

    public void setUseCurrentJVM(boolean useCurrentJVM)
    {
        fUseCurrentJVM = useCurrentJVM;
    }

    public boolean useCurrentJVM()
    {
        return fUseCurrentJVM;
    }

    /**
     * Any non-null string counts, even an empty one; whether the path is usable is checked only in
     * validateJVMDirectory.
     */
    public boolean hasJVMDirectory()
    {
        if (fJVMDirectory != null)
        {
            return true;
        }

        return false;
    }

    public void setJVMDirectory(String jvmDirectory)
    {
        fJVMDirectory = jvmDirectory;
    }

    public boolean hasOutputLocation()
    {
        if (fOutputLocation != null)
        {
            return true;
        }

        return false;
    }

    /**
     * Case-insensitive suffix test: "out/Conn.JAR" gives true and is taken as a file, while
     * "out/conn" gives false and is taken as a directory.
     */
    private boolean isOutputFilenameSpecified()
    {
        if (hasOutputLocation() && fOutputLocation.toLowerCase().endsWith(kJarExtension))
        {
            return true;
        }

        return false;
    }

    public void setOutputLocation(String outputLocation)
    {
        fOutputLocation = outputLocation;
    }

    private void throwValidationError(String messageKey) throws ValidationException
    {
        throwValidationError(new SimpleLocalizableMessage(messageKey));
    }

    private void throwValidationError(ILocalizableMessage message) throws ValidationException
    {
        throw new ValidationException(message);
    }

    /**
     * The constraint flags are not consulted; both overloads run the same checks.
     */
    public void IValidatable_validate (int validationConstraintFlags) throws ValidationException
    {
        IValidatable_validate();
    }

    public void IValidatable_validate() throws ValidationException
    {
        // These exclusivity checks run first because getJVMDirectory asserts that exactly one
        // source is set, so validateJVMDirectory only reaches it once that holds.
        if (!hasJVMDirectory() && !useCurrentJVM())
        {
            throwValidationError("Auto_Probe_Connector_Creator_Must_Specify_JVM");
        }

        if (hasJVMDirectory() && useCurrentJVM())
        {
            throwValidationError("Auto_Probe_Connector_Creator_Can_Only_Specify_One_JVM");
        }

        validateJVMDirectory();
        validateOutputLocation();
    }

    private void validateJVMDirectory() throws ValidationException
    {
        ExtendedFile directory = getJVMDirectory();

        // Existence is tested before type, so a missing path reports that it does not exist rather
        // than that it is not a directory.
        if( !directory.exists() )
        {
            throwValidationError (new FormattedLocalizableMessage("Auto_Probe_Connector_Creator_JVM_Directory_Does_Not_Exist",
                directory.safeGetCanonicalPath()));
        }

        if( !directory.isDirectory() )
        {
            throwValidationError (new FormattedLocalizableMessage("Auto_Probe_Connector_Creator_JVM_Directory_Is_Not_A_Directory",
                directory.safeGetCanonicalPath()));
        }
    }

    private void validateOutputLocation() throws ValidationException
    {
        ExtendedFile location = getOutputLocation();
        ExtendedFile directory = location;

        // For a .jar target only its parent must be a directory, e.g. "build/out/Conn.jar"
        // validates the canonical "build/out".
        if (isOutputFilenameSpecified())
        {
            directory = new ExtendedFile( ExtendedFile.safeGetCanonicalPath(location.getParentFile()) );
        }

        // A missing output directory is created here as a side effect of validation. Only an
        // IOException becomes an error, and isDirectory is still checked afterward, which also
        // rejects a path that exists as a plain file.
        if( !directory.exists() )
        {
            try
            {
                directory.makeDirectories();
            }
            catch( IOException e )
            {
                throwValidationError(new FormattedLocalizableMessage("Auto_Probe_Connector_Creator_Output_Directory_Cannot_Be_Created",
                    directory.safeGetCanonicalPath()));
            }
        }

        if( !directory.isDirectory() )
        {
            throwValidationError(new FormattedLocalizableMessage("Auto_Probe_Connector_Creator_Output_Directory_Is_Not_A_Directory",
                directory.safeGetCanonicalPath()));
        }
    }

    public ExtendedFile getJVMDirectory()
    {
        String jvmDirectoryName = null;

        // With useCurrentJVM set, the java.home property of the running process is used, so the
        // JVM executing this tool is the target.
        if (useCurrentJVM())
        {
            Assertion.wilyAssert(!hasJVMDirectory());
            jvmDirectoryName = System.getProperty(KAutoProbeConnectorConstants.kJavaHomeProperty);
        }
        else
        {
            Assertion.wilyAssert(hasJVMDirectory());
            jvmDirectoryName = fJVMDirectory;
        }

        return new ExtendedFile(jvmDirectoryName);
    }

    public ExtendedFile getOutputLocation()
    {
        if (hasOutputLocation())
        {
            // With no location set, the empty path stands for the current working directory, which
            // File resolves it against.
            return new ExtendedFile( ExtendedFile.safeGetCanonicalPath(new File(fOutputLocation)) );
        }

        return new ExtendedFile( ExtendedFile.safeGetCanonicalPath(new File( "" )) );
    }

    public ExtendedFile getOutputFile() throws IOException
    {
        ExtendedFile result = getOutputLocation();

        // A directory location gets the default file name appended, e.g. "out" becomes
        // out/AutoProbeConnector.jar; a .jar location is returned unchanged.
        if( !isOutputFilenameSpecified() )
        {
            result = new ExtendedFile(result, KAutoProbeConnectorConstants.kConnectorDefaultFilename);
        }
        return result;
    }
}
