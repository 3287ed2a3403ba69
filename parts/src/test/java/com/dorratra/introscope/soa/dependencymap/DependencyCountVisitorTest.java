package com.dorratra.introscope.soa.dependencymap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The indirect dependency counts that the critical and dependent indirect type viewers show.
 */
public class DependencyCountVisitorTest
{
	private static DirectedGraph chainWithCycle()
	{
		// a -> b -> c -> b, and d -> c
		DirectedGraph graph = new DirectedGraph(1L);
		graph.addEdge("a", "b");
		graph.addEdge("b", "c");
		graph.addEdge("c", "b");
		graph.addEdge("d", "c");
		return graph;
	}

	@Test
	public void countsEveryVertexReachedOnceMostFirst()
	{
		DependencyCountVisitor visitor = new DependencyCountVisitor(100);
		chainWithCycle().depthFirstSearch(visitor);

		DependencyCount[] critical = visitor.getIncomingCount();
		// b and c are each reached from the three others; nothing reaches a or d
		assertEquals(2, critical.length);
		assertEquals(3, critical[0].getCount());
		assertEquals(3, critical[1].getCount());

		DependencyCount[] dependent = visitor.getOutgoingCount();
		assertEquals("a", dependent[0].getLabel());
		assertEquals(2, dependent[0].getCount());
		assertEquals(4, dependent.length);
	}

	@Test
	public void operationsBeyondTheLimitAreLeftOut()
	{
		DependencyCountVisitor visitor = new DependencyCountVisitor(2);
		chainWithCycle().depthFirstSearch(visitor);
		// only a and b (met first) are counted: a reaches b
		assertEquals(1, visitor.getIncomingCount().length);
		assertEquals("b", visitor.getIncomingCount()[0].getLabel());
		assertEquals(1, visitor.getOutgoingCount()[0].getCount());
	}
}
