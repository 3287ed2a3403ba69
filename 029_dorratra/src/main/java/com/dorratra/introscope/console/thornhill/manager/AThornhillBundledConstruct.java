/*
 * Represents a construct owned by the bundle named by its descriptor's module ID, found through
 * the owning manager's bundle manager on each call. Validity, editability and effective activity
 * combine the construct's own state with the bundle's, and the image key, display names, clone
 * parameters and wire form are built from those answers. When the bundle cannot be found, the
 * construct reads as invalid, editable and inactive instead of failing.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.IBundledConstruct;
import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.beans.WireConstruct;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.util.text.IStringLocalizer;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * A construct that is owned by a bundle.
 */

public abstract class AThornhillBundledConstruct<D extends IBundledDescriptor> extends AThornhillConstruct<D> implements KThornhillConsoleStringsKeys, IBundledConstruct {




  protected AThornhillBundledConstruct(AConstructTrackingConsoleManager iOwningManager, AESEConstructID iConstructID, D iDescriptor, Class iConstructListenerClass) {
    super(iOwningManager, iConstructID, iDescriptor, iConstructListenerClass);
  }



  /**
   * {@link AThornhillConstruct#getFullName()}
   */
  @Override
  public String getFullName() {
    try {
	    // When the nexus manager shows domains, the name carries module and domain; otherwise the
	    // name and bundle name go into the Name_And_Module_Key pattern.
	    NexusManager nexus = getOwningBundledManager().getNexusManager();
			if ( nexus.shouldShowDomains() )
				return getFullNameAndDomain();

			String name = getName();
	    String moduleName = getThornhillBundle().getName();
	    IStringLocalizer	local = getStringLocalizer();

	    return local.IStringLocalizer_getFormattedLocalizedString(	"Name_And_Module_Key",
	                                                              name,
                                                        			  moduleName);
    }
    catch (ConstructNotFoundException e) {
      // If the bundle lookup fails, the bare construct name is shown instead of a formatted one.
      return getName();
    }
  }

  @Override
  public String getImageKey() {

    // Checks run in order, so an invalid construct always gets the invalid icon whatever its
    // activity; e.g. valid, active and not editable falls through to the active uneditable key.
    if ( !isValid() )
      return getInvalidImageKey();
    else if ( isEffectivelyActive() && isEditable() )
      return getEffectivelyActiveEditableImageKey();
    else if ( isEffectivelyActive() )
      return getEffectivelyActiveUneditableImageKey();
    else if ( isEditable() )
      return getEffectivelyInactiveEditableImageKey();
    else
      return getEffectivelyInactiveUneditableImageKey();
  }

  /**
   * @see #getFullNameAndDomain()
   */
  public String getFullNameAndDomain(Locale iLocale) {
    try {
	    // Formats name, bundle name and the bundle domain's simple name with the given locale.
	    String name = getName(iLocale);
	    String moduleName = getThornhillBundle().getName();
	    String domainName =
        getThornhillBundle()
          .getThornhillDomain()
          .getSimpleName();
	    IStringLocalizer local = getStringLocalizer();

	    return local.IStringLocalizer_getFormattedLocalizedString
        (iLocale, "Name_Module_And_Domain_Key",
         name, moduleName, domainName);
    }
    catch (ConstructNotFoundException e) {
      // On a missing bundle, falls back to the name without the locale argument.
      return getName();
    }
  }

  /**
   * @see #getFullNameAndDomain(Locale)
   */
  public String getFullNameAndDomain() {
    return getFullNameAndDomain(Locale.getDefault());
  }



  /// Overridables for subclasses



    // icons
  protected abstract String getEffectivelyActiveEditableImageKey();

  protected abstract String getEffectivelyActiveUneditableImageKey();

  protected abstract String getEffectivelyInactiveEditableImageKey();

  protected abstract String getEffectivelyInactiveUneditableImageKey();

  protected abstract String getInvalidImageKey();


  /**
   * @see #getCurrentESEDescriptor()
   */
  public D getCurrentESEBundledDescriptor() {
    return getCurrentESEDescriptor();
  }


  public BundledConstructCloneCreationParameters getCloneCreationParameters() {
    String initialName =
      getStringLocalizer().IStringLocalizer_getFormattedLocalizedString
        ("Cloned_Construct_Default_Name", getName());
    // Flags default to zero and the name comes from the clone default-name pattern applied to the
    // current name.
    int creationFlags = 0;
    return getCloneCreationParameters(initialName, creationFlags);
  }

  public BundledConstructCloneCreationParameters getCloneCreationParameters(String iInitialName, int iCreationFlags) {
	  // The clone starts active only if this construct is individually active, independent of its
	  // bundle's state.
	  boolean initiallyActive = isIndividuallyActive();
		IBundledDescriptor cloneSource = getCurrentESEBundledDescriptor();
		ThornhillBundle bundle;
		try {
			bundle = getThornhillBundle();
		} catch (ConstructNotFoundException e) { bundle = null; }
		return
		  new BundledConstructCloneCreationParameters
		    (iInitialName, initiallyActive, iCreationFlags,
		     bundle, getType(), cloneSource, getOwningBundledManager().getBundledDescriptorFactorySafe(getType(), cloneSource));
  }


  protected ABundledConstructTrackingConsoleManager getOwningBundledManager() {
	  return (ABundledConstructTrackingConsoleManager)getOwningConstructTrackingManager();
	}

  /// Activity and State Overrides



  public boolean isValid() {
    try {
      ThornhillBundle bundle = getThornhillBundle();
      // Valid only when both the construct and its bundle are valid; an unfindable bundle makes it
      // invalid.
      return super.isValid() && bundle.isValid();
    } catch (ConstructNotFoundException cnfe) {
      return false;
    }
  }
  public boolean isEditable() {
    // Defaults to editable when the bundle cannot be found, unlike activity, which defaults to
    // inactive.
    boolean isEditable = true;

    try {
      isEditable = getThornhillBundle().isEditable();
    } catch (ConstructNotFoundException cnfe) {}

    return isEditable;
  }
  public boolean isEffectivelyActive() {
    boolean isEffectivelyActive = false;

    try {
      // Needs the construct individually active and its bundle effectively active; the bundle is
      // not looked up when the construct itself is inactive.
      isEffectivelyActive = isIndividuallyActive() && getThornhillBundle().isEffectivelyActive();
    } catch (ConstructNotFoundException cnfe) {}

    return isEffectivelyActive;
  }


  /// Owner Support


  /**
   * Get the ESE module ID of this construct.
   */
  public ESEModuleID getOwningModuleID() {
    return getCurrentESEBundledDescriptor().getModuleID();
  }

  /**
   * Get the bundle containing this bundled construct.
   */
  public ThornhillBundle getThornhillBundle() throws ConstructNotFoundException {
    // Looked up afresh by module ID on every call; a ConstructNotFoundException from the lookup
    // passes to the caller.
    D descriptor = getCurrentESEBundledDescriptor();
    ESEModuleID moduleID = descriptor.getModuleID();
    return getOwningBundledManager().getBundleManager().findBundle(moduleID);
  }
  public ThornhillDomain getThornhillDomain() {
  	try {
  		return getThornhillBundle().getThornhillDomain();
  	} catch (ConstructNotFoundException cnfe) {
  	  // Returns null, not an exception, when the bundle is missing; the domain filter below tests
  	  // for it.
  	  return null;
  	}
  }
  public String getFullDomainName() {
    return getThornhillDomain().getFullName();
  }



  /// Filters


	public static final AThornhillBundledConstruct[] getMatchingBundleConstucts(IDomainSpecifier iDomainPathFilter, AThornhillBundledConstruct[] iBundledConstructsToFilter) {
	  // Keeps input order; constructs with a null domain, including those whose bundle is missing,
	  // are dropped, and the rest stay only if the filter matches the domain's name.
	  List<AThornhillBundledConstruct> filteredList = new LinkedList<AThornhillBundledConstruct>();

	  for (int ii = 0; ii < iBundledConstructsToFilter.length; ++ii) {
	    ThornhillDomain domain = iBundledConstructsToFilter[ii].getThornhillDomain();
	    if (domain != null && iDomainPathFilter.matchesDomain(domain.getName())) {
	      filteredList.add(iBundledConstructsToFilter[ii]);
	    }
	  }

	  return filteredList.toArray(new AThornhillBundledConstruct[filteredList.size()]);
	}

  /**
   * @see com.dorratra.introscope.spec.server.beans.IBundledConstruct#getWireConstruct()
   */
  protected <I extends AESEConstructID> IConstruct<I,D> getWireConstruct() {
    // The editable and active flags are taken at call time, so the wire form shows the bundle's
    // state at that moment.
    return
      (IConstruct) new WireConstruct
        (	getConstructID(),
        	(IBundledDescriptor)getESEDescriptor(),
        	isEditable(),
        	isEffectivelyActive());
  }

  /**
   * @see com.dorratra.introscope.spec.server.beans.IBundledConstruct#getDomainsReferencedExternalToBundle()
   */
  public abstract IDomain[] getDomainsReferencedExternalToBundle();




}
