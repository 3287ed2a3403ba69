package com.dorratra.introscope.etc;

import com.dorratra.introscope.install.IntroscopeInstallation;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Application that has an installation directory that must be found.
 */
public abstract class AIntroscopeInstalledApplication extends AIntroscopeApplication {

  /** Our installation. */
  private IntroscopeInstallation  fIntroscopeInstallation;

  /**
   * Constructor.
   * 
   * @param applicationFeedback
   *          Application feedback.
   * @param stringLocalizer
   *          String localizer.
   * @param version
   *          Application version.
   * @param localizedFullName
   *          The localized full name.
   * @param localizedShortName
   *          The localized short name.
   * @throws IOException
   *           If we cannot find our installation.
   */
  protected AIntroscopeInstalledApplication(ApplicationFeedback applicationFeedback, IStringLocalizer stringLocalizer, IVersion version,
      String localizedFullName, String localizedShortName) throws IOException {
    // Uses the default installation lookup and shows the starting message.
    this(applicationFeedback, stringLocalizer, version, localizedFullName, localizedShortName, null, true);
  }

  /**
   * Constructor.
   * 
   * @param applicationFeedback
   *          Application feedback.
   * @param stringLocalizer
   *          String localizer.
   * @param version
   *          Application version.
   * @param localizedFullName
   *          The localized full name.
   * @param localizedShortName
   *          The localized short name.
   * @param installationBaseDir
   *          We will use this directory to initialize installation directory
   *          detection. If <code>null</code> the default installation lookup
   *          is used.
   * @throws IOException
   *           If we cannot find our installation.
   */
  protected AIntroscopeInstalledApplication(ApplicationFeedback applicationFeedback, IStringLocalizer stringLocalizer, IVersion version,
      String localizedFullName, String localizedShortName, String installationBaseDir) throws IOException {
    this(applicationFeedback, stringLocalizer, version, localizedFullName, localizedShortName, installationBaseDir, true);
  }

  /**
   * Constructor.
   * 
   * @param applicationFeedback
   *          Application feedback.
   * @param stringLocalizer
   *          String localizer.
   * @param version
   *          Application version.
   * @param localizedFullName
   *          The localized full name.
   * @param localizedShortName
   *          The localized short name.
   * @param showStartingMessage
   *          Whether startup shows the starting message.
   * @throws IOException
   *           If we cannot find our installation.
   */
  protected AIntroscopeInstalledApplication(ApplicationFeedback applicationFeedback, IStringLocalizer stringLocalizer, IVersion version,
      String localizedFullName, String localizedShortName, boolean showStartingMessage) throws IOException {
    this(applicationFeedback, stringLocalizer, version, localizedFullName, localizedShortName, null, showStartingMessage);
  }

  /**
   * Constructor.
   * 
   * @param applicationFeedback
   *          Application feedback.
   * @param stringLocalizer
   *          String localizer.
   * @param version
   *          Application version.
   * @param localizedFullName
   *          The localized full name.
   * @param localizedShortName
   *          The localized short name.
   * @param installationBaseDir
   *          We will use this directory to initialize installation directory
   *          detection. If <code>null</code> the default installation lookup
   *          is used.
   * @param showStartingMessage
   *          Whether startup shows the starting message.
   * @throws IOException
   *           If we cannot find our installation.
   */
  protected AIntroscopeInstalledApplication(ApplicationFeedback applicationFeedback, IStringLocalizer stringLocalizer, IVersion version,
      String localizedFullName, String localizedShortName, String installationBaseDir, boolean showStartingMessage) throws IOException {
    // The installation is set before finishStartup is called, because the banner written by
    // doWriteAppSpecificBanner reads fIntroscopeInstallation. A failed lookup throws IOException,
    // and construction stops before startup finishes.
    super(applicationFeedback, stringLocalizer, version, localizedFullName, localizedShortName, showStartingMessage, false);
    // Initialize our installation information
    initInstallDir(installationBaseDir);
    finishStartup(showStartingMessage);
  }

  /**
   * Init our installation directory information.
   * 
   * @param tentativeDir
   *          Directory where installation is likely to be.
   * @throws IOException
   *           If we cannot find the installation directory.
   */
  private void initInstallDir(String tentativeDir) throws IOException {
    // null selects the default lookup; any other value is passed on as the directory to search.
    if (tentativeDir == null) {
      // Caller wants the default installation lookup
      fIntroscopeInstallation = new IntroscopeInstallation();
    } else {
      // Caller has specified a directory where we should look
      fIntroscopeInstallation = new IntroscopeInstallation(tentativeDir);
    }
  }

  /**
   * Get our installation object.
   * @return Our installation info object.
   */
  public IntroscopeInstallation getInstallation() {
    // Never null after construction, because initInstallDir either assigns this field or throws.
    return fIntroscopeInstallation;
  }

  /**
   * The license interface is looked up by name on every call and the result is not cached. An
   * installation without that class counts as non-evaluation.
   */
  public final boolean isEvaluationLicenseType() {
    try {
      Class pocLicenseClazz = Class.forName("com.dorratra.introscope.license.IWilyEvaluationLicensedApplication");
      String magicId = null;
      try {
        // The id is read from a static field. A missing or inaccessible field, or a value that is
        // not a String, ends up as a null id.
        Field magicField = pocLicenseClazz.getDeclaredField("kMagicId");
        magicId = (String) magicField.get(null);
      } catch (Exception e) {
        // missing or inaccessible field: treat as no magic id
        magicId = null;
      }

      // Only this magic id marks an evaluation license.
      if (!"Wily_Introscope_10_Evaluation".equals(magicId)) {
        // The literal is the receiver here, so a null id compares as false instead of throwing.
        return false;
      }
      return true;
    } catch (ClassNotFoundException e) {
      // A missing class is the normal non-evaluation case, not an error.
      return false;
    }
  }

  /** @inheritDoc */
  protected void doWriteAppSpecificBanner() {
    // The installation banner is always written before any evaluation notice.
    fIntroscopeInstallation.writeInstallationBanner(getStringLocalizer(), getModuleFeedback(), getFullName(), getVersion());

    if (isEvaluationLicenseType()) {
      // This notice appears only when the evaluation id matches exactly.
      getApplicationFeedback().info(getStringLocalizer().IStringLocalizer_getLocalizedString("Introscope_Evaluation_Message"));
    }
  }
}
