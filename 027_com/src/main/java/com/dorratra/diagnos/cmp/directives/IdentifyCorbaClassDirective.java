package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGCorbaClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;

/**
 * This directive tells the compiler that the flag with the given
 * name is matched by all corba classes.
 */
public final class IdentifyCorbaClassDirective extends ADirective {

  /** the flag name */
  private final FlagName fFlagName;

  /**
   * Creates a new instance for the given flag
   * @param source the line  
   * @param lineNumber the line number   
   * @param flagName the flag name
   */
  public IdentifyCorbaClassDirective(final String source, final int lineNumber, final FlagName flagName) {
    super(source, lineNumber);
    fFlagName = flagName;
  }

  /**
   * Returns the flag name
   * @return the flag name
   */
  private FlagName getFlagName() {
    return fFlagName;
  }

  /**
   * Applies the directive to the given settings.
   * @param builder the compiler settings to apply the directive to.
   */
  @Override
  protected void applyToSettings(final CompilerSettingsBuilder builder) {
    final TracerGroupBuilder flag = builder.getTracerGroupBuilder(getFlagName());
    // The matcher takes no argument; which classes count as CORBA classes is decided entirely
    // inside DGCorbaClassMatcher.
    flag.addClassMatcher(new DGCorbaClassMatcher());
    // The flag's source becomes this directive's line, as in the other identify directives.
    flag.setSource(getSource());
  }

}
