/*
 * Converts an ArfAppExceptionGSON to and from a flat JSON object with the keys class, msg, fn,
 * file and line, streaming through Gson's reader and writer rather than a parsed tree.
 */
package com.dorratra.introscope.agent.arf.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * 
 * Custom type adapter for ArfAppExceptionGSON.
 *
 */
public class ArfAppExceptionTypeAdapter extends TypeAdapter<ArfAppExceptionGSON>
{

	@Override
	public ArfAppExceptionGSON read (JsonReader in) throws IOException 
	{
		ArfAppExceptionGSON aaeg = new ArfAppExceptionGSON ();
		in.beginObject ();
		
		while (in.hasNext ())
		{
			String name = in.nextName ();
			// Each matched key consumes its value and continues, so only unrecognised keys reach
			// skipValue below; line is read as an int.
			if ("class".equals (name))
			{
				aaeg.setClass (in.nextString ());
				continue;
			}
			if ("msg".equals (name))
			{
				aaeg.setMsg (in.nextString ());
				continue;
			}
			if ("fn".equals (name))
			{
				aaeg.setFn (in.nextString ());
				continue;
			}
			if ("file".equals (name))
			{
				aaeg.setFile (in.nextString ());
				continue;
			}
			if ("line".equals (name))
			{
				aaeg.setLine (in.nextInt ());
				continue;
			}
			// unknown attribute, ignore its value
			in.skipValue ();
		}
		in.endObject ();
		
		return aaeg;
	}

	@Override
	public void write (JsonWriter out, ArfAppExceptionGSON aaeg) throws IOException 
	{
		out.beginObject ();

		out.name ("class").value (aaeg.getClassName ());
		out.name ("msg").value (aaeg.getMsg ());
		out.name ("fn").value (aaeg.getFn ());
		out.name ("file").value (aaeg.getFile ());
		// Zero is treated as no line number, so a line of 0 is left out of the output.
		if (aaeg.getLine () != 0)
		{
			out.name ("line").value (aaeg.getLine ());
		}
		out.endObject ();
	}
}
