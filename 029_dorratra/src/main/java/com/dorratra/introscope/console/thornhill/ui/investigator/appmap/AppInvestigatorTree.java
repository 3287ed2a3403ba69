package com.dorratra.introscope.console.thornhill.ui.investigator.appmap;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemSelectable;
import com.dorratra.introscope.console.thornhill.ui.ThornhillItemMenuBuilder;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.agent.ILazyLoadingTreeNode;
import com.dorratra.introscope.console.thornhill.ui.investigator.AInvestigatorTree;
import com.dorratra.introscope.console.thornhill.ui.investigator.IHistoricalQueryRangeHyperlinkItem;
import com.dorratra.introscope.console.thornhill.ui.investigator.IInvestigatorTreeModel;
import com.dorratra.introscope.console.thornhill.ui.investigator.InvestigatorTreeInitializedListener;
import com.dorratra.introscope.console.thornhill.ui.investigator.TypeViewerHyperlinkItem;
import com.dorratra.introscope.console.thornhill.ui.linking.FigureLinksMenuBuilder;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillCellRenderer;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.context.IContextualMenuProvider;
import com.dorratra.ui.linking.HyperlinkNavigator;
import com.dorratra.ui.linking.IHyperlinkNavigatorItem;
import com.dorratra.ui.selection.Selection;
import com.dorratra.ui.selection.SelectionFactory;
import com.dorratra.ui.swing.ExtendedActionAwareMenu;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.ui.swing.SynchronizedTreeModel;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Application investigator tree. It keeps a property change listener on the ThornhillItem of every
 * visible node, so the node repaints when that item changes, and it builds the right-click menu.
 */
public class AppInvestigatorTree extends AInvestigatorTree implements IContextualMenuProvider
{
  private static final long serialVersionUID = 1L;

  /**
   * Map of all ThornhillItem treenodes in the tree that are currently visible. For tree nodes that have ThornhillItems attached, we
   * need to register as property change listeners on the ThornhillItems so that we can be alerted when we need to refresh the node.
   */
  private final Map<TreeNode, ThornhillItemListener> fVisibleThornhillItemListeners;
  /**
   * Tree model specific to this tree.
   */
  private AppInvestigatorTreeModel         fAppInvestigatorTreeModel;
  /**
   * Default cell renderer that handles rendering of a wide variety of data objects in the tree.
   */
  private ThornhillCellRenderer            fDefaultCellRenderer;

  private AppInvestigatorPanel          fInvestigatorPanel;
  /**
   * Context menu associated with the tree.
   */
  private ExtendedActionAwareMenu          fContextMenu;

  /**
   * Constructor.
   */
  public AppInvestigatorTree(IGenericServices genericServices, ThornhillUserInterface thornhillUI,
      AppInvestigatorPanel appInvestigatorPanel, HyperlinkNavigator hyperlinkNavigator, FigureLinksMenuBuilder figureLinksMenuBuilder)
  {
    // A JTree shows no tool tips until it is registered with the shared ToolTipManager, so the
    // cell renderer's tool tips depend on this call.
    ToolTipManager.sharedInstance().registerComponent(this);

    fGenericServices = genericServices;
    fThornhillUI = thornhillUI;
    fInvestigatorPanel = appInvestigatorPanel;
    fVisibleThornhillItemListeners = new HashMap<TreeNode, ThornhillItemListener>();
    
    // The model's constructor already adds the business and application subtrees, so the
    // first-child check below can find a node.
    fAppInvestigatorTreeModel = new AppInvestigatorTreeModel(fGenericServices, fThornhillUI, this);
    setModel(fAppInvestigatorTreeModel);

    fDefaultCellRenderer = new ThornhillCellRenderer(genericServices.IGenericServices_getStringLocalizer(), genericServices.IGenericServices_getImageBroker(), false);
    setCellRenderer(fDefaultCellRenderer);

    // Single selection keeps selection handling and the context menu simple, since both act on the
    // first or lead path.
    TreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
    selectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    setSelectionModel(selectionModel);
    
    fLastSelection = SelectionFactory.getEmptySelection();
    
    fContextMenu = new ExtendedActionAwareMenu();

    // The root is hidden, so its children appear as top-level rows. Root handles keep those rows
    // expandable.
    setRootVisible(false);
    setShowsRootHandles(true);
    putClientProperty("JTree.lineStyle", "Angled");

    fLastSelection = SelectionFactory.getEmptySelection();

    fTreeSelectionListenerAdapter = new TreeSelectionListenerAdapter();
    addTreeSelectionListener(fTreeSelectionListenerAdapter);

    // One listener object handles expansion, will-expand and model events, which keeps the
    // visible-listener map in step with what is shown.
    AppInvestigatorTreeListener treeListener = new AppInvestigatorTreeListener(this);
    addTreeExpansionListener(treeListener);
    addTreeWillExpandListener(treeListener);
    getModel().addTreeModelListener(treeListener);

    // On creation of the tree, make sure we select and expand the first node
    DefaultMutableTreeNode rootTreeNode = fAppInvestigatorTreeModel.getRootDefaultMutableTreeNode();
    // The model may be empty at construction, so nothing is selected unless the root already has a
    // child.
    if (rootTreeNode != null && rootTreeNode.getChildCount() > 0)
    {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) rootTreeNode.getFirstChild();
      // The selection is queued with invokeLater, but the expansion below happens at once.
      selectNodeAsync(node);
      // kick it open
      TreePath treePath = new TreePath(node.getPath());
      // The expansion listener is already added, so expanding here registers item listeners for
      // this node's children.
      expandPath(treePath);
    }
    addKeyListener(new RefreshKeyListener());

  }

  public AppInvestigatorPanel getInvestigatorPanel()
  {
    return fInvestigatorPanel;
  }

  /**
   * When a treenode becomes visible, we need to register on the ThornhillItem that is attached to it so that we can be notified of state
   * changes that should trigger a refresh of the node.
   * 
   * @param treeNode tree node that has become visible/expanded
   */
  void handleTreeNodeVisible(TreeNode treeNode)
  {
    // Nodes without a ThornhillItem get no listener. The containsKey check keeps one listener per
    // node, so a node revealed twice is not registered twice on its item.
    IThornhillItem item = treeNodeToItem(treeNode);

    if (item != null)
    {
      if (!fVisibleThornhillItemListeners.containsKey(treeNode))
      {
        ThornhillItemListener listener = new ThornhillItemListener(item, treeNode);
        fVisibleThornhillItemListeners.put(treeNode, listener);
      }
    }
  }

  /**
   * When a treenode becomes invisible, we need to unregister on the ThornhillItem that is attached to it so that we are no longer called
   * for any state changes that were effecting that node.
   * 
   * @param treeNode tree node that has become invisible/concealed
   */
  void handleTreeNodeInvisible(TreeNode treeNode)
  {
    // Removing a node that was never registered does nothing.
    ThornhillItemListener listener = fVisibleThornhillItemListeners.remove(treeNode);
    if (listener != null)
      listener.tearDown();
  }

  /**
   * Recursively handle expansion of a treepath; used to properly fix up all listeners when an entire set of nodes is auto-expanded as a
   * result of expanding a parent.
   */
  void recursiveHandleTreePathRevealed(TreePath path)
  {
    // Recursion follows only expanded children, because only their descendants are visible.
    TreeNode node = (TreeNode) path.getLastPathComponent();

    int childrenCount = getModel().getChildCount(node);
    for (int i = 0; i < childrenCount; ++i)
    {
      TreeNode childNode = (TreeNode) getModel().getChild(node, i);
      handleTreeNodeVisible(childNode);

      TreePath childPath = path.pathByAddingChild(childNode);
      if (isExpanded(childPath))
        recursiveHandleTreePathRevealed(childPath);
    }
  }

  /**
   * Recursively handle concealment of a treepath; used to properly remove all listeners when an entire set of nodes is collapsed by collapsing
   * a parent.
   */
  void recursiveHandleTreePathConcealed(TreePath path)
  {
    // Called before the collapse happens, so isExpanded still reports which descendants are
    // visible and their listeners can be removed.
    TreeNode node = (TreeNode) path.getLastPathComponent();

    int childrenCount = getModel().getChildCount(node);
    for (int i = 0; i < childrenCount; ++i)
    {
      TreeNode childNode = (TreeNode) getModel().getChild(node, i);
      handleTreeNodeInvisible(childNode);

      TreePath childPath = path.pathByAddingChild(childNode);
      if (isExpanded(childPath))
        recursiveHandleTreePathConcealed(childPath);
    }
  }

  public DefaultMutableTreeNode getTreeNode(IThornhillItem thornhillItem)
  {
    // Returns null when the item is not in the tree yet, or when the model does not map its type.
    return (DefaultMutableTreeNode) fAppInvestigatorTreeModel.buildTreeToItem(thornhillItem);
  }

  /**
   * Synchronously ( * MUST * be called only on Swing thread) select the node designated by path.
   */
  private boolean selectNodeSync(DefaultMutableTreeNode targetNode)
  {
    // A null target clears the selection and returns false. Any other node is selected and
    // scrolled into view, and the method returns true.
    SwingAssertion.assertSwingSafe(this);

    boolean retValue = false;
    if(null == targetNode)
    {
      clearSelection();
      return retValue;
    }
    
    TreePath treePath = new TreePath(targetNode.getPath());
    setSelectionPath(treePath);
    scrollPathToVisible(treePath);
    
    retValue = true;
        
    return retValue;
  }

  /**
   * Asynchronously (Swing safe usually thru invokeLater) select the node designated by path.
   */
  protected void selectNodeAsync(final DefaultMutableTreeNode targetNode)
  {
    // Can be called from any thread; the boolean result of the selection is dropped.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        selectNodeSync(targetNode);
      }
    });
  }

  /**
   * Select (and display) the node pointed to by navigatorItem
   */
  public IHyperlinkNavigatorItem displayHyperlinkNavigatorItem(IHyperlinkNavigatorItem navigatorItem)
  {
    boolean selectSucceeded = false;
    
    // The historical range is applied even when the node selection below fails.
    if (navigatorItem instanceof IHistoricalQueryRangeHyperlinkItem)
    {
      HistoricalQueryRange historicalQueryRange = ((IHistoricalQueryRangeHyperlinkItem) navigatorItem).getHistoricalQueryRange();
      fInvestigatorPanel.getHistoricalQueryRangeControl().setHistoricalQueryRange(historicalQueryRange);      
    }
    
    // Tree-node items are selected synchronously, so this branch must run on the Swing thread. The
    // method returns the item on success and null otherwise, including for unsupported item types.
    if (navigatorItem.getItem() instanceof DefaultMutableTreeNode)
    {
      DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) navigatorItem.getItem();
      // Clear out any type viewer selection before selecting the node
      fInvestigatorPanel.getItemViewerPanel().getTypeViewerContainer().setSelectedTypeViewer(null);
      
      selectSucceeded = selectNodeSync(treeNode);

      return ((true == selectSucceeded) ? navigatorItem : null);

    }
    else if (navigatorItem.getItem() instanceof IThornhillItem)
    {
      selectSucceeded = displayThornhillNavigatorItem(navigatorItem);
      
      return ((true == selectSucceeded) ? navigatorItem : null);
    }
    
    return null;
  }

  /**
   * Select (and display) the node pointed to by navigatorItem, navigatorItem must contain something different from a TreePath!!!
   */
  public boolean displayThornhillNavigatorItem(IHyperlinkNavigatorItem item)
  {
    // A true result only means a selection was queued, not that it has completed.
    if (!(item.getItem() instanceof IThornhillItem))
      return false;

    IThornhillItem thornhillItem = (IThornhillItem) item.getItem();
    IInvestigatorTreeModel treeModel = (IInvestigatorTreeModel) getModel();
    DefaultMutableTreeNode node = getTreeNode(thornhillItem);

    if (node == null)
    {
      // If we had to register a ThornhillItem we haven't seen before, we won't be able to find it immediately in the tree, so we need to
      // register
      // a listener to be able to catch the item when it is added to the tree just after it is registered
      TreeModelListener treeModelListener = new ItemSelectingTreeModelListener(thornhillItem);
      getModel().addTreeModelListener(treeModelListener);
      // IT MAY BE THAT THE INVESTIGATORTREE IS NOT COMPLETELY INITIALIZED YET
      // WE MUST MAKE SURE THAT THE NEXT SELECTION IS DONE RIGHT AFTER THE APPMAP INITIALIZATION
      // IN ORDER TO AVOID A TreePath IS NULL BEFORE THE CURRENT SELECTION!!!
      treeModel.setPostInitListener(new InvestigatorTreeInitializedListener(this, item, fInvestigatorPanel.getItemViewerPanel().getTypeViewerContainer()));
      // False means the selection is deferred until the item shows up in the model or the tree
      // finishes initializing.
      return false;
    }
    else
    {
      // For type viewer links, the viewer is chosen now, before the queued node selection runs.
      if (item instanceof TypeViewerHyperlinkItem)
        fInvestigatorPanel.getItemViewerPanel().getTypeViewerContainer().setSelectedTypeViewer(((TypeViewerHyperlinkItem)item).getTypeViewerProperties());
      selectNodeAsync(node);

    }
    return true;
  }

  public void tearDownItemBrowserTree()
  {
    // Must run on the Swing thread. Every item listener this tree added is removed first, then the
    // renderer, model and menu are torn down.
    SwingAssertion.assertSwingSafe();

    tearDownAllVisibleThornhillItemListeners();
    fDefaultCellRenderer.tearDownCellRenderer();

    fAppInvestigatorTreeModel.tearDown();

    fContextMenu.tearDownExtendedJMenu(true);
    super.removeTreeSelectionListener(fTreeSelectionListenerAdapter);
  }

  /**
   * Clear out all ThornhillItem property change listeners
   */
  private void tearDownAllVisibleThornhillItemListeners()
  {
    // Every listener is unregistered from its item, then the map is emptied so that later reveals
    // register afresh.
    Iterator i = fVisibleThornhillItemListeners.values().iterator();
    while (i.hasNext())
    {
      ThornhillItemListener listener = (ThornhillItemListener) i.next();
      listener.tearDown();
    }
    fVisibleThornhillItemListeners.clear();
  }

  /**
   * Internal property change listener used to update a treenode automatically when there is a property change in the ThornhillItem that is
   * attached to it
   */
  private class ThornhillItemListener implements PropertyChangeListener
  {
    private final IThornhillItem fItem;
    private final TreeNode      fTreeNode;

    /**
     * Constructor
     */
    private ThornhillItemListener(IThornhillItem item, TreeNode treeNode)
    {
      fItem = item;
      fTreeNode = treeNode;
      // The listener registers itself here and stays on the item until tearDown is called. Until
      // then the item holds references to this listener and its tree node.
      fItem.addPropertyChangeListener(this);
    }

    /**
     * Property change handler; refreshes the associated tree node on the wildcard "All" change and on a few specific properties
     */
    public void propertyChange(PropertyChangeEvent e)
    {
      String propertyName = e.getPropertyName();

      // Only these property names cause the node to repaint; all others are ignored.
      if ((propertyName == "All") || (propertyName == "EffectiveShutoff")
          || (propertyName == "KnownToCurrentAgent") || (propertyName == "DataAvailable")
          || (propertyName == "EffectivelyRecordingToDatabase"))
      {
        // This cast requires the tree's model to be a SynchronizedTreeModel. The node change is
        // posted instead of fired from this handler.
        TreeModel model = getModel();
        // the node change is posted asynchronously
        ((SynchronizedTreeModel) model).nodeChangedAsync(fTreeNode);
      }
    }

    /**
     * Handy internal method to pop the property change registration off of the ThornhillItem
     */
    private void tearDown()
    {
      fItem.removePropertyChangeListener(this);
    }
  }

  /**
   * Publishes the new selection to the selection broker, together with the previous selection and
   * the old path. It then hands the first selected item, or null, to the panel.
   */
  protected void noticeSelectedItemsChanged()
  {
    IThornhillItem[] newSelectedItems = treePathsToItems(getSelectionPaths());

    Selection newSelection;

    newSelection = AThornhillItemSelectable.getSelectionForItems(newSelectedItems, getGenericServices(), this);

    Selection previousSelection = fLastSelection;

    fLastSelection = newSelection;

    ItemBrowserTreeSelectionChangeInitiator initiator = new ItemBrowserTreeSelectionChangeInitiator(fOldSelectionPath, previousSelection);
    getSelectionBroker().overwriteCurrentSelection(this, previousSelection, newSelection, initiator);
    
    // Pass the first selected item along to the panel so that the Type Viewer selection can be initiated
    if (newSelectedItems.length > 0)
    {
      fInvestigatorPanel.updateSelectedItem(newSelectedItems[0]);
    }
    else
    {
      fInvestigatorPanel.updateSelectedItem(null);
    }
    if (fNewSelectionPath != null)
    {
      TreeNode treeNode = (TreeNode) fNewSelectionPath.getLastPathComponent();
    }
    else if (null != fOldSelectionPath)
    {
      //Selection has been lost, we must select the first node
      //when the old entry has become invalid
      boolean isValid = true;
      // Nodes whose user object is not a ThornhillItem count as valid. Only an invalidated item
      // moves the selection to the first top-level node.
      Object treeObject = ((DefaultMutableTreeNode)fOldSelectionPath.getLastPathComponent()).getUserObject();
      if (treeObject instanceof IThornhillItem)
      {
        IThornhillItem thornhillItem = (IThornhillItem)treeObject;
        isValid = thornhillItem.isValid();
      }
      if(!isValid)
      {
        TreeNode node = fAppInvestigatorTreeModel.getRootDefaultMutableTreeNode().getFirstChild();
        selectNodeAsync((DefaultMutableTreeNode)node); 
      }
    }
  }

  public ExtendedJMenu IContextualMenuProvider_getContextualMenu(Point point)
  {
    // The menu is rebuilt on every request. A click outside any row returns it empty.
    fContextMenu.removeAll(true);

    TreePath path = getPathForLocation(point.x, point.y);
    if (path != null)
    {
      // Right-clicking a row selects it first, so the menu reflects the row under the pointer.
      setSelectionPath(path);

      if (getLeadSelectionPath().equals(path))
      {
        Selection selection = fLastSelection;
        // Falls back to the broker's current selection when this tree has no recorded selection.
        if (selection == null)
          selection = getSelectionBroker().getCurrentSelection();
        ThornhillItemMenuBuilder.addEnabledActionsToMenuFromSelection(getGenericServices(), this, fContextMenu, selection, false, fInvestigatorPanel.getWaitAndSelectRConstructAction(),
                                                                      getThornhillUserInterface(), true);
      }
    }

    return fContextMenu;
  }

  /**
   * Asks the last node of the path to expand again if it is a lazily loaded node, so that it re-registers interest in its data.
   */
  private void maybeRegisterInterestInTreePath(TreePath treePath, boolean refresh)
  {
    // Only lazily loaded nodes react; other nodes are left unchanged.
    Object lastPathComponent = treePath.getLastPathComponent();
    if (lastPathComponent instanceof ILazyLoadingTreeNode)
      ((ILazyLoadingTreeNode) lastPathComponent).expand(false);
  }
  private class RefreshKeyListener extends KeyAdapter
  {
    public void keyReleased(KeyEvent e)
    {     
      // F5 asks every selected lazily loaded node to expand again. With no selection, nothing
      // happens.
      if(e.getKeyCode() == KeyEvent.VK_F5)
      {
        TreePath[] selectionPaths = getSelectionPaths();
        if (selectionPaths == null)
          return;
        
        for (int i = 0; i < selectionPaths.length; i++)
        {
          maybeRegisterInterestInTreePath(getSelectionPaths()[i], true);
        }
      }
    }
  }
}
