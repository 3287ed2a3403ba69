package com.dorratra.reporting.common;

import com.dorratra.introscope.spec.server.beans.IConstructStateService;
import com.dorratra.introscope.spec.server.beans.IDomainAwareConstruct;
import com.dorratra.introscope.spec.server.id.ESEReportTemplateID;
import com.dorratra.reporting.descriptor.ESESmartReportTemplateDescriptor;

/**
 * The server's state service of the report templates (the management modules' report template
 * constructs).
 */
public interface IReportStateService extends IConstructStateService<ESEReportTemplateID, ESESmartReportTemplateDescriptor, IDomainAwareConstruct<ESEReportTemplateID, ESESmartReportTemplateDescriptor>>
{
}
