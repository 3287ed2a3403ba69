/*
 * Converts ArfMessageGSON objects to and from a flat JSON object whose short keys, such as "op",
 * "ts" or "mn", map one to one onto the object's setters and getters. Reading builds a fresh
 * message and fills only the fields whose keys appear, reading each value as the type its setter
 * takes. Writing emits the fields in a fixed order and leaves out numeric fields that are zero, as
 * well as the exception, parameters and metric value when they are null. The exception and
 * parameter values go to their own type adapters, which nest their output inside this object.
 */
package com.dorratra.introscope.agent.arf.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * ArfMessageTypeAdapter translates an ArfMessage object to and from a JSON string.
 */
public class ArfMessageTypeAdapter extends TypeAdapter<ArfMessageGSON>
{
    @Override public ArfMessageGSON read(JsonReader in) throws IOException
    {       
    	// A new instance per call; fields whose keys are absent keep whatever the object starts
    	// with.
    	ArfMessageGSON amg = new ArfMessageGSON();
    	in.beginObject();
        while (in.hasNext()) 
        {
            // The name picks both the setter and the read call, so "fnid":7 is read with nextInt
            // and "ts":7 with nextLong.
            String name = in.nextName();
    		if("op".equals(name)) amg.setOp(in.nextString());
    		else if("cmd".equals(name)) amg.setCmd(in.nextString());
    		else if("fn".equals(name)) amg.setFn(in.nextString());
    		else if("fnid".equals(name)) amg.setFnid(in.nextInt());
    		else if("ts".equals(name)) amg.setTs(in.nextLong());
    		else if("pid".equals(name)) amg.setPid(in.nextString());
    		else if("tid".equals(name)) amg.setTid(in.nextString());
    		else if("instid".equals(name)) amg.setInstId(in.nextString());
    		else if("instid".equals(name)) amg.setInstId(in.nextString());
    		else if("seq".equals(name)) amg.setSeq(in.nextLong());
    		else if("cseq".equals(name)) amg.setCseq(in.nextLong());
    		else if("exc".equals(name)) amg.setException(in.nextString());
    		else if("msg".equals(name)) amg.setMsg(in.nextString());
    		else if("probe".equals(name)) amg.setProbe(in.nextString());
    		else if("ver".equals(name)) amg.setVersion(in.nextString());
    		else if("pgm".equals(name)) amg.setProgram(in.nextString());
    	
    		else if("prms".equals(name)) amg.setParams(in.nextString());
    	
    		else if("mn".equals(name)) amg.setMin(in.nextLong());
    		else if("mx".equals(name)) amg.setMax(in.nextLong());
    		else if("av".equals(name)) amg.setAverage(in.nextLong());
    		else if("val".equals(name)) amg.setMetricValue(in.nextString());
    		else if("ct".equals(name)) amg.setCount(in.nextLong());
    		
    		else if("mid".equals(name)) amg.setMetricId(in.nextString());
    		else if("mtype".equals(name)) amg.setMetricType(in.nextInt());
    		else if("mod".equals(name)) amg.setMod(in.nextString());
        }
        // Consumes the closing brace that matches beginObject above, leaving the reader just after
        // this object.
        in.endObject();
        return amg;
    }
  //Note: JSON message will not contain "metric": {} object, it will contain metric values typed in such as "mn" or "mx" for the number of min
    @Override public void write(JsonWriter out, ArfMessageGSON amg) throws IOException 
    {
    	out.beginObject();
    	out.name("op").value(amg.getOp());			
    	out.name("cmd").value(amg.getCmd());      
    	out.name("fn").value(amg.getFn());			

    	// A zero value is not written, so a message with fnid 0 produces no "fnid" key at all.
    	if (amg.getFnid() != 0)						
    		out.name("fnid").value(amg.getFnid());	
    	if (amg.getTs() != 0)						
    		out.name("ts").value(amg.getTs());		

    	out.name("pid").value(amg.getPid());		
    	out.name("tid").value(amg.getTid());		
    	out.name("instid").value(amg.getInstId());	

    	if (amg.getSeq() != 0)						
    		out.name("seq").value(amg.getSeq());
    	
    	if (amg.getCseq() != 0)
    		out.name("cseq").value(amg.getCseq());
    	
    	if (amg.getException() != null)
        {
    		// The name must be written before the nested adapter writes its value, or the writer
    		// has no key for it.
    		out.name("exc");
            new ArfAppExceptionTypeAdapter().write(out, amg.getException());
        }
    	
    	out.name("msg").value(amg.getMsg());		
    	out.name("probe").value(amg.getProbe());		
    	out.name("ver").value(amg.getVersion());		
        out.name("pgm").value(amg.getProgram());	
        out.name("mod").value(amg.getMod());
    	if (amg.getParams() != null)
    	{
    		out.name("prms");
    		new ArfMapTypeAdapter().write(out, amg.getParams());
    	}
    	
    	out.name("mid").value(amg.getMetricId());
    	if (amg.getMetricType() != 0)
    		out.name("mtype").value(amg.getMetricType());

    	if (amg.getCount() != 0)
    		out.name("ct").value(amg.getCount());
    	
    	// Written only when non-null, unlike the string fields above, which are written every
    	// time.
    	if (amg.getMetricValue() != null)
    		out.name("val").value(amg.getMetricValue());
    	
    	if (amg.getMin() != 0)
    		out.name("mn").value(amg.getMin());
    	
    	if (amg.getMax() != 0)
    		out.name("mx").value(amg.getMax());
    	
    	if (amg.getAverage() != 0)
    		out.name("av").value(amg.getAverage());
    	
    	// Closes the object opened at the start of write.
    	out.endObject();
    }
}
