/*
 * Declares what a leak-tracking record offers: it holds a weak reference to the tracked object,
 * takes creation and field-assignment notices, reports its leak state, checks itself at a given
 * time and tears down.
 */
package com.dorratra.introscope.agent.leakhunter;

import java.lang.ref.WeakReference;

public interface ITrackedLeakReference
{
  ITrackedLeakReference[] kZeroLengthArray = new ITrackedLeakReference[0];


  void ITrackedLeakReference_setReference(WeakReference reference);

  WeakReference ITrackedLeakReference_getReference();

  void ITrackedLeakReference_noticeObjectCreation(String className, String allocationMethod, String stackTrace);

  void ITrackedLeakReference_noticeFieldAssignment(String className, String fieldName);

  boolean ITrackedLeakReference_isValidReference();

  boolean ITrackedLeakReference_isPotentialLeak();

  void ITrackedLeakReference_checkForLeak(long currentTime);

  void ITrackedLeakReference_tearDown();
}
