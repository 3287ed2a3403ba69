package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * This directive tells the compiler to use the given class as the
 * instrumentation trace class.
 */
public final class InstrumentTraceClassDirective extends ADirective {

  /** the class name */
  private final IClassName fClassName;
  
  /**
   * Creates a new instance of  <code>InstrumentTraceClassDirective</code>
   * which registers a class as the trace instrumentation class.
   * @param source the line
   * @param lineNumber the line number
   * @param className the class name
   */
  public InstrumentTraceClassDirective(final String source, final int lineNumber, final IClassName className) {
    super(source, lineNumber);
    fClassName = className;
  }

  /**
   * Returns the class name.
   * @return the class name.
   */
  private IClassName getClassName() {
    return fClassName;
  }

  /**
   * Applies the directive to the given settings.
   * @param builder the compiler settings to apply the directive to.
   */
  @Override
  protected void applyToSettings(final CompilerSettingsBuilder builder) {
    // Unlike the bootstrap directive, this sets the trace class on the builder instead of adding
    // to the filter. No tracer group or source is touched.
    builder.setInstrumentationTraceClass(getClassName());
  }

}
