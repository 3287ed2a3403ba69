package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * This directive tells the compiler that the given class can not be excluded and can/should be instrumented if applicable.
 */
public final class InstrumentBootstrapClassDirective extends ADirective {

  /** the class name */
  private final IClassName fClassName;
  /** true to instrument this class premain */
  private final boolean fInstrumentPremain;
  
  /**
   * Creates a new instance of  <code>InstrumentBootstrapClassDirective</code>
   * which registers a bootstrap class as instrumentable.
   * @param source the line
   * @param lineNumber the line number
   * @param className the class name
   * @param instrumentPremain if true, instruments the class premain, otherwise postmain
   */
  public InstrumentBootstrapClassDirective(final String source, final int lineNumber, final IClassName className, final boolean instrumentPremain) {
    // instrumentPremain is fixed here and picks which of the two filter registrations the class
    // receives.
    super(source, lineNumber);
    fClassName = className;
    fInstrumentPremain = instrumentPremain;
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
    // Exactly one registration happens per directive: the premain one when true, the postmain one
    // otherwise. Registering both takes two directives.
    if(fInstrumentPremain) {
      builder.getFilterBuilder().addInstrumentableBootstrapClassPremain(getClassName());
    } else {
      builder.getFilterBuilder().addInstrumentableBootstrapClassPostmain(getClassName());
    }
  }

}
