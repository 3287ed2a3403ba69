/*
 * Wraps one feature construct and reads its value, type and editability from the current
 * descriptor held by the base class. The constructor is package-private, and FeatureManager
 * creates instances through allocateThornhillConstruct.
 */
package com.dorratra.introscope.console.thornhill.manager.feature;

import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;
import com.dorratra.introscope.spec.server.descriptor.ESEFeatureDescriptor;
import com.dorratra.introscope.spec.server.id.ESEFeatureID;

public class ThornhillFeature extends AThornhillConstruct<ESEFeatureDescriptor>
{
  ThornhillFeature(FeatureManager manager, ESEFeatureID featureID, ESEFeatureDescriptor descriptor)
  {
    super(manager, featureID, descriptor, IConstructEventListener.class);
  }

  public FeatureManager getOwningFeatureManager()
  {
    return (FeatureManager) getOwningConstructTrackingManager();
  }

  public ESEFeatureID getFeatureID()
  {
    return (ESEFeatureID) getConstructID();
  }

  public ESEFeatureDescriptor getCurrentESEFeatureDescriptor()
  {
    return getCurrentESEDescriptor();
  }

  public String getValue()
  {
    return getCurrentESEFeatureDescriptor().getValue();
  }

  /**
   * Boolean.parseBoolean gives true only for "true" in any letter case; null or any other text
   * gives false.
   */
  public boolean getValueAsBoolean()
  {
    return Boolean.parseBoolean(getCurrentESEFeatureDescriptor().getValue());
  }

  public int getESEType()
  {
    return getCurrentESEFeatureDescriptor().getESEType();
  }

  @Override
  public boolean isEditable()
  {
    return getCurrentESEFeatureDescriptor().isEditable();
  }

  /**
   * Activity depends only on this feature's own activation state.
   */
  @Override
  public boolean isEffectivelyActive()
  {
    return isIndividuallyActive();
  }

}
