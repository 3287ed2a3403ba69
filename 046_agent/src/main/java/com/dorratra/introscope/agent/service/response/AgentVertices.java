package com.dorratra.introscope.agent.service.response;

import com.google.gson.Gson;

/**
 * The topology service's answer to a vertex query, in its HAL form:
 * {"_embedded": {"vertex": [{"id": "...", "attributes": {...}}, ...]}}.
 */
public class AgentVertices {

	private Embedded _embedded;

	/**
	 * Parses the answer; malformed JSON throws Gson's JsonSyntaxException.
	 */
	public static AgentVertices fromJSON(String json) {
		return new Gson().fromJson(json, AgentVertices.class);
	}

	public Embedded get_embedded() {
		return _embedded;
	}

	public static class Embedded {

		private Vertex[] vertex = new Vertex[0];

		public Vertex[] getVertex() {
			return vertex;
		}
	}
}
