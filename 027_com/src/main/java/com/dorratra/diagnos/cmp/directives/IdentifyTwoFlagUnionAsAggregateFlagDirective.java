package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.validate.ValidationException;

/**
 * This directive tells the compiler that a given aggregate flag
 * is implicitely matched by any other two matching flag.
 */
public final class IdentifyTwoFlagUnionAsAggregateFlagDirective extends ADirective {

  /** the flag name */
  private final FlagName fFlagName1;
  /** the flag name */
  private final FlagName fFlagName2;
  /** the aggregate flag name */
  private final FlagName fAggregateFlagName;

  /**
   * Creates a new instance for the given flag
   * @param source the line  
   * @param lineNumber the line number   
   * @param aggregateFlagName the aggregate flag name
   * @param flagName1 the first flag name
   * @param flagName2 the second flag name
   */
  public IdentifyTwoFlagUnionAsAggregateFlagDirective(final String source, final int lineNumber, final FlagName flagName1, final FlagName flagName2, final FlagName aggregateFlagName) {
    // The aggregate flag is the last constructor argument, after the two input flags.
    super(source, lineNumber);
    fFlagName1 = flagName1;
    fFlagName2 = flagName2;
    fAggregateFlagName = aggregateFlagName;
  }

  /**
   * Validates the parameters
   * @param builder the builder to test against
   * @throws ValidationException on error with the parameters
   */
  private void validateParameters(final CompilerSettingsBuilder builder) throws ValidationException {
    // Converted to text for the message arguments, e.g. line 42 becomes "42".
    final String lineNumberStr = "" + getLineNumber();
    final TracerGroupBuilder aflag = builder.getTracerGroupBuilder(getAggregateFlagName());
    // An aggregate flag may be defined only once. A later union, intersection or xor directive
    // naming it fails with its name, source line and line number.
    if(aflag.isAggregate()) {
      final FormattedLocalizableMessage msg = new FormattedLocalizableMessage("Diagnos_Exception_Parsing_Already_Aggregate_Flag_Key", getAggregateFlagName().toString(), getSource(), lineNumberStr);
      throw new ValidationException(msg);
    }
  }
  
  /**
   * Returns the flag name. 
   * @return the flag name
   */
  private FlagName getFlagName1() {
    return fFlagName1;
  }

  /**
   * Returns the flag name. 
   * @return the flag name
   */
  private FlagName getFlagName2() {
    return fFlagName2;
  }

  /**
   * Returns the aggregate flag name. 
   * @return the aggregate flag name
   */
  private FlagName getAggregateFlagName() {
    return fAggregateFlagName;
  }

  /**
   * Applies the directive to the given settings.
   * @param builder the compiler settings to apply the directive to.
   */
  @Override
  protected void applyToSettings(final CompilerSettingsBuilder builder) throws ValidationException {
    // Checked before anything is modified, so a failing directive changes no operator, dependency
    // or source.
    validateParameters(builder);
    final TracerGroupBuilder flag1 = builder.getTracerGroupBuilder(getFlagName1());
    final TracerGroupBuilder flag2 = builder.getTracerGroupBuilder(getFlagName2());
    final TracerGroupBuilder aggregateFlag = builder.getTracerGroupBuilder(getAggregateFlagName());
    // Operator code 2 is the only difference from the intersection (1) and xor (4) directives.
    aggregateFlag.setOperator(2);
    // Dependencies are added in argument order, flag1 then flag2; the same flag named twice is not
    // rejected here.
    aggregateFlag.addFlagDependency(flag1);  
    aggregateFlag.addFlagDependency(flag2);  
    // The inputs and the aggregate flag all take this directive's line as their source.
    flag1.setSource(getSource());
    flag2.setSource(getSource());
    aggregateFlag.setSource(getSource());
  }
  
}
