/*
 * Splits one polled attribute value from a Spring Boot endpoint MBean across child views held in a
 * map, passing each matching piece to that child's doUpdate. An ArrayList value is treated as
 * per-thread strings with embedded JSON, parsed with Gson and matched by thread name plus member
 * name. A LinkedHashMap value is matched key by key. Thread filters come from static lists on
 * IntroscopeProtocolAdaptor. This view keeps no accumulator of its own, and destroying it destroys
 * every child.
 */
package com.dorratra.introscope.agent.jmx;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.AccumulatorAlreadyExistsException;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;
import com.dorratra.util.feedback.Module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class SpringBootEndpointDataView extends AJMXDataView {

	private static final Module sModule = new Module("JMXService");
	Map<String,AJMXDataView> viewsMap;
	private String objectName;
	protected SpringBootEndpointDataView(IAgent agent, ObjectName on, MBeanServer server,
			String attributeName, Map<String,AJMXDataView> viewsMap) {
		// No full metric name is passed; getFullMetricName returns the canonical ObjectName
		// instead.
		super(agent, on, server, attributeName, null);
		this.viewsMap =viewsMap;
		// Canonical form sorts the key properties, so the same MBean gives the same name whatever
		// order its properties were written in.
		objectName =  on.getCanonicalName();
		
	}

	@Override
	public String getFullMetricName() {
		return objectName;
	}

	@Override
	protected void doDestroy() {
		// A null or empty map means there are no children to destroy.
		if(viewsMap!=null && viewsMap.size()>0) {
			Iterator it = viewsMap.values().iterator();
			while(it.hasNext()) {
				((AJMXDataView)it.next()).doDestroy();
			}
		}
	}

	@Override
	protected IDataAccumulator getAccumulator(boolean forceCreate)
			throws BadlyFormedNameException, ConflictingTypesException,
			AccumulatorAlreadyExistsException {
		// Values are recorded only by the child views, so this view exposes no accumulator.
		return null;
	}

	@Override
	protected void doUpdate(Object currentValue) throws BadlyFormedNameException,
		ConflictingTypesException, AccumulatorAlreadyExistsException 
	{
		// Counters are local to this poll and are reported once, after every item has been
		// handled.
		long failedPollCount = 0;
		long successfulPollCount = 0;
		
		if (currentValue != null)
		{	

			Object objectValue = null;
			JsonParser parser=new JsonParser();
			JsonElement ele = null;
			Map views = getViewsMap();
			
			// Same name is repeated for every thread and we get list of objects [name,{stats,times,}],[....]
			if(currentValue instanceof ArrayList) {
				ArrayList attValueList = (ArrayList)currentValue; 
			
				for(int i=0;i<attValueList.size();i++) {
					String inputString = attValueList.get(i).toString();
					//We get String so that embedded JSON becomes a String and filter down to get ThreadName
					//Format - [threadName=...,stats={...}, times={...}]
					String threadName = inputString.substring(1,inputString.indexOf(","));
					// Removing the thread text and its comma leaves the rest of the item to be
					// parsed as JSON.
					String json = inputString.replace(threadName+",", "");
					json = json.replace("#", "_");
					//Get only required threads
					if(IntroscopeProtocolAdaptor.fJmxSpringbootThreadsList != null && IntroscopeProtocolAdaptor.fJmxSpringbootThreadsList.contains(threadName.split("=")[1])) {
						
						// Each configured character becomes '_' in the thread name, which is then
						// the key prefix, so the keys in viewsMap must carry the same
						// substitution.
						for (String s:IntroscopeProtocolAdaptor.fJmxSpringbootThreadsFilterCharList){
							threadName = threadName.replace(s,"_");
						}
						try {
							// A parse failure is logged and skips only this item; the loop
							// continues with the next one.
							ele = parser.parse(json.trim());
							if(ele.isJsonObject()) {
								JsonObject obj = ele.getAsJsonObject();
								Set<Map.Entry<String, JsonElement>> entries = obj.entrySet();//will return members of your object
								for (Map.Entry<String, JsonElement> entry: entries) {
									// The lookup key is the thread prefix joined directly to the
									// JSON member name; members with no matching child view are
									// ignored without counting.
									if(views.containsKey(threadName+entry.getKey())) {
										objectValue = entry.getValue();
										if (objectValue != null)
										{
											((AJMXDataView)views.get(threadName+entry.getKey())).doUpdate(objectValue);
											successfulPollCount++;
										}
										else
										{
											debugTrace (sModule,  "Can't find matching object Value for Attribute key - " + getAttKey());
											failedPollCount++;
										}
									}
								}
							}	
						}
						 catch(JsonParseException e ) {
							 debugTrace (sModule,  "Parse exception while polling data  - Threadname - "+threadName +" Json - "+json);
						}
					}
			
				}
					
			}
			else if(currentValue instanceof LinkedHashMap) {
				// Map keys are matched directly against the view keys, with no thread prefix.
				LinkedHashMap map = (LinkedHashMap)currentValue;
				Iterator keySetIterator = map.keySet().iterator();
				while(keySetIterator.hasNext()){
					Object o = keySetIterator.next();
					
					if(views.containsKey(o)) {
						objectValue = map.get(o);
						if (objectValue != null) {
							((AJMXDataView)views.get(o)).doUpdate(objectValue);
							successfulPollCount++;
						}
						else{
							debugTrace (sModule,  "Can't find matching object Value for Attribute key - " + getAttKey());
						failedPollCount++;
						}
					}
					
				}
				
			}
						
			// Both counts are added to the poll statistics once per poll.
			addSuccessfulPollCount(successfulPollCount-1);
			addCurrentFailedPollCount(failedPollCount);
				
		}
				
	}
		
		public Map<String,AJMXDataView> getViewsMap() {
			return viewsMap;
		}

		/**
		 * Replaces the reference, so later changes to the caller's map are seen by doUpdate.
		 */
		public void setViewsMap(HashMap<String,AJMXDataView> viewsMap) {
			this.viewsMap = viewsMap;
		}

		/**
		 * viewsMap must be non-null here, or a NullPointerException is thrown.
		 */
		public int getViewSize() {
			return viewsMap.size();
		}

}
