/*
 * Checks two things about the transaction trace component map. The view's preferred size must
 * follow the size it was set to. A node that calls the same resource twice must keep one called
 * node for it.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.map;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;

import java.awt.Dimension;

import org.junit.Test;

/**
 * The transaction trace component map.
 */
public class ComponentMapViewTest
{
	@Test
	public void theMapReportsItsSizeWhenAskedForItsPreferredSize() throws Exception
	{
		ComponentMapView view = new ComponentMapView(new TransactionTraceData(AgentName.getAgentName("SuperDomain|host|process|agent"), new TransactionComponentData("Servlets|Shop", 0, 5)));
		view.setSize(300, 200);
		assertEquals(new Dimension(300, 200), view.getPreferredSize());
	}

	@Test
	public void aResourceCalledTwiceIsLinkedOnce()
	{
		ComponentNode node = new ComponentNode(new TransactionComponentData("Servlets|Shop", 0, 5));
		// Both children are named Backends|Db and differ only in their second argument, yet the
		// parent must end up listing one called node.
		node.addCalledComponent(new ComponentNode(new TransactionComponentData("Backends|Db", 1, 1)));
		node.addCalledComponent(new ComponentNode(new TransactionComponentData("Backends|Db", 3, 1)));
		assertEquals(1, node.getCalledComponentNodes().length);
	}
}
