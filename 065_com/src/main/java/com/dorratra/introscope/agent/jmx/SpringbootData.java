/*
 * Holds a static lookup table that maps Spring Boot metric keys to a display suffix and a type tag
 * ("long", "int" or "String"). Each suffix starts with ':' to name an attribute on the current
 * node, or with '|' to add a child node before the attribute; "heap.used", for example, maps to
 * "|Heap:Used (bytes)". The table is filled once in the static initializer.
 * getSpringbootDataObject looks an entry up by its exact key.
 */
package com.dorratra.introscope.agent.jmx;

import java.util.HashMap;

public class SpringbootData {
	
	static HashMap<String,String> metricsEndPointTypeMap = new HashMap<>();

	private String jmxMetricName;
	private String prettyName;
	private String dataType;
	 
	 /**
	  * Filled during class initialization, which the JVM completes before any other code can use
	  * the class.
	  */
	 static HashMap<String,SpringbootData> springbootMetricMap = new HashMap<>();
	  static {
		 // Entries whose suffix starts with ':' add only an attribute name.
		 springbootMetricMap.put("mem", new SpringbootData("mem",":Memory (bytes)","long"));
		 springbootMetricMap.put("mem.free",new SpringbootData("mem.free",":Free Memory (bytes)", "long"));
		 springbootMetricMap.put("processors",new SpringbootData("processors",":Number of Processors", "int"));
		 springbootMetricMap.put("instance.uptime",new SpringbootData("instance.uptime",":Instance Uptime (ms)","long"));
		 springbootMetricMap.put("uptime",new SpringbootData("uptime",":Uptime (ms)","long"));
		 springbootMetricMap.put("systemload.average",new SpringbootData("systemload.average",":System Load Average","long"));
		 // Entries whose suffix starts with '|' add a node such as "Heap" and then an attribute
		 // after ':', the same separators that createCustomName uses when it builds names.
		 springbootMetricMap.put("heap.committed",new SpringbootData("heap.committed","|Heap:Committed (bytes)","long"));
		 springbootMetricMap.put("heap.init",new SpringbootData("heap.init","|Heap:Initial (bytes)","long"));
		 springbootMetricMap.put("heap.used",new SpringbootData("heap.used","|Heap:Used (bytes)","long"));
		 springbootMetricMap.put("heap",new SpringbootData("heap","|Heap:Heap (bytes)","long"));
		 springbootMetricMap.put("nonheap.committed",new SpringbootData("nonheap.committed","|Non Heap:Committed (bytes)","long"));
		 springbootMetricMap.put("nonheap.init",new SpringbootData("nonheap.init","|Non Heap:Initial (bytes)","long"));
		 springbootMetricMap.put("nonheap.used",new SpringbootData("nonheap.used","|Non Heap:Used (bytes)","long"));
		 springbootMetricMap.put("nonheap",new SpringbootData("nonheap","|Non Heap:Non Heap (bytes)","long"));
		 springbootMetricMap.put("threads.peak",new SpringbootData("threads.peak","|Threads:Peak","int"));
		 springbootMetricMap.put("threads.daemon",new SpringbootData("threads.daemon","|Threads:Daemon","int"));
		 springbootMetricMap.put("threads.totalStarted",new SpringbootData("threads.totalStarted","|Threads:Total Started","int"));
		 springbootMetricMap.put("threads",new SpringbootData("threads","|Threads:Count","int"));
		 springbootMetricMap.put("classes",new SpringbootData("classes","|Classes:Count","int"));
		 springbootMetricMap.put("classes.loaded",new SpringbootData("","|Classes:Loaded","int"));
		 springbootMetricMap.put("classes.unloaded",new SpringbootData("","|Classes:Unloaded","int"));
		 // Only the PS Scavenge and PS MarkSweep collector keys are listed, so keys for any other
		 // collector find no entry.
		 springbootMetricMap.put("gc.ps_scavenge.count",new SpringbootData("gc.ps_scavenge.count","|GC:PS Scavenge Count","int"));
		 springbootMetricMap.put("gc.ps_scavenge.time",new SpringbootData("gc.ps_scavenge.time","|GC:PS Scavenge Time (ms)","int"));
		 springbootMetricMap.put("gc.ps_marksweep.count",new SpringbootData("gc.ps_marksweep.count","|GC:PS Marksweep Count","int"));
		 springbootMetricMap.put("gc.ps_marksweep.time",new SpringbootData("gc.ps_marksweep.time","|GC:PS Marksweep Time (ms)","int"));
		 springbootMetricMap.put("status",new SpringbootData("status",":Status","String"));	
		 springbootMetricMap.put("total",new SpringbootData("total",":Total","long"));	
		 springbootMetricMap.put("free",new SpringbootData("free",":Free","long"));	
		 springbootMetricMap.put("threshold",new SpringbootData("threshold",":Threshold","long"));	
		 // These keys cover per-thread fields; several of them, such as thread state and stack
		 // trace, are tagged "String".
		 springbootMetricMap.put("threadName",new SpringbootData("threadName",":ThreadName","String"));	
		 springbootMetricMap.put("threadId",new SpringbootData("threadId",":Thread Id","String"));	
		 springbootMetricMap.put("blockedTime",new SpringbootData("blockedTime",":Blocked Time (ms)","int"));	
		 springbootMetricMap.put("blockedCount",new SpringbootData("blockedCount",":Blocked Count","int"));	
		 springbootMetricMap.put("waitedTime",new SpringbootData("waitedTime",":Waited Time (ms)","int"));	
		 springbootMetricMap.put("waitedCount",new SpringbootData("waitedCount",":Waited Count","int"));	
		 springbootMetricMap.put("lockOwnerId",new SpringbootData("lockOwnerId",":Lock OwnerId","int"));	
		 springbootMetricMap.put("lockName",new SpringbootData("lockName",":Lock Name","String"));	
		 springbootMetricMap.put("lockOwnerName",new SpringbootData("lockOwnerName",":Lock OwnerName","String"));	
		 springbootMetricMap.put("inNative",new SpringbootData("inNative",":In Native","String"));	
		 springbootMetricMap.put("suspended",new SpringbootData("suspended",":Suspended","String"));	
		 springbootMetricMap.put("threadState",new SpringbootData("threadState",":Thread State","String"));	
		 springbootMetricMap.put("stackTrace",new SpringbootData("stackTrace",":StackTrace","String"));	
	 }
	 
	 /**
	  * Package-private, so only code in this package can add entries.
	  */
	 SpringbootData(String jmxMetricName, String prettyName, String dataType) {
		 this.jmxMetricName = jmxMetricName;
		 this.prettyName = prettyName;
		 this.dataType = dataType;
	 }
	 
	 /**
	  * The match is exact and case-sensitive; an unknown or null key returns null, so callers must
	  * handle a missing entry.
	  */
	 public static SpringbootData getSpringbootDataObject(String jmxMetricName) {
		 return springbootMetricMap.get(jmxMetricName);
	 }
	 
	 /**
	  * This value can differ from the key the entry was stored under.
	  */
	 public String getJmxMetricName() {
		return jmxMetricName;
	}
	public String getPrettyName() {
		return prettyName;
	}
	public String getDataType() {
		return dataType;
	}

	
	 
}
