/*
 * Turns a JSON object into an ArfMap by letting a plain Gson instance build generic nested maps
 * and then copying each entry into ArfMap by its Java type, recursing for nested objects. Any
 * exception during this is printed and the method returns null.
 */
package com.dorratra.introscope.agent.arf.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.dorratra.introscope.agent.arf.ArfMap;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 * Custom deserializer for ArfMap.
 *
 */
public class ArfMapDeserializer implements JsonDeserializer <ArfMap>
{
		/**
		 * Deserializes a json object in to ArfMap object.
		 * @param json
		 * @param type
		 * @param context
		 * @return ArfMap
		 */
		@Override
		public ArfMap deserialize (JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
		{
			ArfMap arfMap = null;
			try 
			{				

				Type type = new TypeToken<Object>(){}.getType();
				Gson gson = new GsonBuilder().create();
				// With the Object type, Gson yields nested maps for JSON objects and Double for
				// every number, which is why the Double branch below does the integer narrowing.
				Map<String, Object> testMap = gson.fromJson(json, type);

				arfMap = parseMapData(testMap);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}

			return arfMap;
		}
		
		private ArfMap parseMapData (Map<String,Object> testMap) throws Exception
		{
			ArfMap arfMap = null;
			arfMap = new ArfMap ();
			String key;
			Object value;
			
			Iterator<String> it = testMap.keySet ().iterator ();
			while (it.hasNext ())
			{
				key = it.next ().toString ();
				value = testMap.get (key);
				
				if (value instanceof String)
				{
					arfMap.putString (key, (String)value);
					continue;
				}
				if (value instanceof Integer)
				{
					arfMap.putInteger (key, ((Integer)value).intValue ());
					continue;
				}
				if (value instanceof Long)
				{
					arfMap.putLong (key, ((Long)value).longValue ());
					continue;
				}
				if (value instanceof Double)
				{
					/*
					 * For JSON number values Gson parses it as double, so it is stored
					 * as int or long depending on its range.
					 */
					double double_value = ((Double)value).doubleValue ();
					// Example: 42.0 fits int and is stored as 42; 3000000000.0 exceeds 2147483647
					// and is stored as a long; a fraction such as 2.7 is cut to 2 by the cast;
					// values beyond the long range match neither branch and are not stored.
					if (double_value <= Integer.MAX_VALUE && double_value >= Integer.MIN_VALUE)
					{
						arfMap.putInteger (key, (int)double_value);
					}
					else if (double_value <= Long.MAX_VALUE && double_value >= Long.MIN_VALUE)
					{
						arfMap.putLong (key, (long)double_value);							
					}
					continue;
				}
				if (value instanceof Boolean)
				{
					arfMap.putBoolean (key, ((Boolean)value).booleanValue ());
					continue;
				}
				// Nested objects become nested ArfMap values; arrays and JSON nulls match no
				// branch and are not copied.
				if (value instanceof Map)
				{
					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String,Object>) value;
					ArfMap parseMap = parseMapData (map);
					arfMap.putObject (key, parseMap);
				}					
			}
			
			return arfMap;
		}
	}
