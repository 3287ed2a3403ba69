/*
 * Table model that loads events for the builder's historical range and prefix and shows them one
 * per row. The constructor requires a comma-separated event-types attribute, then hands runQuery
 * to the helper's asynchronous executor. runQuery fetches matching event headers, resolves their
 * IDs to full event data and installs the new list on the Swing event thread before signalling a
 * full table refresh. Cells come from EventTableColumn objects, one per column element, each of
 * which pulls a value out of an event.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.table;

import com.dorratra.introscope.ext.workstation.typeviews.datadriven.BadDocumentException;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.AComponentBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.introscope.spec.server.beans.event.EventQuery;
import com.dorratra.introscope.spec.server.beans.event.IEventData;
import com.dorratra.introscope.spec.server.beans.event.IEventDataHeader;
import com.dorratra.introscope.spec.server.beans.event.IEventManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

class EventDataTableModel 
extends ADataDrivenTableModel
{
    private static final long serialVersionUID = -4654021973389082424L;
    private List/*<IEventData>*/ fEventList = new ArrayList/*<IEventData>*/();
    private static final int kMaxEventTypes = 1000;
    private AComponentBuilder fBuilder;
    private String[] fEventTypes;
    
    public EventDataTableModel(Element element, AComponentBuilder builder) throws BadDocumentException {
        super(builder.getHelper());
        fBuilder = builder;
        init(element);
        String eventTypes = element.getAttribute("event-types");
        if (eventTypes.equals("")) {
            throw new BadDocumentException(
                    Messages.getString("EventDataTableModel.MissingEventTypesError_Log"),
                    Messages.getString("EventDataTableModel.MissingEventTypesError"),
                    element);
        }
        // The split is on commas only, with no trimming, so "a, b" yields the types "a" and " b".
        fEventTypes = eventTypes.split(",");
        try {
            // The query runs off the calling thread; the table starts with an empty list and zero
            // rows until results arrive.
            fBuilder.getHelper().executeAsync(new Runnable() {
              public void run() {
                  runQuery();
              }  
            });
        } catch (InterruptedException e) {
            // If the submission is interrupted, the error is reported and the table stays empty.
            fBuilder.getHelper().getFeedback().error(e);
        }
    }
    
    private void runQuery() {
        try {
            IEventManager em = fBuilder.getHelper().getEventManager();
            EventQuery eventQuery = new EventQuery(
                    fBuilder.getHistoricalRange(), 
                    fBuilder.getPrefix(), 
                    fEventTypes, 
                    kMaxEventTypes);
            IEventDataHeader[] eventHeaders = em.executeEventQuery(fBuilder.getHelper().getSessionToken(), eventQuery);
            // Headers supply only IDs here; the full event data is fetched in a second call keyed
            // by those IDs.
            String[] eventIDs = new String[eventHeaders.length];
            for (int i = 0; i < eventIDs.length; i++) {
                eventIDs[i] = eventHeaders[i].getEventID();
            }
            final Map/*<String, IEventData>*/ events = em.getEventData(eventIDs);
            // A new list replaces the old one wholesale instead of being filled in place, and row
            // order follows the map's value iteration order, not the header order.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // replace the event list on the event dispatch thread
                    fEventList = new ArrayList/*<IEventData>*/(events.values());
                    fireTableDataChanged();
                }
            });
        } catch (Exception e) {
            // A failure in either server call leaves the previous rows in place and reports a
            // localized error.
            fBuilder.getHelper().getFeedback().error(Messages.getString("EventDataTableModel.EventDataQueryError"), e); 
        }
    }
    
    protected AColumnSpec createColumn(Element element) throws BadDocumentException {
        return new EventTableColumn(element);
    }

    public int getRowCount() {
        int size;
        synchronized (fEventList) {
            size = fEventList.size();
        }
        return size;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // rowIndex is in model order, and each cell is computed on demand from the event according
        // to the column's type.
        IEventData event = (IEventData)fEventList.get(rowIndex);
        return getColumn(columnIndex).getDataForEvent(event);
    }
    
    private EventTableColumn getColumn(int columnIndex) {
        return (EventTableColumn)getColumnSpec(columnIndex);
    }
    
    public IEventDataHeader getEventHeader(int rowIndex) {
        return (IEventDataHeader)fEventList.get(rowIndex);
    }
    
    public IEventData getEventData(int rowIndex) {
        return (IEventData)fEventList.get(rowIndex);
    }
}
