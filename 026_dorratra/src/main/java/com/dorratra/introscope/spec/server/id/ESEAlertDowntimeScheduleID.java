/*
 * Grouped construct ID fixed to the alert downtime schedule item type; callers supply only the
 * serial number.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.AlertDowntimeScheduleItemType;

public class ESEAlertDowntimeScheduleID extends AESEGroupedConstructID {
    public ESEAlertDowntimeScheduleID(long serialNumber) {
        super(AlertDowntimeScheduleItemType.kAlertDowntimeScheduleItemType, serialNumber);
    }

    public ESEAlertDowntimeScheduleID() {
    }
}
