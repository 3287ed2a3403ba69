/*
 * Console-side object for one SNMP collection, created by SnmpCollectionManager from a collection
 * ID and its descriptor. Its current descriptor names at most one metric grouping. The class
 * resolves that grouping through the owning manager's MetricGroupingManager to answer reference
 * queries and to report the grouping's domain, either always or only when the grouping belongs to
 * a different module. The image-key overrides choose icon keys by effective activity and
 * editability.
 */
package com.dorratra.introscope.console.thornhill.manager.snmp;

import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.ThornhillMetricGrouping;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.ESESnmpCollectionDescriptor;
import com.dorratra.introscope.spec.server.id.AESEContainedConstructID;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.spec.server.id.ESESnmpCollectionID;

public class ThornhillSnmpCollection extends AThornhillBundledConstruct<ESESnmpCollectionDescriptor>
{
  /**
   * Package-private, so only code in this package, such as SnmpCollectionManager, builds
   * instances.
   */
  ThornhillSnmpCollection(SnmpCollectionManager snmpCollectionManager, ESESnmpCollectionID remoteSnmpCollection, ESESnmpCollectionDescriptor initialState)
  {
    super(snmpCollectionManager, remoteSnmpCollection, initialState, IConstructEventListener.class);
  }

  public SnmpCollectionManager getOwningSnmpCollectionManager()
  {
    return (SnmpCollectionManager) getOwningBundledManager();
  }
  
  public ESESnmpCollectionID getSnmpCollectionID()
  {
    return (ESESnmpCollectionID)getConstructID();
  }
 
  public ESESnmpCollectionDescriptor getCurrentESESnmpCollectionDescriptor()
  {
    return getCurrentESEDescriptor();
  }
  
  @Override
  protected String getEffectivelyActiveEditableImageKey ()
  {
    return "EffectivelyActiveEditableSnmpCollectionImage";
  }

  @Override
  protected String getEffectivelyActiveUneditableImageKey ()
  {
    return "EffectivelyActiveUneditableSnmpCollectionImage";
  }

  @Override
  protected String getEffectivelyInactiveEditableImageKey ()
  {
    return "EffectivelyInactiveEditableSnmpCollectionImage";
  }

  @Override
  protected String getEffectivelyInactiveUneditableImageKey ()
  {
    return "EffectivelyInactiveUneditableSnmpCollectionImage";
  }
  
  public ESEMetricGroupingID getTrackedMetricGroupingID()
  {
    // Reads the current descriptor each time, so the result follows descriptor updates.
    return getCurrentESESnmpCollectionDescriptor().getMetricGroupingID();
  }
  
  public ThornhillMetricGrouping getThornhillMetricGrouping () throws ConstructNotFoundException
  {
    ESEMetricGroupingID trackedID = getTrackedMetricGroupingID ();
    
    // Having no tracked grouping is a normal state and returns null. A missing grouping instead
    // surfaces as ConstructNotFoundException from findMetricGrouping.
    if (trackedID == null)
    {
      return null;
    }
    
    return getOwningSnmpCollectionManager().getMetricGroupingManager().findMetricGrouping (trackedID);
  }
  
  /**
   * True only when the tracked grouping resolves and equals otherConstruct. If there is no tracked
   * ID or the grouping is not found, the result is false.
   */
  public boolean references(AThornhillConstruct otherConstruct)
  {
    if (getTrackedMetricGroupingID () == null)
    {
      return false;
    }

    boolean result = false;
  
    try
    {
      result = getThornhillMetricGrouping().equals(otherConstruct);
    }
    catch (ConstructNotFoundException cnfe)
    {
      //do nothing, since that is what we want by default
    }
    
    return result;
  }

  public AESEContainedConstructID[] getConstructIDsReferenced()
  {
    // Always returns one element, which is null when no grouping is tracked.
    return new AESEContainedConstructID[] { getTrackedMetricGroupingID() };
  }
  
  public IDomain[] getDomainsReferenced()
  {
    return getDomainsReferenced(false);
  }
  
  /**
   * Returns an empty array when no grouping is tracked. It returns null when the grouping is not
   * found, or when externalToBundle is true and the grouping shares this collection's module. For
   * example, with a grouping in module A, this collection in module B and externalToBundle true,
   * the result holds that grouping's domain.
   */
  private IDomain[] getDomainsReferenced(boolean externalToBundle)
  {
    IDomain[] domains = (IDomain[]) null;
    try
    {
      ThornhillMetricGrouping mg = getThornhillMetricGrouping();
      if (mg == null)
        return new IDomain[0];
      
      IDomain domain = mg.getThornhillDomain().getDomain();
      
      if (externalToBundle)
      {
        if(!mg.getOwningModuleID().equals(getOwningModuleID())) // If the Metric Grouping doesn't belong to this bundle, then it's external
        {
          domains = new IDomain[] { domain };
        }
      }
      else
      {
        domains = new IDomain[] { domain };
      }
    }
    catch (ConstructNotFoundException cnfe)
    {
    }

    return domains;
  }
  
  public IDomain[] getDomainsReferencedExternalToBundle()
  {
    return getDomainsReferenced(true);
  }

  protected String getInvalidImageKey()
  {
    return "InvalidSnmpCollectionImage";
  }
 
}
