/*
 * Int-indexed store of TransactionComponentData with put, get and size.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

public interface ITcdMap {
	
	void put(int i,TransactionComponentData tcd);
	
	TransactionComponentData 	get(int i);
	
	int 	size();
}
