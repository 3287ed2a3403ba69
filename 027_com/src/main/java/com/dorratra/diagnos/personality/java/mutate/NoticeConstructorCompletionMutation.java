/*
 * Makes the target constructor notify a given method when it completes. The notification method's
 * string form is passed to DGMethod.noticeConstructorCompletion, and the same string is then
 * written to a log. That log is supplied to the constructor and is not looked up from the class,
 * so a caller can direct these entries to its own log.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.NoticeConstructorCompletionTransformation;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.util.classfile.IModeledMethod;

import java.io.IOException;

public final class NoticeConstructorCompletionMutation extends AJavaMethodMutation {

  private final NoticeConstructorCompletionTransformation fTransform;
  /**
   * Log given by the caller; used only after the change succeeds.
   */
  private final ICompilerLog                              fLog;
  
  public NoticeConstructorCompletionMutation(DGCompilerSettings settings, 
                                             IClassMutator mutator,
                                             NoticeConstructorCompletionTransformation transform,
                                             IModeledMethod targetMethod,
                                             ICompilerLog log) {
    super(settings, mutator,targetMethod);
    fTransform = transform;
    fLog = log;
  }
  
  /** @see com.dorratra.diagnos.personality.java.mutate.AJavaMethodMutation#doMutate(com.dorratra.diagnos.personality.java.classfile.DGMethod) */
  @Override
  protected void doMutate(DGMethod target) throws DGClassModificationException, IOException {
    // The notification method is passed only as its toString() text, so that text must be in the
    // form the DGMethod expects.
    target.noticeConstructorCompletion(fTransform.getNotificationMethod().toString());
    // getDGMethod() is the same object that mutate() passed in as target, so the log names the
    // method that was just changed.
    fLog.ICompilerLog_logNoticeConstructorCompletion(getDGMethod(), fTransform.getNotificationMethod().toString());
  }
}
