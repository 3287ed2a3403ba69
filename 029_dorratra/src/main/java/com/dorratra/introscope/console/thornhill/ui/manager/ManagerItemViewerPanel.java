/*
 * Previews the selected Thornhill item as one drawing figure, rebuilt whenever the item or the
 * historical query range changes. A non-vetoing selection listener passes the item to setItem only
 * when exactly one item selectable is selected. setItem replaces the type viewer helper and calls
 * setFigureForPreview, which builds a bundle panel for bundles or translates factory widgets into
 * a figure, made historical when the range is not live. setFigure releases the previous figure
 * before showing the next, and teardown unregisters the listener and releases the preview objects
 * later on the event thread.
 */
package com.dorratra.introscope.console.thornhill.ui.manager;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemSelectable;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.AlertGraphWidgetFactory;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.DefaultWidgetFactory;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.ThornhillPreviewDrawingView;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.WidgetTranslator;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.WidgetTranslatorException;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalRangeListener;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.type.SimpleAlertItemType;
import com.dorratra.introscope.ui.dataviewer.IHistoricalViewerFigure;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.jhotdraw.FigureInteractionDrawingEditor;
import com.dorratra.ui.jhotdraw.FigureInteractionTool;
import com.dorratra.ui.selection.ANonVetoingSelectionChangeListener;
import com.dorratra.ui.selection.ISelectionChangeListener;
import com.dorratra.ui.selection.Selection;
import com.dorratra.ui.selection.SelectionChangedEvent;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Panel previewing the selected Thornhill item as a figure
 */
public class ManagerItemViewerPanel extends JPanel implements IHistoricalRangeListener {
    private static final long serialVersionUID = 5469989133587281181L;

    private ThornhillPreviewDrawingView fPreview;

    private Figure fFigure;

    private FigureInteractionDrawingEditor fDrawingEditor;

    private ThornhillUserInterface fThornhillUserInterface;

    /**
     * Size handed to the widget factory when it builds widgets for the item.
     */
    private Dimension fPreviewPanelPreferredSize = new Dimension(300, 400);

    private IGenericServices fGenericServices;

    private IThornhillItem fThornhillItem;

    private HistoricalQueryRange fHistoricalQueryRange;

    private TypeViewerHelper fTypeViewerHelper;

    private final ISelectionChangeListener fSelectionChangeListener;

    public ManagerItemViewerPanel(IGenericServices genericServices, ThornhillUserInterface thornhillUI, ManagerPanel administratorPanel) {
	fThornhillUserInterface = thornhillUI;
	fGenericServices = genericServices;
	// Supplies the services used for widget translation; replaced on every item change so each
	// item gets a fresh helper.
	fTypeViewerHelper = new TypeViewerHelper(thornhillUI, genericServices, "ManagementModuleEditor");

	setLayout(new BorderLayout());
	add(setupPreviewPanel(), BorderLayout.CENTER);

	fSelectionChangeListener = new SelectionChangeListener();
	fGenericServices.IGenericServices_getSelectionBroker().addSelectionChangeListener(fSelectionChangeListener);

	// the panel itself takes no focus
	setFocusable(false);
    }

    public void teardown() {
	fTypeViewerHelper.teardown();
	fGenericServices.IGenericServices_getSelectionBroker().removeSelectionChangeListener(fSelectionChangeListener);

	// tear down the preview stuff on the event thread
	if (fFigure != null) {
	    // Runs only when a figure is showing; otherwise the preview and drawing editor are left as
	    // they are.
	    SwingUtilities.invokeLater(new Runnable() {
		@Override
		public void run() {
		    fPreview.teardown();
		    fDrawingEditor.teardown();
		    fFigure.release();
		    fFigure = null;
		}
	    });
	}
    }

    protected JPanel setupPreviewPanel() {
	// preview
	fDrawingEditor = new FigureInteractionDrawingEditor(getGenericServices());
	fPreview = new ThornhillPreviewDrawingView(getGenericServices(), fThornhillUserInterface, fDrawingEditor);
	fDrawingEditor.setView(fPreview);
	// Deferred to the event thread; at construction no item is set yet, so this run just empties
	// the preview.
	SwingUtilities.invokeLater(new Runnable() {
	    @Override
	    public void run() {
		setFigureForPreview();
	    }
	});
	((FigureInteractionTool) fDrawingEditor.tool()).reset();

	fPreview.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
	return fPreview;
    }

    private IGenericServices getGenericServices() {
	return fGenericServices;
    }

    /**
     * A null item removes the preview's components but leaves fFigure unchanged.
     */
    private void setFigureForPreview() {
	if (getThornhillItem() == null) {
	    fPreview.removeAll();
	    return;
	}

	if (getThornhillItem() instanceof ThornhillBundle) {
	    BundlePreviewPanel bundleFigure = new BundlePreviewPanel(fPreview, getGenericServices(), fThornhillUserInterface.getAgentUI().getAgentManager(),
		    (ThornhillBundle) getThornhillItem());
	    setFigure(bundleFigure);
	} else {
	    ESEWidget[] widgets;
	    DefaultWidgetFactory widgetFactory = new AlertGraphWidgetFactory(fThornhillUserInterface.getAllManagersHandle().getAgentManager()
		    .getInterestingMetricMapper(), fThornhillUserInterface.getAllManagersHandle().getMetricGroupingManager());
	    widgets = widgetFactory.IWidgetFactory_createWidgets(getThornhillItem(), fPreviewPanelPreferredSize);
	    // No widgets releases the current figure and shows none.
	    if (widgets.length == 0) {
		setFigure(null);
		return;
	    }

	    // A null range counts as live. Alert items get graphed historical widgets; other types do
	    // not.
	    if (fHistoricalQueryRange != null && !fHistoricalQueryRange.isLive()) {
		boolean graphifyAlerts = (getThornhillItem().getType() instanceof SimpleAlertItemType) ? true : false;
		widgets = DefaultWidgetFactory.makeWidgetsHistorical(widgets, fHistoricalQueryRange, graphifyAlerts);
	    }

	    try {
		Vector figures = WidgetTranslator.widgetsToFigures(fTypeViewerHelper.getUserInterfaceServices(), widgets, fPreview);
		// Zero figures leaves the previously shown figure in place; two or more fail the
		// assertion.
		Assertion.wilyAssert(figures.size() < 2); // Remove this assertion
		// when you add
		// support for multiple
		// figures.
		if (figures.size() == 1) {
		    Figure figure = (Figure) figures.elementAt(0);
		    // kick off the historical query for this figure
		    if (figure instanceof IHistoricalViewerFigure) {
			// A failed historical query is logged as an error, and the figure is still shown.
			try {
			    ((IHistoricalViewerFigure) figure).refreshQuery();
			} catch (Exception e) {
			    getModuleFeedback().error(
				    com.dorratra.introscope.workstation.properties.Messages.getString("ManagerItemViewerPanel.HistoricalDataError_Log"), //$NON-NLS-1$
				    e);
			}
		    }
		    setFigure(figure);
		}
	    } catch (WidgetTranslatorException e) {
		// A translation failure is logged only at verbose level and keeps the previous figure.
		getModuleFeedback().verbose(e);
	    }
	}
    }

    private IThornhillItem getThornhillItem() {
	return fThornhillItem;
    }

    protected IModuleFeedbackChannel getModuleFeedback() {
	return fThornhillUserInterface.getGenericServices().IGenericServices_getModuleFeedback();
    }

    /**
     * Releases the outgoing figure before replacing it; passing null clears the preview.
     */
    private void setFigure(Figure figure) {
	if (fFigure != null) {
	    fFigure.release();
	}
	fFigure = figure;
	fPreview.setFigure(figure);
	fPreview.revalidate();
	((FigureInteractionTool) fDrawingEditor.tool()).reset();
    }

    @Override
    public void setHistoricalRange(HistoricalQueryRange range) {
	fHistoricalQueryRange = range;
	if (fPreview != null) {
	    setFigureForPreview();
	}
    }

    private void resetTypeViewerHelper() {
	fTypeViewerHelper.teardown();
	fTypeViewerHelper = new TypeViewerHelper(fThornhillUserInterface, fGenericServices, "ManagementModuleEditor");
    }

    /**
     * Needs a non-null item and range. If only the range differs, for example the same item going
     * from live to historical, clearing fThornhillItem makes the one-argument setItem pass its
     * equality check and rebuild with the new range.
     */
    void setItem(IThornhillItem item, HistoricalQueryRange range) {

	if (item.equals(fThornhillItem) && range.equals(fHistoricalQueryRange)) {
	    return;
	}
	fHistoricalQueryRange = range;
	// null this item make sure range is re-set
	fThornhillItem = null;
	setItem(item);
    }

    /**
     * A null item clears the figure and replaces the helper, leaving focus settings unchanged.
     */
    void setItem(IThornhillItem item) {
	if (item == null) {
	    fThornhillItem = item;
	    setFigure(null);
	    resetTypeViewerHelper();
	    return;
	}

	if (item.equals(fThornhillItem)) {
	    return;
	}
	// The helper is replaced before the figure is built so translation uses the new helper's
	// services.
	resetTypeViewerHelper();
	fThornhillItem = item;
	setFigureForPreview();

	fPreview.setBorder(null);
	// prevent selection of preview pane unless a figure
	// is available
	boolean isFocusable = (fFigure == null) ? false : true;
	fPreview.setFocusable(isFocusable);
	if (isFocusable) {
	    // focus indicator border when the preview pane has focus
	    AccessibilityUtils.setWilyOnFocusBorder(fPreview);
	    fPreview.getAccessibleContext().setAccessibleName(com.dorratra.ui.vpat.Messages.getString("ManagementModulePreview.Title"));
	}
    }

    private class SelectionChangeListener extends ANonVetoingSelectionChangeListener {
	@Override
	public void ISelectionChangeListener_selectionChanged(SelectionChangedEvent selectionChangedEvent) {
	    AThornhillItemSelectable thornhillItemSelectable = null;
	    Selection selection = selectionChangedEvent.getCurrentSelection();
	    // Any count other than one, including a multi-item selection, clears the preview.
	    if (selection.selectableTypeCount("ThornhillItemSelectable", true) == 1) {
		thornhillItemSelectable = (AThornhillItemSelectable) selection.getFirstSelectableByType("ThornhillItemSelectable");
	    }
	    setItem(thornhillItemSelectable == null ? null : (IThornhillItem) thornhillItemSelectable.getUserObject());
	}
    }

}
