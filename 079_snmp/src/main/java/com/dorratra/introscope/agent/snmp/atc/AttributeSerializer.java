/*
 * Converts an Attributes map to and from a flat JSON object, with Gson calling deserialize and
 * serialize once this adapter is registered, as GraphStore does. Reading keeps only primitive
 * members, strings as String and all other primitives as Long. Writing first passes each string
 * through the resolver, if one is set, then writes the value according to its runtime type.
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

public class AttributeSerializer implements JsonSerializer<Attributes>, JsonDeserializer<Attributes> {

	/**
	 * Null when reading; when set, string values are resolved before being written.
	 */
	IAttributeResolver resolver;
	
	public AttributeSerializer(IAttributeResolver r) {
		this.resolver = r;
	}
	
	@Override
	public Attributes deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		Attributes result = null;
		
		// A non-object element, such as a JSON array, yields null rather than an empty Attributes.
		if (json.isJsonObject()) {
			result = new Attributes();
			Map<String,Object> map = result.getAttributeMap();
			JsonObject o = json.getAsJsonObject();
			Iterator<Map.Entry<String,JsonElement>> it = o.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String,JsonElement> e = it.next();
				String field = e.getKey();
				JsonElement value = e.getValue();
				// Arrays, nested objects and JSON nulls are skipped, and a number such as 2.7
				// becomes Long 2 through getAsLong.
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
	public JsonElement serialize(Attributes src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject o = new JsonObject();
		Iterator <Map.Entry<String,Object>> it = src.getAttributeMap().entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,Object> e = it.next();
			String field = e.getKey();
			Object value = e.getValue();
			if (resolver != null && (value instanceof String) ) {
				value = resolver.resolve((String)value, 0);
			}
			// Values of other types, and nulls, are left out of the object.
			if (value instanceof String)
				o.addProperty(field, (String)value);
			else if (value instanceof Integer)
				o.addProperty(field, (Integer)value);
			else if (value instanceof Long)
				o.addProperty(field, (Long) value);
			else if (value instanceof Double)
				o.addProperty(field, (Double) value);
			else if (value instanceof Object[])
				o.add(field, context.serialize(value));
		}
		return o;
	}

}
