package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGAllClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;

/**
 * This directive tells the compiler that the flag with the given
 * name is matched by all classes.
 */
public final class IdentifyAllClassesDirective extends ADirective {

  /** the flag name */
  private final FlagName fFlagName;

  /**
   * Creates a new instance for the given flag
   * @param source the line  
   * @param lineNumber the line number   
   * @param flagName the flag name
   */
  public IdentifyAllClassesDirective(final String source, final int lineNumber, final FlagName flagName) {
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
    // The matcher takes no argument, so the flag does not depend on any class name or pattern.
    final TracerGroupBuilder flag = builder.getTracerGroupBuilder(getFlagName());
    flag.addClassMatcher(new DGAllClassMatcher());
    // The flag's source becomes this directive's line; IdentifyFlagDirective copies a flag's
    // source to a matching flag only when that flag has none.
    flag.setSource(getSource());
  }

}
