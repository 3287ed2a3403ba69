package com.dorratra.introscope.agent.arf.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * 
 * Custom deserializer for ArfAppExceptionGSON.
 *
 */
public class ArfAppExceptionDeserializer implements JsonDeserializer <ArfAppExceptionGSON>
{
	JsonElement jsonElement = null;

	/**
	 * Deserializes a json object in to ArfAppException object.
	 * @param json
	 * @param type
	 * @param context
	 * @return ArfAppExceptionGSON
	 */
	@Override
	public ArfAppExceptionGSON deserialize (JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
	{
		// Throws IllegalStateException when the input is not a JSON object, such as an array or a
		// bare string.
		jsonElement = json.getAsJsonObject ();
		// Keys missing from the input leave the field at its default: null for strings, 0 for
		// line, which isLineSet then reports as unset.
		ArfAppExceptionGSON aaeg = new ArfAppExceptionGSON ();

		//Since not all the attributes might be present, have to check it they are present
		if (isJsonElementNotNull ("class"))
		{
			aaeg.setClass (((JsonObject)jsonElement).get ("class").getAsString ());
		}

		if (isJsonElementNotNull ("msg"))
		{
			aaeg.setMsg (((JsonObject)jsonElement).get ("msg").getAsString ());
		}

		if (isJsonElementNotNull ("fn"))
		{
			aaeg.setFn (((JsonObject)jsonElement).get ("fn").getAsString ());
		}

		if (isJsonElementNotNull ("file"))
		{
			aaeg.setFile (((JsonObject)jsonElement).get ("file").getAsString ());
		}

		if (isJsonElementNotNull ("line"))
		{
			aaeg.setLine (((JsonObject)jsonElement).get ("line").getAsInt ());
		}

		return aaeg;
	}

	/**
	 * True when the key is present in the object stored by deserialize, so it only holds after
	 * that assignment.
	 */
	private boolean isJsonElementNotNull (String attribute)
	{
		if (((JsonObject)jsonElement).get (attribute) != null)
		{
			return true;
		}
		return false;
	}

}
