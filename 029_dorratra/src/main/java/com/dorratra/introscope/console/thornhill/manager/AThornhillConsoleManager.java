package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.text.Collator;

/**
 * I manage {@link AThornhillItem}s in response to remote state changes.
 * <P>
 */
public abstract class AThornhillConsoleManager
    implements KThornhillConsoleStringsKeys
{
  /**
   * My container.
   */
  private final ThornhillConsole fConsole;

  /**
   * My localized name.
   */
  private final String fName;

  /**
   * Wraps the console's channel and is tagged with this manager's localized name.
   */
  private final SimpleModuleFeedbackChannel fSimpleFeedback;



  /**
   * Constructs a new console manager and registers it with the console.
   */

  protected AThornhillConsoleManager(ThornhillConsole iThornhillConsole, String iNameLocalizationKey) {
    fConsole = iThornhillConsole;
    // Localized once at construction with the console's localizer. Later locale changes do not
    // rename the manager.
    fName = fConsole.getStringLocalizer().IStringLocalizer_getLocalizedString(iNameLocalizationKey);
    fSimpleFeedback = new SimpleModuleFeedbackChannel(fConsole.getModuleFeedback(), fName);
    // Registered last, after the name and feedback channel are set. Subclass fields are still
    // unset at this point.
    iThornhillConsole.addThornhillConsoleManager(this);
  }



  /// Accessors

  public final NexusManager getNexusManager() {
    // Fetched through the console on each call rather than held.
    return fConsole.getAllManagersHandle().getNexusManager();
  }




  /**
   * Override point to free up any references or resources.
   */
  public void teardown() {}
    
  /**
   * @return My feedback channel, wrapping the console's and tagged with my name
   */
  public final IModuleFeedbackChannel getModuleFeedback() {
    return fSimpleFeedback;
  }

  /**
   * Get a collator for performing localized string collation, based
   * on the currently active locale.
   */
  public final Collator getCollator() {
    // Taken from the console each call, so it follows the currently active locale.
    return getConsole().getCollator();
  }

  /**
   * @see ThornhillConsole#getStringLocalizer()
   */
  public final IStringLocalizer getStringLocalizer() {
    return getConsole().getStringLocalizer();
  }


  /**
   * Get my console.
   */
  public final ThornhillConsole getConsole() {
    return fConsole;
  }

  /**
   * Get my localized name.
   */
  public final String getName() {
    return fName;
  }

  /**
   * Subsystem startup notification. Indicates initialization is about to proceed.
   */
  protected void infoSubsystemStarting() {
    getModuleFeedback().verbose(
      getStringLocalizer().IStringLocalizer_getLocalizedString("Subsystem_Starting_Up_Message"));
  }

  /**
   * Subsystem initialized notification. Indicates initialization is complete.
   */
  protected void infoSubsystemInitialized() {
    getModuleFeedback().verbose(
      getStringLocalizer().IStringLocalizer_getLocalizedString("Subsystem_Initialized_Message"));
  }

}
