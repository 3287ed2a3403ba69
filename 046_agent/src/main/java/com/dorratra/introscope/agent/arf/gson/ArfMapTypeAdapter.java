package com.dorratra.introscope.agent.arf.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.dorratra.introscope.agent.arf.ArfMap;

import java.io.IOException;
import java.util.Iterator;

/**
 * 
 * Custom type adapter for ArfMap.
 *
 */
public class ArfMapTypeAdapter extends TypeAdapter<ArfMap>
{

	/**
	 * Serializes an ArfMap object and converts in to json object.
	 * @param out jsonObject
	 * @param arfMap ArfMap object.
	 */
	@Override	
	public void write (JsonWriter out, ArfMap arfMap) throws IOException 
	{
		String key;
		Object value;	

		out.beginObject ();

		// The n-th key is paired with the n-th value, so both iterators must yield entries in the
		// same order; the loop stops when either runs out.
		Iterator<?> it_keys = arfMap.iterator_keys ();
		Iterator<?> it_values = arfMap.iterator_values ();

		while (it_keys.hasNext () && it_values.hasNext ())
		{
			// Keys must be Strings or this cast throws ClassCastException.
			key = (String) it_keys.next ();
			value = it_values.next ();

			// Values of any type other than Integer, Long, String or Double match no branch and
			// are not written.
			if (value instanceof Integer)
			{
				out.name (key).value (((Integer)value).intValue ());
				continue;
			}
			if (value instanceof Long)
			{
				out.name (key).value (((Long)value).longValue ());
				continue;
			}
			if (value instanceof String)
			{
				out.name (key).value ((String)value);
				continue;
			}
			if (value instanceof Double)
			{
				/*
				 * Double values are written as int or long depending on their range.
				 */
				double double_value = ((Double)value).doubleValue ();
				// E.g. 7.0 is written as 7 and 6000000000.0 as 6000000000.
				if (double_value <= Integer.MAX_VALUE && double_value >= Integer.MIN_VALUE)
				{
					out.name (key).value ((int)double_value);
				}
				else if (double_value <= Long.MAX_VALUE && double_value >= Long.MIN_VALUE)
				{
					out.name (key).value ((long)double_value);							
				}
				continue;
			}
		}
		out.endObject ();
	}

	@Override
	public ArfMap read (JsonReader in) throws IOException
	{
		//Since it is already handling in Deserializer.
		return null;
	}
}
