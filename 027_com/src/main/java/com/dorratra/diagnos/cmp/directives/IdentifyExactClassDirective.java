package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGExactClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * This directive tells the compiler that the flag with the given name is matched
 * only by the class with the given name.
 */
public final class IdentifyExactClassDirective extends ADirective {

  /** the class name */
  private final IClassName fClassName;
  /** the flag name */
  private final FlagName fFlagName;

  /**
   * Creates a new instance for the given flag
   * @param source the line  
   * @param lineNumber the line number   
   * @param className the class name
   * @param flagName the flag name
   */
  public IdentifyExactClassDirective(final String source, final int lineNumber, final IClassName className, final FlagName flagName) {
    // className is compared as a whole name; use IdentifyMatchingClassDirective for glob patterns.
    super(source, lineNumber);
    fClassName = className;
    fFlagName = flagName;
  }

  /**
   * Returns the class name. 
   * @return the class name
   */
  private IClassName getClassName() {
    return fClassName;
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
    // One exact matcher per directive; naming the same flag again with another class adds a second
    // matcher.
    flag.addClassMatcher(new DGExactClassMatcher(getClassName()));
    // The flag's source becomes this directive's line.
    flag.setSource(getSource());
  }

}
