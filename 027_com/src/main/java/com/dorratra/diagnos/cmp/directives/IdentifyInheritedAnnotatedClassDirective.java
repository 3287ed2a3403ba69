package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGInheritedAnnotationClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.util.classfile.IClassName;

/**
 * This directive tells the compiler that the flag with the given name
 * is matched by all classes that have at least one of their super classes
 * with an annotation like the one identified with the given annotation class name.
 */
public final class IdentifyInheritedAnnotatedClassDirective extends ADirective {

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
  public IdentifyInheritedAnnotatedClassDirective(final String source, final int lineNumber, final IClassName className, final FlagName flagName) {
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
    flag.addClassMatcher(new DGInheritedAnnotationClassMatcher(getClassName()));
    flag.setSource(getSource());
  }

}
