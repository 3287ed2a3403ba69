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
 * Manage global state and validation for AutoProbeConnectorCreator.
 */
public class AutoProbeConnectorCreatorEnvironment implements IValidatable {
	/**
	 * Jar File extension
	 */
	private static final String kJarExtension = ".jar"; //$NON-NLS-1$

	/**
	 * The string localizer for looking up messages from dictionaries
	 */
	private final IStringLocalizer fStringLocalizer;

	/**
	 * There must be only one JVM defined for the connector. This option allows one to
	 * create an Connector for the current JVM being used to create the connector.
	 */
	private boolean fUseCurrentJVM;

	/**
	 * the path to the directory under which a JVM exists is passed into this class.
	 */
	private String fJVMDirectory;

	/**
	 * Determines where the AutoProbe connector is created.
	 */
	private String fOutputLocation;

	/**
	 * flag to show help.
	 */
	private boolean fShowHelp;

	/**
	 * Create a global environment that uses the given stringLocalizer.
	 * 
	 * @param stringLocalizer - the <code>IStringLocalizer</code> to be used to look up messages from dictionaries
	 */
	public AutoProbeConnectorCreatorEnvironment(IStringLocalizer stringLocalizer) {
		super();

		// save the string localizer for future reference
		fStringLocalizer = stringLocalizer;

		// setup the options
		fShowHelp = false;
		// Neither a JVM directory nor the current JVM is chosen here, so validation fails until
		// exactly one of them is set.
		fUseCurrentJVM = false;
		fJVMDirectory = null;
	}

	/**
	 * Get the string localizer
	 * 
	 * @return IStringLocalizer the string localizer used by the program
	 */
	public IStringLocalizer getStringLocalizer() {
		return fStringLocalizer;
	}

	/**
	 * Sets whether help should be shown.
	 * 
	 * @param showHelp
	 *            should help be shown or not
	 */
	public void setShowHelp(boolean showHelp) {
		fShowHelp = showHelp;
		return;
	}

	public boolean shouldShowHelp() {
		return fShowHelp;
	}

	/**
	 * Tells whether an Connector for the current JVM is to be created.
	 *
	 * @param useCurrentJVM - use current JVM or not
	 */
	public void setUseCurrentJVM(boolean useCurrentJVM) {
		fUseCurrentJVM = useCurrentJVM;

		return;
	}

	/**
	 * Tells whether an Connector for the current JVM is to be created.
	 *
	 * @return true iff an Connector for the current JVM is to be created
	 */
	public boolean useCurrentJVM() {
		return fUseCurrentJVM;
	}

	/**
	 * Tells whether a directory has been specified for an Connector.
	 *
	 * @return true iff a directory has been specified for an Connector to be created
	 */
	public boolean hasJVMDirectory() {
		if (fJVMDirectory != null)
			return true;

		return false;
	}

	/**
	 * Sets the directory of the JVM
	 *
	 * @param jvmDirectory - the directory of the JVM
	 */
	public void setJVMDirectory(String jvmDirectory) {
		fJVMDirectory = jvmDirectory;

		return;
	}

	/**
	 * Tells whether an output location for the Connector is specified.
	 *
	 * @return true if an output location for the Connector is specified
	 */
	public boolean hasOutputLocation() {
		if (fOutputLocation != null)
			return true;

		return false;
	}

	/**
	 * Tell whether a filename is specified in the fOutputLocation, instead of just a location
	 */
	private boolean isOutputFilenameSpecified() {
		// Only a path ending in .jar, compared case-insensitively, counts as a file name. Any
		// other path, including one ending in .zip, is treated as a directory.
		if (hasOutputLocation() && fOutputLocation.toLowerCase().endsWith(kJarExtension))
			return true;

		return false;
	}

	/**
	 * Sets the directory of the output for the Connector.
	 *
	 * @param outputLocation - the directory of the output location
	 */
	public void setOutputLocation(String outputLocation) {
		fOutputLocation = outputLocation;

		return;
	}

	/**
	 * Throw a ValidationException for the given message key.
	 * 
	 * @param messageKey the key of the message to throw
	 * @throws ValidationException the exception to be thrown
	 */
	private void throwValidationError(String messageKey) throws ValidationException {
		throwValidationError(new SimpleLocalizableMessage(messageKey));
	}

	/**
	 * Throw a ValidationException for the given message. Used when a more complicated message _must_ be localized instead of a simple string.
	 * 
	 * @param message the message to throw
	 * @throws ValidationException the exception to be thrown
	 */
	private void throwValidationError(ILocalizableMessage message) throws ValidationException {
		throw new ValidationException(message);
	}

	/**
	 * The constraint flags are ignored, so every validation runs the same full checks.
	 */
	@Override
	public void IValidatable_validate(int validationConstraintFlags) throws ValidationException {
		IValidatable_validate();
	}

	/**
	 * Validate the AutoProbeConnectorCreatorEnvironment. If the environment is not valid, throw a ValidationException explaining the error.
	 */
	@Override
	public void IValidatable_validate() throws ValidationException {
		// Exactly one JVM source is allowed: neither set and both set are each rejected.
		// Validation stops at the first error because throwValidationError always throws.
		if (!hasJVMDirectory() && !useCurrentJVM()) {
			throwValidationError("Auto_Probe_Connector_Creator_Must_Specify_JVM"); //$NON-NLS-1$

		}

		if (hasJVMDirectory() && useCurrentJVM()) {
			throwValidationError("Auto_Probe_Connector_Creator_Can_Only_Specify_One_JVM"); //$NON-NLS-1$

		}

		// validate JVM directory
		validateJVMDirectory();

		// validate the output directory
		validateOutputLocation();

		return;
	}

	private void validateJVMDirectory() throws ValidationException {
		// only check that the JVM directory exists and is a directory
		ExtendedFile directory = getJVMDirectory();
		// This runs for either JVM source, so a missing java.home is reported the same way as a
		// bad user directory.
		if (!directory.exists()) {
			throwValidationError(new FormattedLocalizableMessage("Auto_Probe_Connector_Creator_JVM_Directory_Does_Not_Exist", directory.safeGetCanonicalPath()));//$NON-NLS-1$
		}

		if (!directory.isDirectory()) {
			throwValidationError(new FormattedLocalizableMessage("Auto_Probe_Connector_Creator_JVM_Directory_Is_Not_A_Directory", directory.safeGetCanonicalPath()));//$NON-NLS-1$
		}

		return;
	}

	/**
	 * Check if the output directory exists. If not, try to create it. If it cannot be created or is not a directory, throw a ValidationException.
	 * 
	 * @throws ValidationException
	 */
	private void validateOutputLocation() throws ValidationException {
		// An unset output location resolves to the canonical current working directory.
		ExtendedFile location = getOutputLocation();
		ExtendedFile directory = location;

		// For a path like out/conn.jar, the parent directory out is checked and created, not the
		// jar itself.
		if (isOutputFilenameSpecified()) {
			// a jar filename was given, so check the directory containing it
			directory = new ExtendedFile(ExtendedFile.safeGetCanonicalPath(location.getParentFile()));
		}

		// Validation has a side effect: a missing output directory is created here, before any
		// connector is written.
		if (!directory.exists()) {
			// try to create the directory; failing to do so is a validation error
			try {
				directory.makeDirectories();
			}

			catch (IOException e) {
				throwValidationError(new FormattedLocalizableMessage("Auto_Probe_Connector_Creator_Output_Directory_Cannot_Be_Created", directory.safeGetCanonicalPath())); //$NON-NLS-1$
			}

		}

		// This is also reached after the directory is created, and it rejects an existing plain
		// file at that path.
		if (!directory.isDirectory()) {
			throwValidationError(new FormattedLocalizableMessage("Auto_Probe_Connector_Creator_Output_Directory_Is_Not_A_Directory", directory.safeGetCanonicalPath()));//$NON-NLS-1$
		}

		return;
	}

	/**
	 * Returns the directory location of the JVM: the java.home property when the current JVM is used, otherwise the JVM directory specified by the user.
	 * 
	 * @return ExtendedFile - the directory of the JVM
	 */
	public ExtendedFile getJVMDirectory() {
		String jvmDirectoryName = null;

		if (useCurrentJVM()) {
			Assertion.wilyAssert(!hasJVMDirectory());
			// The current JVM means the java.home of the JVM running this tool.
			jvmDirectoryName = System.getProperty(KAutoProbeConnectorConstants.kJavaHomeProperty);
		} else {
			Assertion.wilyAssert(hasJVMDirectory());
			// Validation rejects the case where neither source is set before validateJVMDirectory
			// reaches this branch.
			jvmDirectoryName = fJVMDirectory;
		}

		return new ExtendedFile(jvmDirectoryName);
	}

	/**
	 * @return ExtendedFile - the directory to which the connector is saved
	 */
	public ExtendedFile getOutputLocation() {
		if (hasOutputLocation()) {
			// The path is always canonicalised, so a relative path resolves against the working
			// directory at the time of the call.
			return new ExtendedFile(ExtendedFile.safeGetCanonicalPath(new File(fOutputLocation)));
		} else {
			return new ExtendedFile(ExtendedFile.safeGetCanonicalPath(new File(""))); //$NON-NLS-1$
		}
	}

	/**
	 * @return the location to which the jar should be written
	 * @throws IOException - if the output location cannot be found/created/etc.
	 */
	public ExtendedFile getOutputFile() throws IOException {
		ExtendedFile result = getOutputLocation();

		// A directory location gets the default file name appended, e.g. out becomes
		// out/AutoProbeConnector.jar. A path ending in .jar is used as given.
		if (!isOutputFilenameSpecified()) {
			result = new ExtendedFile(result, KAutoProbeConnectorConstants.kConnectorDefaultFilename);
		}

		return result;
	}
}
