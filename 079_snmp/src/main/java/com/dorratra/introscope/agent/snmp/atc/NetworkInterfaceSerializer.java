/*
 * Converts a NetworkInterface to and from a flat JSON object built from its attribute map. Reading
 * fills only the attribute map, so index stays 0 and addr stays null. Writing resolves string
 * values against the interface index. The key inet is handled on its own and emits the address
 * object instead of the stored value.
 */
package com.dorratra.introscope.agent.snmp.atc;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;

public class NetworkInterfaceSerializer 
	implements JsonSerializer<NetworkInterface>, JsonDeserializer<NetworkInterface> {

	IAttributeResolver resolver;

	public NetworkInterfaceSerializer(IAttributeResolver r) {
		this.resolver = r;
	}

	@Override
	public NetworkInterface deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		NetworkInterface result = null;
		
		// A non-object element yields null; primitive members become String or Long, and all other
		// members are skipped.
		if (json.isJsonObject()) {
			result = new NetworkInterface();
			Map<String,Object> map = result.getAttributes();
			JsonObject o = json.getAsJsonObject();
			Iterator<Map.Entry<String,JsonElement>> it = o.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String,JsonElement> e = it.next();
				String field = e.getKey();
				JsonElement value = e.getValue();
				if (value.isJsonPrimitive()) {
					JsonPrimitive p = (JsonPrimitive) value;
					if (p.isString())
						map.put(field, value.getAsString());
					else
						map.put(field, new Long(p.getAsLong()));
				}
			}
		}
			
		return result;
	}

	@Override
	public JsonElement serialize(NetworkInterface src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject o = new JsonObject();

		Iterator <Map.Entry<String,Object>> it = src.getAttributes().entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,Object> e = it.next();
			String field = e.getKey();
			Object value = e.getValue();
			if (resolver != null && (value instanceof String) ) {
				// The index is passed as the id, so for an interface with index 3 the resolver
				// receives resolve(value, 3).
				value = resolver.resolve((String) value, src.getIndex());
			}
			// This is checked before the type dispatch, so an inet entry writes getAddr() through
			// the context whatever its stored value.
			if (field.equals("inet"))
				o.add(field, context.serialize(src.getAddr()));
			else if (value instanceof String)
				o.addProperty(field, (String)value);
			else if (value instanceof Integer)
				o.addProperty(field, (Integer)value);
			else if (value instanceof Long)
				o.addProperty(field, (Long) value);
			else if (value instanceof Double)
				o.addProperty(field, (Double) value);
			else if (value instanceof String[])
				o.add(field, context.serialize(value));
		}
		return o;
	}

}
