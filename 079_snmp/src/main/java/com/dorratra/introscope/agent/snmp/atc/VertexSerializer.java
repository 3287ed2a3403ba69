/*
 * Reads and writes a vertex as an object with id, layer and attributes members. The attributes are
 * handed to whatever adapter the context has for Attributes, which GraphStore registers as
 * AttributeSerializer.
 */
package com.dorratra.introscope.agent.snmp.atc;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class VertexSerializer implements JsonSerializer<Vertex>, JsonDeserializer<Vertex> {

	// Optional resolver applied to the vertex id during serialization.
	IAttributeResolver resolver;

	public VertexSerializer(IAttributeResolver r) {
		this.resolver = r;
	}

	@Override
	public Vertex deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		Vertex result = null;
		
		if (json.isJsonObject()) {
			result = new Vertex();
			JsonObject o = json.getAsJsonObject();
			// Expects id and layer members holding primitives; a non-object element yields null.
			result.setId(o.get("id").getAsString());
			result.setLayer(o.get("layer").getAsString());
			result.setAttributes(context.deserialize(o.get("attributes"), Attributes.class));
		}
		return result;
	}

	@Override
	public JsonElement serialize(Vertex src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject o = new JsonObject();
		String id = src.getId();
		String layer = src.getLayer();
		if (resolver != null) {
			// Only the id is resolved, with id 0, and the result is cast, so the resolver must
			// return a String for ids; layer is written unchanged.
			id = (String) resolver.resolve(id,0);
		}
		o.addProperty("id", id);
		o.addProperty("layer", layer);
		o.add("attributes", context.serialize(src.getAttributes()));
		return o;
	}

}
