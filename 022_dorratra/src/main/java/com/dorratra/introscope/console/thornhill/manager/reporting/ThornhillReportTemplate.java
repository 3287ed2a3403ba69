/*
 * Represents one report template construct on the console side, holding its current descriptor
 * through the bundled construct base class and owned by a ReportTemplateManager. Besides image
 * keys, its main work is finding the domains a template touches. It walks the template's elements,
 * takes each metric data element's metric grouping ID, resolves the grouping through the metric
 * grouping manager and collects that grouping's domain, optionally keeping only groupings owned by
 * another module.
 */
package com.dorratra.introscope.console.thornhill.manager.reporting;

import com.dorratra.introscope.console.thornhill.AllManagersHandle;
import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.MetricGroupingManager;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.ThornhillMetricGrouping;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.spec.server.id.ESEReportTemplateID;
import com.dorratra.reporting.common.elements.AElement;
import com.dorratra.reporting.common.elements.MetricDataElement;
import com.dorratra.reporting.descriptor.ESESmartReportTemplateDescriptor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Console-side representation of a bundled report template construct.
 *
 */
public class ThornhillReportTemplate extends AThornhillBundledConstruct<ESESmartReportTemplateDescriptor> 
{

	/**
	 * Ctor.
	 * 
	 * @param owningReportTemplateManager
	 * @param remoteReportTemplateID
	 * @param initialState
	 */
	ThornhillReportTemplate(ReportTemplateManager owningReportTemplateManager, ESEReportTemplateID remoteReportTemplateID,	 ESESmartReportTemplateDescriptor initialState)
	{
		super(owningReportTemplateManager,remoteReportTemplateID,initialState,IConstructEventListener.class);  
	}
	
	
	public ESESmartReportTemplateDescriptor getCurrentESEReportTemplateDescriptor() {
		return getCurrentESEDescriptor();
	}
	
	private ReportTemplateManager getOwningReportTemplateManager()
	{
		return (ReportTemplateManager)getOwningBundledManager();
	}


	/**
	 * The four effective-state keys cover active or inactive crossed with editable or uneditable;
	 * getInvalidImageKey supplies a fifth.
	 */
	protected String getEffectivelyActiveEditableImageKey()
	{
		return "EffectivelyActiveEditableReportTemplateImage"; //$NON-NLS-1$
	}


	protected String getEffectivelyActiveUneditableImageKey()
	{
		return "EffectivelyActiveUneditableReportTemplateImage"; //$NON-NLS-1$
	}


	protected String getEffectivelyInactiveEditableImageKey()
	{
		return "EffectivelyInactiveEditableReportTemplateImage"; //$NON-NLS-1$
	}


	protected String getEffectivelyInactiveUneditableImageKey()
	{
		return "EffectivelyInactiveUneditableReportTemplateImage"; //$NON-NLS-1$
	}


	public IDomain[] getDomainsReferencedExternalToBundle() {
		return getDomainsReferenced(true);
	}


	public IDomain [] getDomainsReferenced() {
		return getDomainsReferenced(false);
	}
	
	/**
	 * Same walk as getDomainsReferenced(false), but for any descriptor and with the metric
	 * grouping manager taken from the handle, so it needs no template instance.
	 */
	public static IDomain [] getDomainsFromReportTemplate(ESESmartReportTemplateDescriptor descriptor, AllManagersHandle allManagersHandle) {
		Collection domains = new HashSet();
		try {
			MetricGroupingManager metricGroupingManager = allManagersHandle.getMetricGroupingManager();
			
			for (Iterator iter = descriptor.getSmartReportsTemplate().getElementsIterator(); iter.hasNext();) {
				AElement element = (AElement)iter.next();
				if (element instanceof MetricDataElement) {
					MetricDataElement dataElement = (MetricDataElement)element;
					ESEMetricGroupingID metricGroupingID = dataElement.getMetricGroupingID();
					if (metricGroupingID != null) {
						ThornhillMetricGrouping mg = metricGroupingManager.findMetricGrouping(metricGroupingID);
						domains.add(mg.getThornhillDomain().getDomain());
					}
				}
			}
		} catch(ConstructNotFoundException ex) {
		}
		
		// With the shared zero-length array, toArray allocates a correctly sized IDomain array; an
		// empty result returns that shared array itself, and element order follows the HashSet.
		return (IDomain [])domains.toArray(IDomain.kZeroLengthIDomainArray);
	}
	
	
	/**
	 * Domains go into a HashSet, so groupings that share a domain count once. Because the catch
	 * sits outside the loop, one unresolved grouping ID ends the whole scan, and whatever was
	 * collected so far is returned. Example: grouping g1 is owned by this template's module with
	 * domain D1, and g2 by another module with domain D2. With false the result is D1 and D2; with
	 * true it is only D2. If g1 comes first and cannot be found, both return empty.
	 */
	private IDomain [] getDomainsReferenced(boolean externalToBundle) {
		Collection domains = new HashSet();
		try {
			MetricGroupingManager metricGroupingManager = getOwningReportTemplateManager().getMetricGroupingManager();
			
			for (Iterator iter = getCurrentESEReportTemplateDescriptor().getSmartReportsTemplate().getElementsIterator(); iter.hasNext();) {
				AElement element = (AElement)iter.next();
				if (element instanceof MetricDataElement) {
					MetricDataElement dataElement = (MetricDataElement)element;
					ESEMetricGroupingID metricGroupingID = dataElement.getMetricGroupingID();
					// Elements without a metric grouping ID contribute nothing.
					if (metricGroupingID != null) {
						ThornhillMetricGrouping mg = metricGroupingManager.findMetricGrouping(metricGroupingID);
						IDomain domain = mg.getThornhillDomain().getDomain();
						// With externalToBundle, a domain is kept only when its grouping's owning
						// module differs from this template's; without it, every resolved domain
						// is kept.
						if (externalToBundle
								&& !mg.getOwningModuleID().equals(getOwningModuleID())) 
						{
							domains.add(domain);
						} else if (!externalToBundle) {
							domains.add(domain);
						} 
					}
				}
			}
		} catch(ConstructNotFoundException ex) {
			
		}
		
		return (IDomain [])domains.toArray(IDomain.kZeroLengthIDomainArray);
	}
	
	 
	public boolean references(AThornhillConstruct targetGizmo) {
		return false;
	}


	public IThornhillItem[] getReferencedThornhillItems() {				
		return new IThornhillItem [0];
	}


	protected String getInvalidImageKey()
	{
		return "InvalidReportTemplateImage"; //$NON-NLS-1$
	}

}
