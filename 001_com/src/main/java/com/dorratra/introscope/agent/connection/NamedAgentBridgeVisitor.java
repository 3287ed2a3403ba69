/*
 * Callback that receives NamedAgentBridgeInfo records, one per visit call.
 */
package com.dorratra.introscope.agent.connection;

public interface NamedAgentBridgeVisitor {

	public void visit(NamedAgentBridgeInfo namedAgentBridgeInfo);

}
