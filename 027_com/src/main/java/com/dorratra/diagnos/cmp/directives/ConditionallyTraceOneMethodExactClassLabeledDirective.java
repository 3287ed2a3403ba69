/*
 * Turns one parsed directive into two conditional method tracers, and can export the same settings
 * back out. The constructor only stores the target class and method, the tracer name, a name
 * parameter, a label, an optional tracer group flag and a calling class and method. When
 * applyToSettings runs, it may first declare and enable the tracer group. It then registers a
 * tracer on the exact target class and method, followed by one on the calling class and method
 * under the shared ConditionalAnchorTracer name. Both tracers get the same group builder, name
 * parameter and label, so the one flag governs both.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGDynamicExactClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.DGExactClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.DynamicConditionalMethodTracerBuilder;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

public final class ConditionallyTraceOneMethodExactClassLabeledDirective extends ADirective implements IExportableDirective{
  private final IClassName fClassName;
  private final IMethodName fMethodName;
  
  /**
   * Matched by the second tracer, and also handed to the first tracer as its trailing calling
   * class and method, which links the two registrations.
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
  public ConditionallyTraceOneMethodExactClassLabeledDirective(String source, 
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
    
    fClassName = className;
    fMethodName = methodName;
    
    fTracerName = tracerName;
    
    fNameParameter = nameParameter;
    fLabel = label;
    fTracerFlag = tracerGroup;
    
     
    fCallingSuperClassOrInterfaceName = callingClassName;
    fCallingMethodName = callingMethodName;
  }
  
  private IClassName getClassName(){
    return fClassName;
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
   * Adds the triggering tracer first and the conditional one second. The first tracer matches the
   * exact target class and the named method. The second matches the calling class through a
   * dynamic exact matcher and the calling method. Both tracers share the flag, name parameter,
   * label, the fixed false and true arguments and the trailing calling pair. The argument before
   * that pair is the target class for the first tracer and the calling class for the second.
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
                                                                new DGExactClassMatcher(getClassName()),
                                                                new NamedMethodMatcher(getMethodName()),
                                                                getTracerName(),
                                                                getNameParameter(),
                                                                flag,  
                                                                getLabel(),
                                                                false,
                                                                true,
                                                                fClassName,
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
   * Sends one record carrying both the target and the calling class and method, with a fixed true
   * between the label and the calling pair. The second tracer's name is not exported, because
   * applyToSettings takes it from the static field.
   */
  @Override
  public void IExportableDirective_export(IExportDirectiveCallback callback) {
    IClassName callingClassName = getCallingClassName();
    IMethodName callingMethodName = getCallingMethodName();
    
    callback.export(getSource(),
                    fTracerFlag,
                    getClassName(),
                    getMethodName(),
                    getTracerName(),
                    getNameParameter(),
                    getLabel(),
                    true,
                    callingClassName,
                    callingMethodName);
  }
}
