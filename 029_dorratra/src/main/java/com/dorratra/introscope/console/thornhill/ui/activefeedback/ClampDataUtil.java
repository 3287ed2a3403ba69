package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.apm.monitor.IMonitorEvent;
import com.dorratra.apm.monitor.IMonitorEventContext;
import com.dorratra.introscope.console.thornhill.manager.agent.AgentManager;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.ThornhillHyperlinkNavigatorItem;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.investigator.InvestigatorWindow;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.MetricPathNotFoundException;
import com.dorratra.introscope.ui.dataviewer.Messages;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.linking.IHyperlinkNavigatorItem;
import com.dorratra.ui.swing.WilyJDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * The ClampDataUtil helps in merging the current active clamp data and the newly
 * fetched clamp data, grouping the active clamps by collector (agent).
 */
public class ClampDataUtil {

	/* Map intended for the active clamp objects per collector */
	private Map<String, ClampData> fClampDataObjectsMap = null;
	
	/*List of ClampData objects.*/
	List<ClampData>	cDataList = new Vector<ClampData>();
	
	/*Stores the clamp data selected in UI.*/
	private ClampData	fSelectedData;
	
	public ClampDataUtil(){
		fClampDataObjectsMap = new HashMap<String, ClampData>();
	}

	/**
	 * @param	currentActiveClamps	List of ClampData objects of active feedback that should be displayed in UI.
	 * @param	activeClamps		Newly fetched monitor events of active feedback.
	 * @param	selectedClampData	ClampData object that is selected in the ExpansionSection.
	 * @return	Updated List of ClampData objects. 
	 * */
	public List<ClampData>	processClampData(List<ClampData> currentActiveClamps, Collection<? extends IMonitorEvent> activeClamps, ClampData selectedClampData){
		//Get all the current active clamp data in map.
		Map<String, List<ClampData>> presentClampsMap = getActiveClampsMap(currentActiveClamps);
		
		//Start comparing the activeClamps against presentClampsMap.
		Iterator<?> activeClampsIter = activeClamps.iterator();
		// Events are applied one by one to the same lists, so a later event for the same clamp
		// sees the result of earlier ones. Existing ClampData objects, including composite child
		// lists, are changed in place rather than copied.
		while(activeClampsIter.hasNext()){
			//Get the next monitor event.
			Object currentClamp = activeClampsIter.next();
			IMonitorEvent activeClamp = (IMonitorEvent)currentClamp;
			// The collector's toString() is the grouping key, and the same string is stored as the
			// component name below. getActiveClampsMap groups existing entries by
			// getComponentName(), so both must produce identical strings or a clamp would be
			// listed twice.
			String componentName = activeClamp.getCollectorInfo().toString();
			List<ClampData> colClampList = presentClampsMap.get(componentName);
			
			//Check whether the collector of the active clamp already has a list in presentClampsMap. If not add it.
			if(colClampList == null){
			 	//This means this is new active clamp for this collector.
				colClampList = new ArrayList<ClampData>();
				// Stored in the map right away so later events for this collector, and the final
				// list, use this list.
				presentClampsMap.put(componentName, colClampList);
			}
			
			//Create a ClampData for refernece for it
			ClampData indexData = new ClampData();
			indexData.setClampName(activeClamp.getName());
			indexData.setClampDescription(activeClamp.getDescription());
			indexData.setLocalizedHelpText(activeClamp.getLocalizedHelpText());
			String collectorName = componentName;
			indexData.setComponentName(collectorName);
			indexData.setCurrentValue(activeClamp.getValue());
			indexData.setThreshold(activeClamp.getThreshold());
			indexData.setSourceComponent(activeClamp.getSource());
			indexData.setActive(activeClamp.isActive());
			// The clamped time is wrapped in a Date as given by the event.
			indexData.setLatestClampedTime(new Date(activeClamp.getLatestClampedTime()));
			indexData.setClampContext(activeClamp.getClampContext());
			
			/*At this point we want to determine what kind of ClampData object has to be stored for each collector.
			 * Depending on the number of sources, a CompositeClampData may have to be replaced 
			 * with plain ClampData or vice versa. */
			//Get the respective ClampList.
			ClampData	removeData	= null;
			ClampData	addData		= null;
			
			/* Remove data holds the clamp data that has to be removed from the UI if found. Normally only one for this clamp name.
			 * For the same clamp name if different sources of the same clamp were found, then it will be combined into 
			 * CompositeClampData, and add data holds the existing entry the new data is merged with.*/

			//Following FOR loop checks whether the active clamp matches an entry in colClampList.
			for (ClampData compData : colClampList) {
				// Clamp names match case-insensitively, and only the first matching entry is used.
				if (compData.getClampName().equalsIgnoreCase(
						indexData.getClampName())) {
					// An inactive event for a displayed clamp removes it. An active event merges
					// into the existing entry.
					if (!indexData.isActive()) {
						removeData = compData;
					} else {
						addData = compData;
					}
					break;
				}
			}
			
			if(removeData != null){
				//This is called only when the clamp is inactivated and found in the currently active clamp list.
				//If it is composite clamp data then remove the respective source entry. 
				ClampData	removeEntry	= null;
				if(removeData instanceof CompositeClampData){
					List<ClampData>	childDataList = ((CompositeClampData)removeData).getClampDataList();
					// The index stays at the matching child's position because the loop breaks
					// before incrementing it.
					int index = 0;
					for (ClampData indexChildData : childDataList) {
						if (indexChildData.getSourceComponent()
								.equalsIgnoreCase(indexData.getSourceComponent())) {
							removeEntry = indexChildData;
							break;
						}
						index++;
					}
					if (removeEntry != null) {
						((CompositeClampData) removeData).getClampDataList()
								.remove(index);
					}
					//If the number of clampdata entries in composite clamp data is 0, completely remove the clamp from clamp data. 
					if (((CompositeClampData) removeData).getClampDataList()
							.size() == 0) {
						// When the last source of a composite goes inactive, the whole clamp is
						// dropped from the collector's list.
						colClampList.remove(removeData);
					} else if (((CompositeClampData) removeData)
							.getClampDataList().size() == 1) {
						//If the number of clampdata entries in composite clamp data is 1, then add the single data directly and remove composite data.
						colClampList.remove(removeData);
						// A composite left with one source is unwrapped back into that plain
						// entry, so a composite is only kept while it holds two or more sources.
						colClampList
								.add(((CompositeClampData) removeData)
										.getClampDataList().get(0));
					}
				}else{
					// A plain entry is removed whenever an inactive event with the same name
					// arrives, and its source is not compared.
					colClampList.remove(removeData);
				}
			}else if(addData != null){
				//We need to check whether currently the UI is holding a composite clamp data value. If so update it with the latest.
				if(addData instanceof CompositeClampData){
					((CompositeClampData)addData).addClampData(indexData);
				}else{
					/* If the UI is holding a single clamp data, replace it with a composite clamp utility data by wrapping over 
					 * current single value and newly added object. */
					CompositeClampData newCompositeData = new CompositeClampData();
					// The composite takes name, description, help text, component and threshold
					// from the entry already shown, and is always marked active.
					newCompositeData.setClampName(addData.getClampName());
					newCompositeData.setClampDescription(addData.getClampDescription());
					newCompositeData.setLocalizedHelpText(addData.getLocalizedHelpText());
					newCompositeData.setComponentName(addData.getComponentName());
					newCompositeData.setActive(true);
					newCompositeData.setThreshold(addData.getThreshold());
					// The composite shows this localized tooltip in place of a single current
					// value.
					newCompositeData.setCurrentValueTooltip(Messages.getString("ClampDataUtil.CurrentValueTooltip"));
					
					newCompositeData.addClampData(addData);
					newCompositeData.addClampData(indexData);
					// Removing and re-adding moves the clamp to the end of this collector's list.
					colClampList.remove(addData);
					colClampList.add(newCompositeData);
				}
			}else{
				//This is a new active clamp.
				if(removeData == null && addData == null) {
					// Inactive events for clamps that are not displayed are ignored.
					if(indexData.isActive()){
						//Inactive clamps that are not currently displayed are not added to the UI.
						colClampList.add(indexData);
					}
				}
			}
		}
		
		//At this point all the clamps created will have been merged into current active clamp list present at UI. We can return these.
		List<ClampData> finalClampData = getFinalClampData(presentClampsMap);
		//Check whether there was a user selected clamp still present.
		fSelectedData = null;
		boolean	isFound = false;
		if(selectedClampData!=null){
			// The loop continues after the selection is found so every composite gets sorted.
			// Sorting only happens when a selection was passed in.
			for (ClampData indexData : finalClampData) {
				if(!isFound){
					// The selection is matched by component and clamp name, both case-insensitive.
					// The first match wins.
					if(indexData.getComponentName().equalsIgnoreCase(selectedClampData.getComponentName()) && 
							indexData.getClampName().equalsIgnoreCase(selectedClampData.getClampName())){
						fSelectedData = indexData;
						isFound = true;
					}
				}
				if(indexData instanceof CompositeClampData){
					((CompositeClampData)indexData).sortClampDataEntries();					
				}
			}
		}
		return finalClampData;
	}

	
	/** Returns a single list from map of clamp data (used to create the UI).
	 */
	private List<ClampData>	getFinalClampData(Map<String, List<ClampData>> presentClampsMap){
		// HashMap gives no defined order, so collectors may appear in any order. Entries within
		// one collector keep their list order.
		Collection<List<ClampData>>	clampValueList = presentClampsMap.values();
		List<ClampData>	dataList = new ArrayList<ClampData>();
		for (List<ClampData> indexList : clampValueList) {
			dataList.addAll(indexList);
		}
		return dataList;
	}
	
	
	/**
	 * In order to merge the new monitor events and the current list, we first need to identify different collectors
	 * that clamps are coming from and whether the same collector's currently active ClampData object List has to
	 * be updated to contain a composite clamp. This function will separate the current active clamp data based on collector 
	 * name and return them in map for further processing.
	 *
	 * @param	activeClamps	Currently active clamps at UI to be compared against new clamp data.
	 * @return	The return map contains current active clamp data mapped against fully qualified collector names.
	 */
	
	private Map<String, List<ClampData>>	getActiveClampsMap(List<ClampData> activeClamps){
		Map<String,List<ClampData>>	clampData = new HashMap<String, List<ClampData>>();
		// A null current list gives an empty map, so every active event is then treated as new.
		if(activeClamps!=null)
		{
			for (ClampData indexData : activeClamps) {
				List<ClampData> compClampList = null;
				String componentName = indexData.getComponentName();
				if(clampData.get(componentName)!=null){
					compClampList = clampData.get(componentName);
				}else{
					compClampList = new ArrayList<ClampData>();
					clampData.put(componentName, compClampList);
				} 
				compClampList.add(indexData);
			}
		}
		else
		{
			return clampData;
		}
		return clampData;
	}
	
	
	/**
	 * Returns the clamp data matching the user selected clamp, found during the last call to processClampData.
	 * @return The ClampData object that is to be used as currently selected clamp data for UI, or null if none was found.
	 */
	public ClampData getSelectedClampData(){
		return fSelectedData;
	}
	
	/**
	 * Navigates to the metric which is subjected to the Active Feedback in question, or shows an error dialog
	 * if the user lacks read permission.
	 * @param data ClampData object for the Active Feedback displayed
	 * @param uiServices IUserInterfaceServices instance for the UI
	 * @throws ConstructNotFoundException
	 * @throws MetricPathNotFoundException
	 * @throws MetricNotFoundException
	 * @throws BadlyFormedNameException
	 */
	public void jumpToMetric(ClampData data, IUserInterfaceServices uiServices) throws ConstructNotFoundException, 
									MetricPathNotFoundException, MetricNotFoundException, BadlyFormedNameException{
		// The clamp context must be an IMonitorEventContext, or the cast throws
		// ClassCastException.
		IMonitorEventContext	clampContext = (IMonitorEventContext)data.getClampContext();
		Metric	metric = clampContext.metric();
		IDomain domain = uiServices.getAllManagersHandle().getDomainManager().getSuperDomain();
		// Read permission is checked against the super domain.
		Activity activity = new Activity(Activity.kRead, this);
		if (uiServices.getAllManagersHandle().getNexusManager().hasPermission(domain, activity)) {
			AgentManager	agentManager = uiServices.getAllManagersHandle().getAgentManager();
			ThornhillAgent	agent = agentManager.findAgent(metric.getAgentName());
			ThornhillMetric	item = agent.findThornhillMetricFromPartalMetric(metric.getAgentMetric());
			IHyperlinkNavigatorItem	navItem = new ThornhillHyperlinkNavigatorItem(uiServices, item, InvestigatorWindow.class);
			uiServices.getHyperlinkDispatcher().displayHyperlinkNavigatorItem(navItem, false);
	    } else {	    	
			ActiveFeedbackWindowAction action = (ActiveFeedbackWindowAction) FeedbackUserInterface.getFeedbackWindowAction(uiServices.getGenericServices(), (ThornhillUserInterface) uiServices);
			WilyJDialog.showMessageDialog(uiServices.getGenericServices(), ActiveFeedbackWindowAction.getActiveFeedbackUtil().getFeedbackUI(), Messages.getString("ViewClampDetails.PermissionDenied"), Messages.getString("ViewClampDetails.ErrorDialogTitle"),JOptionPane.OK_OPTION, WilyUIUtilities.getStandardErrorIcon());
	    }
	}
	

}
