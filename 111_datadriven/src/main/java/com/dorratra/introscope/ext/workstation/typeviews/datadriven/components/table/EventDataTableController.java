/*
 * Controls an event table whose optional lower pane shows a custom viewer for the selected event.
 * When the element's event-viewer-class attribute is non-empty, createTableModel loads that class
 * by reflection and instantiates it as an AEventViewer before building the EventDataTableModel.
 * Any loading failure becomes a BadDocumentException that carries the element. The table allows a
 * single selection, and updateBottomComponent asks the viewer for a component for the selected
 * row's event. It swaps that component into a one-cell panel, which getBottomComponent returns.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.table;

import com.dorratra.introscope.ext.workstation.typeviews.datadriven.BadDocumentException;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.TypeViewerSet;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.api.AEventViewer;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.AComponentBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.introscope.spec.server.beans.event.IEventData;

import java.awt.GridLayout;
import java.text.MessageFormat;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Element;

class EventDataTableController extends ATableController {
    /**
     * One-cell grid panel, so the viewer component placed in it fills the whole lower pane; its
     * contents are replaced on each selection update.
     */
    private JPanel fEventViewerContent = new JPanel(new GridLayout(1, 1));
    /**
     * Null when the element names no viewer class; getBottomComponent and updateBottomComponent
     * check it and do nothing in that case.
     */
    private AEventViewer fEventViewer;
    private EventDataTableModel fEventDataTableModel;
    
    EventDataTableController(TypeViewerSet typeViewerSet, AComponentBuilder builder, Element element) throws BadDocumentException {
        super(builder, element);
    }

    @Override
    protected boolean hasBottomContent(Element tableElement) {
        // DOM getAttribute returns the empty string for an absent attribute, so only a non-empty
        // class name turns the lower pane on.
        return !tableElement.getAttribute("event-viewer-class").equals("");
    }

    @Override
    protected ADataDrivenTableModel createTableModel(Element element) throws BadDocumentException {
        // instantiate the optional custom event viewer named in the document
        String eventViewer = element.getAttribute("event-viewer-class");
        if (!eventViewer.equals("")) {
            try {
                // Class.newInstance needs an accessible no-argument constructor; it raises
                // InstantiationException for abstract classes or interfaces and
                // IllegalAccessException for an inaccessible constructor.
                Class eventViewerClass = Class.forName(eventViewer);
                fEventViewer = (AEventViewer)eventViewerClass.newInstance();
            } catch (ClassNotFoundException e) {
                throw new BadDocumentException(
                        MessageFormat.format(Messages.getString("EventDataTableController.MissingCustomEventViewerError_Log"),  //$NON-NLS-1$
                                new Object[]{eventViewer}),
                        MessageFormat.format(Messages.getString("EventDataTableController.MissingCustomEventViewerError"),  //$NON-NLS-1$
                                new Object[]{eventViewer}),
                                element);
            } catch (ClassCastException e) {
                // Raised by the cast above when the loaded class does not extend AEventViewer.
                throw new BadDocumentException(
                        MessageFormat.format(Messages.getString("EventDataTableController.IEventViewerNotImplementedError_Log"),  //$NON-NLS-1$
                                new Object[]{eventViewer}),
                        MessageFormat.format(Messages.getString("EventDataTableController.IEventViewerNotImplementedError"),  //$NON-NLS-1$
                                new Object[]{eventViewer}),
                                element);
            } catch (InstantiationException e) {
                // Only this case logs the underlying exception, at verbose level, before throwing.
                getHelper().getFeedback().verbose(
                        MessageFormat.format(Messages.getString("EventDataTableController.IEventViewerInstantiationError_Log"),   //$NON-NLS-1$
                                new Object[]{eventViewer}),
                        e);
                throw new BadDocumentException(
                        MessageFormat.format(Messages.getString("EventDataTableController.IEventViewerInstantiationError_Log"),   //$NON-NLS-1$
                                new Object[]{eventViewer}),
                        MessageFormat.format(Messages.getString("EventDataTableController.IEventViewerInstantiationError"),   //$NON-NLS-1$
                                new Object[]{eventViewer}),
                                element);
            } catch (IllegalAccessException e) {
                throw new BadDocumentException(
                        MessageFormat.format(Messages.getString("EventDataTableController.IllegalAccessError_Log"), //$NON-NLS-1$
                                new Object[]{eventViewer}),
                        MessageFormat.format(Messages.getString("EventDataTableController.IllegalAccessError"), //$NON-NLS-1$
                                new Object[]{eventViewer}),
                                element);
            }
        }
            
        // The model is kept in a field because updateBottomComponent reads event data from it by
        // row.
        fEventDataTableModel = new EventDataTableModel(element, fBuilder);
        return fEventDataTableModel;
    }
    
    @Override
    protected JComponent getBottomComponent(ListSelectionModel unsortedModel, boolean redraw) {
        if (fEventViewer == null) {
            return null;
        }
        return fEventViewerContent;
    }

    @Override
    public void setupTable() {
        super.setupTable();
        // Single selection means the one selected index read in updateBottomComponent identifies
        // exactly the event the user picked.
        fTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }
    
    @Override
    protected boolean updateBottomComponent() {
        if (fEventViewer == null) {
            return false;
        }
        // The index is in the model's unsorted order, which is what getEventData expects, so
        // sorting the view does not change which event is shown.
        int unsortedRow = fSortedTableModel.getSelectedIndex();
        if (unsortedRow == -1) {
            // no row is selected
            return false;
        }
        IEventData data = fEventDataTableModel.getEventData(unsortedRow);
        JComponent viewerComponent = fEventViewer.getEventViewer(data);
        // Replaces the previous viewer component and revalidates, so the panel lays out the new
        // one.
        fEventViewerContent.removeAll();
        fEventViewerContent.add(viewerComponent);
        fEventViewerContent.validate();
        return true;
    }

    @Override
    protected void teardownBottomComponent() {
        // no cleanup required
    }

}
