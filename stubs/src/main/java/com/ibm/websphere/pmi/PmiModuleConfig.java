/*
 * Stand-in for WebSphere's Performance Monitoring Infrastructure (PMI): the configuration of one module
 * (com.ibm.websphere.pmi.PmiModuleConfig), the statistics it holds by id.
 */
package com.ibm.websphere.pmi;

import java.util.HashMap;
import java.util.Map;

public class PmiModuleConfig {

	private final String fShortName;
	private final Map fDataInfos = new HashMap();

	public PmiModuleConfig(String shortName, PmiDataInfo[] dataInfos) {
		fShortName = shortName;
		for (int i = 0; i < dataInfos.length; i++) {
			fDataInfos.put(Integer.valueOf(dataInfos[i].getId()), dataInfos[i]);
		}
	}

	public String getShortName() {
		return fShortName;
	}

	/** The statistic of this id, null where the module has none. */
	public PmiDataInfo getDataInfo(int id) {
		return (PmiDataInfo) fDataInfos.get(Integer.valueOf(id));
	}
}
