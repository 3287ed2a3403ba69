/*
 * Converts a java.util.regex.Pattern to and from a JSON object with a "pattern" string and an
 * optional integer "flags", for use with Gson.
 */
package com.dorratra.introscope.agent.stalemetric.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.regex.Pattern;

/**
 * Custom Json (GSON library) serializer/deserializer
 * 
 * Stores a java.util.regex.Pattern as its "pattern" string and optional "flags".
 *
 */
public class PatternSerializer implements JsonDeserializer<Pattern>, JsonSerializer<Pattern> {
	@Override
	public Pattern deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) {
		// The element must be a JSON object with a "pattern" key; a bare JSON string or a missing
		// key makes this throw.
		JsonObject jsonObject = jsonElement.getAsJsonObject();
        String pattern = jsonObject.get("pattern").getAsString();
        // When "flags" is absent the pattern compiles with no flags, the same result as flags 0.
        if(!jsonObject.has("flags")) {
            return Pattern.compile(pattern);
        }
        return Pattern.compile(pattern, jsonObject.get("flags").getAsInt());
	}

	@Override
	public JsonElement serialize(Pattern pattern, Type type, JsonSerializationContext context) throws JsonParseException {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("pattern", pattern.pattern());
        // The flags are always written, as 0 when none are set, so a serialized pattern reads back
        // with the same flags.
        jsonObject.addProperty("flags", pattern.flags());

        return jsonObject;
	}
}
