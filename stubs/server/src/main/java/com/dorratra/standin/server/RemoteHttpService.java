/*
 * The server's stand-in: the server's (not in this repo) remote HTTP call service, through which the agent and its
 * extensions post application map (topology) JSON to the server's REST endpoints. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.server.appmap.remotehttp.RemoteHttpCallback;
import com.dorratra.introscope.spec.server.appmap.remotehttp.RemoteHttpCallbackHandler;
import com.dorratra.introscope.spec.server.appmap.remotehttp.RemoteHttpResponse;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the POSTs of the endpoints its callers use, through their callbacks, from the graph and the extension
 * configurations it keeps:
 * <ul>
 * <li><code>/apm/appmap/ats/graph/store</code>: <code>{"graph":{"vertices":[{"id":...,"attributes":{...}}],"edges":[...]}}</code>;
 * its vertices are kept by id (a vertex posted again replaces the one kept), its edges kept: 200;</li>
 * <li><code>/apm/appmap/ats/extension/configure</code>: an extension's configuration (a JSON object), kept: 200, or 409
 * where the same one is kept already;</li>
 * <li><code>/apm/appmap/graph/vertex</code>: a query <code>{"orItems":[{"andItems":[{"itemType":"attributeFilter",
 * "attributeName":...,"attributeOperator":"IN","values":[...]}]}]}</code>: 200 with the kept vertices whose attribute is
 * one of the values, <code>{"_embedded":{"vertex":[...]}}</code>.</li>
 * </ul>
 * A body that is not of that form is 400, another path 404. Each request is printed with its answer.
 */
final class RemoteHttpService {

	static final String kStorePath = "/apm/appmap/ats/graph/store";
	static final String kConfigurePath = "/apm/appmap/ats/extension/configure";
	static final String kVertexPath = "/apm/appmap/graph/vertex";

	private final PostOffice fPostOffice;
	private final AgentDataStore fStore;
	private final PrintStream fOut;
	private final Map<String, JsonObject> fVertices = new LinkedHashMap<String, JsonObject>();
	private final List<JsonElement> fEdges = new ArrayList<JsonElement>();
	private final List<JsonElement> fConfigurations = new ArrayList<JsonElement>();

	RemoteHttpService(PostOffice postOffice, AgentDataStore store, PrintStream out) {
		fPostOffice = postOffice;
		fStore = store;
		fOut = out;
	}

	public void doPost(String requestPath, byte[] payload, Map<String, String> additionalHeaders, RemoteHttpCallback callback)
			throws ConnectionException {
		String body = new String(payload, StandardCharsets.UTF_8);
		AgentDataStore.AgentRecord agent = fStore.getAgent(PostOffice.getRemoteCallerInfo().getPostOffice());
		RemoteHttpResponse response;
		synchronized (this) {
			try {
				response = answer(requestPath, JsonParser.parseString(body));
			} catch (RuntimeException e) {
				response = response(400, "Bad Request", e.toString());
			}
		}
		fOut.println((agent == null ? PostOffice.getRemoteCallerInfo().getPostOffice().toString() : "Agent " + agent.getName())
				+ ": POST " + requestPath + " " + body + " -> " + response.getHttpCode() + " " + response.getReasonPhrase());
		CallbackConnector<RemoteHttpCallbackHandler> connector;
		try {
			@SuppressWarnings("unchecked")
			Callback<RemoteHttpCallbackHandler> handler = callback;
			connector = new CallbackConnector<RemoteHttpCallbackHandler>(fPostOffice, handler, RemoteHttpCallbackHandler.class);
		} catch (EndpointNotFoundException e) {
			throw new ConnectionException("The caller's callback is gone", e);
		}
		// the caller closes its callback once answered
		connector.getInterface().handleResponse(response);
	}

	private RemoteHttpResponse answer(String path, JsonElement json) {
		if (path.equals(kStorePath)) {
			JsonObject graph = json.getAsJsonObject().getAsJsonObject("graph");
			for (JsonElement vertex : array(graph, "vertices")) {
				fVertices.put(vertex.getAsJsonObject().get("id").getAsString(), vertex.getAsJsonObject());
			}
			for (JsonElement edge : array(graph, "edges")) {
				if (!fEdges.contains(edge)) {
					fEdges.add(edge);
				}
			}
			return response(200, "OK", "");
		}
		if (path.equals(kConfigurePath)) {
			if (fConfigurations.contains(json.getAsJsonObject())) {
				return response(409, "Conflict", "The configuration is stored already");
			}
			fConfigurations.add(json);
			return response(200, "OK", "");
		}
		if (path.equals(kVertexPath)) {
			JsonArray found = new JsonArray();
			for (JsonObject vertex : fVertices.values()) {
				if (matchesAny(vertex, array(json.getAsJsonObject(), "orItems"))) {
					found.add(vertex);
				}
			}
			JsonObject embedded = new JsonObject();
			embedded.add("vertex", found);
			JsonObject answer = new JsonObject();
			answer.add("_embedded", embedded);
			return response(200, "OK", answer.toString());
		}
		return response(404, "Not Found", "No endpoint " + path);
	}

	/**
	 * @return whether all the attribute filters of one of the items match the vertex
	 */
	private static boolean matchesAny(JsonObject vertex, JsonArray orItems) {
		for (JsonElement orItem : orItems) {
			boolean all = true;
			for (JsonElement filter : array(orItem.getAsJsonObject(), "andItems")) {
				JsonObject attributes = vertex.getAsJsonObject("attributes");
				JsonElement value = attributes == null ? null : attributes.get(filter.getAsJsonObject().get("attributeName").getAsString());
				JsonArray values = array(filter.getAsJsonObject(), "values");
				all &= value != null && values.contains(value);
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	private static JsonArray array(JsonObject object, String name) {
		JsonArray array = object.getAsJsonArray(name);
		return array == null ? new JsonArray() : array;
	}

	private static RemoteHttpResponse response(int code, String reason, String body) {
		return new RemoteHttpResponse(code, reason, body.getBytes(StandardCharsets.UTF_8), new HashMap<String, String>());
	}
}
