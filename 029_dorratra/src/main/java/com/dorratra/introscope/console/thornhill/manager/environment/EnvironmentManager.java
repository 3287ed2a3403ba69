/*
 * Reads a persisted workstation preference during construction and, when it reads as true, copies
 * it into the JVM system properties so that code consulting system properties later sees it. The
 * constructor logs the start, applies the flag, then logs initialization, so the property is in
 * place before the constructor returns.
 */
package com.dorratra.introscope.console.thornhill.manager.environment;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.prefs.PreferencesManager;

import java.util.Properties;

/** Initializes the execution environment for the console application, and handles system wide properties. */
public class EnvironmentManager extends AThornhillConsoleManager {
  private PreferencesManager fPrefs;

  // ================================
  // CTORS
  // ================================

  public EnvironmentManager(ThornhillConsole console, PreferencesManager prefs) {
    super(console, "Environment_Subsystem");  //$NON-NLS-1$
    this.fPrefs = prefs;
    infoSubsystemStarting();
    establishSwingAssertionsDisabledFlag();
    infoSubsystemInitialized();
  }

  // ================================
  // METHODS
  // ================================

  private void establishSwingAssertionsDisabledFlag() {
    // Only a true value writes anything; a value read as false leaves the system properties
    // untouched, so it never clears a flag already set elsewhere.
    boolean disableSwingAssertions = fPrefs.getPersistentProperties().getBooleanProperty("introscope.workstation.disableSwingAssertions");    //$NON-NLS-1$
    if (disableSwingAssertions) {
      Properties sysProps = System.getProperties();
      sysProps.put("com.dorratra.wilyassert.disableSwingAssertions", Boolean.TRUE.toString());    //$NON-NLS-1$
      System.setProperties(sysProps);
    }
  }
}
