/*
 * Construct-state service for alert downtime schedules, typed by the schedule ID, its descriptor
 * and a domain-aware construct over the two. It adds no methods of its own.
 */
package com.dorratra.introscope.spec.server.beans.alertdowntime;

import com.dorratra.introscope.spec.server.beans.IConstructStateService;
import com.dorratra.introscope.spec.server.beans.IDomainAwareConstruct;
import com.dorratra.introscope.spec.server.descriptor.AlertDowntimeScheduleDescriptor;
import com.dorratra.introscope.spec.server.id.ESEAlertDowntimeScheduleID;

public interface IAlertDowntimeScheduleService
    extends IConstructStateService<ESEAlertDowntimeScheduleID, AlertDowntimeScheduleDescriptor,
            IDomainAwareConstruct<ESEAlertDowntimeScheduleID, AlertDowntimeScheduleDescriptor>>
{
}
