/*
 * Builds the tree node for an application agent metric data table element of a type-view document.
 * The constructor keeps the viewer builder and takes the agent metric prefix from the given metric
 * prefix. createComponent makes a controller for the element and, when that prefix maps to the
 * socket group entity type, shows a fixed localized message in a panel instead of the controller's
 * table. Either way the node wraps that controller and the element.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.table;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.EntityAlertEntityType;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.BadDocumentException;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.MetricTableTreeNode;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.TypeViewTreeNode;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.TypeViewerBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.util.HistoricalQueryRange;

import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.w3c.dom.Element;

public class ApplicationAgentMetricDataTableBuilder extends ATableBuilder {
	private TypeViewerBuilder fBuilder;
	private AgentMetricPrefix fAgentMetricPrefix;
	
	public ApplicationAgentMetricDataTableBuilder(TypeViewerHelper helper,
			HistoricalQueryRange historicalRange, MetricPrefix prefix, IThornhillItem item, TypeViewerBuilder builder) {
		super("ApplicationAgentMetricDataTable", helper, historicalRange, prefix , item); //$NON-NLS-1$
		fBuilder = builder;
		// Derived once here so each createComponent call reuses it; a null prefix fails at this
		// call.
		fAgentMetricPrefix = prefix.getAgentMetricPrefix();
	}

	@Override
	public TypeViewTreeNode createComponent(Element node)
			throws BadDocumentException {
		// Created before the branch so both node kinds share one controller, even though the
		// socket group branch never asks it for a component.
		ApplicationAgentMetricDataTableController controller = new ApplicationAgentMetricDataTableController(fBuilder, this, node);
		
		JComponent component = null;
		// Socket groups get a text notice rather than a metric table.
		if (EntityAlertEntityType.fromAgentMetricPrefix(fAgentMetricPrefix) == EntityAlertEntityType.SOCKETGROUP) {
			JPanel container = new JPanel();
			JTextArea textArea = new JTextArea(Messages.getString("AppAgentMetricDataTable.Socket_Grp_Locs_Msg")); //$NON-NLS-1$
			textArea.setFont(new Font("Dialog", Font.PLAIN, 12)); //$NON-NLS-1$
			textArea.setLineWrap(false);
			textArea.setWrapStyleWord(true);
			container.add(textArea);
			
			// The panel, not the controller's component, becomes the node's visible content.
			return new MetricTableTreeNode(controller, container, node);
		} else {
			component = controller.getComponent();
			return new MetricTableTreeNode(controller, component, node);
		}
	}

}
