/*
 * Merges a business-process tree model and an application tree model into one coalesced tree, and
 * maps console items onto nodes of whichever sub-model owns them. Node lookup dispatches on the
 * item's runtime type: metric paths and metrics go to the matching sub-model's lookup methods,
 * while the two collection items resolve to a sub-model's root node. Any item no branch matches
 * yields null, which callers treat as a node not yet in the tree. Post-initialization listeners
 * follow the same type split, and tearDown must run on the Swing thread.
 */
package com.dorratra.introscope.console.thornhill.ui.investigator.appmap;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplication;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplicationMetric;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplicationMetricPath;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplications;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessMetric;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessMetricPath;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessProcess;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessProcesses;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.application.ApplicationsTreeModel;
import com.dorratra.introscope.console.thornhill.ui.business.BusinessProcessesTreeModel;
import com.dorratra.introscope.console.thornhill.ui.investigator.IInvestigatorTreeModel;
import com.dorratra.introscope.console.thornhill.ui.investigator.InvestigatorTreeInitializedListener;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.CoalescedTreeModel;
import com.dorratra.wilyassert.SwingAssertion;

import javax.swing.tree.TreeNode;

public class AppInvestigatorTreeModel extends CoalescedTreeModel implements IInvestigatorTreeModel
{
  private static final long   serialVersionUID = -9186698149506673848L;

  /**
   * Owns the application branch; created once in the constructor and used by every application
   * lookup and listener hand-off below.
   */
  private ApplicationsTreeModel fApplicationsTreeModel;

  /**
   * Owns the business-process branch; created once in the constructor and torn down alongside the
   * application model.
   */
  private BusinessProcessesTreeModel fBusinessProcsTreeModel;

  public AppInvestigatorTreeModel(IGenericServices genericServices,
      ThornhillUserInterface thornhillUI, AppInvestigatorTree tree)
  {
    super("ItemBrowser0", null);

    fApplicationsTreeModel = new ApplicationsTreeModel(thornhillUI.getApplicationUI(), tree);
    fBusinessProcsTreeModel = new BusinessProcessesTreeModel(thornhillUI.getBusinessUI(), tree);

    // Inject the business tree model before the application tree model
    addTreeModelSync(fBusinessProcsTreeModel);
    addTreeModelSync(fApplicationsTreeModel);
  }

  public void tearDown()
  {
    // Both sub-models are released before the coalesced base model is torn down.
    SwingAssertion.assertSwingSafe();

    fApplicationsTreeModel.tearDown();
    fBusinessProcsTreeModel.tearDown();
    super.tearDown();
  }

  public TreeNode buildTreeToItem(IThornhillItem thornhillItem)
  {
    TreeNode node = null;
    // Applications and business processes reach the metric-path branch, since that method tests
    // for them as ThornhillMetricPath subtypes. Items of none of the four tested types leave node
    // null.
    if (thornhillItem instanceof ThornhillMetricPath)
      node = buildTreeToThornhillMetricPath((ThornhillMetricPath) thornhillItem);
    else if (thornhillItem instanceof ThornhillMetric)
      node = buildTreeToThornhillMetric((ThornhillMetric) thornhillItem);
    else if (thornhillItem instanceof ThornhillApplications)
      node = fApplicationsTreeModel.getRootDefaultMutableTreeNode();

    else if (thornhillItem instanceof ThornhillBusinessProcesses)
      node = fBusinessProcsTreeModel.getRootDefaultMutableTreeNode(); 

    return node;
  }

  /**
   * Build the tree and reveal all of the nodes necessary for metricPath to be visible.
   * 
   * @param metricPath Metric path to reveal in the tree
   * @return TreeNode (to be selected) representing metricPath.
   */
  public TreeNode buildTreeToThornhillMetricPath(ThornhillMetricPath metricPath)
  {
    TreeNode node = null;
        
    // Checks run in order and the first match wins, so the more specific application and
    // business-process types are tested before their metric-path counterparts; a metric path of
    // any other kind returns null.
    if (metricPath instanceof ThornhillApplication)
      node = fApplicationsTreeModel.getTreePathForApplication((ThornhillApplication) metricPath);
    else
      if (metricPath instanceof ThornhillApplicationMetricPath)
        node = fApplicationsTreeModel.getTreePathFromMetricPath((ThornhillApplicationMetricPath) metricPath);
      else
        if (metricPath instanceof ThornhillBusinessProcess)
          node = fBusinessProcsTreeModel.getTreePathForBusinessProcess((ThornhillBusinessProcess)metricPath);
        else
          if (metricPath instanceof ThornhillBusinessMetricPath)
            node = fBusinessProcsTreeModel.getTreePathFromMetricPath((ThornhillBusinessMetricPath)metricPath);
    
    return node;
  }

  /**
   * Build the tree and reveal the node for metric.
   * 
   * @param metric Metric to reveal in the tree
   * @return TreeNode representing metric.
   */
  public TreeNode buildTreeToThornhillMetric(ThornhillMetric metric)
  {
    TreeNode node = null;
    // A metric that is neither an application metric nor a business metric returns null.
    if (metric instanceof ThornhillApplicationMetric)
      node = fApplicationsTreeModel.getTreePathFromMetric((ThornhillApplicationMetric) metric);
    else
      if (metric instanceof ThornhillBusinessMetric)     
        node = fBusinessProcsTreeModel.getTreePathFromMetric((ThornhillBusinessMetric)metric);
    
    return node;
  }

  public void setPostInitListener(InvestigatorTreeInitializedListener listener)
  {
    // A null listener, or one carrying no selection item, is ignored without registering anything.
    if (null == listener)
    {
      return;
    }
    
    IThornhillItem item = listener.getSelectionItem();
    if (null == item)
    {
      return;
    }
    
    // Only applications, application metric paths, business processes and business metric paths
    // get a listener; for any other item type the listener is dropped and never fires.
    if ((item instanceof ThornhillApplication) || (item instanceof ThornhillApplicationMetricPath))
      fApplicationsTreeModel.setPostInitListener(listener);
    else
      if ((item instanceof ThornhillBusinessProcess) || (item instanceof ThornhillBusinessMetricPath))
         fBusinessProcsTreeModel.setPostInitListener(listener);
  }

}
