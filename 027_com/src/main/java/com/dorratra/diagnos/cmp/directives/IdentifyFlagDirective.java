package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.util.validate.ValidationException;

/**
 * This directive tells the compiler that a given flag
 * is implicitely matched by any other matching flag.
 */
public final class IdentifyFlagDirective extends ADirective {

  /** the matching flag name */
  private final FlagName fMatchingFlagName;
  /** the flag name */
  private final FlagName fFlagName;

  /**
   * Creates a new instance for the given flag
   * @param source the line  
   * @param lineNumber the line number   
   * @param matchingFlagName the matching flag name
   * @param flagName the flag name
   */
  public IdentifyFlagDirective(final String source, final int lineNumber, final FlagName matchingFlagName, final FlagName flagName) {
    super(source, lineNumber);
    fMatchingFlagName = matchingFlagName;
    fFlagName = flagName;
  }

  /**
   * Returns the matching flag name. 
   * @return the matching flag name
   */
  private FlagName getMatchingFlagName() {
    return fMatchingFlagName;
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
  protected void applyToSettings(final CompilerSettingsBuilder builder) throws ValidationException {
    final TracerGroupBuilder flag = builder.getTracerGroupBuilder(getFlagName());
    final TracerGroupBuilder matchingFlag = builder.getTracerGroupBuilder(getMatchingFlagName());
    // Operator code 3 is used only by this directive; the two-flag aggregate directives use 1, 2
    // and 4.
    flag.setOperator(3);
    // Only one dependency is added here, whereas the aggregate directives add two.
    flag.addFlagDependency(matchingFlag);
    flag.setSource(getSource());
    // The flag's source was set just above, so that is the value copied here. A matching flag that
    // already has a source keeps it.
    if(null == matchingFlag.getSource()) {
      matchingFlag.setSource(flag.getSource());
    }
  }
  
}
