/*
 * Wraps one Tom Sawyer map node for the app map viewer and turns the node's tag, attributes and
 * user-object vertex into tree paths, display names and context-menu decisions. The constructor
 * works out the tree, health and Customer Experience paths once from the vertex kind, and
 * setBusinessPathSegment may later rewrite the tree and Customer Experience paths. The private
 * vertex-kind checks read the node's user object, while node attributes such as CanRoll,
 * IsRollable, ResourceIndicatorSelected and CatalystStatus decide which menu entries appear. The
 * existence checks build a MetricPrefix from the business agent name and a de-regexed path, ask
 * HyperlinkHelper whether it resolves, and turn any exception into false.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.util;

import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.util.TSAttributedObject;
import com.dorratra.introscope.appmap.common.graph.ABlamePointVertex;
import com.dorratra.introscope.appmap.common.graph.ApplicationVertex;
import com.dorratra.introscope.appmap.common.graph.BlamePointEdge;
import com.dorratra.introscope.appmap.common.graph.BusinessTransactionVertex;
import com.dorratra.introscope.appmap.common.graph.DatabaseVertex;
import com.dorratra.introscope.appmap.common.graph.EJBClientVertex;
import com.dorratra.introscope.appmap.common.graph.IBackendFamilyVertex;
import com.dorratra.introscope.appmap.common.graph.WebServiceVertex;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplication;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessTransaction;
import com.dorratra.introscope.console.thornhill.ui.appmap.AAppMapTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.appmap.AppMapTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.appmap.KAppMapUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.appmap.graph.ACustomBackendFamilyVertex;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.HyperlinkHelper;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricPrefix;

import java.util.List;

public class WrappedTSMapNode extends AWrappedTSMapObject {
  
  /**
   * The wrapped node. The constructor accepts null and then leaves every path empty, but the other
   * methods read it without a null check, so they expect a real node.
   */
  private TSENode fMapNode;
  
  public WrappedTSMapNode(AAppMapTypeViewer map, TSENode mapNode) {
    fMap = map;
    fMapNode = mapNode;
    // Paths start as empty strings, so a null node gives "" rather than null.
    fTreePath = "";
    fHealthPath = "";
    fPathToCENode = "";
    
    if (null != fMapNode) {
      
      String relativePath = fMapNode.getTagString().trim();

      // An active fork is named by owner and backend family instead of its tag: owner "Shop" and
      // family "JDBC" give "Shop|Backend Calls|JDBC" and a tree path of "By Frontend|Shop|Backend
      // Calls|JDBC".
      if (isActiveForkVertex()) {
        relativePath = getOwnerName() + "|" + 
                       "Backend Calls" + 
                       "|" +
                       getBackendFamilyName(); 
      }
      
      fTreePath = (isBusinessObject() ? "By Business Service" : "By Frontend") + "|" + relativePath;
      
      // An active fork's health path is its tree path with no suffix. Other nodes append
      // kBusHealth if they are business nodes and "Health" if not, so an application tagged "Shop"
      // gets "By Frontend|Shop|Health".
      if (isActiveForkVertex()) {
        fHealthPath = fTreePath;
      } else {
        fHealthPath = fTreePath + "|" + (isBusinessObject() ? kBusHealth : "Health");
      }
      
      // The Customer Experience path is built for every node, including nodes that are not
      // business nodes.
      fPathToCENode = fTreePath + "|" + "Customer Experience";
    }
  }


  /**
   * For an active fork this returns a localized message built from the owner and the family name.
   * For any other node it returns the trimmed tag.
   */
  public String getName() {
    if (isActiveForkVertex()) {
      return com.dorratra.introscope.console.thornhill.ui.alert.Messages.getString("EntityName.BackEnd.CallsVia", getOwnerName(), getBackendFamilyName());
    }
    
    return fMapNode.getTagString().trim();
  }
  
  public TSEObject getObject() {
    return fMapNode;
  }
  
  
  /**
   * Non-empty only for a business node whose CE indicator has been clicked.
   */
  public String getCEDisplayName() {
    if ( ! isCustomerExperienceIndicatorNode()) {
      return "";
    }
    
    return getName() + " (" + "Customer Experience" + ")";
  }
  
  /**
   * Reads the "BTCName" attribute, so a business node without that attribute returns null rather
   * than "".
   */
  public String getBTCDisplayName() {
    if ( ! isBusinessObject()) {
      return "";
    }
    
    return getWrappedBTCName();
  }
  

  /**
   * The argument must be non-null. An empty segment changes nothing, and the health path is never
   * rewritten here. On a business node tagged "Pay", the segment "Checkout" gives "By Business
   * Service|Checkout|Pay".
   */
  public void setBusinessPathSegment(String businessPathSegment) {
    if ( ! businessPathSegment.equals("")) {
      fTreePath = (isBusinessObject() ? "By Business Service" : "By Frontend") + "|" + businessPathSegment + "|" + fMapNode.getTagString().trim();
      fPathToCENode = fTreePath + "|" + "Customer Experience";
    }
  }


  public void setSelectedInMap() {
    fMapNode.setSelected(true);
  }
  

  /**
   * Does something only for an AppMapTypeViewer. A missing attribute counts as false. The two
   * checks are independent, so if both attributes are true, dependencies are added and then
   * removed.
   */
  public void toggleRolledState(AAppMapTypeViewer map) {
    if (map instanceof AppMapTypeViewer) {
      Boolean canUnroll = (Boolean) fMapNode.getAttributeValue("CanUnroll");
      Boolean canRoll = (Boolean) fMapNode.getAttributeValue("CanRoll");
      if (null != canUnroll && canUnroll) {
        ((AppMapTypeViewer)map).addDependenciesToApplication(fMapNode);
      }
      if (null != canRoll && canRoll) {
        ((AppMapTypeViewer)map).removeDependenciesOfApplication(fMapNode);
      }
    }
  }
  

  public boolean isBusinessObject() {
    return isBusinessVertex();
  }

  public boolean isCustomerExperienceIndicatorNode() {
    if ( ! isBusinessObject()) {
      return false;
    }
    Object attributeValue = (((TSENode)getObject()).getAttributeValue("CEIndicatorClicked"));     // null if no such attr on node
    if (null != attributeValue) {
      return (Boolean)attributeValue;
    }
    return false;
  }

  
  public boolean isApplicationObject() {
    return isAppVertex();
  }
  
  
  /**
   * True only for matching kinds, an application vertex with a selected application or a business
   * transaction vertex with a selected business transaction, whose de-regexed aggregated metric
   * path equals the selected item's relative path. Every other pairing gives false.
   */
  public boolean isSelectedInTree() {
    ABlamePointVertex vertex = (ABlamePointVertex)fMapNode.getUserObject();
    if (vertex instanceof ApplicationVertex && fMap.getSelectedItem() instanceof ThornhillApplication) {
      String pathInMap = deregexPath(((ApplicationVertex)vertex).getAggregatedMetricPath().toString());
      String pathInTree = ((ThornhillApplication)fMap.getSelectedItem()).getRelativePath();
      if (pathInMap.equals(pathInTree)) {
        return true;
      }
    }
    else if (vertex instanceof BusinessTransactionVertex && fMap.getSelectedItem() instanceof ThornhillBusinessTransaction) {
      String pathInMap = deregexPath(((BusinessTransactionVertex)vertex).getAggregatedMetricPath().toString());
      String pathInTree = ((ThornhillBusinessTransaction)fMap.getSelectedItem()).getRelativePath();
      
      if (pathInMap.equals(pathInTree)) {
        return true;
      }
    }
    
    return false;
  }


  public boolean isShowingDependencies() {
    // The value is compared through its string form, so any value whose toString is "true" counts.
    // A missing attribute counts as false.
    Object oCanRoll = fMapNode.getAttributeValue("CanRoll");
    if ((null != oCanRoll) && (oCanRoll.toString().equals("true"))) {
      return true;
    }
    else {
      return false;
    }
  }
  

  public boolean shouldIncludeShowDbAlertsMenuOption() {
    // Shown only for database vertices that carry a CatalystStatus attribute different from the
    // None constant. A missing attribute hides the option.
    if (isDbVertex()) {
      Integer catalystStatus = (Integer) fMapNode.getAttributeValue("CatalystStatus");
      if ( null != catalystStatus ) {
        if ( !catalystStatus.equals(KAppMapUserInterfaceConstants.kMapNode_CatalystStatus_None)) {
          return true;
        }
      }
    }
    return false;
  }
  

  public boolean shouldIncludeShowResourcesMenuOption() {
    // This is the one option that needs the resource indicator to be selected; most of the other
    // options need it to be off.
    if (isAppVertex() && isResourceMetricIndicatorSelected()) {
      return true; 
    }
    
    return false;
  }


  public boolean shouldIncludeShowLocMenuOption() {
    // Offered for application, business and active-fork nodes, but only while the resource
    // indicator is not selected.
    if ((isAppVertex() || this.isBusinessVertex() || isActiveForkVertex()) && !isResourceMetricIndicatorSelected()) {
      return true;
    }
    
    return false;
  }
  

  public boolean shouldIncludeShowAllDepMenuOption() {
    // Both a missing IsRollable attribute and a selected resource indicator hide this option.
    Object oIsRollable = fMapNode.getAttributeValue("IsRollable");
    if ((null != oIsRollable) && !isResourceMetricIndicatorSelected() && (oIsRollable.toString().equals("true"))) {
      return true;
    }
    
    return false;
  }
  

  public boolean shouldIncludeDisplayMapMenuOption() {
    // Hidden when this node already matches the item selected in the tree, so it is offered only
    // for other application or business nodes.
    if ((isAppVertex() || this.isBusinessVertex()) && !isSelectedInTree() && !isResourceMetricIndicatorSelected()) {
      return true;
    }
    
    return false;
  }
  
  
  public boolean shouldIncludeViewHealthMenuOption() {
    // View Health, Show Alert Details and Edit Alert all use the same condition: an application,
    // active-fork or business node with the resource indicator off.
    if ((isAppVertex() || this.isActiveForkVertex() || this.isBusinessVertex()) && !isResourceMetricIndicatorSelected()) {
      return true;
    }
    
    return false;
  }

  
  public boolean shouldIncludeShowAlertDetailsMenuOption() {
    if ((isAppVertex() || this.isActiveForkVertex() || this.isBusinessVertex()) && !isResourceMetricIndicatorSelected()) {
      return true;
    }
    
    return false;
  }

  public boolean shouldIncludeEditAlertMenuOption() {
    if ((isAppVertex() || this.isActiveForkVertex() || this.isBusinessVertex()) && !isResourceMetricIndicatorSelected()) {
      return true;
    }
    
    return false;
  }


  private boolean isBusinessVertex() {
    // The user object is cast to ABlamePointVertex. A null user object fails the instanceof test
    // and gives false.
    ABlamePointVertex selectedVertex = (ABlamePointVertex) fMapNode.getUserObject();
    
    if ( selectedVertex instanceof BusinessTransactionVertex) {
      return true;
    }

    return false;
  }

  private boolean isAppVertex() {
    ABlamePointVertex selectedVertex = (ABlamePointVertex) fMapNode.getUserObject();
    
    if ( selectedVertex instanceof ApplicationVertex) {
      return true;
    }

    return false;
  }
  
  private boolean isDbVertex() {
    ABlamePointVertex selectedVertex = (ABlamePointVertex) fMapNode.getUserObject();
    
    // Casting to Object lets the instanceof test compile whatever the static relation between
    // ABlamePointVertex and DatabaseVertex.
    if ( (Object) selectedVertex instanceof DatabaseVertex) {
      return true;
    }

    return false;
  }

  
  /**
   * True only for a backend family vertex that has at least two out edges and an IsPlaceHolder
   * attribute equal to false. For example, three out edges with IsPlaceHolder false give true. A
   * missing attribute gives false, and a non-Boolean value makes the cast fail, which is caught
   * and gives false.
   */
  private boolean isActiveForkVertex() {
    ABlamePointVertex selectedVertex = (ABlamePointVertex) fMapNode.getUserObject();
    
    if (selectedVertex instanceof IBackendFamilyVertex) {
      List<TSEEdge> edges = fMapNode.buildOutEdges(1);

      if (edges.size() >= 2) {
        Object o = fMapNode.getAttributeValue("IsPlaceHolder");
        if (null != o) {
          try {
            Boolean isPlaceHolder = (Boolean) o;
            return !isPlaceHolder;
          }
          catch (Exception ex) {
            return false;
          }
        }
      }
    }

    return false;
  }


  private String getBackendFamilyName() {
    ABlamePointVertex selectedVertex = (ABlamePointVertex) fMapNode.getUserObject();
    
    if (selectedVertex instanceof IBackendFamilyVertex) {
      return ((IBackendFamilyVertex)selectedVertex).getFamilyName(); 
    }
    
    // Vertices that are not backend families have no family name, so "" is returned.
    return "";    
  }


  /**
   * Web service and EJB client vertices use the trimmed first line of their label, so "Shop\nJDBC"
   * gives "Shop". A custom backend family vertex uses its whole label untrimmed. Any other vertex
   * gives "".
   */
  private String getOwnerName() {
    String result = "";
    ABlamePointVertex selectedVertex = (ABlamePointVertex) fMapNode.getUserObject();
    
    if ((Object) selectedVertex instanceof WebServiceVertex) {
      String[] labelArray = ((WebServiceVertex)(Object)selectedVertex).getLabel().split("\\n");
      
      if (labelArray.length >= 1) {
        result = labelArray[0].trim();
      }
    }
    else if ((Object) selectedVertex instanceof EJBClientVertex) {
      String[] labelArray = ((EJBClientVertex)(Object)selectedVertex).getLabel().split("\\n");
      
      if (labelArray.length >= 1) {
        result = labelArray[0].trim();
      }
    }
    else if (selectedVertex instanceof ACustomBackendFamilyVertex) {
      result = ((ACustomBackendFamilyVertex)selectedVertex).getLabel();
    }
    
    return result;
  }

  /**
   * A node without a "BTCPath" prefix gives false, as does any exception thrown while
   * HyperlinkHelper checks the prefix.
   */
  public boolean isWrappedBTCExistingInTree() {
    MetricPrefix bTCMetricPrefix = getWrappedBTCMetricPrefix();
    if (bTCMetricPrefix != null) {    
      try {
        return HyperlinkHelper.isHyperlinkValid(fMap.getHelper(), bTCMetricPrefix);
      } catch (Exception e) {
        return false;
      }
    }    
    return false;        
  }
  
  
  private MetricPrefix getWrappedBTCMetricPrefix(){
    // Returns null when the node has no "BTCPath" attribute.
    MetricPrefix bTCMetricPrefix = (MetricPrefix) ((TSAttributedObject)getObject()).getAttributeValue("BTCPath");
    return bTCMetricPrefix;
  }
  
  private String getWrappedBTCName(){
    String bTCName = (String) ((TSAttributedObject)getObject()).getAttributeValue("BTCName");
    return bTCName;
  }

  /**
   * Business nodes are checked through their BTC prefix. Other nodes use the application's
   * aggregated metric path. For any other vertex the path stays null, and a failure while building
   * or checking the prefix returns false.
   */
  public boolean isExistingInTree() {
    if (isBusinessObject()) {
      return isWrappedBTCExistingInTree();
    }
    ABlamePointVertex vertex = (ABlamePointVertex)getObject().getUserObject();
    String vertexPath = null;
    
    // checks whether the vertex's aggregated metric path resolves to a valid hyperlink
    if (vertex instanceof ApplicationVertex) {
      vertexPath = deregexPath(((ApplicationVertex) vertex).getAggregatedMetricPath().toString());
    } else if (vertex instanceof BusinessTransactionVertex) {
      vertexPath = deregexPath(((BusinessTransactionVertex) vertex).getAggregatedMetricPath().toString());
    }
    try {
      MetricPrefix metricPrefix = MetricPrefix.getMetricPrefix(fMap.getBusinessAgentName(), AgentMetricPrefix.getAgentMetricPrefix(vertexPath));
      return HyperlinkHelper.isHyperlinkValid(fMap.getHelper(), metricPrefix);
    } catch (Exception e) {
      return false;
    }
  }
  
  /**
   * Business nodes answer with their "BTCPath" attribute, which may be null. All other nodes fall
   * back to the inherited prefix.
   */
  public MetricPrefix IWrappedTSMapObject_getHealthNodeMetricPrefix() throws BadlyFormedNameException {
    if (isBusinessObject()) {
      return getWrappedBTCMetricPrefix();
    }
    return super.IWrappedTSMapObject_getHealthNodeMetricPrefix();
  }
  
  public boolean isHealthNodeExistingInTree() {
    try {
      if (isBusinessObject()) {
        return isWrappedBTCExistingInTree();
      }
    
      TSENode tseNode = (TSENode)getObject();
      ABlamePointVertex vertex = (ABlamePointVertex)tseNode.getUserObject();
      String path = null;
      
      // A backend family node takes its path from the aggregated metric path of the BlamePointEdge
      // on its first incident edge. Any other node is cast to ApplicationVertex and uses its
      // aggregated health path. A node with no edges, or with a vertex of another kind, throws
      // inside the try and gives false.
      if (vertex instanceof IBackendFamilyVertex) {
        TSEEdge tseEdge = (TSEEdge)tseNode.getAllIncidentEdges().get(0);
        BlamePointEdge blamePointEdge = (BlamePointEdge)tseEdge.getUserObject();
        path = deregexPath(blamePointEdge.getAggregatedMetricPath().toString());
      } else {
        path = deregexPath(((ApplicationVertex) vertex).getAggregatedHealthMetricPath().toString());
      }
      
      MetricPrefix metricPrefix = MetricPrefix.getMetricPrefix(fMap.getBusinessAgentName(), AgentMetricPrefix.getAgentMetricPrefix(path));
      return HyperlinkHelper.isHyperlinkValid(fMap.getHelper(), metricPrefix);
    } catch (Exception e) {
      return false;
    }
  }
    
  
  private boolean isResourceMetricIndicatorSelected() {
    boolean isResourceMetricIndicatorSelected = false;
    // A missing attribute leaves the result false, so a node is treated as not showing resource
    // metrics unless it is explicitly marked.
    Boolean attribute = (Boolean)fMapNode.getAttributeValue("ResourceIndicatorSelected");
    if (attribute != null) {
      isResourceMetricIndicatorSelected = attribute.booleanValue();
    }
    
    return isResourceMetricIndicatorSelected;
  }
  
}
