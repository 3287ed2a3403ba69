package com.dorratra.introscope.console.thornhill.ui.agent;

import com.dorratra.introscope.spec.metric.AgentName;

import javax.swing.table.TableModel;

public interface IAgentTableModel extends TableModel {
    
    /**
	 * clean up any listeners, and release any data
	 */
	public void teardown();
	
	/**
	 * rowIndex is a model row, which can differ from the sorted view order.
	 */
	public AgentName getAgentName( int rowIndex );

}
