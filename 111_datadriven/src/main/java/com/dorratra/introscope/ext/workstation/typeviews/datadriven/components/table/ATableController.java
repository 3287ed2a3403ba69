package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.table;

import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.BadDocumentException;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.AComponentBuilder;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.swing.ExtendedJSplitPane;
import com.dorratra.ui.swing.grid.GridTableCellRenderer;
import com.dorratra.ui.swing.table.DateTableCellRenderer;
import com.dorratra.ui.swing.table.SortStatusListener;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.swing.table.TooltipSavyJTable;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.xml.XMLAssistant;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import org.w3c.dom.Element;

/**
 * Provides the control logic around a given table.  Requires an already instantiated table builder to work from.
 */
public abstract class ATableController {

	/**
	 *  specifies the builder used to create a corresponding table controller.
	 */
	final AComponentBuilder fBuilder;
	
	JTable fTable = new TooltipSavyJTable();
	ADataDrivenTableModel fTableModel;
	TableSorter_v2 fSortedTableModel;
	protected final Element fElement;
	protected JComponent fComponent;
	private ShowBottomContentSelectionListener fBottomContentSelectionListener;
	ExtendedJSplitPane fSplitPane;

	protected ATableController(final AComponentBuilder builder, final Element element) throws BadDocumentException {
		fBuilder = builder;
		fElement = element;
	}

	/**
	 * @return a jcomponent that displays the table
	 * @throws BadDocumentException
	 */
	public final JComponent getComponent() throws BadDocumentException {
		// Builds the model, the sorter and the component once, on the first call. The model and
		// sorter must exist first because createComponent and setupTable read both.
		if (fComponent == null) {
			fTableModel = createTableModel(fElement);
			fSortedTableModel = new TableSorter_v2(fTableModel);
			
			fComponent = createComponent(fElement);
		}
		return fComponent;
	}
	
	/**
	 * Redraw the bottom of the table
	 */
	public void redrawGraphs() {
		// Does nothing unless bottom content exists, which is also the only case in which
		// fSplitPane was created. The old listener is removed before the new one is added, so only
		// one listener drives the split pane.
		if (hasBottomContent(fElement)) {
			teardownBottomComponent();
			fSplitPane.setRightComponent(null);
			
			JComponent bottomComponent = getBottomComponent(null, true);
			fTable.getSelectionModel().removeListSelectionListener(fBottomContentSelectionListener);
			fBottomContentSelectionListener = new ShowBottomContentSelectionListener(fTableModel, bottomComponent, fSplitPane);
			fTable.getSelectionModel().addListSelectionListener(fBottomContentSelectionListener);
			fSplitPane.setRightComponent(bottomComponent);
			fSplitPane.setDividerLocation(0.7);
			updateBottomComponent();
		}
	}
	
	/**
	 * Prepare the bottom of the table to be redrawn
	 */
	protected abstract void teardownBottomComponent();

	private JComponent createComponent(final Element element) throws BadDocumentException {
		// The model must be set before setupTable, which iterates the table's columns. setupTable
		// also replaces the selection model, so selection listeners are added only after it runs.
		fTable.setModel(fSortedTableModel);
		setupTable();
		
		// A re-sort changes which row sits at each view index, so the bottom content is refreshed.
		fSortedTableModel.addSortStatusListener(new SortStatusListener() {
			public void sortStatusChanged(final TableSorter_v2 sorter) {
				updateBottomComponent();
			}
		});
		
		JScrollPane scroller = new JScrollPane(fTable);
		
		JComponent content = scroller;
		
		if (hasBottomContent(element)) {

			// The bottom component is not attached yet. The selection listener attaches it after
			// the first successful update.
			JComponent bottomComponent = getBottomComponent(null, false);

			fSplitPane = new ExtendedJSplitPane(JSplitPane.VERTICAL_SPLIT);
			fSplitPane.setTopComponent(scroller);
			fSplitPane.setOneTouchExpandable(true);
			fBottomContentSelectionListener = new ShowBottomContentSelectionListener(fTableModel, bottomComponent, fSplitPane);
			fTable.getSelectionModel().addListSelectionListener(fBottomContentSelectionListener);
			content = fSplitPane;
		}



		String title = XMLAssistant.getLocalizedString(element, "Title"); //$NON-NLS-1$
		// A link-destination underlines the title and adds "Hyperlink" to its accessible name.
		if (!title.isEmpty()) {

			JPanel panel = new JPanel(new BorderLayout());
			JLabel label = new JLabel(title);
			label.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));

			AccessibilityUtils.setWilyOnFocusBorder(label);

			String linkDestination = element.getAttribute("link-destination"); //$NON-NLS-1$
			if (!linkDestination.equals("")) { //$NON-NLS-1$
				label.setText("<html><u>" + title + "</u></html>");
				label.getAccessibleContext().setAccessibleName(title + " Hyperlink");
			}

			panel.add(label, BorderLayout.NORTH);
			panel.add(content, BorderLayout.CENTER);
			AccessibilityUtils.setWilyOnFocusBorder(panel);
			//	---------accessible name for the titled panel-----------
			panel.getAccessibleContext().setAccessibleName(title);

			content = panel;

			fBuilder.createHyperlink(element, label);
		}

		return content;
	}

	/**
	 * @return whether or not the table has bottom content portions
	 * @param tableElement - the element to check for bottom content 
	 */
	protected boolean hasBottomContent(final Element tableElement) {
		// By default there is no bottom content. Subclasses override this.
		return false;
	}

	/**
	 * creates the table model based off the given element
	 * @param element - the element to base the table model off of
	 * @return the table model created from the passed in element 
	 * @throws BadDocumentException
	 */
	protected abstract ADataDrivenTableModel createTableModel(final Element element)  throws BadDocumentException;


	/**
	 * @param selectionModel - the specific table selection
	 * @param graphicDimensionChange - true if the dimension the graph needs to change
	 * @return the component shown underneath the table
	 */
	protected abstract JComponent getBottomComponent(ListSelectionModel selectionModel,boolean graphicDimensionChange);
	

	/**
	 * update bottom component
	 * @return true if the bottom component is updated
	 */
	protected abstract boolean updateBottomComponent();
	
	private class ShowBottomContentSelectionListener implements ListSelectionListener {
		private ADataDrivenTableModel fModel;
		private final JComponent fBottomComponentContainer;
		private JSplitPane fSplitPane;
		
		public ShowBottomContentSelectionListener(final ADataDrivenTableModel model, 
				final JComponent bottomComponent, final JSplitPane splitPane) {
			fModel = model;
			fBottomComponentContainer = bottomComponent;
			fSplitPane = splitPane;
		}
		
		/**
		 * Intermediate adjusting events are ignored. A failed update detaches the bottom
		 * component; a successful one reattaches it at 70% if none is shown.
		 */
		public void valueChanged(final ListSelectionEvent e) {
			if (e.getValueIsAdjusting()) {
				return;
			}

			if (!updateBottomComponent()) {
				fSplitPane.setRightComponent(null);
				
			} else if (fSplitPane.getRightComponent() == null) {
				fSplitPane.setRightComponent(fBottomComponentContainer);
				fSplitPane.setDividerLocation(0.7);
			}
		}
	}
	
	/**
	 * Prepares the table for view
	 */
	public void setupTable () {
		for (int i = 0; i < fTable.getColumnCount(); ++i) {
			TableColumn tableColumn = fTable.getColumnModel().getColumn(i);
			// The relative width scales the column's existing preferred width, and each column's
			// sort status comes from its spec.
			tableColumn.setPreferredWidth((int)(tableColumn.getPreferredWidth() * fTableModel.getColumnSpec(i).getRelativeWidth()));
			fSortedTableModel.setSortingStatus(i, fTableModel.getColumnSpec(i).getSortType());
		}
		//	-------------------grid-style cell renderer for the table----------------------------
		fTable.setDefaultRenderer(Object.class, new GridTableCellRenderer(GridTableCellRenderer.Style.BLUE));
		fSortedTableModel.setTableHeader(fTable.getTableHeader());

		// The date pattern comes from the localized "ITTTableCellDateFormat" string.
		final DateFormat dateFormat = new SimpleDateFormat(getHelper().getStringLocalizer().IStringLocalizer_getLocalizedString("ITTTableCellDateFormat"));
		fTable.setDefaultRenderer(Date.class, new DateTableCellRenderer(dateFormat));
		fTable.setSelectionModel(fSortedTableModel.getSortedSelectionModel());

	}
	
	TypeViewerHelper getHelper() {
		return fBuilder.getHelper();
	}
	
	HistoricalQueryRange getHistoricalRange() {
		return fBuilder.getHistoricalRange();
	}
}
