/*
 * Builds a creation form that appends an owning-bundle chooser to the fields inherited from
 * ConstructCreationPanel, and returns creation parameters bound to the bundle the user picked. The
 * chooser's list is narrowed by a construct filter derived from the initial parameters, either the
 * domain of a wrapped object or the domains a cloned descriptor refers to, combined with
 * invalid-construct exclusion and nexus chaining. The default selection prefers the bundle already
 * in the initial parameters, then the bundle remembered from the last completed creation, then the
 * alphabetically first displayable bundle. fBundlePicker is only assigned inside
 * getTitleComponentPairs, so every method that touches it depends on that method having run first.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.ABundledConstructContributor;
import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.ABundledConstructCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillGizmo;
import com.dorratra.introscope.console.thornhill.manager.BundledConstructCloneCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.BundledConstructWrappingCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.alert.ThornhillAlert;
import com.dorratra.introscope.console.thornhill.manager.alertdowntime.ThornhillAlertDowntimeSchedule;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.manager.dashboard.DashboardStateCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.manager.domain.DomainManager;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.ThornhillMetricGrouping;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.descriptor.AESEAlertDescriptor;
import com.dorratra.introscope.spec.server.descriptor.AlertDowntimeScheduleDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESECalculatorDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDashboardDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.ESESnmpCollectionDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.spec.server.type.AlertActionItemType;
import com.dorratra.introscope.spec.server.type.AlertDowntimeScheduleItemType;
import com.dorratra.introscope.spec.server.type.CalculatorItemType;
import com.dorratra.introscope.spec.server.type.DashboardItemType;
import com.dorratra.introscope.spec.server.type.ManagementModuleItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.introscope.spec.server.type.SimpleAlertItemType;
import com.dorratra.introscope.spec.server.type.SnmpCollectionItemType;
import com.dorratra.introscope.spec.server.type.SummaryAlertItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.layout.TitleComponentPair;
import com.dorratra.util.ArrayUtilities;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.KValidationConstants;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.util.validate.ValidationUIUtilities;
import com.dorratra.util.validate.ValidationUtilities;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BundledConstructCreationPanel extends ConstructCreationPanel implements IValidatable, KValidationConstants, KThornhillConsoleStringsKeys {
  private static final long serialVersionUID = 1054158935622580641L;
  private ThornhillUserInterface fThornhillUI;
  private ConstructChooser fBundlePicker;
  private ABundledConstructCreationParameters fInitialBundledCreationParams;
  /**
   * Shared by every instance of this panel. It is set each time
   * getBundledConstructCreationParameters succeeds, and cleared when a later lookup by its name
   * fails.
   */
  private static ThornhillBundle sLastBundle;

  /**
   * Orders bundles by simple name with String.compareTo, which is case-sensitive, so "Zeta" sorts
   * before "alpha".
   */
  private class BundleComparator implements Comparator<ThornhillBundle> {
    public final int compare(ThornhillBundle a, ThornhillBundle b) {
      return a.getSimpleName().compareTo(b.getSimpleName());
    }
  }

  public BundledConstructCreationPanel(IGenericServices genericServices, ThornhillUserInterface thornhillUI, ABundledConstructCreationParameters initialBundledCreationParams) {
    super(genericServices, initialBundledCreationParams, false);
    fThornhillUI = thornhillUI;
    fInitialBundledCreationParams = initialBundledCreationParams;
    buildUI();
  }

  public void setBundleChooserUseMaximumWidth(boolean useMaximumWidth) {
    fBundlePicker.setUseMaximumWidth(useMaximumWidth);
  }

  protected ThornhillUserInterface getThornhillUserInterface() {
    return fThornhillUI;
  }

  /**
   * The chooser only offers management-module items, so the cast holds for whatever it returns.
   * ConstructNotFoundException from the chooser propagates to the caller.
   */
  protected ThornhillBundle getThornhillBundle() throws ConstructNotFoundException {
    return (ThornhillBundle) fBundlePicker.getConstruct();
  }

  protected TitleComponentPair[] getTitleComponentPairs() {
    TitleComponentPair[] titleComponentPairs = super.getTitleComponentPairs();

    IConstructFilter constructFilter = getChooserConstructFilter();
    // The chooser-specific filter may be null, for example for metric grouping or alert action
    // descriptors. It is wrapped together with the exclusion of invalid constructs and the nexus
    // chaining step.
    constructFilter = new CompoundConstructFilter(new InvalidConstructExclusionFilter(), new ChainingConstructFilter(getThornhillUserInterface().getAllManagersHandle().getNexusManager(), constructFilter));

    fBundlePicker = new ConstructChooser(getGenericServices(), getThornhillUserInterface(), constructFilter, ManagementModuleItemType.kManagementModuleItemType, false, true);
    ThornhillBundle defaultSelectedBundle = fInitialBundledCreationParams.getThornhillBundle();
    // The remembered bundle is only used when the initial parameters name no bundle and the
    // remembered one still reports itself valid.
    if (defaultSelectedBundle == null && sLastBundle != null && sLastBundle.isValid()) {
      try {
        // The returned bundle is discarded. This call only confirms that a bundle with that name
        // still exists, and any exception from it makes the panel forget the remembered bundle.
        getThornhillUserInterface().getAllManagersHandle().getBundleManager().findBundle(sLastBundle.getName());
        defaultSelectedBundle = sLastBundle;
      }
      catch (Exception e) {
        sLastBundle = null;
      }
    }
    // Even a bundle named in the initial parameters is replaced when it is not in the filtered
    // list, so the default is always one the chooser can actually show. The check relies on
    // List.contains, and therefore on equals.
    if (defaultSelectedBundle == null || !getDisplayableBundles(constructFilter).contains(defaultSelectedBundle)) {
      defaultSelectedBundle = getFirstBundleInList(getDisplayableBundles(constructFilter));
    }

    // When no bundle passes the filter, the chooser is left with no selection.
    if (defaultSelectedBundle != null) {
      fBundlePicker.setConstruct(defaultSelectedBundle);
    }

    String bundlePickerTitle = getStringLocalizer().IStringLocalizer_getLocalizedString("Owning_Bundle_Prompt");
    TitleComponentPair bundlePair = new TitleComponentPair(bundlePickerTitle, fBundlePicker);
    // The bundle prompt is added after all of the parent's title/component pairs.
    titleComponentPairs = (TitleComponentPair[]) ArrayUtilities.addElementToObjectArray(titleComponentPairs, bundlePair, TitleComponentPair.class);
    return titleComponentPairs;
  }

  private List<ThornhillBundle> getDisplayableBundles(IConstructFilter constructFilter) {
    // Dummy bundles never reach the filter, so they can never become the default or the fallback
    // choice.
    ThornhillBundle[] allBundles = getThornhillUserInterface().getAllManagersHandle().getBundleManager().getAllBundlesExcludingDummies();
    List<ThornhillBundle> displayedBundles = new ArrayList<ThornhillBundle>();
    if (allBundles.length >= 1) {
      for (ThornhillBundle bundle : allBundles) {
        if (constructFilter.IConstructFilter_isValidConstruct(bundle)) {
          displayedBundles.add(bundle);
        }
      }
    }
      
    return displayedBundles;
  }

  private ThornhillBundle getFirstBundleInList(List<ThornhillBundle> bundleList) {
    // Sorts the caller's list in place, then takes the head. An empty list yields null.
    Collections.sort(bundleList, new BundleComparator());
    if (bundleList.size() > 0) {
      return bundleList.get(0);
    }
    return null;
  }

  /**
   * Returns null for parameter types other than wrapping, clone or dashboard-state parameters, and
   * for descriptor types that carry no filter.
   */
  private IConstructFilter getChooserConstructFilter() {
    IConstructFilter filter = null;

    if (fInitialBundledCreationParams instanceof BundledConstructWrappingCreationParameters) {
      BundledConstructWrappingCreationParameters params = (BundledConstructWrappingCreationParameters) fInitialBundledCreationParams;
      Object wrappedObject = params.getObjectToWrap();
      // A wrapped metric grouping limits bundles to those whose domain contains the grouping's
      // domain. Any other wrapped object falls back to the parameters' context domain.
      if (wrappedObject instanceof ESEMetricGroupingID) {
        ESEMetricGroupingID mgID = (ESEMetricGroupingID) wrappedObject;        
        ThornhillMetricGrouping mg = (ThornhillMetricGrouping) getThornhillUserInterface().lookupThornhillGizmo(mgID);
        filter = new CreationFromConstructFilter(mg);        
      }
      else {
        IDomain contextDomain = params.getContextDomain();
        filter = new CreationFromConstructFilter(contextDomain);
      }
    } else if (fInitialBundledCreationParams instanceof BundledConstructCloneCreationParameters ||
               fInitialBundledCreationParams instanceof DashboardStateCreationParameters) {
      try {
        // Building the concrete descriptor can throw ESEException, which ends in the wilyFail
        // below, and the method then returns whatever filter exists at that point, which is null.
        IDescriptor desc = fInitialBundledCreationParams.IConstructCreationParameters_getConcreteDescriptor();
        if (desc.getType() instanceof DashboardItemType) {
          ESEDashboardDescriptor dashDesc = (ESEDashboardDescriptor) desc;
          filter = new DashboardConstructFilter(dashDesc.getWidgetList());          
        } else if (desc.getType() instanceof CalculatorItemType) {
          ESEMetricGroupingID mgID = ((ESECalculatorDescriptor) desc).getMetricGroupingID();
          // A calculator without a metric grouping ID yields a null filter from the helper.
          filter = getConstructFilterFromMetricGroupingID(mgID);
        } else if (desc.getType() instanceof SnmpCollectionItemType) {
          ESEMetricGroupingID mgID = ((ESESnmpCollectionDescriptor) desc).getMetricGroupingID();
          filter = getConstructFilterFromMetricGroupingID(mgID);
        } else if (desc.getType() instanceof SimpleAlertItemType || desc.getType() instanceof SummaryAlertItemType) {
          // Alerts filter by the domains the alert descriptor resolves to through the alert
          // manager.
          IDomain[] domains = ThornhillAlert.getDomainsFromAlert((AESEAlertDescriptor) desc, getThornhillUserInterface().getAllManagersHandle().getAlertManager());
          filter = new DomainListConstructFilter(domains);
        } else if (desc.getType() instanceof MetricGroupingItemType || desc.getType() instanceof AlertActionItemType) {
          // These have no filters.
          return filter;
        } else if (desc.getType() instanceof AlertDowntimeScheduleItemType) {
          filter = new DomainListConstructFilter(ThornhillAlertDowntimeSchedule.getDomains((AlertDowntimeScheduleDescriptor) desc, getThornhillUserInterface().getAllManagersHandle()));
        } else {
          // Unrecognised item types are offered to UI contributors. The loop does not stop at the
          // first match, so if several contributors report the same item type, the last one's
          // filter is used.
          for(ABundledConstructContributor extension : getThornhillUserInterface().getUIContributors()) {
            if (desc.getType().equals(extension.getItemType())) {
              filter = extension.getConstructFilter(desc, getThornhillUserInterface());
            }
          }
        }
        // Only checked when JVM assertions are enabled. Without them, a descriptor no branch
        // handled returns a null filter.
        assert filter != null : com.dorratra.introscope.workstation.properties.Messages.getString("BundledConstructCreationPanel.UnhandledDescriptorError_Log", desc.getClass().getName());
      }
      catch (ESEException e) {
        Assertion.wilyFail(com.dorratra.introscope.workstation.properties.Messages.getString("BundledConstructCreationPanel.InvalidDescriptorsError_Log"));
      }
    }
    return filter;
  }

  public void tearDownBundledConstructCreationPanel() {
    // Releases the chooser's resources. It needs the chooser to have been built by
    // getTitleComponentPairs.
    fBundlePicker.tearDownConstructChooser();
  }

  public void IValidatable_validate() throws ValidationException {
    // Validates with no extra constraints beyond the contents-exist rule added by the overload.
    IValidatable_validate(0);
  }

  public void IValidatable_validate(int validationConstraints) throws ValidationException {
    // Always adds the requirement that contents exist before validating every child component, so
    // an empty field such as an unselected bundle counts as invalid.
    validationConstraints = ValidationUtilities.addValidationRequiresContentsExistToConstraints(validationConstraints);
    ValidationUIUtilities.validateChildComponents(this, validationConstraints, true);
  }

  public ABundledConstructCreationParameters getBundledConstructCreationParameters() throws ConstructNotFoundException, BadlyFormedNameException, ESEDescriptorException {
    // The bundle is read before the parent's parameters are built. If either step throws,
    // sLastBundle keeps its previous value.
    ThornhillBundle bundle = getThornhillBundle();
    ABundledConstructCreationParameters result = (ABundledConstructCreationParameters) getConstructCreationParameters();
    result.setThornhillBundle(bundle);
    // Remembering the bundle here makes it the default for the next panel opened without an
    // explicit bundle.
    sLastBundle = bundle;

    return result;
  }

  private CreationFromConstructFilter getConstructFilterFromMetricGroupingID(ESEMetricGroupingID mgID) {
    // Descriptors without a metric grouping get no domain restriction from this helper.
    if (mgID == null) {
      return null;
    }
    ThornhillMetricGrouping mg = (ThornhillMetricGrouping) getThornhillUserInterface().lookupThornhillGizmo(mgID);
    return new CreationFromConstructFilter(mg);
  }

  /**
   * Accepts a gizmo when its domain contains the source domain. For example, with source domain D,
   * a bundle whose domain contains D passes, and a bundle in a sibling domain of D does not.
   */
  public class CreationFromConstructFilter implements IConstructFilter {
    private IDomain fDomain;

    private CreationFromConstructFilter(IDomain domain) {
      fDomain = domain;
    }

    private CreationFromConstructFilter(AThornhillBundledConstruct bundledConstruct) {
      // A bundled construct is reduced to the domain it lives in.
      this(bundledConstruct.getThornhillDomain().getDomain());
    }

    public boolean IConstructFilter_isValidConstruct(AThornhillGizmo targetGizmo) {
      IDomain targetDomain = null;

      // Only bundled constructs, bundles and agents are expected here. Any other gizmo trips the
      // assertion and is rejected.
      if (targetGizmo instanceof AThornhillBundledConstruct) {
        AThornhillBundledConstruct bc = (AThornhillBundledConstruct) targetGizmo;
        targetDomain = bc.getThornhillDomain().getDomain();
      } else if (targetGizmo instanceof ThornhillBundle) {
        ThornhillBundle tb = (ThornhillBundle) targetGizmo;
        targetDomain = tb.getThornhillDomain().getDomain();
      } else if (targetGizmo instanceof ThornhillAgent) {
        targetDomain = ((ThornhillAgent) targetGizmo).getThornhillDomain().getDomain();
      } else {
        Assertion.wilyAssert(false);
        return false;
      }

      // The containment runs from the target's domain toward the source domain, not the other way
      // around.
      return targetDomain.IDomain_contains(fDomain);
    }
  }

  /**
   * Accepts a gizmo only when its domain contains every domain the dashboard's widgets refer to. A
   * dashboard whose widgets reference no domains accepts every supported gizmo.
   */
  public class DashboardConstructFilter implements IConstructFilter {

    private IDomain[] fDomains;

    private DashboardConstructFilter(ESEWidget[] widgets) {
      // The referenced domains are resolved once, at construction, so later changes to the domain
      // setup are not reflected in this filter.
      fDomains = getReferencedDomains(widgets);
    }

    private IDomain[] getReferencedDomains(ESEWidget[] widgetList) {
      ThornhillConsole console = getThornhillUserInterface().getConsole();
      DomainManager domainManager = getThornhillUserInterface().getAllManagersHandle().getDomainManager();
      return ThornhillDashboard.getDomainsFromWidgetList(widgetList, console, domainManager, false, null);
    }

    public boolean IConstructFilter_isValidConstruct(AThornhillGizmo targetGizmo) {
      boolean isValid = true;
      IDomain targetDomain = null;

      // Same three supported gizmo kinds as CreationFromConstructFilter, with the same rejection
      // of anything else.
      if (targetGizmo instanceof AThornhillBundledConstruct) {
        AThornhillBundledConstruct bc = (AThornhillBundledConstruct) targetGizmo;
        targetDomain = bc.getThornhillDomain().getDomain();
      } else if (targetGizmo instanceof ThornhillBundle) {
        ThornhillBundle tb = (ThornhillBundle) targetGizmo;
        targetDomain = tb.getThornhillDomain().getDomain();
      } else if (targetGizmo instanceof ThornhillAgent) {
        targetDomain = ((ThornhillAgent) targetGizmo).getThornhillDomain().getDomain();
      } else {
        Assertion.wilyAssert(false);
        return false;
      }

      // Stops at the first referenced domain that is not contained. For example, with referenced
      // domains {A, B} and a target that contains A but not B, the gizmo is rejected when the loop
      // reaches B.
      for (int i = 0; i < fDomains.length; i++) {
        if (!targetDomain.IDomain_contains(fDomains[i])) {
          isValid = false;
          break;
        }
      }
      return isValid;
    }
  }

  public void addBundleChooserListener(IThornhillItemSelectionListener l) {
    // Listeners are attached to the chooser, so this must be called after getTitleComponentPairs
    // has created it.
    fBundlePicker.addIThornhillItemSelectionListener(l);
  }
}
