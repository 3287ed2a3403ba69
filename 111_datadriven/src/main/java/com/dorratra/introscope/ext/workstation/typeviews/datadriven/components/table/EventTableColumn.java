/*
 * Column description for the event table that maps one event onto one cell value. The constructor
 * reads the column's data type from the element and, for parameter types, also requires a
 * non-empty parameter-name attribute. getClassForColumn and getDataForEvent switch on the same
 * type, so the class a column reports matches the object it returns. Timestamps report Date and
 * numeric parameters report Double.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.table;

import com.dorratra.introscope.ext.workstation.typeviews.datadriven.BadDocumentException;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.Schema;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.introscope.spec.server.beans.event.IEventData;

import java.sql.Date;
import java.util.EnumSet;
import java.util.Set;

import org.w3c.dom.Element;

class EventTableColumn extends AColumnSpec {
    private String fParameterName;
    
    public EventTableColumn(Element element) throws BadDocumentException {
        super(element);
        // The full set of EventTableColumnType constants is passed as the allowed values, with
        // kEventParameter as the fallback argument.
        determineDataType((Set)EnumSet.allOf(Schema.AttributeValues.EventTableColumnType.class), element, Schema.AttributeValues.EventTableColumnType.kEventParameter);
        // Parameter-type columns read fParameterName in getDataForEvent, so it must be set here;
        // other types leave it null.
        if (getEventTableColumnType().isIsParameter()) {
            fParameterName = element.getAttribute("parameter-name");
            if (fParameterName.equals("")) {
                throw new BadDocumentException(
                        Messages.getString("EventTableColumn.MissingParameterName_Log"),
                        Messages.getString("EventTableColumn.MissingParameterName"),
                        element);
            }
        }
    }
    
    private Schema.AttributeValues.EventTableColumnType getEventTableColumnType() {
        return (Schema.AttributeValues.EventTableColumnType)getDataType();
    }

    /**
     * Timestamps sort as java.sql.Date and numeric parameters as java.lang.Double. All other types
     * are shown as text.
     */
    public Class getClassForColumn() {
        switch (getEventTableColumnType()) {
        case kTimestamp:
            return Date.class;
        case kNumericalParameter:
            return Double.class;
        default:
            // everything else represented as text
            return String.class;
        }
    }
    
    public Object getDataForEvent(IEventData event) {
        switch (getEventTableColumnType()) {
        case kHost:
            return event.getAgent().getHost();
        case kProcess:
            return event.getAgent().getProcess();
        case kAgent:
            return event.getAgent().getAgentName();
        case kTimestamp:
            // Wraps the event's start time in the Date class that getClassForColumn reports for
            // this type, so the column sorts by time.
            return new Date(event.getStartTime());
        case kDescription:
            return event.getDescription();
        case kEventParameter:
            return event.getRootDataNode().getParameterValue(fParameterName);
        case kNumericalParameter:
            // A value that parses, such as "12.5", becomes 12.5; one that does not, such as "n/a",
            // becomes NaN, so the cell still holds a Double.
            String value = event.getRootDataNode().getParameterValue(fParameterName);
            try {
                return new Double(Double.parseDouble(value));
            } catch (NumberFormatException e) {
                return new Double(Double.NaN);
            }
        default:
            return null;
        }
    }
}
