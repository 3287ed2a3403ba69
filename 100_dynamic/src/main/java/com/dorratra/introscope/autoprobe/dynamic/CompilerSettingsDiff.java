package com.dorratra.introscope.autoprobe.dynamic;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.diagnos.cmp.transform.ITransformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * CompilerSettingsDiff
 * This diff piece can be used to tell the difference between two groups of compiler settings. 
 * These settings includes the list of transformations and the list of tracers. The diff goes down only one level; it 
 * only compares the top level tracers and transformations for equality, it does not do a deep drill down.
 */
public class CompilerSettingsDiff { 
  
  private DGCompilerSettings fPreviousSettings;
  private DGCompilerSettings fCurrentSettings;
  /**
   * Both flags stay false unless the matching leaves nothing over.
   */
  private boolean fTransformsAreEqual;
  private boolean fTracersAreEqual;
  
  public CompilerSettingsDiff(DGCompilerSettings previousSettings, DGCompilerSettings currentSettings)
  {
    fPreviousSettings = previousSettings;
    fCurrentSettings = currentSettings;
    // The diff is computed once here; later changes to either settings object are not reflected in
    // the flags.
    createDiff();
  }
  
  /**
   * This function is for finding the transformations and tracers that are in the current compiler setting that 
   * are also in the previous compiler setting and removing their links to their respective lists.
   */
  private void createDiff()
  {
    // The copies are consumed by the matching below, so the settings' own iterators are only read.
    List prevTracers = new ArrayList();
    List currentTracers = new ArrayList();
    //Putting the tracers of the previous set into a list
    Iterator tracerItrPrev = fPreviousSettings.getTracersIterator();
    while (tracerItrPrev.hasNext())
    {
      MethodTracer methodTracer = (MethodTracer)tracerItrPrev.next();
      prevTracers.add(methodTracer);
    }
    //Put the tracers for the current set into a list
    Iterator tracerItr = fCurrentSettings.getTracersIterator();
    while (tracerItr.hasNext())
    {
      MethodTracer methodTracer = (MethodTracer)tracerItr.next();
      currentTracers.add(methodTracer);
    }
    checkTracerEquality(prevTracers, currentTracers);    

    List prevTransforms = new ArrayList();
    List currentTransforms = new ArrayList();
    Iterator itrPrev = fPreviousSettings.getTransformationsIterator();
    while (itrPrev.hasNext())
    {      
      ITransformation transformation = (ITransformation)itrPrev.next();
      prevTransforms.add(transformation);      
    }
    Iterator itr = fCurrentSettings.getTransformationsIterator();
    while (itr.hasNext())
    {
      ITransformation transformationOther = (ITransformation)itr.next();
      currentTransforms.add(transformationOther);
    }
    checkTransformationEquality(prevTransforms, currentTransforms);
  }
  
  /**
   * Removes the transformations found in both lists; the transformations are equal when
   * nothing remains in either list.
   * @param prevTransforms
   * @param currentTransforms
   */
  private void checkTransformationEquality(List prevTransforms, List currentTransforms)
  {

    Iterator itrPrev = prevTransforms.iterator();
    while (itrPrev.hasNext())
    {
      ITransformation transformation = (ITransformation)itrPrev.next();
      Iterator itr = currentTransforms.iterator();
      while (itr.hasNext())
      {
        ITransformation transformationOther = (ITransformation)itr.next();
        if (isTransformationEqual(transformation, transformationOther))
        {
          // Removing through both iterators avoids ConcurrentModificationException and lets each
          // element pair with at most one partner, so duplicates must match in equal counts.
          itrPrev.remove();
          itr.remove();
          // Stop scanning after a match: the outer element is already removed, and a second
          // itrPrev.remove() for it would throw IllegalStateException.
          break;
        }
      }    
    }
    // Equal only if every element paired off, e.g. previous [A, A] against current [A] leaves one
    // A and stays false; two empty groups count as equal.
    if (prevTransforms.size() == 0 && currentTransforms.size() == 0)
    {
      //all transformations of one are also present in the other
      fTransformsAreEqual = true;
    }
  }
  
  /**
   * Removes the tracers found in both lists; any tracer left over means
   * the tracer groups are not the same.
   * @param prevTracers
   * @param currentTracers
   */
  private void checkTracerEquality(List prevTracers, List currentTracers)
  {
    Iterator tracerItrPrev = prevTracers.iterator();
    while (tracerItrPrev.hasNext())
    {
      MethodTracer methodTracer = (MethodTracer)tracerItrPrev.next();
      Iterator tracerItr = currentTracers.iterator();
      while (tracerItr.hasNext())
      {
        MethodTracer methodTracerOther = (MethodTracer)tracerItr.next();
        if (isMethodTracerEqual(methodTracer, methodTracerOther))
        {
          // As with transformations, each tracer matches at most one partner and the break stops
          // the outer iterator from being removed twice.
          tracerItr.remove();
          tracerItrPrev.remove();
          break;
        }
      }  
    }
    if (prevTracers.size() == 0 && currentTracers.size() == 0)
    {
      fTracersAreEqual = true;
    }    
  }
  
  /**
   * Checks to see if the tracers are equal between the two compiler settings or not
   */
  public boolean areTracersEqual()
  {
    return fTracersAreEqual;
  }

  /**
   * Checks to see if the transformations are equal between the two compiler settings or not
   */
  public boolean areTransformationsEqual()
  {
    return fTransformsAreEqual;
  }
  
  public boolean matchClass()
  {
    throw new RuntimeException();
  }
  
  public boolean isMethodTracerEqual(MethodTracer myMethodTracer, MethodTracer otherMethodTracer)
  {
    return checkEqualsByProxy(myMethodTracer, otherMethodTracer);
  }
  
  public boolean isTransformationEqual(ITransformation myTransformation, ITransformation otherTransformation)
  {
    return checkEqualsByProxy(myTransformation, otherTransformation);
  }

  /**
   * @param me - Object to check for equality
   * @param other - Object to compare for equality against me
   * @return whether or not the two objects claim equality by proxy
   */
  private boolean checkEqualsByProxy(Object me, Object other)
  {
    EqualsProxy myProxy = new EqualsProxy(me);
    EqualsProxy otherProxy = new EqualsProxy(other);
    // Equality is whatever EqualsProxy.equals decides for the wrapped objects; the matching costs
    // one comparison per pair, n times m.
    return myProxy.equals(otherProxy);
  }
  
}
