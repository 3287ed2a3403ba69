/*
 * Turns one parsed directive into two conditional method tracers, the first of which selects
 * classes through a deep inheritance matcher built from the given class or interface name. The
 * constructor only stores that name and its method, the tracer name, a name parameter, a label, an
 * optional tracer group flag and a calling class and method. When applyToSettings runs, it may
 * first declare and enable the tracer group. It then adds the inheritance-matched tracer, followed
 * by one on the exact calling class and method under the shared ConditionalAnchorTracer name. The
 * export hands the same values to a callback in a single call.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGDeepInheritedClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.DGDynamicExactClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.DynamicConditionalMethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

public final class ConditionallyTraceOneMethodIfInheritsLabeledDirective extends ADirective implements IExportableDirective{
  /**
   * Given to DGDeepInheritedClassMatcher rather than an exact matcher, so the first tracer is not
   * limited to this one class name.
   */
  private final IClassName fSuperClassOrInterfaceName;
  private final IMethodName fMethodName;
  
  /**
   * Matched by the second tracer, and also handed to the first tracer as its trailing calling
   * class and method.
   */
  private final IClassName fCallingSuperClassOrInterfaceName;
  private final IMethodName fCallingMethodName;

  /**
   * Shared by every instance and used as the tracer name of the second tracer in applyToSettings.
   */
  private static TracerName kConditionalTracerName;
  
  // TracerName and other fields
  private final TracerName fTracerName;
  /**
   * Optional: when null, no tracer group is touched and both tracers receive a null group builder.
   */
  private final FlagName fTracerFlag;
  private final String fNameParameter;
  private final String fLabel;
  
  static {
    // Any Throwable from the lookup is caught and dropped, so class initialization carries on and
    // kConditionalTracerName keeps its null default.
    try{
      kConditionalTracerName = TracerName.getTracerName("ConditionalAnchorTracer");
    } catch (Throwable t){
    }
  }
  
  /**
   * Only stores the arguments; nothing is checked here, so null values reach applyToSettings and
   * export unchanged.
   */
  public ConditionallyTraceOneMethodIfInheritsLabeledDirective(String source, 
                                                               int lineNumber, 
                                                               IClassName className,
                                                               IMethodName methodName,
                                                               TracerName tracerName,
                                                               String nameParameter,
                                                               String label,
                                                               FlagName tracerGroup,
                                                               IClassName callingClassName,
                                                               IMethodName callingMethodName){
    super(source, lineNumber);
    
    fSuperClassOrInterfaceName = className;
    fMethodName = methodName;
    
    fTracerName = tracerName;
    
    fNameParameter = nameParameter;
    fLabel = label;
    fTracerFlag = tracerGroup;
    
    fCallingSuperClassOrInterfaceName = callingClassName;
    fCallingMethodName = callingMethodName;
    
  }
  
  private IClassName getClassName(){
    return fSuperClassOrInterfaceName;
  }
  
  private IMethodName getMethodName(){
    return fMethodName;
  }
  
  private IClassName getCallingClassName(){
    return fCallingSuperClassOrInterfaceName;
  }
  
  private IMethodName getCallingMethodName(){
    return fCallingMethodName;
  }
  
  private TracerName getTracerName(){
    return fTracerName;
  }
  
  private String getNameParameter(){
    return fNameParameter;
  }
  
  private String getLabel(){
    return fLabel;
  }
  
  /**
   * Adds the triggering tracer first and the conditional one second. The first tracer pairs the
   * inheritance matcher with the named method. The second pairs a dynamic exact matcher on the
   * calling class with the calling method. Both tracers share the flag, name parameter, label, the
   * fixed false and true arguments and the trailing calling pair. The argument before that pair is
   * the stored superclass or interface name for the first tracer and the calling class for the
   * second.
   */
  @Override
  protected void applyToSettings(CompilerSettingsBuilder builder){
    TracerGroupBuilder flag = null;
    
    // The group builder fetched here is the same object passed to both tracers; it is marked
    // declared and enabled and given this directive's source.
    if (fTracerFlag != null){
      flag = builder.getTracerGroupBuilder(fTracerFlag);
      flag.setDeclared(true);
      flag.setEnabled(true);
      flag.setSource(getSource());
    }
                                                   
    
    // First, triggering trace
    builder.addTracer(new DynamicConditionalMethodTracerBuilder(IDirective_getSource(), IDirective_getLineNumber(), 
                                                                new DGDeepInheritedClassMatcher(getClassName()),
                                                                new NamedMethodMatcher(getMethodName()),
                                                                getTracerName(),
                                                                getNameParameter(),
                                                                flag,
                                                                getLabel(),
                                                                false,
                                                                true,
                                                                fSuperClassOrInterfaceName,
                                                                getCallingClassName(),
                                                                getCallingMethodName()));
    
    
    // Second, conditional subtrace
    builder.addTracer(new DynamicConditionalMethodTracerBuilder(IDirective_getSource(), IDirective_getLineNumber(), 
                                                                new DGDynamicExactClassMatcher(getCallingClassName()),
                                                                new NamedMethodMatcher(getCallingMethodName()),
                                                                kConditionalTracerName,
                                                                getNameParameter(),
                                                                flag,
                                                                getLabel(),
                                                                false,
                                                                true,
                                                                getCallingClassName(),
                                                                getCallingClassName(),
                                                                getCallingMethodName()));
  }
  
  /**
   * A fixed true is passed between the label and the calling pair. The second tracer's name is
   * left out, because applyToSettings takes it from the static field.
   */
  @Override
  public void IExportableDirective_export(IExportDirectiveCallback callback) {
    // Both halves are exported: the callback gets the calling class and method that
    // applyToSettings uses.
    callback.export(getSource(),
                    fTracerFlag,
                    getClassName(),
                    getMethodName(),
                    getTracerName(),
                    getNameParameter(),
                    getLabel(),
                    true,
                    getCallingClassName(),
                    getCallingMethodName());
  }
}
