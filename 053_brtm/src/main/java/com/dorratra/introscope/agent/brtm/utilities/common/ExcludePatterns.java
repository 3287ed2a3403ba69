/*
 * Keeps one lazily created, process-wide list of exclude pattern strings. getInstance locks on the
 * class and setExcludePatterns on the instance. getExcludePatterns returns the live list, not a
 * copy.
 */
package com.dorratra.introscope.agent.brtm.utilities.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ExcludePatterns implements Serializable {
	private static final long serialVersionUID = -1;
	
	private static ExcludePatterns instance = null;
	
	private List excludePatternList = new ArrayList();
	
	synchronized public static ExcludePatterns getInstance() {
		if(instance == null) {
			instance = new ExcludePatterns();
		}
		return instance;
	}
	
	
	private ExcludePatterns() {};
		
	public List getExcludePatterns() {
		return excludePatternList;
	}



	/**
	 * 
	 * @param ePaterns - patterns to add; ones already present are skipped
	 */
	synchronized public void setExcludePatterns(String[] ePaterns) {
		// A null array adds nothing. Entries are compared with equals, so repeats within one call
		// are also added only once.
		if(ePaterns != null) {
			for(String pstr : ePaterns) {
				if(!excludePatternList.contains(pstr)) {
					excludePatternList.add(pstr);
				}
			}
		}
	}
}
