package com.dorratra.diagnos.cmp.directives;

/**
 * This interface defines methods to resolve placeholders.
 * They can be used to adapt the behaviour of the instrumentation
 * to a specific target platform. 
 */
public interface IPlaceHolderResolver {

  /**
   * All three placeholder strings share the "${" prefix held in KPLACEHOLDER_PATTERN_STRING below.
   */
  public static final String KJVM_COMPATIBILTY_PLACEHOLDER = "${JVMCOMPATIBILITY}";
  public static final String KJVM_VERSION_PLACEHOLDER = "${JVMVERSION}"; 
  public static final String KAPPSERVER_TYPE_PLACEHOLDER = "${APPSERVERTYPE}";
  /**
   * Common prefix of the three placeholders, so a line without it holds none of them. Interface
   * fields are implicitly public static final, so this one is as visible as the others.
   */
  static final String KPLACEHOLDER_PATTERN_STRING = "${";
  /**
   * Numeric tags for the three placeholders, in the same order as the strings above; each value is
   * distinct.
   */
  public static final int KJVM_COMPATIBILTY_PLACEHOLDER_TYPE = 1;
  public static final int KJVM_VERSION_PLACEHOLDER_TYPE = 2;
  public static final int KAPPSERVER_TYPE_PLACEHOLDER_TYPE = 3;
  /**
   * Resolves the placeholder ${JVMCOMPATIBILITY} and returns the proper
   * replacement that was provided as a parameter.
   * @param replacement the replacement
   * @return String
   */
  String resolveJVMCompatibility(String replacement);
  
  /**
   * Resolves the placeholder ${JVMVERSION} and returns the proper
   * replacement.
   * @return String
   */
  String resolveJVMVersion();

  /**
   * Resolves the placeholder ${APPSERVERTYPE} depending on
   * the current application server session.
   * @return the application server type.
   */
  String resolveAppServerType();
  
  /**
   * Resolves the placeholders in the given line if any.
   * @param lineToResolve the line holding the placeholder
   * @return the new converted line
   */
  String resolvePlaceHolder(String lineToResolve);
}
