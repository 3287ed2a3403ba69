/*
 * Holds the display data for one cross-process trace shown as a tree node: labels for each display
 * style, tooltip text, error text, full and net durations with units, and orphan, slow and
 * non-blocking flags. The constructor finds the error by a depth-first search, gets the duration
 * from TimeUnitsHelper, and builds the labels and tooltip base from the agent, server name, thread
 * name and resource names found by walking chains of single children. getName and the bar text
 * read the owning tree model's current display and duration styles, so they change when those
 * styles change. The constructor never builds the tooltip, so makeToolTipText or resetDuration
 * must run before getToolTipText returns anything but null.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers;

import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TimeUnitsHelper;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;

import java.util.HashMap;

public class CrossprocessTreeData {

	/**
	 * Keys match the model's display styles, and each value has the form "agent|name".
	 */
	private HashMap<String, String> fNodeNames;
	private String fToolTipText;
	/**
	 * Holds the base tooltip without durations; makeToolTipText adds the durations and stores the
	 * result in fToolTipText.
	 */
	private String fToolTipTextBase;

	private boolean fOrphan;
	private boolean fSlow;
	//display duration and duration units
	private long fDuration;
	private String fUnitsLabel;
	private long fNetDuration;
	private TransactionTraceData fTraceData;
	
	private String fError;
	private boolean fNegativeDuration;
	private boolean fNonBlocking;
	
	private CrossprocessTree.CrossprocessUITreeModel fParentTreeModel;
	
	private static final String kEjbPrefix = "EJB";
	private static final String kOperationName = "operationname";
	private static final String kNonBlockingThreadTxnKey = "NBThreadTxn";
	private static final String kDelimiter = "|";

	public CrossprocessTreeData( TransactionTraceData traceData, CrossprocessTree.CrossprocessUITreeModel parentTreeModel,
												HashMap<String, Integer> nodeResourceCounts, TimeUnitsHelper unitsHelper ) {
		
		 fNodeNames = new HashMap<String,String>();
		 
		//Set the errors
		setError(findErrors(traceData.getRootComponent(), null));
		
		// duration and units label
		fDuration = unitsHelper.getDuration(traceData.getRootComponent());
		fUnitsLabel = unitsHelper.getUnitsLabel();
		
		createStyles(traceData, nodeResourceCounts);

		fOrphan = false;
		fSlow = false;
		
		// Boolean.valueOf gives false for null and for any string other than "true", ignoring
		// case.
		fNonBlocking = Boolean.valueOf(traceData.getParameterValueFromRootNode(kNonBlockingThreadTxnKey));

		fParentTreeModel = parentTreeModel;
		fTraceData = traceData;
	}
	
	private void createStyles( TransactionTraceData traceData, HashMap<String, Integer> nodeResourceCounts ) {
		
		String agent = traceData.getAgent().getAgentName();
		String parameterValue = traceData.getRootComponent().getParameterValue("Server Name");
		String threadName = traceData.getRootComponent().getParameterValue("Thread Name");
		
		//use an empty value if value is null
		boolean isNull = false;
		
		// Null, empty or "null" in any case is blanked to "", and isNull is set so the base
		// tooltip can be tidied afterwards.
		if (parameterValue == null || parameterValue.equals("") || parameterValue.toLowerCase().equals("null") ) {
			parameterValue = "";
			isNull = true;
		}

		if ( agent == null || agent.equals("") || agent.toLowerCase().equals("null") ) { 
			agent = "";
			isNull = true;
		}
		
		if (  threadName == null || threadName.equals("") || threadName.toLowerCase().equals("null") ) {
			threadName = "";
			isNull = true;
		}
		
		String ejbName = traceData.getRootDataNode().getResource();
		String subInitialNode = findLastNodeName(traceData.getRootComponent(), "");
		// This passes the raw agent name, not the blanked value.
		String uniqueNodeName = findUniqueName(traceData.getRootComponent(), traceData.getAgent().getAgentName(), nodeResourceCounts);
		String description = traceData.getDescription();
		
		fToolTipTextBase = CrossprocessUtils.getLocalizer().IStringLocalizer_getFormattedLocalizedString(
																"CrossProcess_Tool_Tip_Text_Base",
																agent, parameterValue, threadName,
																ejbName, subInitialNode, description);
		if( isNull ) {
			// A blanked field can leave "||" in the formatted text, and each such pair collapses
			// to a single pipe. For example, "a||b" becomes "a|b".
			fToolTipTextBase = fToolTipTextBase.replaceAll( "\\|\\|", "\\|" );
		}
		
		// The labels use the blanked agent, so an empty agent with unique name X gives "|X".
		fNodeNames.put("Selection_Label_Automatic", agent  + "|" + uniqueNodeName );
		fNodeNames.put("Selection_Label_First_Component", agent + "|" + ejbName );
		fNodeNames.put("Selection_Label_Last_Component", agent + "|" + subInitialNode );
		fNodeNames.put("Selection_Label_Thread_Name", agent + "|" + threadName );
		fNodeNames.put("Selection_Label_Description", agent + "|" + description );
	}

	/**
	 * Follows the chain of single children and returns the resource of the first node with zero or
	 * several children. For example, A->B->{C,D} gives B. The result is "" only when the starting
	 * node is null, and the incoming parameter value is always overwritten.
	 */
	private String findLastNodeName(TransactionComponentData node, String fNodeName) {
		while (node != null) {
			fNodeName = node.getResource();
			if ( node.getSubNodeCount() == 1 ) {
				node = (TransactionComponentData)node.getSubNode(0);
			} else {
				return fNodeName;
			}
		}
		return "";
	}

	/**
	 * The name is chosen in this order. First, a root resource containing "EJB". Next, a
	 * web-services node matching the operation whose count is below 2. Next, the first node on the
	 * single-child chain whose count is below 2, where an absent count counts as 0. Last, the
	 * resource where the chain branches or ends. For example, with counts {A:3, B:1} and chain
	 * A->B, the result is B.
	 */
	private String findUniqueName(TransactionComponentData initialNode, String agentName, HashMap<String, Integer> nodeResourceCounts) {
		TransactionComponentData node = initialNode;

		//Check if initial node name has EJB in it
		String nodeName = node.getResource();
		
		
		if (nodeName != null && nodeName.indexOf(kEjbPrefix) != -1) {
			return nodeName;
		} else {
			//Now check if the operation name matches some node in the name
			nodeName = findOperation(initialNode);
			if (nodeName != null) {
				Integer count = nodeResourceCounts.get( nodeName );
				if ((count == null) || (count.intValue() < 2)) {
					return nodeName;
				}
			}			
			
			while (node != null) {
				nodeName = node.getResource();
				Integer count = nodeResourceCounts.get( nodeName );
				if ((count == null) || (count.intValue() < 2)) {
					return nodeName;
				}
				if ( node.getSubNodeCount() == 1 ) {
					node = (TransactionComponentData)node.getSubNode(0);
				} else {
					return nodeName;
				}
			}
			return "";
		}
	}

	/**
	 * The operation comes from the first node on the chain that defines "operationname". The
	 * result is the first node from that point on whose resource is a web-services node containing
	 * the operation, or null if the chain branches or ends first.
	 */
	private String findOperation(TransactionComponentData initialNode) {

		String nodeName;
		TransactionComponentData node = initialNode;
		
		String operation = null;
		
		while (node != null) {
			nodeName = node.getResource();
			if( operation == null ) {
				operation = node.getParameterValue(kOperationName);
			}
			if( operation != null && CrossprocessUtils.isWebServicesNode( nodeName ) ) {
				if( nodeName.indexOf( operation ) != -1 ){
					return nodeName;
				}
			}
			if ( node.getSubNodeCount() == 1 ) {
				node = (TransactionComponentData)node.getSubNode(0);
			} else {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * A depth-first search in which a node's own non-empty "Error Message" wins. Otherwise the
	 * first child subtree giving a non-empty result wins, and failing that the node's own
	 * "Exception" is returned, which may be null. For example, a root with no message, child1 with
	 * Exception "E1" and child2 with Error Message "M2" gives "E1".
	 */
	private String findErrors(TransactionComponentData node, String exception) {
		String errorMessage = node.getParameterValue("Error Message");
		exception = node.getParameterValue("Exception");

		if (errorMessage != null && !errorMessage.equals("")) {
			return errorMessage;
		} else {
			int subItems = node.getSubNodeCount();
			if (subItems > 0) {
				for (int i = 0; i < subItems; i++) {
					TransactionComponentData internalNode = (TransactionComponentData)node.getSubNode(i);
					String result = findErrors(internalNode, exception);
					if (result != null && !result.equals("")) {
						return result;
					}
				}
				return exception;
			} else {
				return exception;
			}
		}
	}

	protected void makeToolTipText() {
		
		//add duration and net duration
		String toolTip = "";
		// When both duration kinds are shown, the net line is formatted with the full-duration
		// tooltip as its base, so both lines appear.
		if ( CrossprocessSelectionPanel.isShowDurationFull() && CrossprocessSelectionPanel.isShowDurationNet() ) {			
			toolTip = makeDurationToolTipString("CrossProcess_Tool_Tip_Text_Full", fToolTipTextBase, fDuration);
			toolTip = makeDurationToolTipString("CrossProcess_Tool_Tip_Text_Net", toolTip, fNetDuration);
		} else if ( CrossprocessSelectionPanel.isShowDurationNet() ) {
			toolTip = makeDurationToolTipString("CrossProcess_Tool_Tip_Text_Net", fToolTipTextBase, fNetDuration);
		} else {
			toolTip = makeDurationToolTipString("CrossProcess_Tool_Tip_Text_Full", fToolTipTextBase, fDuration);
		}
		
		// The tooltip is turned into a table, with "\n" separating rows and ":" separating label
		// from value.
		fToolTipText = CrossprocessUtils.makeTableToolTip( toolTip, "\n", ":" );
	}

	private String makeDurationToolTipString(String key, String base, long duration) {
		return CrossprocessUtils.getLocalizer().IStringLocalizer_getFormattedLocalizedString(key, base, String.valueOf(duration), fUnitsLabel);
	}

	public String getName() {
		// Returns null if the model's display style is not one of the five keys stored by
		// createStyles.
		return fNodeNames.get( fParentTreeModel.getDisplayStyle() );
	}

	public boolean isOrphan() {
		return fOrphan;
	}

	public void setOrphan(boolean orphan) {
		fOrphan = orphan;
	}
	
	public boolean isNonBlocking() {
		return fNonBlocking;
	}
	
	protected boolean isSlow() {
		return fSlow;
	}

	protected void setSlow(boolean isSlow) {
		fSlow = isSlow;
	}

	public long getDuration() {
		return fDuration;
	}

	public void setDuration(long duration) {
		fDuration = duration;
	}
	
	public void setUnitsLabel(String unitsLabel) {
		fUnitsLabel = unitsLabel;
	}
	
	/**
	 * Recomputes the full duration and units from the root component and rebuilds the tooltip; the
	 * net duration is left unchanged.
	 */
	public void resetDuration(TimeUnitsHelper unitsHelper) {
		
		//reset duration and units label
		setDuration( unitsHelper.getDuration(fTraceData.getRootComponent()) );
		setUnitsLabel(unitsHelper.getUnitsLabel());
		// reset tool tip text
		makeToolTipText();	
	}

	public long getNetDuration() {
		return fNetDuration;
	}

	public void setNetDuration(long netDuration) {
		fNetDuration = netDuration;
	}

	public String toString() {
		return getName();
	}
	
	public TransactionTraceData getTraceData() {
		return fTraceData;
	}
	
	public void setTraceData(TransactionTraceData traceData) {
		fTraceData = traceData;
	}
	
	public String getToolTipText() {
		return fToolTipText;
	}
	
	public long getDisplayDuration(String durationStyle) {
		if( durationStyle.equals( "Selection_Label_Full" )) {
			return getDuration();
		} else {
			return getNetDuration();
		}
	}
	
	public String getBarTextSelected() {
		// For example, with duration 120, units label U and name "agent|X", the text is "120 U |
		// agent|X".
		return getDisplayDuration(fParentTreeModel.getDurationStyle() ) + " " + fUnitsLabel + " | " + getName();
	}
	
	public String getBarText() {
		return getDisplayDuration(fParentTreeModel.getDurationStyle() ) + " " + fUnitsLabel;
	}

	protected String getError() {
		return fError;
	}

	protected void setError(String error) {
		fError = error;
	}

	protected boolean isNegativeDuration() {
		return fNegativeDuration;
	}

	protected void setNegativeDuration(boolean isNegativeDuration) {
		fNegativeDuration = isNegativeDuration;
	}


}
