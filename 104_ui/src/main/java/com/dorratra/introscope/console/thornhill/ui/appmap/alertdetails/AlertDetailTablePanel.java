/*
 * Panel that shows the contributing alerts in a sortable single-selection table and feeds the
 * selected alert to the content panel and the contextual menu. An AlertDetailTableModel is wrapped
 * in a TableSorter_v2, and the JTable sits on the sorter, so each view row must be mapped back
 * through the sorter before the model is read. Add, remove and update calls are passed straight to
 * the model. The context menu and the mouse listener exist only when the user may create elements
 * in the super domain. Colors switch between a disabled and an enabled look as the metric prefix
 * is cleared or set.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.alertdetails;

import com.dorratra.introscope.appmap.common.mm.descriptor.TriageMapContributingAlertDescriptor;
import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.swing.table.TooltipSavyJTable;
import com.dorratra.ui.swing.table.TooltipSavyTableCellRenderer;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

public class AlertDetailTablePanel extends JPanel {
	private static final long serialVersionUID = 7762543608238128567L;
	
	/**
	 * Utilities {@link Object}s.
	 */
	private final TypeViewerHelper fHelper;
	private final IModuleFeedbackChannel fLog;
	/**
	 * Receives the selected alert's descriptor, or null when the selection is cleared.
	 */
	private final AlertDetailContentPanel fContentPanel;
	
	/*
	 * Alert table:
	 */
	private final AlertDetailContextualMenu fContextMenu;
	private AlertDetailTableModel fTableModel;
	private TableSorter_v2 fTableSorter;
	private TooltipSavyJTable fTable;
	private JScrollPane fScrollPane;
	
	/**
	 * Captured before the sorter attaches to the header, so it holds the plain header renderer;
	 * the decorated one is captured afterwards.
	 */
	private TableCellRenderer fUndecoratedTableHeaderRenderer;
	private TableCellRenderer fDecoratedTableHeaderRenderer;
	
	/** MetricPrefix **/
	private AgentMetricPrefix fMetricPrefix;

	/**
	 * Creates a new {@link AlertDetailTablePanel} instance.
	 */
	public AlertDetailTablePanel(TypeViewerHelper helper, AlertDetailContentPanel contentPanel) {
		fHelper = helper;
		fContentPanel = contentPanel;
		fLog = fHelper.getFeedback();
		
		// AlertType icons are loaded before makeTable builds the table whose AlertType cells are
		// rendered.
		AlertType.loadImageIcons(helper.getImageBroker());
		
		setLayout(new BorderLayout());
		// A zero minimum size lets layouts that honor minimum sizes shrink this panel fully.
		setMinimumSize(new Dimension(0, 0));
		
		// The menu stays null without create permission; the selection listener checks for null
		// before using it.
		fContextMenu = canEditAlerts() ? new AlertDetailContextualMenu(this, fHelper) : null;
		
		makeTable();
		
		// The table starts with the disabled look until setSelectedPrefix receives a non-null
		// prefix.
		setToDisabledTableColors(fTable);
	}
	
	/**
	 * The stored prefix is handed to the contextual menu on each later selection; null restores
	 * the disabled colors, and any other value the enabled ones.
	 */
	public void setSelectedPrefix(AgentMetricPrefix metricPrefix) {
		fMetricPrefix = metricPrefix;
		if (fMetricPrefix == null) {
			setToDisabledTableColors(fTable);
		} else {
			setToEnabledTableColors(fTable);
		}		
	}
	
	/**
	 * Asks the NexusManager whether the user holds the create-element activity on the super
	 * domain; the constructor and makeTable each call this.
	 */
	private boolean canEditAlerts() {
		Activity[] activities = new Activity[] { new Activity(Activity.kCreateElement, null), };
		NexusManager nexManager = fHelper.getUserInterfaceServices().getAllManagersHandle().getNexusManager();
		IDomain domain = fHelper.getUserInterfaceServices().getAllManagersHandle().getDomainManager().getSuperDomain();
		
		return  nexManager.hasPermission(domain, activities);
	}
	
	public AlertDetailTableModel getTableModel() {
		return fTableModel;
	}
	
	private void makeTable() {
		fTableModel = new AlertDetailTableModel(fHelper);
		fTableSorter = new TableSorter_v2(fTableModel);
		fTable = new TooltipSavyJTable(fTableSorter);
		fTable.setMinimumSize(new Dimension(0, 0));
		
		fScrollPane = new JScrollPane(fTable);
		fScrollPane.setMinimumSize(new Dimension(0, 0));

		fTable.setPreferredScrollableViewportSize(new Dimension(180, 120));
		
		// The header's default renderer is read before and after setTableHeader, so the two fields
		// hold the renderer without and with the sorter's changes.
		fUndecoratedTableHeaderRenderer = fTable.getTableHeader().getDefaultRenderer();
		fTableSorter.setTableHeader(fTable.getTableHeader());
		fDecoratedTableHeaderRenderer = fTable.getTableHeader().getDefaultRenderer();

		// So that icons will be sortable:
		fTableSorter.setColumnComparator(Object.class, TableSorter_v2.COMPARABLE_COMAPRATOR);
		// Status cells hold AlertType values, so they sort with AlertType's own comparator instead
		// of the generic Comparable one.
		fTableSorter.setColumnComparator(AlertType.class, AlertType.fAlertTypeComparator);

		fTable.setRowHeight(20);
		
		fTableSorter.sortByColumn(0, false);
		fTable.setSelectionModel(fTableSorter.getSortedSelectionModel());
		fTable.setModel(fTableSorter);
		// This AlertType renderer is replaced later, when configureTooltips installs its
		// tooltip-aware renderer.
		fTable.setDefaultRenderer(AlertType.class, AlertType.fAlertTypeRenderer);
		fTable.setSelectionModel(fTableSorter.getSortedSelectionModel());
		fTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		fTable.getTableHeader().setDefaultRenderer(fDecoratedTableHeaderRenderer);
		
		// Add a selection listener that updates the content panel and the context menu.
		ListSelectionModel selection = fTable.getSelectionModel();
		selection.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Adjusting events are skipped, so the content panel and menu update once per
				// finished selection change.
				if (!e.getValueIsAdjusting()) {
					int row = fTable.getSelectedRow();
					if (row >= 0) {
						// The selected row is a view index; the sorter maps it to the model row,
						// whose order is insertion order.
						int unsortedRow = fTableSorter.getSortIndex(row);
						TriageMapContributingAlertDescriptor desc = fTableModel.getDescriptor(unsortedRow);
						fContentPanel.setSelectedAlert(desc);
						
						if (fContextMenu != null) {
							// The menu receives the current prefix, which is still null if
							// setSelectedPrefix has not been called.
							fContextMenu.setAlert(fMetricPrefix, desc);
						}
					} else {
						// No row is selected, for example after the selected alert was removed, so
						// the content panel is cleared.
						fContentPanel.setSelectedAlert(null);
					}
				}
			}
		});
		
		// add right-click menu and double-click listeners:
		if (canEditAlerts()) {
			// Without create permission no listener is added, so right-clicks and double-clicks do
			// nothing.
			fTable.addMouseListener(new AlertDetailMouseListener(fTable, fContextMenu));
		}
		
		// Runs after the defaults above so its renderers replace them.
		configureTooltips(fTable, fTableSorter, fTableModel);
		
		// Add table to parent panel:
		add(fScrollPane, BorderLayout.CENTER);
	}
	
	/**
	 * Sets the given table to disabled colors.
	 */
	private final void setToDisabledTableColors(JTable table) {
		Color colorTableBackground = UIManager.getColor("Table.background");
		Color colorButtonDisabledForeground = UIManager.getColor("Button.disabledForeground");
		
		// Fall back to the label color when no disabled button foreground color is set.
		if (colorButtonDisabledForeground == null) {
			colorButtonDisabledForeground = UIManager.getColor("Label.disabledForeground");
		}
		
		// The selection background equals the table background, so a selected row is not
		// highlighted; the table itself stays enabled and selectable.
		table.setSelectionBackground(colorTableBackground);
		table.setSelectionForeground(colorButtonDisabledForeground);
		table.setBackground(colorTableBackground);
		table.setForeground(colorButtonDisabledForeground);
		table.getTableHeader().setForeground(colorButtonDisabledForeground);
	}
	
	/**
	 * Sets the given table to enabled colors.
	 */
	private final void setToEnabledTableColors(JTable table) {
		// Enabling is set explicitly along with the selection settings and colors, all taken from
		// the current look and feel.
		table.setEnabled(true);
		table.getTableHeader().setEnabled(true);
		table.setRowSelectionAllowed(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setSelectionBackground(UIManager.getColor("Table.selectionBackground"));
		table.setSelectionForeground(UIManager.getColor("Table.selectionForeground"));
		table.setBackground(UIManager.getColor("Table.background"));
		table.setForeground(UIManager.getColor("Table.foreground"));
		table.getTableHeader().setForeground(UIManager.getColor("TableHeader.foreground"));
	}
	
	public void tearDown() {}
	
	public void addAlert(TriageMapContributingAlertDescriptor alertDesc) {
		// The model ignores a descriptor whose name is already in the table.
		fTableModel.insertAlert(alertDesc);
	}
	
	public void removeAlert(TriageMapContributingAlertDescriptor alertDesc) {
		fTableModel.removeAlert(alertDesc);
	}
	
	public void removeAllAlerts() {
		fTableModel.removeAllAlerts();
	
	}
	
	public void updateAlert(String alertName, int value) {
		// The model queues the change on the Swing event thread, so the status cell repaints only
		// after this returns.
		fTableModel.updateAlert(alertName, value);
	}
	
	private void configureTooltips(final JTable table, final TableSorter_v2 tableSorter, final AlertDetailTableModel model) {
		// Override this model's cell renderer to support tooltips for alerts in the string columns:
		TableCellRenderer defaultRenderer = new TableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int columnIndex) {
				// The tooltip must come from the model row, not the view row, because the table
				// shows the sorter's order.
				int unsortedRow = tableSorter != null ? tableSorter.getSortIndex(row) : row;
				String val = (String)value;
				// A new renderer is made for each cell; its tooltip is asked of the model only
				// when Swing requests it.
				TooltipSavyTableCellRenderer rend = new TooltipSavyTableCellRenderer() {
					private static final long serialVersionUID = 1789618985500497747L;
					@Override
					public String getToolTipText() {
						return model.getTooltip(unsortedRow);
					}
				};
				
				JComponent answer = (JComponent)rend.getTableCellRendererComponent( 
					table, val, 
					isSelected, hasFocus, 
					row, columnIndex 
				);
				return answer;
			}
		};
		
		table.setDefaultRenderer(String.class, defaultRenderer);
		
		TableCellRenderer alertRenderer = new AlertType.AlertTypeTableCellRenderer() {
			private static final long serialVersionUID = 7510458422143450374L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int columnIndex) {
				// The superclass fills in the status cell first; the tooltip is then added to the
				// same component.
				super.getTableCellRendererComponent( 
					table, value, 
					isSelected, hasFocus, 
					row, columnIndex 
				);
		
				int unsortedRow = tableSorter != null ? tableSorter.getSortIndex(row) : row;
				String stringVal = model.getTooltip(unsortedRow);
				// An empty or null tooltip leaves the renderer's tooltip as it was.
				if (!StringUtils.isEmpty(stringVal)) {
					setToolTipText(stringVal);
				}
				
				return this;
			}
		};
		
		// Replaces the AlertType renderer set in makeTable with this one, which adds tooltips.
		table.setDefaultRenderer(AlertType.class, alertRenderer);
	}
}
