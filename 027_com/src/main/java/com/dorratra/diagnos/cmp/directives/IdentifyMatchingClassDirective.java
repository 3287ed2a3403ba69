package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGGlobClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;

/**
 * This directive tells the compiler that the flag with the given name
 * is matched by all classes matching the given glob pattern.
 */
public final class IdentifyMatchingClassDirective extends ADirective {

  /** the class pattern */
  private final String fClassPattern;
  /** the flag name */
  private final FlagName fFlagName;

  /**
   * Creates a new instance for the given flag
   * @param source the line  
   * @param lineNumber the line number   
   * @param classPattern the class pattern
   * @param flagName the flag name
   */
  public IdentifyMatchingClassDirective(final String source, final int lineNumber, final String classPattern, final FlagName flagName) {
    super(source, lineNumber);
    fClassPattern = classPattern;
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
    flag.addClassMatcher(new DGGlobClassMatcher(fClassPattern, builder.getPersonality().getClassSchemaPolicy()));
    flag.setSource(getSource());
  }

}
