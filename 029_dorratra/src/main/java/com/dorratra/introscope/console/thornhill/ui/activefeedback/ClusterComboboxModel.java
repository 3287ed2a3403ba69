/*
 * Combo box model listing a cluster's collectors, with the base manager first, kept current by
 * cluster change notifications; status changes leave it as it is.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.apm.monitor.ClusterConfig;
import com.dorratra.apm.monitor.CollectorInfo;
import com.dorratra.apm.monitor.EMMode;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.APMStatusModel;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IClusterModelChangeListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

public class ClusterComboboxModel extends DefaultComboBoxModel implements IClusterModelChangeListener
{
	public ClusterComboboxModel(CollectorInfo[] colItems) {
		super(colItems);
	}

	public ClusterComboboxModel(APMStatusModel statusModel) {
		super(getClusterConfigItems(statusModel.getClusterConfig()));
	}

	public void noticeCollectorsAdded(Collection<CollectorInfo> colModel) {
		for (CollectorInfo model : colModel) {
			addElement(model);
		}
	}
	

	public void noticeCollectorsRemoved(Collection<CollectorInfo> colModel) {
		CollectorInfo selectedColModel = (CollectorInfo) getSelectedItem();
		for (CollectorInfo model : colModel) {
			removeElement(model);
		}
		// If the selected collector was removed, selection moves to the first remaining entry;
		// DefaultComboBoxModel returns null for an out-of-range index, so an emptied model ends
		// with no selection.
		if (getIndexOf(selectedColModel) == -1) {
			setSelectedItem(getElementAt(0));
		}
	}
	
	public void noticeCollectorsStatusChanged(Collection<CollectorInfo> colModel) {

	}

	private static CollectorInfo[] getClusterConfigItems(ClusterConfig model) {
		CollectorInfo[] listColItems = null;
		if(model != null)
		{
			
			Collection<CollectorInfo> colList = model.getConnectedCollectors();
			// The base entry is built from the config's host and its port string parsed as an int,
			// which throws NumberFormatException for a non-numeric port.
			CollectorInfo baseEM = new CollectorInfo(model.getHost(), Integer.parseInt(model.getPort()));
			baseEM.setEmMode(EMMode.getInstance(model.getEMMode()));
			baseEM.setSystemHealth(model.getSystemHealthStatus());
			List<CollectorInfo> list = new ArrayList<CollectorInfo>(colList);
			// Example: connected collectors A and B give the items base, A, B; a null config gives
			// an empty array.
			list.add(0, baseEM);
			listColItems = list.toArray(new CollectorInfo[0]);
		}
		else
		{
			listColItems = new CollectorInfo[0];
		}
		return listColItems;
	}
	
	public void noticeInitialClusterConfiguration(ClusterConfig clusterConfig) {
		CollectorInfo[] cols = getClusterConfigItems(clusterConfig);
		// Items are added only while the model is empty, so a model already filled by the
		// status-model constructor is not duplicated.
		if (getSize() == 0) {
			for (int index = 0; index < cols.length; index++) {
				addElement(cols[index]);
			}
		}
	}
}
