/*
 * Lets type viewers open items in the Investigator window by double-click, and for tables also by
 * a keyboard click key. setHyperlink wraps a navigation action in HyperlinkMouseListener, and
 * makeTableHyperlinks installs a TableClickHandler. That handler maps the view row to the unsorted
 * model row, reads the row's metric, checks it with isHyperlinkValid and then calls a
 * jumpToHyperlink overload. Each jump method finds the agent by name through the AgentManager
 * reached from the helper's UI services. It then looks up a metric, a metric path or the agent
 * itself, wraps it in a navigator item for InvestigatorWindow and hands that to the hyperlink
 * dispatcher with false.
 */
package com.dorratra.introscope.console.thornhill.ui.typeviewer.util;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.AgentManager;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.ui.IHyperlinkTableModel;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.ThornhillHyperlinkNavigatorItem;
import com.dorratra.introscope.console.thornhill.ui.investigator.InvestigatorWindow;
import com.dorratra.introscope.console.thornhill.ui.investigator.TypeViewerHyperlinkItem;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.MetricPathNotFoundException;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.linking.IHyperlinkNavigatorItem;
import com.dorratra.ui.mouse.MouseListenerPropagator;
import com.dorratra.ui.swing.table.ITableSorter;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * A collection of methods to make hyperlinking from various UI elements within type viewers. 
 * 
 */
public final class HyperlinkHelper {

	/**
	 * Adds a hyperlink that displays the given UI element within the Investigator.
	 * 
	 * @param component the component to attach the link to
	 * @param item the item to be hyperlinked within the Investigator tree 
	 */
	public static void setHyperlink(final TypeViewerHelper helper, JComponent component, final IThornhillItem item) {
		
		// The assertion runs before the component is touched, so callers must be on the Swing
		// event thread.
		SwingAssertion.assertSwingSafe();
		
		// A null item leaves the component as it is: no listener and no hand cursor.
		if (item == null) {
			return;
		}
		
		final Action hyperlinkAction = new AbstractAction() {

			private static final long serialVersionUID = -5541448193995653655L;
			
			// This field initializer runs once, when the action is created, so the UI services are
			// fixed at the time of the setHyperlink call rather than read on each click.
			IUserInterfaceServices uiServices = helper.getUserInterfaceServices();
			
			public void actionPerformed(ActionEvent e) {
				// A new navigator item is built on every action, so nothing is held between
				// clicks.
				IHyperlinkNavigatorItem navItem = new ThornhillHyperlinkNavigatorItem(uiServices, item, InvestigatorWindow.class);
				uiServices.getHyperlinkDispatcher().displayHyperlinkNavigatorItem(navItem, false);
			}
			
		};

		// The listener goes through MouseListenerPropagator rather than being added directly; only
		// double-clicks fire the action, as HyperlinkMouseListener shows.
		MouseListenerPropagator.propagateMouseListenerPropagator(component, new HyperlinkMouseListener(hyperlinkAction));

		// The hand cursor is the only visual cue that the component is clickable.
		component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
	
	/**
	 * Adds a hyperlink to the rows in the given table that correspond to a metric.  When
	 * a row is double clicked, the metric is hyperlinked within the Introscope Investigator.  
	 * 
	 * It is assumed that the table model corresponds to the inner, non-sorted model.
	 */
	@Deprecated
	public static void makeTableHyperlinks(
		final TypeViewerHelper helper,
		final JTable table, 
		final IHyperlinkTableModel model, 
		final TableSorter_v2 sorter) {
		
		// A sorter that also implements ITableSorter is passed straight on; any other sorter gets
		// the adapter below, which delegates getSortIndex.
		if (sorter instanceof ITableSorter) {
			makeTableHyperlinks(helper, table, model, (ITableSorter) sorter);
			return;
		}
		
		// The adapter keeps the caller's TableSorter_v2 as the only source of row mapping.
		ITableSorter tableSorter = new ITableSorter() {
			
			public int getSortIndex(int index) {
				return sorter.getSortIndex(index);
			}
		};
		
		makeTableHyperlinks(helper, table, model, tableSorter);
		
	}
	
	public static void makeTableHyperlinks(
		final TypeViewerHelper helper,
		final JTable table, 
		final IHyperlinkTableModel model, 
		final ITableSorter sorter) {
		// Defaults useMetricPrefix to false, so a row jumps to its exact metric through
		// jumpToHyperlink(helper, Metric).
		makeTableHyperlinks(helper, table, model, sorter, false);
	}

	public static void makeTableHyperlinks(
			final TypeViewerHelper helper,
			final JTable table, 
			final IHyperlinkTableModel model, 
			final ITableSorter sorter,
			boolean useMetricPrefix) {
		
		// Single selection makes getSelectedRow in keyReleased name exactly one row to act on.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		TableClickHandler aHandler = new TableClickHandler(helper, table, model, sorter, useMetricPrefix);
			
		// One handler object serves as both mouse and key listener, so both paths share
		// executeTableRowAction.
		table.addMouseListener(aHandler);
		table.addKeyListener(aHandler);
		
		table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		
	}
	
	/**
	 * Listens for double clicks and single-click keys on table rows and jumps
	 * to the metric of the chosen row.
	 */
	private static class TableClickHandler extends MouseAdapter implements KeyListener {
		
		private final TypeViewerHelper fHelper;
		private final JTable fTable;
		private IHyperlinkTableModel fHyperlinkTableModel;
		private final ITableSorter fTableSorter;
		/**
		 * Stays true only when the four-argument constructor is used; the five-argument one
		 * overwrites it.
		 */
		private boolean isMetrixPrefix = true;
		
		public TableClickHandler(TypeViewerHelper helper, JTable table,
				IHyperlinkTableModel tableModel, ITableSorter sorter) {
			super();
			fHelper = helper;
			fTable = table;
			fHyperlinkTableModel = tableModel;
			fTableSorter = sorter;
		}
		
		public TableClickHandler(TypeViewerHelper helper, JTable table,
				IHyperlinkTableModel tableModel, ITableSorter sorter, boolean isMetricPrefix) {
			super();
			fHelper = helper;
			fTable = table;
			fHyperlinkTableModel = tableModel;
			fTableSorter = sorter;
			isMetrixPrefix = isMetricPrefix;
		}
		
		public void mouseClicked(MouseEvent e) {
			
			// Single clicks return here, so they only change the table's selection as usual.
			if (e.getClickCount() != 2) {
				return;
			}
					
			// A click outside any row gives -1 from rowAtPoint, and that value is passed on; an
			// ArrayIndexOutOfBoundsException from the lookup is only logged verbosely.
			int selectedRow = fTable.rowAtPoint(e.getPoint());
			executeTableRowAction(selectedRow);
			
		}

		/**
		 * The jump happens on key release, while press and typed events for the same key are
		 * consumed, so the table's own bindings for that key do not also act.
		 */
		public void keyReleased(KeyEvent e) {
			if (KeyboardAccessDefinitions.isSingleClickKey(e)) {
				// This is -1 when no row is selected, and it goes down the same path as an outside
				// click.
				int selectedRow = fTable.getSelectedRow();
				executeTableRowAction(selectedRow);
				e.consume();
			}
		}

		public void keyPressed(KeyEvent e) {
			if (KeyboardAccessDefinitions.isSingleClickKey(e)) {
				e.consume();
			}
		}

		public void keyTyped(KeyEvent e) {
			if (KeyboardAccessDefinitions.isSingleClickKey(e)) {
				e.consume();
			}
		}

		private void executeTableRowAction(int selectedRow) {
			try {
				// getSortIndex is expected to turn the view row into a row of the inner, unsorted
				// model, since getDataForRow reads that model; with no sorter the two indexes are
				// the same.
				final int unsortedRow = fTableSorter != null ? fTableSorter.getSortIndex(selectedRow) : selectedRow;
				// Prefix mode jumps to the metric path that holds the metric; otherwise it jumps
				// to the metric itself. Both branches first check the link using the metric's
				// prefix.
				if (isMetrixPrefix) {
					final MetricPrefix metricPrefix = fHyperlinkTableModel.getDataForRow(unsortedRow).getMetric().getMetricPrefix();
					// An invalid link does nothing and shows no message.
					if (isHyperlinkValid(fHelper, metricPrefix)) {												
						jumpToHyperlink(fHelper, metricPrefix);
					}									
				} else {
					Metric metric = fHyperlinkTableModel.getDataForRow(unsortedRow).getMetric();
					if (isHyperlinkValid(fHelper, metric.getMetricPrefix())) {
						jumpToHyperlink(fHelper, metric);
					}													
				}
			} catch (ArrayIndexOutOfBoundsException x) {
				// An index error is logged only at verbose level. Any other failure, including the
				// not-found exceptions thrown by the jump methods, is reported below as an error
				// with its localized message and a debug trace.
				fHelper.getFeedback().verbose(x);
			} catch (Exception ex) {
				fHelper.getFeedback().error(Messages.getString("HyperlinkHelper.JumpErrorException", ex.getLocalizedMessage())); //$NON-NLS-1$
				fHelper.getFeedback().debug(Messages.getString("HyperlinkHelper.JumpError"), ex); //$NON-NLS-1$
			}		
		}
		
		
		
	}
	/**
	 * Finds the hyperlink for the Metric specified and makes the hyperlink the currently selected item
	 * in the Investigator tree in Workstation
	 * 
	 * @param metric
	 */
	public static void jumpToHyperlink(TypeViewerHelper helper, Metric metric) throws MetricNotFoundException, ConstructNotFoundException {
		// Resolves the agent, then the metric from the agent-relative part of the metric. Lookup
		// exceptions go to the caller, and nothing is dispatched when one is thrown.
		IUserInterfaceServices uiServices = helper.getUserInterfaceServices();
		
		AgentManager		agentManager;
		agentManager = uiServices.getAllManagersHandle().getAgentManager();
		ThornhillAgent		agent = agentManager.findAgent(metric.getAgentName());
		ThornhillMetric item = agent.findThornhillMetricFromPartalMetric(metric.getAgentMetric());
		
		IHyperlinkNavigatorItem navItem = new ThornhillHyperlinkNavigatorItem(uiServices, item, InvestigatorWindow.class);
		uiServices.getHyperlinkDispatcher().displayHyperlinkNavigatorItem(navItem, false);		
	}
	
	/**
	 * Same agent lookup as the Metric overload, but it ends on a metric path node found from the
	 * agent-relative prefix.
	 */
	public static void jumpToHyperlink(TypeViewerHelper helper, MetricPrefix metricPrefix) throws ConstructNotFoundException, MetricPathNotFoundException {
		IUserInterfaceServices uiServices = helper.getUserInterfaceServices();

		AgentManager		agentManager;
		agentManager = uiServices.getAllManagersHandle().getAgentManager();
		ThornhillAgent		agent = agentManager.findAgent(metricPrefix.getAgentName());
		ThornhillMetricPath item = agent.findThornhillMetricPathFromAgentMetricPrefix(metricPrefix.getAgentMetricPrefix());
		
		IHyperlinkNavigatorItem navItem = new ThornhillHyperlinkNavigatorItem(uiServices, item, InvestigatorWindow.class);
		uiServices.getHyperlinkDispatcher().displayHyperlinkNavigatorItem(navItem, false);
	}
	
	/**
	 * Uses only the agent name from the prefix, so navigation stops at the agent node; the metric
	 * part is ignored.
	 */
	public static void jumpToAgent(TypeViewerHelper helper, MetricPrefix metricPrefix) throws ConstructNotFoundException, MetricPathNotFoundException {
		IUserInterfaceServices uiServices = helper.getUserInterfaceServices();

		AgentManager		agentManager;
		agentManager = uiServices.getAllManagersHandle().getAgentManager();
		ThornhillAgent		agent = agentManager.findAgent(metricPrefix.getAgentName());
		IHyperlinkNavigatorItem navItem = new ThornhillHyperlinkNavigatorItem(uiServices, agent, InvestigatorWindow.class);
		uiServices.getHyperlinkDispatcher().displayHyperlinkNavigatorItem(navItem, false);
	}
	
	/**
	 * The TypeViewerHyperlinkItem also carries the target type viewer's class properties and
	 * display name, so the agent opens in that viewer.
	 */
	public static void jumpToAgent(TypeViewerHelper helper, MetricPrefix metricPrefix, Map targetTypeViewerClassProps, String targetTypeViewerDisplayName) throws ConstructNotFoundException, MetricPathNotFoundException {
		IUserInterfaceServices uiServices = helper.getUserInterfaceServices();
		
		AgentManager		agentManager;
		agentManager = uiServices.getAllManagersHandle().getAgentManager();
		ThornhillAgent		agent = agentManager.findAgent(metricPrefix.getAgentName());
		IHyperlinkNavigatorItem navItem = new TypeViewerHyperlinkItem(uiServices, agent, InvestigatorWindow.class, targetTypeViewerClassProps, targetTypeViewerDisplayName);
		uiServices.getHyperlinkDispatcher().displayHyperlinkNavigatorItem(navItem, false);
	}
			
	/**
	 * Performs the same lookup and dispatch as jumpToHyperlink(helper, metricPrefix).
	 */
	public static void jumpToHyperlinkAndExpand(TypeViewerHelper helper, MetricPrefix metricPrefix) throws ConstructNotFoundException, MetricPathNotFoundException {
		IUserInterfaceServices uiServices = helper.getUserInterfaceServices();

		AgentManager		agentManager;
		agentManager = uiServices.getAllManagersHandle().getAgentManager();
		ThornhillAgent		agent = agentManager.findAgent(metricPrefix.getAgentName());
		ThornhillMetricPath item = agent.findThornhillMetricPathFromAgentMetricPrefix(metricPrefix.getAgentMetricPrefix());
				
		IHyperlinkNavigatorItem navItem = new ThornhillHyperlinkNavigatorItem(uiServices, item, InvestigatorWindow.class);
		uiServices.getHyperlinkDispatcher().displayHyperlinkNavigatorItem(navItem, false);
	}

	/**
	 * Like jumpToHyperlink(helper, metricPrefix), but the target type viewer is named by class
	 * name and display name.
	 */
	public static void jumpToHyperlink(TypeViewerHelper helper,
			MetricPrefix metricPrefix, String targetTypeViewerClassName,
			String targetTypeViewerDisplayName) throws ConstructNotFoundException, MetricPathNotFoundException {

		IUserInterfaceServices uiServices = helper.getUserInterfaceServices();

		AgentManager		agentManager;
		agentManager = uiServices.getAllManagersHandle().getAgentManager();
		ThornhillAgent		agent = agentManager.findAgent(metricPrefix.getAgentName());
		ThornhillMetricPath item = agent.findThornhillMetricPathFromAgentMetricPrefix(metricPrefix.getAgentMetricPrefix());
		IHyperlinkNavigatorItem navItem = new TypeViewerHyperlinkItem(uiServices, item, InvestigatorWindow.class, targetTypeViewerClassName, targetTypeViewerDisplayName);
		uiServices.getHyperlinkDispatcher().displayHyperlinkNavigatorItem(navItem, false);

	}

	/**
	 * Does the same agent and metric-path lookup as the prefix jump methods and throws the result
	 * away. Any exception from the lookup turns the answer into false, so callers never see a
	 * not-found exception.
	 */
	public static boolean isHyperlinkValid(TypeViewerHelper helper, MetricPrefix metricPrefix) {
		boolean isLinkValid = true;
		IUserInterfaceServices uiServices = helper.getUserInterfaceServices();
		AgentManager agentManager = uiServices.getAllManagersHandle().getAgentManager();
		try {
			ThornhillAgent agent = agentManager.findAgent(metricPrefix.getAgentName());
			agent.findThornhillMetricPathFromAgentMetricPrefix(metricPrefix.getAgentMetricPrefix());
		} catch (Exception e) {
			isLinkValid = false;
		}
		return isLinkValid;
	}
	
	/**
	 * This method creates and returns an instance of a MouseAdapter that executes the 
	 * hyperlink action specified by hyperlinkAction when a double click event is fired.
	 * This creates the hyperlink to take action.
	 * 
	 * @param hyperlinkAction The action to perform to follow the hyperlink
	 * @return a MouseAdapter object that will perform the hyperlinkAction on a double click
	 */
	public static MouseAdapter getHyperlinkMouseAdapter (Action hyperlinkAction) {
		// Hands out the same listener type that setHyperlink installs, so callers can attach it to
		// components themselves.
		return new HyperlinkMouseListener(hyperlinkAction);
	}	
	
	/**
	 * An MouseListener that simulates an action event based on a double-click...
	 */
	private static class HyperlinkMouseListener extends MouseAdapter {
		
		private Action fHyperlinkAction;

		public HyperlinkMouseListener (Action action) {
			super();
			fHyperlinkAction = action;			
		}

		public void mouseClicked(MouseEvent e) {
			// Only a click count of exactly 2 triggers the action. The action gets a new
			// ActionEvent that keeps the mouse event's source, ID and modifiers, with "Default" as
			// the command.
			if (e.getClickCount() == 2) {
				ActionEvent event = new ActionEvent(e.getSource(), e.getID(), "Default", e.getModifiers());
				fHyperlinkAction.actionPerformed(event);
			}
		}
				
	}
	
}
