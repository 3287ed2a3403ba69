/*
 * Replaces one parameter of the target method with a value from a named proxy through a fixed
 * entry point on the transformation's instrumentation class. It works out whether the method can
 * offer a sample object. It then passes the entry point name and descriptor, the parameter index,
 * the substituter name and that flag to DGMethod.substituteParamByNamedProxy.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.SubstituteParamByNamedProxyTransformation;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.util.classfile.IModeledMethod;

import java.io.IOException;

public class SubstituteParamByNamedProxyMutation extends AJavaMethodMutation {
    private SubstituteParamByNamedProxyTransformation transform;
    
    public SubstituteParamByNamedProxyMutation(DGCompilerSettings settings, 
            IClassMutator mutator,
            SubstituteParamByNamedProxyTransformation transform,
            IModeledMethod targetMethod) {
        super(settings, mutator,targetMethod);
        this.transform = transform;
    }
    
    /** @see com.dorratra.diagnos.personality.java.mutate.AJavaMethodMutation#doMutate(com.dorratra.diagnos.personality.java.classfile.DGMethod) */
   @Override
   protected void doMutate(DGMethod target) throws DGClassModificationException, IOException {
     // True only for ordinary instance methods: a static initializer, a constructor or a static
     // method yields false, for example a static method gives false even though it has parameters.
     boolean canProvideSampleObject = !target.isClassConstructor() &&
                                      !target.isInstanceConstructor() &&
                                      !target.isStatic();
     // The descriptor declares an entry point taking two Objects and a String and returning an
     // Object; the name and descriptor must stay in step with the method the instrumentation class
     // declares.
     target.substituteParamByNamedProxy(
                 transform.getInstrumentationClass(),
                "ProbeBuilderEntryPoint_substituteResult", 
                "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;",
                transform.getParamIndex(),
                transform.getSubstituterName(),
                canProvideSampleObject );
   }
}
