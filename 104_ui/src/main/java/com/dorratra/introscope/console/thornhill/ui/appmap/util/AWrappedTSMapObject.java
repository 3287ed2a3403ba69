/*
 * Base class for a wrapper around a Tom Sawyer drawing object (edge or connector) shown in an
 * AAppMapTypeViewer. Subclasses supply the name, the wrapped object, how it is selected, and which
 * popup menu options to show. The base class turns the stored path strings, together with the
 * map's business agent name, into MetricPrefix values. It also checks whether an edge's aggregated
 * metric path points to a valid tree hyperlink. Subclass constructors must set fMap before any
 * metric, highlighting or tree-check method is called. Every boolean predicate given a body here
 * returns false unless a subclass overrides it.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.util;

import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.interactive.swing.viewing.tool.TSESelectTool;
import com.tomsawyer.interactive.swing.viewing.tool.TSViewingToolHelper;
import com.tomsawyer.util.TSAttributedObject;
import com.dorratra.introscope.appmap.common.graph.BlamePointEdge;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.business.IThornhillBusinessItem;
import com.dorratra.introscope.console.thornhill.ui.appmap.AAppMapTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.tool.SelectionTool;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.HyperlinkHelper;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricPrefix;

public abstract class AWrappedTSMapObject
{
	/**
	 * Set by each subclass constructor. The metric prefix builders, isExistingInTree and
	 * updateMapHighlighting all read the map through it.
	 */
	protected AAppMapTypeViewer fMap;
	protected String fTreePath;
	/**
	 * Holds "" or a path parsed by AgentMetricPrefix. WrappedTSMapEdge builds it from kAppRootName
	 * and kBackendName, e.g. "By Frontend|owner|Backend Calls|family".
	 */
	protected String fHealthPath;
	protected String fPathToCENode;


  protected static final String kAppRootName = "By Frontend";
  protected static final String kBusRootName = "By Business Service";	
  protected static final String kBackendName = "Backend Calls";	
  protected static final String kAppHealth = "Health";	
  protected static String kBusHealth = "";
	
	public abstract String getName();
	
	public String getDisplayName ()
	{
		String name = getName();
		
		return name;
	}

	/**
	 * Set selected in map.
	 */
	public abstract void setSelectedInMap();
	
	public void toggleRolledState(AAppMapTypeViewer map) {
		// Does nothing by default
	}
	
	public abstract TSEObject getObject();
	
	public boolean isBusinessObject() {
		return false;
	}

	public boolean isCustomerExperienceIndicatorNode() {
		return false;
	}
	
	public boolean isApplicationObject() {
		return false;
	}

	public boolean isSelectedInTree ()
	{
		return false;
	}
	
	public boolean isShowingDependencies() {
		return false;
	}
	
	/**
	 * Should the popup menu have "Show DB Alerts" menu option
	 */
	public abstract boolean shouldIncludeShowDbAlertsMenuOption();

	/**
	 * Should the popup menu have "Show Resources" menu option
	 */
	public abstract boolean shouldIncludeShowResourcesMenuOption();

	/**
	 * Should the popup menu have "Show Location" menu option
	 */
	public abstract boolean shouldIncludeShowLocMenuOption();

	/**
	 * Should the popup menu have "Show Dependencies, Including Java" menu option
	 */
	public abstract boolean shouldIncludeShowAllDepMenuOption();

	/**
	 * Should the popup menu have "Select this object in the map" menu option
	 */
	public abstract boolean shouldIncludeDisplayMapMenuOption();

	/**
	 * Should the popup menu have "View Health" menu option
	 */
	public abstract boolean shouldIncludeViewHealthMenuOption();

	/**
	 * Should the popup menu have "Show Alert Details" menu option
	 */
	public abstract boolean shouldIncludeShowAlertDetailsMenuOption();

	/**
	 * Should the popup menu have "Edit Alert" menu option
	 */
	public abstract boolean shouldIncludeEditAlertMenuOption();
	
  /**
   * Throws BadlyFormedNameException when fHealthPath cannot be parsed as an agent metric path.
   */
  public MetricPrefix IWrappedTSMapObject_getHealthNodeMetricPrefix() throws BadlyFormedNameException
  {
    return MetricPrefix.getMetricPrefix(fMap.getBusinessAgentName(), AgentMetricPrefix.getAgentMetricPrefix(fHealthPath));
  }

  public MetricPrefix IWrappedTSMapObject_getTreeNodeMetricPrefix ()
      throws BadlyFormedNameException
  {
    return MetricPrefix.getMetricPrefix(fMap.getBusinessAgentName(), AgentMetricPrefix.getAgentMetricPrefix(fTreePath));
  }


  public MetricPrefix IWrappedTSMapObject_getCEMetricsPrefix (String cemPrefixNS)
      throws BadlyFormedNameException
  {
  	IThornhillItem selectedTreeItem = fMap.getSelectedItem ();
    // Casts the map's selected tree item to a business item, so any other item type throws
    // ClassCastException. It takes the second '|'-separated segment of the item's relative path,
    // e.g. "X|Orders|Y" gives "Orders". A path with no '|' throws ArrayIndexOutOfBoundsException.
    String bsName = ((IThornhillBusinessItem) selectedTreeItem).getRelativePath().split("\\|")[1];
  	// Worked example: domain "D", namespace "NS", business service "Orders" and name "Login" give
  	// "D|NS|CEM|TESS Agent|Business Service|Orders|Business Transactions|Login".
  	String fullCENodePrefix = fMap.getBusinessAgentName().getDomain() + "|" + cemPrefixNS + "|"
									+ "CEM" + "|" + "TESS Agent" + "|" + "Business Service" + "|" + bsName
									+ "|" + "Business Transactions" + "|" + this.getName();
    return MetricPrefix.getMetricPrefix(fullCENodePrefix);
  }
  
  public MetricPrefix IWrappedTSMapObject_getCENodeMetricPrefix () throws BadlyFormedNameException
  {
  	// Requires the drawing object to be a TSAttributedObject whose "BTCPath" attribute is a
  	// MetricPrefix. If the full path contains no '|', the substring call below throws
  	// StringIndexOutOfBoundsException.
  	MetricPrefix metricPrefix = (MetricPrefix)((TSAttributedObject)this.getObject()).getAttributeValue("BTCPath");
  	String pathToCENode = metricPrefix.getFullPathURL();
		// Replace the last path segment with a fixed placeholder segment
		pathToCENode = pathToCENode.substring(0, pathToCENode.lastIndexOf('|')) + "|" + "kmuerxnjasdfgdfhjwerhgiusadfoiuoherg";
    return MetricPrefix.getMetricPrefix(pathToCENode);
  }
  
  public MetricPrefix IWrappedTSMapObject_getCENodeTESSMetricPrefix () throws BadlyFormedNameException
  {
    return (MetricPrefix)((TSAttributedObject)getObject()).getAttributeValue("CEIndicatorTESSMetricPath");
  }

  
  /**
   * Strips regex leftovers from a metric path. It drops a trailing "(.*)", then every other
   * "(.*)", then every backslash. Example: "A|B\.C(.*)" becomes "A|B\.C", then "A|B.C".
   */
  protected String deregexPath ( String stringWithRegexInIt )
  {
    if ( stringWithRegexInIt.endsWith ( "(.*)" ) )
    {
      stringWithRegexInIt = stringWithRegexInIt.substring ( 0, stringWithRegexInIt.length ()-4 );
    }

    return stringWithRegexInIt.replaceAll ( "\\(\\.\\*\\)", "" ).replaceAll ( "\\\\", "" );
  }

  protected void updateMapHighlighting ()
  {
    TSESelectTool tool = TSViewingToolHelper.getSelectTool ( fMap.getCanvas().getToolManager() ); 

    // The if applies only to the next statement. The selection is refreshed only when the active
    // select tool is this application's SelectionTool; any other tool is left alone.
    if (tool instanceof SelectionTool)
      
    ((SelectionTool)tool).updateSelection ();

  }
  
  public boolean isExistingInTree ()
  {
    try
    {
      // Any failure counts as "not in tree": a user object that is not a BlamePointEdge, a null
      // path, or a badly formed name all end in the catch and return false.
      BlamePointEdge edge = (BlamePointEdge) this.getObject().getUserObject();
      
      String vertexPath = deregexPath ( edge.getAggregatedMetricPath ().toString() ); 
      
      MetricPrefix metricPrefix = MetricPrefix.getMetricPrefix ( fMap.getBusinessAgentName(), AgentMetricPrefix.getAgentMetricPrefix ( vertexPath ) ); 
       
      return HyperlinkHelper.isHyperlinkValid (fMap.getHelper (), metricPrefix);
    }
    catch (Exception e)
    {
      return false;
    }
  }
  
  public boolean isHealthNodeExistingInTree () {
  	// Runs the same aggregated-path check as isExistingInTree. It does not look at fHealthPath.
  	return isExistingInTree();
  }
  
	/**
	 * Returns null by default. The same holds for getBTCDisplayName.
	 */
	public Object getCEDisplayName() {
		return null;
	}
	
	public Object getBTCDisplayName() {
		return null;
	}
  
}
