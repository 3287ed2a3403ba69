/*
 * Turns one JSON action object into a tracer-group action or a property action, chosen by a
 * case-insensitive match on its type field. Both type and name must be present, or parsing fails.
 * onValue and offValue are optional, and a missing one becomes null.
 */
package com.dorratra.introscope.agent.overhead.manager;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads one action of a feature: {"type": "tracergroup", "name": "...", "onValue": true,
 * "offValue": false} switches a tracer group, {"type": "property", "name": "...", "onValue": "...",
 * "offValue": "..."} sets an agent property. A missing value is null.
 */
public class FeatureControlActionDeserializer implements JsonDeserializer<FeatureControlAction> {
  private static final String kTracerGroupType = "tracergroup";
  private static final String kPropertyType    = "property";

  public FeatureControlAction deserialize(JsonElement element, Type type, JsonDeserializationContext ctx) throws JsonParseException {
    JsonObject action = element.getAsJsonObject();
    JsonElement typeElement = action.get("type");
    JsonElement nameElement = action.get("name");
    // Only an absent field fails here; a field present as JSON null passes this check.
    if (typeElement == null || nameElement == null) {
      throw new JsonParseException("Feature action is missing the mandatory type or name field.");
    }
    String name = nameElement.getAsString();
    JsonElement on = action.get("onValue");
    JsonElement off = action.get("offValue");
    // The match ignores case, so "TracerGroup" also selects this branch.
    if (kTracerGroupType.equalsIgnoreCase(typeElement.getAsString())) {
      return new FeatureControlActionTracerGroup(name, on == null ? null : Boolean.valueOf(on.getAsBoolean()),
                                                 off == null ? null : Boolean.valueOf(off.getAsBoolean()));
    }
    if (kPropertyType.equalsIgnoreCase(typeElement.getAsString())) {
      return new FeatureControlActionProperty(name, on == null ? null : on.getAsString(), off == null ? null : off.getAsString());
    }
    // Any other type string, for example "metric", fails the parse of the whole action.
    throw new JsonParseException("Unknown feature action type " + typeElement.getAsString());
  }
}
