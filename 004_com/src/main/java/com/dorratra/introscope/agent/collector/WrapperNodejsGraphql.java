/*
 * Holds, with no setters, the GraphQL operation and query text of one traced call; the constructor
 * takes the operation first, the opposite of the field order.
 */
package com.dorratra.introscope.agent.collector;

import com.dorratra.introscope.agent.remote.IRemoteTracedObject;

public class WrapperNodejsGraphql implements IRemoteTracedObject{
	private String query;
	private String operation;
	
	public WrapperNodejsGraphql(String operation, String query) {
		this.query = query;
		this.operation = operation;
	}
	
	public String getQuery() {
		return query;
	}
	
	public String getOperation() {
		return operation;
	}
	
}
