/*
 * Saves an array of wrapper filters into user properties as flat "index:name:value" strings and
 * rebuilds them later. serialize turns each filter into seven attribute strings through
 * WrapperFilterSerializer and stores the whole list under one indexed property. deserialize reads
 * that list back, groups the strings by index into WrapperFilterDeSerializer objects, then builds
 * the filters in ascending index order. Composite AND/OR filters are stored as lists of component
 * identifiers and resolved against the filters already built, so each component needs a lower
 * index than its composite. Failures are reported through the module feedback rather than thrown
 * to the caller.
 */
package com.dorratra.introscope.soa.ttracefilters.workstation;

import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties;
import com.dorratra.introscope.soa.tracefilters.workstation.properties.Messages;
import com.dorratra.introscope.soa.ttracefilters.common.SoaTransactionTraceFilter;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.ui.IGenericServices;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WrapperFilterSerializerDeserializer {
	
	public static void serialize(IGenericServices genericSvcImpl, ThornhillUserProperties props, IWrapperFilter[] wrapperFilters)
	{
		try {
			// One flat array holds seven slots per filter; with two filters it has 14 entries, and
			// filter 1 fills slots 7 to 13.
			String[] deserializeProps = new String[wrapperFilters.length * WrapperFilterSerializer.NUM_FILTER_PROPS];
			for (int i=0; i<wrapperFilters.length; i++)
			{
				WrapperFilterSerializer serializer = new WrapperFilterSerializer(i,wrapperFilters[i]);
				String[] filterDeserializeProps = serializer.getSerializableProps();
				for (int j=0; j<filterDeserializeProps.length; j++)
				{
					// This offset arithmetic relies on getSerializableProps returning exactly
					// NUM_FILTER_PROPS strings.
					deserializeProps[(i*WrapperFilterSerializer.NUM_FILTER_PROPS)+j] = filterDeserializeProps[j];
				}
			}
			String[] ids = {"TTSessionDialog.SipFiltersList"};
			String[][] deserializableProps = {deserializeProps};
			// The whole list goes under a single property id, the same id deserialize reads back.
			props.setIndexedProperties(ids, deserializableProps);
			
		} 
		catch (ServerNotAvailableException e) {
			// Storage failures are reported to the module feedback and not rethrown, so the caller
			// cannot tell whether the save worked.
			genericSvcImpl.IGenericServices_getModuleFeedback().error(e);
		} catch (IOException e) {
			genericSvcImpl.IGenericServices_getModuleFeedback().error(e);
		}
		
		
	}
	
	public static IWrapperFilter[] deserialize(IGenericServices genericSvcImpl, ThornhillUserProperties props) {
		// Keyed by filter identifier, so composite filters can look up their components. A
		// repeated identifier replaces the stored filter but keeps its first insertion position.
		LinkedHashMap wrapperFiltersMap = new LinkedHashMap();
		try
		{
			String[] serializedAttributeStrs = 
				props.getIndexedProperties(new String[]{"TTSessionDialog.SipFiltersList"})[0];
			
			LinkedHashMap wrapperFilterDeSerializersIndexedMap = new LinkedHashMap();
			//deserialize the attribute values into wrapperFilterDeSerializersIndexedMap, keyed by filter index
			for (int i=0; i<serializedAttributeStrs.length; i++)
			{
				String[] deserailizableProp = derializableAttributeStr(serializedAttributeStrs[i]);
				// A non-numeric index throws here, and the outer catch handles it. Parsing
				// finishes before any filter is built, so one bad string yields an empty result.
				Integer filterIndex = new Integer(deserailizableProp[0]);
				String attributeName = deserailizableProp[1];
				String attributeValue = deserailizableProp[2];
				WrapperFilterDeSerializer wrapperFilterDeSerializer = 
					(WrapperFilterDeSerializer) wrapperFilterDeSerializersIndexedMap.get(filterIndex);
				if (wrapperFilterDeSerializer==null)
				{
					wrapperFilterDeSerializer = new WrapperFilterDeSerializer();
					wrapperFilterDeSerializersIndexedMap.put(filterIndex, wrapperFilterDeSerializer);
				}
				wrapperFilterDeSerializer.addAttribute(attributeName, attributeValue);
			}
			
			Integer[] filterIndexKeySet = (Integer[]) wrapperFilterDeSerializersIndexedMap.keySet().toArray(new Integer[0]);
			// Keys are kept in order of first appearance, so they are sorted numerically here;
			// index 10 then follows 2 rather than 1.
			Arrays.sort(filterIndexKeySet);
			for (int i=0; i<filterIndexKeySet.length; i++)
			{
				WrapperFilterDeSerializer wrapperFilterDeSerializer = (WrapperFilterDeSerializer) wrapperFilterDeSerializersIndexedMap.get(filterIndexKeySet[i]);
				IWrapperFilter filter;
				try {
					// A composite whose component has not been built yet throws here. Only that
					// filter is reported and skipped; later filters are still built.
					filter = wrapperFilterDeSerializer.getWrapperFilter(wrapperFiltersMap);
					wrapperFiltersMap.put(filter.getIdentifier(), filter);
				} catch (Exception e) {
					genericSvcImpl.IGenericServices_getModuleFeedback().error(e.getLocalizedMessage());
				}
			}
		}
		catch (Exception e)
		{
			// Catches parse and property-read failures; whatever was built before the failure is
			// still returned.
			genericSvcImpl.IGenericServices_getModuleFeedback().error(e);
		}
		
		
		// Array order follows the map's insertion order, which is ascending index order.
		Object[] wrapperFiltersArray = wrapperFiltersMap.values().toArray(new IWrapperFilter[0]);
		return (IWrapperFilter[]) wrapperFiltersArray;
	}
	
	
	// splits "index:name:value" into its three parts
	private static String[] derializableAttributeStr(String serializableAttributeStr) throws Exception
	{
		int firstColonIndex = serializableAttributeStr.indexOf(":");
		
		// The index part must be non-empty. For "3:Identifier:abc" the first colon is at position
		// 1, giving index "3".
		if (firstColonIndex <= 0)
		{
			throw new Exception(Messages.getString("WrapperFilterSerializerDeserializer.DeserializeFilterAtrributeError1_Log", serializableAttributeStr));
		}
		
		String filterIndex = serializableAttributeStr.substring(0,firstColonIndex);
		String tmp = serializableAttributeStr.substring(firstColonIndex+1);
		
		int secondColonIndex = tmp.indexOf(":");
		// The name part must also be non-empty. Only the first two colons split the string, so
		// "0:FieldValue:a:b" yields the value "a:b".
		if (secondColonIndex <= 0)
		{
			throw new Exception(Messages.getString("WrapperFilterSerializerDeserializer.DeserializeFilterAtrributeError2_Log", serializableAttributeStr));
		}
				
		String attributeKey = tmp.substring(0,secondColonIndex);
		String attributeValue = tmp.substring(secondColonIndex+1);
		
		return new String[]{filterIndex, attributeKey,attributeValue};
	}
	
	private static class WrapperFilterSerializer {
		
		/**
		 * Must match the number of entries getSerializableProps writes, since serialize sizes its
		 * flat array from it.
		 */
		private static int NUM_FILTER_PROPS = 7;
		
		private int filterIndex;
		private String filterType = "";
		private String filterIdentifier = "";
		private String filterFieldName = "";
		private String filterOperation = "";
		private String filterFieldValue = "";
		private String filterCaseSensitive = "";
		private String filterComponentFilters = "";
		
		
		public WrapperFilterSerializer(int filterIndex, IWrapperFilter wrapperFilter) {
			this.filterIndex = filterIndex;
			this.filterType = wrapperFilter.getFilterType();
			this.filterIdentifier = wrapperFilter.getIdentifier();
			// The simple-filter fields are filled only when this check passes; otherwise they keep
			// their empty-string defaults and are still written out.
			if (this.filterType == "SIMPLE")
			{
				SoaTransactionTraceFilter filter = (SoaTransactionTraceFilter) wrapperFilter.getFilter();
				this.filterFieldName = filter.getFieldName();
				this.filterOperation = filter.getOperationType()+"";
				this.filterFieldValue = filter.getValue();
				this.filterCaseSensitive = filter.getCaseSensitive()+"";
			}
			else if (this.filterType.equals("AND") ||
					this.filterType.equals("OR"))
			{
				IWrapperFilter[] componentFilters = wrapperFilter.getComponentWrapperFilters();
				// Only identifiers are saved for components, so the component filters must also be
				// in the serialized array for deserialize to resolve them.
				this.filterComponentFilters= this.getComponentFiltersSerializationStr(componentFilters);
			}
		}
		
		
		private String getComponentFiltersSerializationStr(IWrapperFilter[] componentFilters) {
			String serializationStr = "";
			for (int i=0; i<componentFilters.length; i++)
			{
				if (i > 0)
				{
					// Identifiers "a" and "b" become "a, b", which getWrapperFilter splits on ", "
					// and trims.
					serializationStr = serializationStr + ", ";
				}
				serializationStr = serializationStr + componentFilters[i].getIdentifier();
			}
			return serializationStr;
		}
		
		

		public String[] getSerializableProps()
		{
			String[] serializableAttributeStrs = new String[NUM_FILTER_PROPS];
			// Every attribute is written for every type, including empty ones, so each filter
			// always yields the same fixed count.
			serializableAttributeStrs[0] = this.getSerializableAttributeStr(this.filterIndex, "Type",filterType);
			serializableAttributeStrs[1] = this.getSerializableAttributeStr(this.filterIndex, "Identifier",filterIdentifier);
			serializableAttributeStrs[2] = this.getSerializableAttributeStr(this.filterIndex, "FieldName",filterFieldName);
			serializableAttributeStrs[3] = this.getSerializableAttributeStr(this.filterIndex, "Operation",filterOperation);
			serializableAttributeStrs[4] = this.getSerializableAttributeStr(this.filterIndex, "FieldValue",filterFieldValue);
			serializableAttributeStrs[5] = this.getSerializableAttributeStr(this.filterIndex, "CaseSensitive",filterCaseSensitive);
			serializableAttributeStrs[6] = this.getSerializableAttributeStr(this.filterIndex, "ComponentFilters",filterComponentFilters);
			
			return serializableAttributeStrs;
		}
		
		private String getSerializableAttributeStr(int filterIndex, String propName, String propValue)
		{
			// Produces the "index:name:value" form that derializableAttributeStr splits; the index
			// comes first so strings can be grouped per filter.
			return filterIndex+":"+propName+":"+propValue;
		}
		
		
	}
	
	private static class WrapperFilterDeSerializer {
		private String filterType = "";
		private String filterIdentifier = "";
		private String filterFieldName = "";
		private String filterOperation = "";
		private String filterFieldValue = "";
		private String filterCaseSensitive = "";
		private String filterComponentFilters = "";
				
		
		// currList holds the filters already built, keyed by identifier, so composite filters can refer to them
		public IWrapperFilter getWrapperFilter(Map currList) throws Exception
		{
			if (filterType.equals("SIMPLE"))
			{
				Map vals = new HashMap();
				vals.put("fieldname",filterFieldName);
				vals.put("operation",filterOperation);
				vals.put("value", filterFieldValue);
				vals.put("casesensitivity", filterCaseSensitive);
				SoaTransactionTraceFilter svcNameSearchTerm = new SoaTransactionTraceFilter(vals);
				return new SimpleFilterWrapper(svcNameSearchTerm);
			}
			else if (filterType.equals("AND") ||
					filterType.equals("OR"))
			{
				// Each piece is trimmed before lookup, so stray spaces around an identifier still
				// match.
				String[] componentFilterIds = filterComponentFilters.split(", ");
				IWrapperFilter[] componentFilters = new IWrapperFilter[componentFilterIds.length];
				for (int i=0; i<componentFilterIds.length; i++)
				{
					String componentFilterId = componentFilterIds[i].trim();
					// Lookups see only filters built earlier in ascending index order, so a
					// forward reference fails with the error below.
					componentFilters[i] = (IWrapperFilter)currList.get(componentFilterId);
					if (componentFilters[i]==null)
					{
						throw new Exception(Messages.getString("WrapperFilterSerializerDeserializer.FindComponentError_Log", componentFilterId,this.filterIdentifier));
					}
				}
				if (filterType.equals("AND"))
				{
					return new AndFilterWrapper(componentFilters); 
				}
				else
				{
					return new OrFilterWrapper(componentFilters); 
				}
			}
			else 
			{
				throw new Exception(Messages.getString("WrapperFilterSerializerDeserializer.UnrecognizedFilterTypeError_Log",filterType));
			}
			
		}


		public void addAttribute(String attributeKey, String attributeValue)
		{
			// Names are matched ignoring case. Unknown names are ignored, and a repeated name
			// overwrites the earlier value.
			if (attributeKey.equalsIgnoreCase("Type"))
			{
				this.filterType = attributeValue;
			}
			else if (attributeKey.equalsIgnoreCase("Identifier"))
			{
				this.filterIdentifier = attributeValue;
			}
			else if (attributeKey.equalsIgnoreCase("FieldName"))
			{
				this.filterFieldName = attributeValue;
			}
			else if (attributeKey.equalsIgnoreCase("Operation"))
			{
				this.filterOperation = attributeValue;
			}
			else if (attributeKey.equalsIgnoreCase("FieldValue"))
			{
				this.filterFieldValue = attributeValue;
			}
			else if (attributeKey.equalsIgnoreCase("CaseSensitive"))
			{
				this.filterCaseSensitive = attributeValue;
			}
			else if (attributeKey.equalsIgnoreCase("ComponentFilters"))
			{
				this.filterComponentFilters = attributeValue;
			}
		}

	}
	

}
