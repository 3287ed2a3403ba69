package com.dorratra.introscope.etc;

import com.dorratra.util.ALifeCycle;
import com.dorratra.util.feedback.ApplicationFeedback;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;

/**
 * Base of the Introscope applications (ProbeBuilder, the EPAgent, the Workstation ...): holds
 * the application's feedback, localizer, version and names, writes its startup banner, and gives
 * the start/stop life cycle, whose doStart and doStop the application supplies.
 */
public abstract class AIntroscopeApplication extends ALifeCycle {

  private final ApplicationFeedback fApplicationFeedback;
  private final IStringLocalizer    fStringLocalizer;
  private final IVersion            fVersion;
  private final String              fFullName;
  private final String              fShortName;

  /**
   * Constructor; startup finishes at once.
   * 
   * @param showStartingMessage
   *          Whether startup writes the banner.
   */
  protected AIntroscopeApplication(ApplicationFeedback applicationFeedback, IStringLocalizer stringLocalizer, IVersion version,
      String localizedFullName, String localizedShortName, boolean showStartingMessage) {
    this(applicationFeedback, stringLocalizer, version, localizedFullName, localizedShortName, showStartingMessage, true);
  }

  /**
   * Constructor.
   * 
   * @param showStartingMessage
   *          Whether startup writes the banner.
   * @param finishStartup
   *          Whether startup finishes here; a subclass that must set up more before the banner
   *          passes false and calls {@link #finishStartup(boolean)} itself.
   */
  protected AIntroscopeApplication(ApplicationFeedback applicationFeedback, IStringLocalizer stringLocalizer, IVersion version,
      String localizedFullName, String localizedShortName, boolean showStartingMessage, boolean finishStartup) {
    fApplicationFeedback = applicationFeedback;
    fStringLocalizer = stringLocalizer;
    fVersion = version;
    fFullName = localizedFullName;
    fShortName = localizedShortName;
    if (finishStartup) {
      finishStartup(showStartingMessage);
    }
  }

  /**
   * Writes the startup banner (product version, legal notice, then what the application adds).
   */
  protected final void finishStartup(boolean showStartingMessage) {
    if (showStartingMessage) {
      BannerPrinter printer = new BannerPrinter(getModuleFeedback(), getStringLocalizer());
      printer.printVersionBanner(getVersion(), getFullName());
      printer.printLegaleseBanner();
      doWriteAppSpecificBanner();
    }
  }

  /**
   * Writes what the application adds to the startup banner; nothing by default.
   */
  protected void doWriteAppSpecificBanner() {
  }

  public ApplicationFeedback getApplicationFeedback() {
    return fApplicationFeedback;
  }

  public IModuleFeedbackChannel getModuleFeedback() {
    return fApplicationFeedback;
  }

  public IStringLocalizer getStringLocalizer() {
    return fStringLocalizer;
  }

  public IVersion getVersion() {
    return fVersion;
  }

  public String getFullName() {
    return fFullName;
  }

  public String getShortName() {
    return fShortName;
  }
}
