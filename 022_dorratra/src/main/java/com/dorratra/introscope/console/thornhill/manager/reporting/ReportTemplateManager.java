/*
 * Manages report template constructs for the console through the bundled construct tracking base
 * class, supplying the report-specific pieces that base class asks for: descriptor factory, state
 * service class, construct instances and event objects. It keeps the feature, image and metric
 * grouping managers passed in and exposes them to its templates. At construction it builds one
 * ReportElementUIProviderRegister, which reads the extension registry right away. Every event it
 * allocates is a ThornhillReportTemplateEvent, which passes 1022 to its base, the same number this
 * manager gives its own base.
 */
package com.dorratra.introscope.console.thornhill.manager.reporting;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.IGizmoManagerEventListener;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.console.thornhill.manager.ThornhillGizmoEvent;
import com.dorratra.introscope.console.thornhill.manager.bundle.BundleManager;
import com.dorratra.introscope.console.thornhill.manager.eventpump.EventPumpManager;
import com.dorratra.introscope.console.thornhill.manager.feature.FeatureManager;
import com.dorratra.introscope.console.thornhill.manager.image.ImageManager;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.MetricGroupingManager;
import com.dorratra.introscope.spec.server.UnknownItemTypeException;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptorFactory;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEReportTemplateID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.ReportTemplateItemType;
import com.dorratra.reporting.common.IReportStateService;
import com.dorratra.reporting.descriptor.ESESmartReportTemplateDescriptor;
import com.dorratra.ui.action.IExtendedAction;

/**
 * The ReportTemplateManager manages all configured report templates within the server.
 *
 */
public class ReportTemplateManager extends ABundledConstructTrackingConsoleManager<ESESmartReportTemplateDescriptor>
{
	private FeatureManager					fFeatureManager;
	private ImageManager					fImageManager;
	private MetricGroupingManager			fMetricGroupingManager;

	private ReportElementUIProviderRegister   fElementFactory;
	
	/**
	 * Ctor.
	 * 
	 * @param thornhillConsole
	 * @param eventPumpManager
	 * @param bundleManager
	 * @param featureManager
	 * @param imageManager
	 * @param metricGroupsManager
	 */
	public ReportTemplateManager(		
			ThornhillConsole thornhillConsole,
			EventPumpManager eventPumpManager,
			BundleManager bundleManager,
			FeatureManager featureManager,
			ImageManager imageManager,
			MetricGroupingManager metricGroupsManager)
	{
		super(	thornhillConsole,
				"Report_Template_Subsystem", //$NON-NLS-1$
				eventPumpManager,
				1022, 
				IGizmoManagerEventListener.class,
				new String[] {"Report_Template_Noun", "Report_Template_Plural_Noun"}, //$NON-NLS-1$ //$NON-NLS-2$
				ReportTemplateItemType.kReportTemplateType,
				bundleManager);
		
		fFeatureManager = featureManager;
		fImageManager = imageManager;
		fMetricGroupingManager = metricGroupsManager;
		
		// Created after super returns, so getModuleFeedback yields the base class's feedback
		// channel. Constructing the register scans the extension registry and subscribes to its
		// changes.
		fElementFactory = new ReportElementUIProviderRegister(getModuleFeedback());
	}

	
	/**
	 * Ignores the item type and never throws here: every type gets the same smart report template
	 * descriptor factory.
	 */
	public IBundledDescriptorFactory getBundledDescriptorFactory(ItemType type)	throws UnknownItemTypeException
	{
		return ESESmartReportTemplateDescriptor.getDescriptorFactory();
	}


	protected Class getStateServiceClass()
	{
		return IReportStateService.class;
	}


	@Override
	protected AThornhillConstruct allocateThornhillConstruct(AESEConstructID remoteConstructID, ESESmartReportTemplateDescriptor initialDescriptor) 
	{
		// The remote ID must be an ESEReportTemplateID or the cast throws ClassCastException; the
		// new template keeps this manager as its owner.
		return new ThornhillReportTemplate(this, (ESEReportTemplateID)remoteConstructID, initialDescriptor);
	}


	/**
	 * Each overload maps one to one onto a ThornhillReportTemplateEvent constructor with the same
	 * arguments, so listeners can cast the events to that type.
	 */
	protected ThornhillConstructEvent allocateTypedConstructEvent(int eventType, AThornhillConstruct localConstruct) 
	{
		return new ThornhillReportTemplateEvent(eventType,localConstruct);
	}
	
	@Override
	protected ThornhillConstructEvent allocateTypedConstructEvent(int eventType, AThornhillConstruct localConstruct, ESESmartReportTemplateDescriptor currentDescriptor, ESESmartReportTemplateDescriptor previousDescriptor) 
	{
		return new ThornhillReportTemplateEvent(eventType,localConstruct,currentDescriptor, previousDescriptor);
	}
	
	public ThornhillConstructEvent allocateTypedConstructEvent(int eventType, AThornhillConstruct localConstruct, boolean currentActivationState, boolean previousActivationState) 
	{
		return new ThornhillReportTemplateEvent(eventType,localConstruct,currentActivationState, previousActivationState);
	}
	
	public ThornhillConstructEvent allocateTypedConstructEvent(int eventType, AThornhillConstruct localConstruct, boolean currentActivationState, boolean previousActivationState, boolean currentEditableState, boolean previousEditableState) 
	{
		return new ThornhillReportTemplateEvent(eventType,localConstruct,currentActivationState, previousActivationState, currentEditableState, previousEditableState);
	}
	

	/**
	 * Manager-level event with no construct attached.
	 */
	protected ThornhillGizmoEvent allocateTypedManagerEvent(int eventType) 
	{
		return new ThornhillReportTemplateEvent(eventType);
	}


	/**
	 * Delegates to the feature manager, since this manager holds no such action itself.
	 */
	public IExtendedAction getDatabaseAvailableEnforcementAction(){
		return fFeatureManager.getDatabaseAvailableEnforcementAction();
	}


	/**
	 * Gets the ImageManager
	 * 
	 * @return an ImageManager object
	 */
	public ImageManager getImageManager()
	{
		return fImageManager;
	}
	
	
	/**
	 * Gets the Metric Grouping Manager
	 * 
	 * @return the Metric Grouping Manager
	 */
	public MetricGroupingManager getMetricGroupingManager()
	{
		// ThornhillReportTemplate resolves metric groupings through this manager when it collects
		// the domains a template references.
		return fMetricGroupingManager;
	}

	/**
	 * Returns the single register built in the constructor, so all callers share its provider map.
	 */
	public ReportElementUIProviderRegister getReportElementUIFactory(){
		return fElementFactory;
	}

	
}
