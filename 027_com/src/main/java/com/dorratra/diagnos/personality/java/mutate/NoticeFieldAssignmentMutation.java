/*
 * Instruments the field assignments inside the target method. The transformation supplies the
 * instrumentation class name, the class matcher of its tracer group, and the class that receives
 * the noticed events. The actual bytecode change is done by DGMethod.noticeFieldAssignments.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.NoticeFieldAssignmentTransformation;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.util.classfile.IModeledMethod;

import java.io.IOException;

public final class NoticeFieldAssignmentMutation extends AJavaMethodMutation {

  private final NoticeFieldAssignmentTransformation fTransform;
  
  public NoticeFieldAssignmentMutation(DGCompilerSettings settings, 
                                       IClassMutator mutator, 
                                       NoticeFieldAssignmentTransformation transform,
                                       IModeledMethod targetMethod) {
    super(settings, mutator,targetMethod);
    fTransform = transform;
  }
  
  /** @see com.dorratra.diagnos.personality.java.mutate.AJavaMethodMutation#doMutate(com.dorratra.diagnos.personality.java.classfile.DGMethod) */
  @Override
  protected void doMutate(DGMethod target) throws DGClassModificationException, IOException {
    // The tracer group's class matcher is passed so that the method can decide which assignments
    // to report; this class does no filtering itself.
    target.noticeFieldAssignments(fTransform.getInstrumentationClassName(),
                                  fTransform.getTracerGroup().getClassMatcher(),
                                  fTransform.getEventNoticingClass());
  }

}
