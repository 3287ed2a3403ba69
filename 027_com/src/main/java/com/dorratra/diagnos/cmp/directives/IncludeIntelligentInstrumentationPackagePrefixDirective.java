package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.util.classfile.IPackagePrefix;

/**
 * This directive tells the compiler to include a package prefix for
 * intelligent instrumentation.
 * 
 */
public final class IncludeIntelligentInstrumentationPackagePrefixDirective extends ADirective {

  /** the package prefix */
  private final IPackagePrefix fPackagePrefix;
  
  /**
   * Creates a new instance of 
   * IncludeIntelligentInstrumentationPackagePrefixDirective.
   * @param source the line 
   * @param lineNumber the line number 
   * @param packagePrefix the package prefix to include
   */
  public IncludeIntelligentInstrumentationPackagePrefixDirective(final String source, final int lineNumber, final IPackagePrefix packagePrefix) {
    // The prefix is stored as given; it takes effect only when applyToSettings runs.
    super(source, lineNumber);
    fPackagePrefix = packagePrefix;
  }

  /**
   * Returns the package prefix.
   * @return the package prefix.
   */
  private IPackagePrefix getPackagePrefix() {
    return fPackagePrefix;
  }

  /**
   * Applies the directive to the given settings.
   * @param builder the compiler settings to apply the directive to.
   */
  @Override
  protected void applyToSettings(final CompilerSettingsBuilder builder) {
    // Only the filter builder is changed. No tracer group gets a matcher or a source, so this
    // directive marks no flag.
    builder.getFilterBuilder().includeIntelligentInstrumentationPackagePrefix(getPackagePrefix());
  }

}
