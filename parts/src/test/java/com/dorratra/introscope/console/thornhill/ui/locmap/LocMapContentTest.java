/*
 * Covers the location map's content list, its alert cell renderer and the agent content panel. The
 * list test adds two virtual hosts whose names differ in domain and case, and expects one entry
 * that a third spelling also finds. The renderer test compares the backgrounds of two cells drawn
 * one after the other. The panel tests build the controller, alert manager, item parser and view
 * helper with Unsafe.allocateInstance. They set a few fields through field, which searches up the
 * class hierarchy and also returns the field's value.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.console.thornhill.ui.locmap.alertdata.LocationAlertManager;
import com.dorratra.introscope.console.thornhill.ui.locmap.content.AgentContentPanel;
import com.dorratra.introscope.console.thornhill.ui.locmap.content.ContentListModel;
import com.dorratra.introscope.console.thornhill.ui.locmap.content.ContentRowType.ContentType;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Agent;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Frontend;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.ILocationMapModelEntity;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.VirtualHost;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.HashMap;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The location map's content list and its alert cells.
 */
public class LocMapContentTest
{
	@Test
	public void aVirtualHostIsFoundByAnyFormOfItsName()
	{
		ContentListModel model = new ContentListModel(new SystemOutFeedbackChannel("test"));
		// web01.example.com and WEB01 differ in domain and in case, yet the model must hold one
		// entry, and a search by Web01 must find it.
		model.addContent(ContentType.VIRTUAL_HOST, new ILocationMapModelEntity[] { new VirtualHost("web01.example.com"), new VirtualHost("WEB01") });
		assertEquals(1, model.getSize());
		assertTrue(model.findIndexOf(ContentType.VIRTUAL_HOST, "Web01") >= 0);
	}

	@Test
	public void aShadedAlertCellLeavesTheNextCellUnshaded()
	{
		JTable table = new JTable(2, 1);
		AlertType.AlertTypeTableShadedCellRenderer renderer = new AlertType.AlertTypeTableShadedCellRenderer();
		// Alert value 3 is drawn in row 0 and value 1 in row 1 by the same renderer instance, so a
		// background left over from the first cell would make the two colours equal.
		Color red = renderer.getTableCellRendererComponent(table, AlertType.getAlertTypeForAlertValue(3), false, false, 0, 0).getBackground();
		Color green = renderer.getTableCellRendererComponent(table, AlertType.getAlertTypeForAlertValue(1), false, false, 1, 0).getBackground();
		assertNotEquals(red, green);
	}

	static Object allocate(Class<?> type) throws Exception {
		Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		return ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(type);
	}

	static Object field(Object target, String name, Object value) throws Exception {
		// Searches from the runtime class up through its superclasses until the name is found. A
		// name declared nowhere ends the loop with NullPointerException once the search passes
		// Object.
		for (Class<?> type = target.getClass(); ; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				// A null value means read only, so one helper serves as both getter and setter.
				// Returning the value after any write lets a caller set a field and go straight on
				// to a field of the new object.
				if (value != null) field.set(target, value);
				return field.get(target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
	}

	/** A controller whose item parser names the given frontend, with no alerts. */
	static LocMapController controller(String frontend) throws Exception {
		// No constructor runs. Only the log, an alert manager with empty front-end and back-end
		// calculator maps, and the item parser are filled in.
		LocMapController controller = (LocMapController) allocate(LocMapController.class);
		field(controller, "fLog", new SystemOutFeedbackChannel("test"));
		Object alerts = field(controller, "fAlertManager", allocate(LocationAlertManager.class));
		field(alerts, "fFrontendAlertCalculators", new HashMap<Object, Object>());
		field(alerts, "fBackendAlertCalculators", new HashMap<Object, Object>());
		// Puts a new item parser on the controller, then sets the parser's front-end name. With
		// null, as in the last test, that write is skipped and the name stays null.
		field(field(controller, "fItemParser", allocate(LocMapItemParser.class)), "fFrontendName", frontend);
		return controller;
	}

	static AgentContentPanel agentPanel(LocMapController controller) throws Exception {
		// The helper gets only its feedback channel before the panel is built on it.
		TypeViewerHelper helper = (TypeViewerHelper) allocate(TypeViewerHelper.class);
		field(helper, "fFeedback", new SystemOutFeedbackChannel("test"));
		return new AgentContentPanel(controller, helper);
	}

	@Test
	public void theNamedFrontendIsSelectedInATableSortedByName() throws Exception {
		AgentContentPanel panel = agentPanel(controller("Apps|a"));
		((TableSorter_v2) field(panel, "fContentSorter", null)).sortByColumn(1, false);
		Agent agent = new Agent(AgentName.getAgentName("SuperDomain|Host|Process|Agent"), false);
		for (String name : new String[] { "Apps|a", "Apps|b", "Apps|c" }) {
			// Three front-ends, Apps|a, Apps|b and Apps|c, are added under one agent, and the
			// parser names the first of them.
			agent.addFrontend(new Frontend(name, "Host|Process|Agent|Frontends|" + name, false));
		}
		panel.setContent(agent);
		// Runs an empty task on the Swing event thread and waits for it, so anything setContent
		// queued there has finished before the table is read.
		SwingUtilities.invokeAndWait(() -> { });
		JTable table = (JTable) field(panel, "fContentTable", null);
		// The selected row is read in view order from column 1, so the check passes only if the
		// selection matches the sorted rows.
		assertEquals("Apps|a", table.getValueAt(table.getSelectedRow(), 1));
	}

	@Test
	public void anAgentGoneFromTheModelDisablesItsPanel() throws Exception {
		// With null, the parser's front-end name stays unset.
		LocMapController controller = controller(null);
		AgentContentPanel agentPanel = agentPanel(controller);
		LocMapContentPanel pane = (LocMapContentPanel) allocate(LocMapContentPanel.class);
		field(pane, "fLog", new SystemOutFeedbackChannel("test"));
		field(pane, "fController", controller);
		field(pane, "fDataModel", new LocMapDataModel(null, new SystemOutFeedbackChannel("test")));
		field(pane, "fAgentContentPanel", agentPanel);
		// DisplayMode is a nested enum reached by its binary name; the raw Class cast lets
		// Enum.valueOf accept it.
		field(pane, "fDisplayMode", Enum.valueOf((Class) Class.forName(LocMapContentPanel.class.getName() + "$DisplayMode"), "AGENT"));
		// the item parser names no agent, so the model has none for the context
		pane.displayItem(LocMapContext.AGENT, null);
		assertFalse(agentPanel.isEnabled());
	}
}
