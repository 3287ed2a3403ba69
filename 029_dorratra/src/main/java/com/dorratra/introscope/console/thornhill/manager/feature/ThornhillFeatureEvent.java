/*
 * Carries feature events between FeatureManager and its listeners. Each constructor forwards to
 * the matching base constructor with 1012 first, the same number FeatureManager passes to its base
 * class. The variants differ only in what they carry: a type alone, a feature, one or two
 * descriptors, or activation and editable states. The getters downcast base-class values to
 * feature types.
 */
package com.dorratra.introscope.console.thornhill.manager.feature;

import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.spec.server.descriptor.ESEFeatureDescriptor;
import com.dorratra.introscope.spec.server.id.ESEFeatureID;

public class ThornhillFeatureEvent extends ThornhillConstructEvent<ESEFeatureDescriptor>
{
  private static final long serialVersionUID = -6901178384971385122L;

  /**
   * FeatureManager uses this form for manager events and the rewind-finished event, which name no
   * feature.
   */
  public ThornhillFeatureEvent(int eventType)
  {
    super(1012, eventType);
  }

  public ThornhillFeatureEvent(int eventType, ThornhillFeature construct)
  {
    super(1012, eventType, construct);
  }

  public ThornhillFeatureEvent(int eventType, ThornhillFeature construct, ESEFeatureDescriptor descriptor)
  {
    super(1012, eventType, construct, descriptor);
  }

  public ThornhillFeatureEvent(int eventType, ThornhillFeature construct, ESEFeatureDescriptor currentDescriptor, ESEFeatureDescriptor previousDescriptor)
  {
    super(1012, eventType, construct, currentDescriptor, previousDescriptor);
  }

  public ThornhillFeatureEvent(int eventType, ThornhillFeature construct, boolean currentState, boolean previousState)
  {
    super(1012, eventType, construct, currentState, previousState);
  }

  public ThornhillFeatureEvent(int eventType, ThornhillFeature construct, boolean currentActivationState, boolean previousActivationState, boolean currentEditableState, boolean previousEditableState)
  {
    super(1012, eventType, construct, currentActivationState, previousActivationState, currentEditableState, previousEditableState);
  }
  /**
   * Downcast; ClassCastException follows if the base ID is not an ESEFeatureID.
   */
  public ESEFeatureID getFeatureID()
  {
    return (ESEFeatureID) getConstructID();
  }

  public ESEFeatureDescriptor getCurrentESEFeatureDescriptor()
  {
    return getCurrentESEDescriptor();
  }

  public ESEFeatureDescriptor getPreviousESEFeatureDescriptor()
  {
    return getPreviousESEDescriptor();
  }

  /**
   * Both listeners in FeatureManager call this to reach the changed feature.
   */
  public ThornhillFeature getThornhillFeature()
  {
    return (ThornhillFeature) getThornhillConstruct();
  }
}
