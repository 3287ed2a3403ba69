package com.dorratra.introscope.console.thornhill.manager.reporting;

import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.ThornhillConstructEvent;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.reporting.descriptor.ESESmartReportTemplateDescriptor;

/**
 * Every constructor passes 1022 first, the same value ReportTemplateManager gives its superclass.
 * Change both together.
 */
public class ThornhillReportTemplateEvent extends ThornhillConstructEvent<ESESmartReportTemplateDescriptor>
{
	/**
	 * Fixed so the serialized form stays compatible while the fields are unchanged.
	 */
	private static final long	serialVersionUID	= -5347433161680763192L;

	
	/**
	 * Ctor.
	 * 
	 * @param eventType
	 */
	public ThornhillReportTemplateEvent(int eventType)
	{
		super(1022,eventType);
	}
	
	
	/**
	 * Ctor.
	 * 
	 * @param eventType
	 * @param constructID
	 */
	public ThornhillReportTemplateEvent(int eventType, AESEConstructID constructID)
	{
		super(1022,eventType,constructID);
	}
	
	
	/**
	 * Ctor.
	 * 
	 * @param eventType
	 * @param localConstruct
	 */
	public ThornhillReportTemplateEvent(int eventType, AThornhillConstruct localConstruct)
	{
		super(1022,eventType,localConstruct);
	}
	
	
	/**
	 * Ctor.
	 * 
	 * @param eventType
	 * @param localConstruct
	 * @param currentDescriptor
	 */
	public ThornhillReportTemplateEvent(int eventType,  AThornhillConstruct localConstruct, ESESmartReportTemplateDescriptor currentDescriptor)
	{
		super(1022,eventType,localConstruct,currentDescriptor);
	}
	
	
	/**
	 * Ctor.
	 * 
	 * @param eventType
	 * @param localConstruct
	 * @param currentDescriptor
	 * @param previousDescriptor
	 */
	public ThornhillReportTemplateEvent(int eventType, AThornhillConstruct localConstruct, ESESmartReportTemplateDescriptor currentDescriptor, ESESmartReportTemplateDescriptor previousDescriptor)
	{
		super(1022,eventType,localConstruct,currentDescriptor,previousDescriptor);
	}
	
	
	/**
	 * Ctor.
	 * 
	 * @param eventType
	 * @param localGizmo
	 * @param currentActivationState
	 * @param previousActivationState
	 */
	public ThornhillReportTemplateEvent(int eventType, AThornhillConstruct localGizmo,
			boolean currentActivationState, boolean previousActivationState) {
		// Carries only activation state, current and previous; no descriptors are passed.
		super(1022,eventType,localGizmo,currentActivationState, previousActivationState);
	}

	
	/**
	 * Ctor.
	 * 
	 * @param eventType
	 * @param localGizmo
	 * @param currentActivationState
	 * @param previousActivationState
	 * @param currentEditableState
	 * @param previousEditableState
	 */
	public ThornhillReportTemplateEvent(int eventType, AThornhillConstruct localGizmo,
			boolean currentActivationState, boolean previousActivationState, boolean currentEditableState, boolean previousEditableState) {
		// Adds the current and previous editable state to the activation state.
		super(1022,eventType,localGizmo,currentActivationState, previousActivationState, currentEditableState, previousEditableState);
	}

}
