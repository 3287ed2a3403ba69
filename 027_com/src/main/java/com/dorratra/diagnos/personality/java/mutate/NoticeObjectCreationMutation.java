/*
 * Instruments the object creations inside the target method. It passes the transformation's
 * instrumentation class name, its tracer group's class matcher and its event-noticing class to
 * DGMethod.noticeObjectCreations, which makes the bytecode change.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.NoticeObjectCreationTransformation;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.util.classfile.IModeledMethod;

import java.io.IOException;

public final class NoticeObjectCreationMutation extends AJavaMethodMutation {

  private final NoticeObjectCreationTransformation fTransform;
  
  public NoticeObjectCreationMutation(DGCompilerSettings settings, 
                                      IClassMutator mutator, 
                                      NoticeObjectCreationTransformation transform,
                                      IModeledMethod targetMethod) {
    super(settings, mutator,targetMethod);
    fTransform = transform;
  }
  
  /** @see com.dorratra.diagnos.personality.java.mutate.AJavaMethodMutation#doMutate(com.dorratra.diagnos.personality.java.classfile.DGMethod) */
  @Override
  protected void doMutate(DGMethod target) throws DGClassModificationException, IOException {
    // The matcher is handed on unchanged; which allocations get reported is decided inside
    // DGMethod.
    target.noticeObjectCreations(fTransform.getInstrumentationClassName(),
                                 fTransform.getTracerGroup().getClassMatcher(),
                                 fTransform.getEventNoticingClass());
  }

}
