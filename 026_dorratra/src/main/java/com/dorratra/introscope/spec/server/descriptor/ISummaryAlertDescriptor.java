/*
 * Exposes a summary alert's logical operator as raw code and as enum.
 */
package com.dorratra.introscope.spec.server.descriptor;

public interface ISummaryAlertDescriptor {

	int getLogicalOperator();
	
	ESESummaryAlertDescriptor.OperatorType getLogicalOperatorType();
}
