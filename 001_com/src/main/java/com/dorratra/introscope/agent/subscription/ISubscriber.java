package com.dorratra.introscope.agent.subscription;

import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * A Subscriber to class and method events in the agent.
 */
public interface ISubscriber {
  /**
   * called to interrogate the subscriber about whether it is interested in a class or not
   * @param theClass the IModeledClass being loaded, visited or probe selected
   */
  public void onClass(IModeledClass theClass);

  /**
   * called to interrogate the subscriber about whether it is interested in a method or not
   * @param theMethod the IModeledMethod being loaded, visited or probe selected
   */
  public void onMethod(IModeledMethod theMethod);
}
