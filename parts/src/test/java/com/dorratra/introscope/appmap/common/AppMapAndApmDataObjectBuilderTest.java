/*
 * Builds an app map vertex from a model Vertex with
 * AppMapAndApmDataObjectBuilder.buildAppMapVertex. It checks that the process name comes from the
 * vertex's Agent, whose third constructor argument is the expected value.
 */
package com.dorratra.introscope.appmap.common;

import static org.junit.Assert.assertEquals;

import com.dorratra.apm.model.data.impl.Agent;
import com.dorratra.apm.model.data.impl.Vertex;
import com.dorratra.apm.model.data.types.AbstractionLevel;
import com.dorratra.apm.model.data.types.HierarchyLevel;

import org.junit.Test;

/**
 * The console turns the model's vertices back into app map vertices with the builder.
 */
public class AppMapAndApmDataObjectBuilderTest {

	@Test
	public void anAppMapVertexKeepsItsAgentsProcessName() throws Exception {
		Vertex vertex = new Vertex("ShopServlets$MenuServlet|service", AbstractionLevel.LOGICAL, HierarchyLevel.METHOD_CLASS,
				new Agent("AppMapAgent", "shophost", "Tomcat"), "Frontend");
		assertEquals("Tomcat", AppMapAndApmDataObjectBuilder.buildAppMapVertex(vertex).getProcessName());
	}
}
