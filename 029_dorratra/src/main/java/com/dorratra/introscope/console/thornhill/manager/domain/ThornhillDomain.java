package com.dorratra.introscope.console.thornhill.manager.domain;

import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;
import com.dorratra.introscope.domain.DomainException;
import com.dorratra.introscope.domain.DomainNameConverter;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.server.descriptor.ESEDomainDescriptor;
import com.dorratra.introscope.spec.server.id.ESEDomainID;

/**
 * This is a Thornhill domain.  It holds the IDomain of its name
 * that the domain hierarchy manages.
 */
public class ThornhillDomain extends AThornhillConstruct<ESEDomainDescriptor>
{
  //========================================================================|
  //
  //   Instance fields
  //
  //========================================================================|

  private IDomain fDomain;

  //========================================================================|
  //
  //   Constructors
  //
  //========================================================================|

  /**
   * Constructs a new ThornhillDomain instance.
   */
  public ThornhillDomain(DomainManager domainManager, ESEDomainID remoteDomain, ESEDomainDescriptor initialState)
  {
    // Construct-level listeners registered on a domain implement IConstructEventListener.
    super(domainManager,
          remoteDomain,
          initialState,
          IConstructEventListener.class
    );
  }



  //========================================================================|
  //
  //   Public methods
  //
  //========================================================================|

  /**
   * Gets the DomainManager that owns this domain.
   */
  public DomainManager getOwningDomainManager()
  {
    return (DomainManager) getOwningConstructTrackingManager();
  }

  /**
   * Gets the remote concept of identity.
   */
  public ESEDomainID getDomainID()
  {
    return (ESEDomainID) getConstructID();
  }

  /**
   * Fetches the remote state description from the associated remote gizmo as an ESEDomainDescriptor instance. Thin
   * typing helper method.
   * <p/>
   * The state typically reflects the state of the remote gizmo exactly.
   * <p/>
   * <b>Note:</b> Do not <em>change</em> any values on the descriptor.
   *
   * @return the latest ESEDomainDescriptor as most recently provided by the associated remote gizmo
   */
  public ESEDomainDescriptor getCurrentESEDomainDescriptor()
  {
    return getCurrentESEDescriptor();
  }

  /**
   * Domain is never editable.
   * <p>
   * {@inheritDoc}
   */
  @Override
  public boolean isEditable()
  {
    return false;
  }


  @Override
  public boolean isEffectivelyActive()
  {
    // Effective activity is exactly the individual activation state; nothing else is combined in.
    return isIndividuallyActive();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void doNoticeRemoteStateChanged(Object currentState, Object previousState)
  {
    ESEDomainDescriptor currentDomainDescriptor = (ESEDomainDescriptor)currentState;

    try
    {
      // A null previous state marks the first remote state, so each construct adds its domain to
      // the hierarchy once. Later state changes do not add it again.
      if (previousState == null)
      {// add the domain on creation
        addDomain(currentDomainDescriptor.getName());
      }
    }
    catch (DomainException de)
    {
      // If adding fails, the error is logged and fDomain stays null. The superclass is still
      // notified, so the state change is not lost.
      getModuleFeedback().error(de);
    }

    super.doNoticeRemoteStateChanged(currentState, previousState);
  }

  private void addDomain(String domainName) throws DomainException
  {
    fDomain = getOwningDomainManager().addDomain(domainName);
  }

  public IDomain getDomain()
  {
    // Null until the first remote state has been processed, or if adding the domain to the
    // hierarchy failed.
    return fDomain;
  }

  private String fSimpleName = null;


  @Override
  public String getSimpleName()
  {
    // The converted name is computed on first use and cached; it is not recomputed afterwards.
    if (fSimpleName == null)
    {
      fSimpleName = DomainNameConverter.convertName(getName());
    }
    return fSimpleName;
  }

  @Override
  public String getImageKey()
  {
    return "DomainImage"; // NOT_REUSABLE
  }
}
