/*
 * Turns one directive line into a field-injection step: applying it looks up the tracer group
 * builder for the flag name and registers a transformation built from that group, the field name
 * and the field descriptor, then stamps the directive's source line on the group. All three values
 * are set only in the constructor and read back through the getters.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.transform.builder.InjectFieldIntoClassTransformationBuilder;
import com.dorratra.util.validate.ValidationException;

public class InjectFieldIntoClassIfFlaggedDirective extends ADirective {

  /** the flag name */
  private final FlagName flagName;
  
  private String fieldName;
  
  private String fieldDesc;
  
  /**
   * Returns the flag name
   * @return the flag name
   */
  public FlagName getFlagName() {
    return flagName;
  }
  
  public String getFieldName() {
    return fieldName;
  }
  
  public String getFieldDesc() {
    return fieldDesc;
  }

  
  /**
   * @param source the line
   * @param lineNumber the line number
   */
  public InjectFieldIntoClassIfFlaggedDirective(final String source, final int lineNumber, final FlagName flagName, final String fieldName, final String fieldDesc) {
    super(source, lineNumber);
    this.flagName = flagName;
    this.fieldDesc = fieldDesc;
    this.fieldName = fieldName;
  }
  

  /**
   * @param builder the compiler settings to apply the directive to.
   * @see com.dorratra.diagnos.cmp.directives.ADirective#applyToSettings(com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder)
   */
  @Override
  protected void applyToSettings(CompilerSettingsBuilder builder) throws ValidationException {
    final TracerGroupBuilder tracerGroupBuilder = builder.getTracerGroupBuilder(getFlagName());

    // The transformation receives the group builder object itself, not the flag name, so it shares
    // whatever state other directives later add to that same group.
    builder.addTransformation(new InjectFieldIntoClassTransformationBuilder(tracerGroupBuilder, this.getFieldName(), this.getFieldDesc()));
    // Recording the source line lets later messages about this group point back to the line that
    // declared it.
    tracerGroupBuilder.setSource(this.getSource());
  }

}
