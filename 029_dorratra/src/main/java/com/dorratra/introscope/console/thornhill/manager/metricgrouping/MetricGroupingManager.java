/*
 * Tracks metric grouping constructs for the console and builds the grouping-specific objects that
 * the bundled-construct base class asks for through its hooks. The allocate methods create
 * ThornhillMetricGrouping instances and ThornhillMetricGroupingEvent objects, and the lookup
 * methods cast base results to ThornhillMetricGrouping, the type allocateThornhillConstruct
 * creates. Besides these hooks it builds descriptors from a specifier, and derives an effective
 * specifier that limits a grouping to the domain of its module. It also prepares the wrapping
 * parameters used when a metric or metric path is turned into a grouping.
 */
package com.dorratra.introscope.console.thornhill.manager.metricgrouping;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.BundledConstructWrappingCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;
import com.dorratra.introscope.console.thornhill.manager.IGizmoManagerEventListener;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.bundle.BundleManager;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.manager.eventpump.EventPumpManager;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.OldMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.IMetricGroupingService;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.BooleanAndMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllAgentMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MetricSpecifier;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.ESEMetricGroupingDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptorFactory;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.introscope.util.LocalizedStringMap;

public class MetricGroupingManager extends ABundledConstructTrackingConsoleManager<ESEMetricGroupingDescriptor> {

	public MetricGroupingManager(ThornhillConsole thornhillConsole, EventPumpManager eventPumpManager, BundleManager bundleManager) {
		// The 1001 given here is the same value that every ThornhillMetricGroupingEvent
		// constructor passes to its superclass.
		super(thornhillConsole,
				"MetricGrouping_Subsystem_Name",
				eventPumpManager,
				1001, 
				IGizmoManagerEventListener.class, 
				new String[] {"MetricGrouping_Noun", "MetricGrouping_Plural_Noun"}, 
				MetricGroupingItemType.kMetricGroupingItemType,
				bundleManager);

		// The starting and initialized notices are issued in this order, and only after super has
		// returned, so the base manager is fully constructed when they run.
		infoSubsystemStarting();
		infoSubsystemInitialized();		
	}

	/**
	 * Supplies IMetricGroupingService as the state service interface for this manager.
	 */
	@Override
	protected Class getStateServiceClass() {
	    return IMetricGroupingService.class;
	}

	/**
	 * Ignores itemType: every item type gets the ESEMetricGroupingDescriptor factory, including
	 * the call made in getInitialWrappingCreationParams.
	 */
	@Override
	public IBundledDescriptorFactory getBundledDescriptorFactory(ItemType itemType) {
		return ESEMetricGroupingDescriptor.getDescriptorFactory();
	}
	
	/**
	 * Each lookup and find casts the base result to ThornhillMetricGrouping; the find variants
	 * declare ConstructNotFoundException, while the lookup variants return the base result as it
	 * is.
	 */
	public ThornhillMetricGrouping lookupMetricGrouping (ESEMetricGroupingID key) {return (ThornhillMetricGrouping)lookupThornhillConstruct(key);}
	public @Deprecated ThornhillMetricGrouping lookupMetricGrouping (String thornhillKey) {return (ThornhillMetricGrouping)lookupThornhillConstruct(thornhillKey);}
	public ThornhillMetricGrouping findMetricGrouping (ESEMetricGroupingID key) throws ConstructNotFoundException {return (ThornhillMetricGrouping)findThornhillConstruct(key);}
    public @Deprecated ThornhillMetricGrouping findMetricGrouping (String thornhillKey) throws ConstructNotFoundException {return (ThornhillMetricGrouping)findThornhillConstruct(thornhillKey);}

    /**
     * Resolves by name and module name through the base bundled-construct search and casts the
     * result the same way.
     */
    public @Deprecated ThornhillMetricGrouping getMetricGroupingByNameAndModule(String name, String moduleName) throws ConstructNotFoundException {
    	return (ThornhillMetricGrouping)getBundledConstructByNameAndModule(name, moduleName);
    }

    /**
     * Marker placed before, between and after the domain name and the specifier URL
     * in metric grouping names generated from a specifier.
     */
    private static final String kMagicString = "^^^***";
    
    /**
     * @param spec specifier whose URL is part of the generated name
     * @param domainName domain whose name is part of the generated name
     * @return the metric grouping with the generated name, if any
     */
    public @Deprecated ThornhillMetricGrouping lookupMetricGroupingFromSpecifier (OldMetricSpecifier spec, String domainName) {
    	// The generated name is used as the deprecated string key, so a grouping is found only if
    	// one is registered under exactly that marker-wrapped name.
    	return lookupMetricGrouping(getMetricGroupingNameFromSpecifier(spec, domainName));  // make a 'key' name from domain and spec string.
    }

    /**
     * For domain D and URL u the result is ^^^***D^^^***u^^^***: the marker opens, separates and
     * closes the two parts. A null domainName is concatenated as the text null.
     */
    private String getMetricGroupingNameFromSpecifier(OldMetricSpecifier spec, String domainName) {
    	return kMagicString + domainName + kMagicString + spec.getFullAttributeSpecifierURL()+kMagicString;
    }

    /**
     * Wraps name in a LocalizedStringMap and passes the constant true, the module ID, the
     * agent-expression flag and the specifier straight to the descriptor constructor. Its
     * exceptions propagate unchanged, and nothing is registered with the manager.
     */
    public ESEMetricGroupingDescriptor createMetricGroupingDescriptorFromFullAttributeSpec (boolean useMMAgentExpressions,
								        			                OldMetricSpecifier agentAndMetricSpecifier,
								                                        String name,
								                                        ESEModuleID moduleID)
        									  throws ESEDescriptorException    											  
											  , BadlyFormedNameException 
    {
        return new ESEMetricGroupingDescriptor (new LocalizedStringMap(name), true, moduleID, useMMAgentExpressions, agentAndMetricSpecifier);		
    }

	/**
	 * Builds a specifier that pairs the grouping's own specifier with the domain of the module
	 * that contains it. The module is resolved from the descriptor's module ID, and the domain
	 * from that module's current bundle descriptor.
	 */
	public @Deprecated IMetricSpecifier getMetricSpecifierFromMGDescriptor(ESEMetricGroupingDescriptor descriptor) {
		  IMetricSpecifier spec1;
		  OldMetricSpecifier spec2 = descriptor.getMetricSpecifier();
		  ThornhillBundle surroundingModule =
		      this.getBundleManager().lookupBundle(descriptor.getModuleID());
		  ThornhillDomain surroundingDomain =
		      this.getBundleManager().getDomainManager().lookupDomain(
		          surroundingModule.getCurrentESEBundleDescriptor().getDomainID());
	
		  // Matches the exact domain name with any agent name and any agent metric; in both
		  // branches it is the first operand of the combined specifier.
		  MetricSpecifier domainAndApplication =
		      new MetricSpecifier(
	          new MatchExactDomainSpecifier(surroundingDomain.getName()),
	          new MatchAllAgentNameSpecifierIgnoringDomain(),
	          new MatchAllAgentMetricSpecifier());
		  // With the flag set, the grouping's specifier is first rewritten by
		  // massageAllProcessSpecifiers against the module's agent name specifier; otherwise the
		  // descriptor's specifier is used as it stands.
		  if (descriptor.isUseAgentExpressionFromManagementModule()) {
			  IMetricSpecifier[] metricSpecs = new IMetricSpecifier[] 
			                                                      {
					  domainAndApplication,
					  spec2.massageAllProcessSpecifiers(surroundingModule.getCurrentESEBundleDescriptor().getAgentNameSpecifier())
			                                                      };
					spec1 = new BooleanAndMetricSpecifier(metricSpecs);
		  } else {
			  spec1 = new BooleanAndMetricSpecifier(
					  new IMetricSpecifier[] {
							  domainAndApplication,
							  descriptor.getMetricSpecifier()
					  }
			  );
		  }

		  return spec1;
	}

	/**
	 * Wraps the generic listener in the typed handler, the same way
	 * ThornhillMetricGrouping.createTypedEventListener does.
	 */
	public IConstructEventListener createTypedConstructEventListener(IConstructEventListener zeroOrientedListener) {
		return new MetricGroupingEventHandler (zeroOrientedListener);
	}

	
  /**
   * Factory hook for new constructs; remoteConstruct must be an ESEMetricGroupingID, otherwise the
   * cast throws ClassCastException.
   */
  protected AThornhillConstruct allocateThornhillConstruct (AESEConstructID remoteConstruct, ESEMetricGroupingDescriptor initialDescriptor) 
  {
	ThornhillMetricGrouping metricgrouping = new ThornhillMetricGrouping (this, (ESEMetricGroupingID)remoteConstruct, initialDescriptor);
	return (metricgrouping);
  }


  /**
   * Rewind-finished events use the ID-only event constructor, so no construct is passed to the
   * event.
   */
  protected ThornhillEvent allocateTypedRewindFinishedEvent (int thornhill_eventID)
  {
    return new ThornhillMetricGroupingEvent (thornhill_eventID);
  }

  /**
   * Each construct-event overload casts construct to ThornhillMetricGrouping and forwards its
   * arguments, in order, to the matching event constructor.
   */
  protected ThornhillConstructEvent allocateTypedConstructEvent (
    int thornhill_eventID, AThornhillConstruct construct) 
  {
    return new ThornhillMetricGroupingEvent (thornhill_eventID, (ThornhillMetricGrouping)construct);
  }

  /**
   * Descriptor pair for change events: current comes before previous, matching the event
   * constructor's parameter order.
   */
  protected ThornhillConstructEvent allocateTypedConstructEvent (
    int thornhill_eventID,
    AThornhillConstruct construct, 
    ESEMetricGroupingDescriptor currentDescriptor, 
    ESEMetricGroupingDescriptor previousDescriptor
  )
  {
    return new ThornhillMetricGroupingEvent (
               thornhill_eventID, 
               (ThornhillMetricGrouping)construct, 
               currentDescriptor, 
               previousDescriptor);
  }

  /**
   * Activation-state pair, again with current before previous.
   */
  public ThornhillConstructEvent allocateTypedConstructEvent (
    int thornhill_eventID,
    AThornhillConstruct construct, 
    boolean currentActivationState,
    boolean previousActivationState
  )
  {
    return new ThornhillMetricGroupingEvent (
               thornhill_eventID, 
               (ThornhillMetricGrouping)construct, 
               currentActivationState,
               previousActivationState);
  }

  /**
   * Passes the activation pair and then the editable pair, each with current before previous, as
   * the event constructor expects.
   */
  public ThornhillConstructEvent allocateTypedConstructEvent (
    int thornhill_eventID,
    AThornhillConstruct construct, 
    boolean currentActivationState,
    boolean previousActivationState,
    boolean currentEditableState,
    boolean previousEditableState
  )
  {
    return new ThornhillMetricGroupingEvent (
               thornhill_eventID, 
               (ThornhillMetricGrouping)construct, 
               currentActivationState,
               previousActivationState,
               currentEditableState, 
               previousEditableState);
  }

  /**
   * Manager events use the same ID-only event constructor as the rewind-finished hook.
   */
  protected ThornhillGizmoEvent allocateTypedManagerEvent (int thornhill_eventID)
  {
    return new ThornhillMetricGroupingEvent (thornhill_eventID);
  }

  /**
   * New groupings start active; getInitialWrappingCreationParams reads this value.
   */
  public boolean getDefaultInitialActivationState ()
  {
    return true;
  }

  
  // override from ABundledConstructTrackingConsoleManager.
  @Override
public BundledConstructWrappingCreationParameters getInitialWrappingCreationParams (ItemType itemType, IThornhillItem itemToWrap) {
		// Only a ThornhillMetric or a ThornhillMetricPath is expected here; with assertions
		// disabled, any other item passes through with spec and domain left null.
		assert (itemToWrap instanceof ThornhillMetric) || (itemToWrap instanceof ThornhillMetricPath);
		
        boolean currentActivationState = getDefaultInitialActivationState ();
       
        // The property value 1 and the null creation bundle are passed unchanged to the parameters
        // object.
        int initialProperties = 1;
        OldMetricSpecifier spec = null;
        ThornhillBundle creationBundle = null;
        IDomain domain = null;
        // Both branches take the item's new metric specifier and the domain of the agent that owns
        // it, reached through that agent's Thornhill domain.
        if (itemToWrap instanceof ThornhillMetric) {
        	ThornhillMetric thornhillMetric = (ThornhillMetric) itemToWrap;
        	spec = thornhillMetric.getNewMetricSpecifier();
        	domain = thornhillMetric.getOwningThornhillAgent().getThornhillDomain().getDomain();
        } else if (itemToWrap instanceof ThornhillMetricPath) {        	
        	ThornhillMetricPath metricPath = (ThornhillMetricPath) itemToWrap;
        	spec = metricPath.getNewMetricSpecifier();
        	domain = metricPath.getOwningThornhillAgent().getThornhillDomain().getDomain();
        }
	
        // The item's simple name is passed first as the name, and the descriptor factory comes
        // from getBundledDescriptorFactory for the grouping item type.
        return new BundledConstructWrappingCreationParameters (
        		itemToWrap.getSimpleName(),
                currentActivationState,
                initialProperties,
                creationBundle,
                MetricGroupingItemType.kMetricGroupingItemType,
                this.getBundledDescriptorFactory (MetricGroupingItemType.kMetricGroupingItemType),
                spec,
                domain);
	}
}
