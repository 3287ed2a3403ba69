package com.dorratra.introscope.agent.overhead.manager;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads one feature of features.json:
 * {"name": "...", "priority": 10, "cost": 5, "dynamic": true, "actions": [ ... ]}. The name is
 * mandatory; priority and cost default to 0, dynamic to false and the actions to none.
 */
public class FeatureControlDeserializer implements JsonDeserializer<FeatureControl> {

  public FeatureControl deserialize(JsonElement element, Type type, JsonDeserializationContext ctx) throws JsonParseException {
    JsonObject feature = element.getAsJsonObject();
    JsonElement name = feature.get("name");
    if (name == null) {
      throw new JsonParseException("Feature is missing the mandatory name field.");
    }
    FeatureControlAction[] actions = null;
    JsonElement actionsElement = feature.get("actions");
    if (actionsElement != null) {
      actions = ctx.deserialize(actionsElement, FeatureControlAction[].class);
    }
    return new FeatureControl(name.getAsString(), getInt(feature, "priority"), getInt(feature, "cost"),
                              feature.has("dynamic") && feature.get("dynamic").getAsBoolean(), actions);
  }

  private static int getInt(JsonObject feature, String field) {
    JsonElement e = feature.get(field);
    return e == null ? 0 : e.getAsInt();
  }
}
