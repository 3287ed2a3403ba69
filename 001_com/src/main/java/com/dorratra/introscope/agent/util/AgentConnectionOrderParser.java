package com.dorratra.introscope.agent.util;

import com.dorratra.util.WilyStringBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AgentConnectionOrderParser {
	private static final String listSeparator = ",";
	
	/**
	 * Takes the integer after the last '.' of each URL and keeps values of 1 or more, each only
	 * once. The result is sorted and comma-joined. For example, ["a.3","b.1","c.3","d"] gives
	 * "1,3". An empty list or no numbers gives null, and a null element throws.
	 */
	public static String buildConnectionOrder(List urls) throws Exception{
		
		int size = urls.size();
		if (size > 0){
			try{
				List connectionOrder = new ArrayList(size);
				for (int i=0; i < size; i++) {
					try{
						String url = (String)urls.get(i);
						
						// Find last index of delimiter ie. "."
						int index = url.lastIndexOf(".");
														      
						// Requires at least one character after the dot. Text that is not a
						// number, such as "a.b", is skipped by the NumberFormatException handler.
						if ( index != -1 && index < (url.length()-1)) {
						    String number = url.substring(index+1).trim();
						    Integer order = new Integer (number);
						    //positive number that has not yet been used.
							if (order.intValue() >= 1 && !connectionOrder.contains(order)){
								connectionOrder.add(order);
							}
					   }
					}
					catch (NumberFormatException nfe){
						// not a number means the url is not ended with an integer.
					}
					catch (IndexOutOfBoundsException iob){
						// ignore
					}					
				}
				
				//assumes that all urls are well defined with either null or an integer at the end
				if (size > 1){							
					// The Integer values are sorted numerically, so 10 comes after 2.
					Collections.sort(connectionOrder);
				}
				
				// join elements of connectionOrder into one comma-separated string
				return buildConnectionOrderString(connectionOrder);
			}
			catch (IndexOutOfBoundsException iob){
				throw iob;
			}
			catch (Exception ex){
				throw ex;
			}
		}
		
		return null;
	}
	
	private static String buildConnectionOrderString(List connectionOrder) {
		WilyStringBuilder builder = new WilyStringBuilder();
		for (int i = 0; i < connectionOrder.size(); i++){
			String order = ((Integer)connectionOrder.get(i)).toString();
			if ( order != null && order.length() != 0){
				builder.append(order);
				if (i < (connectionOrder.size() - 1) ){
					builder.append(listSeparator);
				}
			}
		}
		if (builder.length() > 0)
			return builder.toString();
	    else
			return null;
	}

}
