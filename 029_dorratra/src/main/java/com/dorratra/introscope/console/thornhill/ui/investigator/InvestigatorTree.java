/*
 * Shows the user's domains and their metric trees as a single-selection Swing tree, and keeps the
 * selection, item listeners and navigation requests in step with it. The constructor picks one of
 * three model shapes from the user's permissions. It then wires the renderer, selection handling,
 * visibility tracking, drag support and an F5 refresh key onto that model. Each per-domain model
 * also registers a MetricsTreeModel in a shared list, which item lookups search when an item has
 * no node yet. Expansion and model events attach a property listener to the item of each node that
 * becomes visible and detach it when the node is hidden. Selection changes are pushed to the
 * selection broker, and a vetoed change is rolled back without being reported again.
 */
package com.dorratra.introscope.console.thornhill.ui.investigator;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.domain.DomainManager;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemSelectable;
import com.dorratra.introscope.console.thornhill.ui.ThornhillItemMenuBuilder;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.agent.ILazyLoadingTreeNode;
import com.dorratra.introscope.console.thornhill.ui.agent.MetricsTreeModel;
import com.dorratra.introscope.console.thornhill.ui.datatransfer.ThornhillItemTransferable;
import com.dorratra.introscope.console.thornhill.ui.linking.FigureLinksMenuBuilder;
import com.dorratra.introscope.console.thornhill.ui.util.DomainAwareThornhillCellRenderer;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillCellRenderer;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillObjectComparator;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.permission.IPermissionMap;
import com.dorratra.introscope.resource.IResource;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.TreeModelEnumerator;
import com.dorratra.ui.action.ATwoWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.NullExtendedAction;
import com.dorratra.ui.context.IContextualMenuProvider;
import com.dorratra.ui.datatransfer.TransferableSet;
import com.dorratra.ui.dnd.AutoDragSource;
import com.dorratra.ui.dnd.IAutoDragSourceListener;
import com.dorratra.ui.linking.HyperlinkNavigator;
import com.dorratra.ui.linking.IHyperlinkNavigatorItem;
import com.dorratra.ui.selection.ISelectionChangeInitiator;
import com.dorratra.ui.selection.Selection;
import com.dorratra.ui.selection.SelectionBroker;
import com.dorratra.ui.selection.SelectionFactory;
import com.dorratra.ui.swing.CoalescedTreeModel;
import com.dorratra.ui.swing.DelegatingTreeCellRenderer;
import com.dorratra.ui.swing.ExtendedActionAwareMenu;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.ui.swing.StateHelper;
import com.dorratra.ui.swing.SynchronizedTreeModel;
import com.dorratra.util.ArrayUtilities;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Serves as its own contextual menu provider, rebuilding one shared menu from the row under the
 * pointer on each request.
 */
public class InvestigatorTree extends AInvestigatorTree implements KThornhillConsoleStringsKeys, IContextualMenuProvider {
   private static final long serialVersionUID = -6849011439918013711L;

   /**
    * Read activity with no target object, used only to test whether the user may read the
    * SuperDomain when the model shape is chosen.
    */
   private static final Activity kReadActivity = new Activity(Activity.kRead, null);
   
   private InvestigatorPanel fInvestigatorPanel;   
   /**
    * Holds the model chosen by buildTreeModel: one of the three inner models below, or an empty
    * placeholder when the server is unavailable.
    */
   private CoalescedTreeModel fInvestigatorTreeModel;     //synchronized
   private ThornhillCellRenderer fDefaultCellRenderer;
   /**
    * Set only when the model is a SuperUserTreeModel and null otherwise, which is why
    * tearDownItemBrowserTree checks it before tearing it down.
    */
   private ThornhillCellRenderer fDomainAwareCellRenderer;  
   /**
    * Selection last pushed to the selection broker. It starts as the empty selection, is passed
    * back as the previous selection on the next change, and is restored on a veto.
    */
   private Selection fLastSelection;    
   private ExtendedActionAwareMenu fContextMenu;    
   /**
    * Kept in a field so teardown can remove it and the veto initiator can switch its ignore flag.
    */
   private InvestigatorTree.TreeSelectionListenerAdapter fTreeSelectionListenerAdapter;
   private FigureLinksMenuBuilder fFigureLinksMenuBuilder;   
   /**
    * Filled by each DomainFilteringItemBrowserTreeModel constructor, then searched in insertion
    * order when a metric or metric path has no node in the tree yet.
    */
   private final List<TreeModel> fMetricsTreeModels;   
   /**
    * Holds one entry per visible node whose user object is an item, mapping the node to the
    * listener attached to that item; the entry is removed again when the node is concealed.
    */
   private final Map<TreeNode, ThornhillItemListener> fVisibleThornhillItemListeners;

   //zero lets the cell renderer determine the height of each row
   public int getRowHeight(){
	   return 0;
   }
    
   public InvestigatorTree(IGenericServices              genericServices,
                           ThornhillUserInterface   thornhillUI,
                           InvestigatorPanel   itemBrowserPanel,
                           HyperlinkNavigator            hyperlinkNavigator,
                           FigureLinksMenuBuilder        figureLinksMenuBuilder){

      //custom tooltip behavior
      ToolTipManager.sharedInstance().registerComponent(this);

      // Stored before the model is built, because the inner model constructors call
      // getThornhillUserInterface and getStringLocalizer on this tree.
      fGenericServices = genericServices;
      fThornhillUI = thornhillUI;
      fInvestigatorPanel = itemBrowserPanel;
      fFigureLinksMenuBuilder = figureLinksMenuBuilder;
      
      // Created before buildTreeModel because each DomainFilteringItemBrowserTreeModel constructor
      // adds its MetricsTreeModel to fMetricsTreeModels; a null list at that point would make
      // construction fail.
      fVisibleThornhillItemListeners = new HashMap<TreeNode, ThornhillItemListener>();
      fMetricsTreeModels = new ArrayList<TreeModel>();
      
      fInvestigatorTreeModel = buildTreeModel(thornhillUI);
      
      setModel(fInvestigatorTreeModel);

      // Built after the model because buildCellRenderer inspects fInvestigatorTreeModel to decide
      // whether the SuperDomain subtree needs its own renderer.
      TreeCellRenderer cellRenderer = buildCellRenderer();
      setCellRenderer(cellRenderer);
      
      TreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
      // Single selection means getSelectedItems returns at most one item, and the panel is updated
      // from its first element.
      selectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      setSelectionModel(selectionModel);
      fLastSelection = SelectionFactory.getEmptySelection();               

      fContextMenu = new ExtendedActionAwareMenu();

      //hides the root of the item browser tree
      setRootVisible(false);
      // With the root hidden, the handles let the user expand the top-level nodes, which are the
      // first visible rows.
      setShowsRootHandles(true);
       
      putClientProperty("JTree.lineStyle", "Angled");
            
      //set up selection listening mechanisms
      fTreeSelectionListenerAdapter = new InvestigatorTree.TreeSelectionListenerAdapter();
      // Selection events reach noticeSelectedItemsChanged only through this adapter, which can be
      // told to ignore them while a vetoed selection is being restored.
      super.addTreeSelectionListener(fTreeSelectionListenerAdapter);
                       
      // One listener covers three cases: will-expand for lazy loading, expand and collapse for the
      // item listeners of revealed or hidden nodes, and model inserts and removals under expanded
      // paths.
      ItemBrowserVisibilityListener visibilityListener = new ItemBrowserVisibilityListener();
      this.addTreeExpansionListener(visibilityListener);
      this.addTreeWillExpandListener(visibilityListener);
      this.getModel().addTreeModelListener(visibilityListener);
            
      //if user has no write permission in any domain, don't enable dnd
      Activity writeActivity = new Activity(Activity.kWrite, this);
      
      final NexusManager nexusManager = fThornhillUI.getNexusUI().getNexusManager();      
      // The drag source is installed only when the write check passes in at least one domain;
      // otherwise the tree offers no dragging at all.
      if (nexusManager.hasPermissionInAnyDomain(writeActivity)){                  
         IAutoDragSourceListener dragSourceListener = new TreeDragSourceListener();
         AutoDragSource autoDragSource = //loooks like it hangs around but actually gets thrown away
            new AutoDragSource(this, DnDConstants.ACTION_COPY_OR_MOVE, dragSourceListener);
      }

      // Preselects the first top-level node through invokeLater, so the selection runs after
      // construction finishes. The null and child-count checks cover the empty placeholder model.
      DefaultMutableTreeNode rootTreeNode = fInvestigatorTreeModel.getRootDefaultMutableTreeNode();      
      if (rootTreeNode != null){               
         if (rootTreeNode.getChildCount() > 0){
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)rootTreeNode.getFirstChild();
            selectNodeAsync(node);
         }                             
      }
      
      // F5 makes the selected lazy-loading nodes expand again.
      this.addKeyListener(new RefreshKeyListener());      
   }
   
   /**
    * Derives the model shape from the domains among the user's permission resources. SuperDomain
    * is never put in the list; it only sets hasSuperDomainPermissions, and only when the user may
    * read it. For example, resources SuperDomain (readable), A and B give a SuperUserTreeModel.
    * SuperDomain without read plus A give a one-element list and a single-domain model for A. A
    * and B alone give a MultiDomainItemBrowserTreeModel.
    */
   private CoalescedTreeModel buildTreeModel(ThornhillUserInterface thornhillUI){
      
      // Starts empty so that toArray allocates a new array of the right size.
      ThornhillDomain[] domains = new ThornhillDomain[0];
      boolean hasSuperDomainPermissions = false;
      boolean errorOccured = false;
      
      try{
         IPermissionMap permMap = thornhillUI.getAllManagersHandle().getNexusManager().getLoginSession().getLoggedInThornhillUser().IUser_getPermissions();
         IResource[] resources = permMap.getResources();
         List<ThornhillDomain> domainsList = new ArrayList<ThornhillDomain>(resources.length);
         
         for(int i=0; i < resources.length; i++){
            // Resources in the permission map that are not domains are skipped.
            if (resources[i] instanceof IDomain){    
               String name = ((IDomain)resources[i]).IDomain_getFullName();
               ThornhillDomain domain = thornhillUI.getAllManagersHandle().getDomainManager().lookupDomain(name);
               if (domain.getName().equals("SuperDomain")){
                  if (thornhillUI.getAllManagersHandle().getNexusManager().hasPermission(domain.getDomain(), kReadActivity)){
                     hasSuperDomainPermissions = true;
                  }
               }else{
                  domainsList.add(domain);
               }
            }
         }
         
         domains = domainsList.toArray(domains);
      }catch(ServerNotAvailableException e){
         errorOccured = true;    
      }
      
      // Branch order matters: a readable SuperDomain wins over any number of ordinary domains.
      if (errorOccured){
         return new CoalescedTreeModel("");
      }else if (hasSuperDomainPermissions){
         return createSuperUserTreeModel(thornhillUI.getAllManagersHandle().getDomainManager());        
      }else if (domains.length == 1){
         return createRegularUserTreeModel(domains[0]);
      }else if (domains.length > 1){
         return createMultiDomainTreeModel(domains);         
      }else {
         // Reached when no domain other than SuperDomain was found and SuperDomain is not
         // readable; the failure is reported and an empty model is still returned.
         Assertion.wilyFail(Messages.getString("InvestigatorTree.EmptyDomainError_Log"));
         // make compiler happy
         return new CoalescedTreeModel("");
      }
   }
   
   /** regular user */   
   private CoalescedTreeModel createRegularUserTreeModel(ThornhillDomain domain){ // have domain already (should be from the known-to domains)      
      CoalescedTreeModel model = new DomainFilteringItemBrowserTreeModel(domain); //starts listening to domain
      return model;
   }   
   
   /** for super users, builds a tree model containing separate sub tree models for each domain */
   private CoalescedTreeModel createSuperUserTreeModel(DomainManager domainManager){
      return new SuperUserTreeModel(domainManager);
   }
   
   /** for multi-domain users */
   private CoalescedTreeModel createMultiDomainTreeModel(ThornhillDomain[] domains){ // have domain already (should be from the known-to domains)   
      return new MultiDomainItemBrowserTreeModel(domains);
   }
   
   /**
    * For a SuperUserTreeModel, rows in the SuperDomain subtree are drawn by the domain-aware
    * renderer and every other row by the default one. If no SuperDomain was found, the delegating
    * renderer holds only the default.
    */
   private TreeCellRenderer buildCellRenderer(){
      fDefaultCellRenderer = new ThornhillCellRenderer(getStringLocalizer(), getImageBroker(), false);          
      
      TreeCellRenderer cellRenderer;
      if (fInvestigatorTreeModel instanceof SuperUserTreeModel) {
         //inject delegating renderer
         SuperUserTreeModel suTreeModel = (SuperUserTreeModel) fInvestigatorTreeModel;
         
         fDomainAwareCellRenderer = new DomainAwareThornhillCellRenderer(getStringLocalizer(), getImageBroker(), false);
         DelegatingTreeCellRenderer delegatingTreeCellRenderer = new DelegatingTreeCellRenderer(fDefaultCellRenderer);
         TreeNode superDomainRootNode = suTreeModel.getSuperDomainTreeRootNode();
         if (superDomainRootNode != null) {
            delegatingTreeCellRenderer.delegateTreeCellRendererForSubtree(superDomainRootNode, fDomainAwareCellRenderer);
         }
         cellRenderer = delegatingTreeCellRenderer;
      } else {
         fDomainAwareCellRenderer = null;
         cellRenderer = fDefaultCellRenderer;
      }
      return cellRenderer;
   }
      
   /** called on the Swing Thread */
   public DefaultMutableTreeNode getTreeNode(IThornhillItem thornhillItem){
      DefaultMutableTreeNode target = null;
      TreeModelEnumerator enumerator = new TreeModelEnumerator(getModel());
      while(enumerator.hasMoreElements() && target == null){
         DefaultMutableTreeNode node = (DefaultMutableTreeNode)enumerator.nextElement();
         Object userObject = node.getUserObject();
         if (thornhillItem.equals(userObject)) {
            return node;
         }
      }
      //couldn't find the tree node in the current tree
      return (DefaultMutableTreeNode)buildTreeToItem(thornhillItem);
   }

   /** called on the Swing Thread */
   private TreeNode buildTreeToItem(IThornhillItem thornhillItem){
      // Only metrics and metric paths can be built on demand; any other item type yields null,
      // which callers treat as not yet available.
      if (thornhillItem instanceof ThornhillMetric){
         return buildTreeToThornhillMetric((ThornhillMetric) thornhillItem);
      } else if (thornhillItem instanceof ThornhillMetricPath) {
         return buildTreeToThornhillMetricPath((ThornhillMetricPath) thornhillItem);
      } else {
     // other types???
         return null;
      }
   }

   /** called on the Swing Thread */
   private TreeNode buildTreeToThornhillMetric(ThornhillMetric metric) {
      // Returns the node from the first registered metrics model that knows the metric, in the
      // order the domain models were created.
      Iterator iter = fMetricsTreeModels.iterator();
      while (iter.hasNext()) {
         MetricsTreeModel model = (MetricsTreeModel) iter.next();
         TreeNode treeNode = model.getTreePathForMetric(metric);
         if (treeNode != null) {
            return treeNode;
         }
      }
      return null;
   }

   /** called on the Swing Thread */
   private TreeNode buildTreeToThornhillMetricPath(ThornhillMetricPath metricPath) {
      Iterator iter = fMetricsTreeModels.iterator();
      while (iter.hasNext()) {
         MetricsTreeModel model = (MetricsTreeModel) iter.next();
         TreeNode treeNode = model.getTreePathForMetricPath(metricPath);
         if (treeNode != null) {
            return treeNode;
         }
      }
      return null;
   }

   /**
    * Defers the selection to a later pass of the Swing event queue, so it can be requested from
    * tree-model listeners, where selecting directly could recurse as the note on selectNodeSync
    * warns.
    */
   protected void selectNodeAsync(final DefaultMutableTreeNode targetNode) {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() { selectNodeSync(targetNode); }
      });      
   }

   /** must be called on the Swing Thread. You can get caught in recursive loops if you are trying to pick a node in a tree-model listener method     */
   boolean selectNodeSync(DefaultMutableTreeNode targetNode){
       
      SwingAssertion.assertSwingSafe(this);
      
      // Null clears the selection and reports false, which displayHyperlinkNavigatorItem turns
      // into a null result.
      if (targetNode == null){
         clearSelection();
         return false;

      } else {
         // The path is built from the node's ancestors, so the node must belong to this tree's
         // model for the selection to take effect.
         TreePath treePath = new TreePath(targetNode.getPath());
         setSelectionPath(treePath);
         scrollPathToVisible(treePath);
         return true;
      }
   }

   /**
    * Each factory returns a new action bound to the given state helper; the inner classes below
    * decide when it starts a node search.
    */
   public IExtendedAction getWaitAndSelectRConstructAction(StateHelper stateHelper, AESEConstructID constructID) {
      return new WaitAndSelectRConstructAction(stateHelper, constructID);
   }

   public IExtendedAction getWaitAndSelectRConstructOnUndoAction(StateHelper stateHelper, AESEConstructID constructID) {
      return new WaitAndSelectRConstructOnUndoAction(stateHelper, constructID);
   }
   
   public IExtendedAction getWaitAndSelectAgentAction(StateHelper stateHelper) {
      return new WaitAndSelectAgentAction(stateHelper);
   }
   
   /**
    * These accessors all forward to the generic services.
    */
   public IStringLocalizer getStringLocalizer(){
      return getGenericServices().IGenericServices_getStringLocalizer();
   }

   public ImageBroker getImageBroker(){
      return getGenericServices().IGenericServices_getImageBroker();
   }

   public SelectionBroker getSelectionBroker(){
      return getGenericServices().IGenericServices_getSelectionBroker();
   }
            
   public IModuleFeedbackChannel getModuleFeedback(){
      return getGenericServices().IGenericServices_getModuleFeedback();
   }
   
   public ExtendedActionMonitor getActionMonitor(){
      return getGenericServices().IGenericServices_getExtendedActionMonitor();
   }
      
   /**
    * Collects the user objects of selected nodes that are items. Nodes holding anything else are
    * left out, so the array can be shorter than the selection. Under the single-selection mode set
    * in the constructor, it holds zero or one element.
    */
   public IThornhillItem[] getSelectedItems(){
      Vector<Object> result = new Vector<Object>();
      TreePath[] selectedPaths = getSelectionPaths();
      // JTree returns null rather than an empty array when nothing is selected.
      int selectionCount = (selectedPaths == null ? 0 : selectedPaths.length);
      for(int x = 0; x < selectionCount; x++){
         DefaultMutableTreeNode selectedNode =
         (DefaultMutableTreeNode)selectedPaths[x].getLastPathComponent();
         Object userObject = selectedNode.getUserObject();
         if (userObject instanceof IThornhillItem) {
            result.add(selectedNode.getUserObject());
         }
      }
      Object[] objectArray = result.toArray();
      IThornhillItem[] thornhillItemArray = new IThornhillItem[objectArray.length];
      // Copies through an Object array because Vector.toArray() yields Object[], which cannot be
      // cast to IThornhillItem[].
      ArrayUtilities.arraycopy(objectArray, thornhillItemArray);
      return thornhillItemArray;
   }
   
   /**
    * Wraps each selected item in its own transferable for the drag source; an empty selection
    * gives an empty set.
    */
   private TransferableSet getSelectedItemsAsTransferableSet(){
      IThornhillItem[] selectedItems = getSelectedItems();
      Transferable[] transferables = new Transferable[selectedItems.length];
      for (int i = 0; i < transferables.length; i++){
         transferables[i] = new ThornhillItemTransferable(selectedItems[i]);
      }
      return new TransferableSet(this, transferables);      
   }   

   /**
    * Detaches in this order: item listeners, both renderers, the model chain with its metrics
    * models, the context menu, and last the selection adapter. It must run on the Swing thread, as
    * asserted.
    */
   public void tearDownItemBrowserTree(){
      SwingAssertion.assertSwingSafe();
      tearDownAllVisibleThornhillItemListeners();
      fDefaultCellRenderer.tearDownCellRenderer();
      if(fDomainAwareCellRenderer != null){
         fDomainAwareCellRenderer.tearDownCellRenderer();
      }
      fInvestigatorTreeModel.tearDown();
      fContextMenu.tearDownExtendedJMenu(true);

      super.removeTreeSelectionListener(fTreeSelectionListenerAdapter);
   }
   
   
   /**
    * Rebuilds the selection from the current paths and swaps it into fLastSelection. It then hands
    * the old and new selections to the broker with an initiator that can restore fOldSelectionPath
    * if the broker vetoes the change.
    */
   protected void noticeSelectedItemsChanged(){
      IThornhillItem[] newSelectedItems = treePathsToItems(getSelectionPaths());
      Selection newSelection = AThornhillItemSelectable.getSelectionForItems(newSelectedItems, getGenericServices(), this);
      Selection previousSelection = fLastSelection;
      // Updated before the broker call, so that if the veto callback runs during that call, its
      // restore of the previous selection is not overwritten afterwards.
      fLastSelection = newSelection;
      ISelectionChangeInitiator initiator = new InvestigatorTree.ItemBrowserTreeSelectionChangeInitiator(fOldSelectionPath, previousSelection);
      getSelectionBroker().overwriteCurrentSelection(this, previousSelection, newSelection, initiator);
 
      // The panel shows the first selected item, or is cleared with null when nothing is selected.
      if(newSelectedItems.length > 0 ){
    	  fInvestigatorPanel.updateSelectedItem(newSelectedItems[0]);
      }else{
    	  fInvestigatorPanel.updateSelectedItem(null);
      }
      if (fNewSelectionPath != null) {
         fNewSelectionPath.getLastPathComponent();

      } else if (fOldSelectionPath != null) {
         boolean isValid = true;
         Object treeObject = ((DefaultMutableTreeNode)fOldSelectionPath.getLastPathComponent()).getUserObject();
         if (treeObject instanceof IThornhillItem) {
            IThornhillItem thornhillItem = (IThornhillItem)treeObject;
            isValid = thornhillItem.isValid();
         }
         if (!isValid) {
            TreeNode node = fInvestigatorTreeModel.getRootDefaultMutableTreeNode().getFirstChild();
            selectNodeAsync((DefaultMutableTreeNode)node);
         }
      }
   }
    
   /**
    * Rebuilds the shared menu on every request. The row under the pointer is selected first, which
    * goes through the normal selection path, and entries are added only if that row became the
    * lead selection. Clicking empty space returns the emptied menu.
    */
   public ExtendedJMenu IContextualMenuProvider_getContextualMenu(Point p) {
      fContextMenu.removeAll(true);

      TreePath path = getPathForLocation(p.x, p.y);
      if (path != null) {
         setSelectionPath(path);
         // The lead path can differ from the clicked one, for example after a vetoed selection
         // restores the old path; in that case no actions are offered.
         if (getLeadSelectionPath().equals(path)) {
            JMenu linksMenu = fFigureLinksMenuBuilder.getLinkContextMenu();
            if (linksMenu.isEnabled()) {
               fContextMenu.add(linksMenu);
            }
            
            final Selection selection = fLastSelection != null ? fLastSelection : getSelectionBroker().getCurrentSelection();
            ThornhillItemMenuBuilder.addEnabledActionsToMenuFromSelection(getGenericServices(), this, fContextMenu, selection, false, fInvestigatorPanel.getWaitAndSelectRConstructAction(), getThornhillUserInterface());
         }
      }

      return fContextMenu;
   }
   
   /**
    * Attaches a property listener to the node's item when the node becomes visible; nodes without
    * an item are ignored. A node already in the map trips the out-of-sync assertion, and the
    * existing entry is kept.
    */
   private void handleTreeNodeVisible(TreeNode treeNode) {
      IThornhillItem item = treeNodeToItem(treeNode);
      if (item != null) {
         ThornhillItemListener listener = new ThornhillItemListener(item, treeNode);
         if (fVisibleThornhillItemListeners.containsKey(treeNode)) {
            Assertion.wilyAssert(Messages.getString("InvestigatorTree.ItemsOutofSyncError_Log"));
            return;
         }
         fVisibleThornhillItemListeners.put(treeNode, listener);
      }
   }
   
   /**
    * Removing an unknown node does nothing; a known node has its listener detached from the item.
    */
   private void handleTreeNodeInvisible(TreeNode treeNode) {
      ThornhillItemListener listener = fVisibleThornhillItemListeners.remove(treeNode);
      if (listener != null) {
         listener.tearDown();
      }
   }
   
   /**
    * Detaches every listener and empties the map; called at tree teardown.
    */
   private void tearDownAllVisibleThornhillItemListeners() {
      Iterator i = fVisibleThornhillItemListeners.values().iterator();
      while (i.hasNext()) {
         ThornhillItemListener listener = (ThornhillItemListener) i.next();
         listener.tearDown();
      }
      fVisibleThornhillItemListeners.clear();
   }
   
   /**
    * Called after a path expands. Each child becomes visible, and the walk descends only into
    * children that are themselves expanded, because JTree keeps the expanded state of descendants
    * across a collapse. For a path A with children B (expanded earlier) and C, B and C get
    * listeners, and then B's children do too.
    */
   private void recursiveHandleTreePathRevealed(TreePath path) {
      TreeNode node = (TreeNode) path.getLastPathComponent();
      int childrenCount = getModel().getChildCount(node);
      for (int i = 0; i < childrenCount; i++) {
         TreeNode childNode = (TreeNode) getModel().getChild(node, i);
         handleTreeNodeVisible(childNode);
         TreePath childPath = path.pathByAddingChild(childNode);
         if (isExpanded(childPath)) {
            recursiveHandleTreePathRevealed(childPath);
         }
      }
   }

   /**
    * Mirrors the reveal walk and is run from treeWillCollapse while the path is still expanded.
    * After the collapse, isExpanded would report every descendant as collapsed, and their
    * listeners would stay attached.
    */
   private void recursiveHandleTreePathConcealed(TreePath path) {
      TreeNode node = (TreeNode) path.getLastPathComponent();
      int childrenCount = getModel().getChildCount(node);      
      for (int i = 0; i < childrenCount; i++) {
         TreeNode childNode = (TreeNode) getModel().getChild(node, i);
         handleTreeNodeInvisible(childNode);
         TreePath childPath = path.pathByAddingChild(childNode);
         if (isExpanded(childPath)) {
            recursiveHandleTreePathConcealed(childPath);
         }
      }
   }
    
   /** the refresh value is ignored */   
   private void maybeRegisterInterestInTreePath(TreePath treePath, boolean refresh){
      Object lastPathComponent = treePath.getLastPathComponent();
      if (lastPathComponent instanceof ILazyLoadingTreeNode){
         ((ILazyLoadingTreeNode)lastPathComponent).expand(false);
      }           
   }
   
   private void handleTreeWillExpandEvent(TreeExpansionEvent event) {
      maybeRegisterInterestInTreePath(event.getPath(), false);
   }
 
   /**
    * Request for the investigator to display the specified navigator item.
    * If the item is associated with a tree node, the investigator will 
    * select the node. If the item is not associated with a tree node,
    * then the action will be delayed until after the requested item
    * arrives. The result indicates if the navigation was handled immediately.
    */
   public IHyperlinkNavigatorItem displayHyperlinkNavigatorItem(IHyperlinkNavigatorItem navigatorItem){
      boolean selectSucceeded = false;
      if(navigatorItem instanceof IHistoricalQueryRangeHyperlinkItem){
         HistoricalQueryRange historicalQueryRange = ((IHistoricalQueryRangeHyperlinkItem)navigatorItem).getHistoricalQueryRange();
         fInvestigatorPanel.getHistoricalQueryRangeControl().
         setHistoricalQueryRange(historicalQueryRange);
      }
      if (navigatorItem.getItem() instanceof DefaultMutableTreeNode){
         DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)navigatorItem.getItem();
         fInvestigatorPanel.getItemViewerPanel().getTypeViewerContainer().setSelectedTypeViewer(null);
         selectSucceeded = selectNodeSync(treeNode);
         return selectSucceeded ? navigatorItem : null;
      }
      else if(navigatorItem.getItem() instanceof IThornhillItem){
         selectSucceeded = displayThornhillNavigatorItem(navigatorItem);
      }
      return selectSucceeded ? navigatorItem : null;
   }
   
   /**
    * When the item has no node yet, a model listener and a post-init listener are installed to
    * handle it later, and false is returned. Otherwise a type-viewer link restores its viewer, and
    * the node is selected asynchronously.
    */
   public boolean displayThornhillNavigatorItem(IHyperlinkNavigatorItem item) {
      if (!(item.getItem() instanceof IThornhillItem)) {
         return false;
      }
      IThornhillItem thornhillItem = (IThornhillItem) item.getItem();
      // item might not be displayed yet or not be visibile
      DefaultMutableTreeNode node = getTreeNode(thornhillItem);
      if (node == null) {
         IInvestigatorTreeModel treeModel = (IInvestigatorTreeModel) getModel();
         TreeModelListener treeModelListener;
         if (item instanceof TypeViewerHyperlinkItem) {
            TypeViewerContainer typeViewerContainer = fInvestigatorPanel.getItemViewerPanel().getTypeViewerContainer();
            treeModelListener = new ItemAndTypeviewerSelectingTreeModelListener((TypeViewerHyperlinkItem)item, typeViewerContainer);
         } else {
            treeModelListener = new ItemSelectingTreeModelListener(thornhillItem);
         }
         getModel().addTreeModelListener(treeModelListener);
         // start listening before post-initializing
         treeModel.setPostInitListener(new InvestigatorTreeInitializedListener(this, item, fInvestigatorPanel.getItemViewerPanel().getTypeViewerContainer()));
         return false;
      } else {
         if (item instanceof TypeViewerHyperlinkItem) {
            fInvestigatorPanel.getItemViewerPanel().getTypeViewerContainer().setSelectedTypeViewer(((TypeViewerHyperlinkItem) item).getTypeViewerProperties());
         }
         selectNodeAsync(node);
         return true;
      }
   }
   
   ///////////////////////
   // inner classes
   ///////////////////////
   private class ItemBrowserVisibilityListener implements TreeExpansionListener, TreeWillExpandListener, TreeModelListener {

      /////////////////////////////
      // TreeWillExpandListener //
      //
      public void treeWillExpand(TreeExpansionEvent event) {
         // Lazy-loading nodes are asked to expand before the expansion takes effect.
         handleTreeWillExpandEvent(event);
      }
      public void treeWillCollapse(TreeExpansionEvent event) {
         // Runs before the collapse so expanded descendants can still be found and have their
         // listeners detached.
         recursiveHandleTreePathConcealed(event.getPath());
      }

      ///////////////////////////
      // TreeExpansionListener //
      //
      public void treeExpanded(TreeExpansionEvent event) {
         // Runs after expansion, so isExpanded already sees the new state of the revealed
         // children.
         recursiveHandleTreePathRevealed(event.getPath());
      }
      public void treeCollapsed(TreeExpansionEvent event) {
         // nothing needed
      }

      ////////////////////////
      // TreeModelListener  //
      //
      public void treeNodesChanged(TreeModelEvent event) {
         // Agent changes are handled actively (elsewhere),
         // but we leave this method here should we need to make
         // passive changes in the future.
         // nothing needed
      }
      /**
       * Nodes inserted under a collapsed parent are not visible and get no listener. Under an
       * expanded parent, each new node gets one, and its already-expanded descendants are revealed
       * too.
       */
      public void treeNodesInserted(TreeModelEvent event) {
         if (!isExpanded(event.getTreePath())) {
            // don't need to do anything for a collapsed path
            return;
         }
         
         Object[] newNodes = event.getChildren();
         for (int i = 0; i < newNodes.length; i++) {
            handleTreeNodeVisible((TreeNode) newNodes[i]);
            TreePath childPath = event.getTreePath().pathByAddingChild(newNodes[i]);
            if (isExpanded(childPath)) {
               recursiveHandleTreePathRevealed(childPath);               
            }
         }
      }
      /**
       * Follows the same rule as insertion: under an expanded parent, removed nodes and their
       * expanded descendants have their listeners detached, while nodes under a collapsed parent
       * never had any.
       */
      public void treeNodesRemoved(TreeModelEvent event) {
         if (!isExpanded(event.getTreePath())) {
            // don't need to do anything for a collapsed path
            return;
         }
         
         Object[] newNodes = event.getChildren();
         for (int i = 0; i < newNodes.length; i++) {
            handleTreeNodeInvisible((TreeNode) newNodes[i]);
            TreePath childPath = event.getTreePath().pathByAddingChild(newNodes[i]);
            if (isExpanded(childPath)) {
               recursiveHandleTreePathConcealed(childPath);               
            }
         }
      }
      public void treeStructureChanged(TreeModelEvent event) {
         //complicated, for now do nothing
      }
   }
   
   /**
    *  Listener to a ThornhillItem that hooks to itself via its constructor. This ItemListener
    *  has no external API and requires a tearDown() to remove itself from the listener list
    *  on an Item.
    */
   private class ThornhillItemListener implements PropertyChangeListener {
      private final IThornhillItem fItem;
      private final TreeNode fTreeNode;

      private ThornhillItemListener(IThornhillItem item, TreeNode treeNode) {
         fItem = item;
         fTreeNode = treeNode;
         
         fItem.addPropertyChangeListener(this);
      }
      
      /**
       * Only the listed property names, plus MaxMetricClampNotification in any letter case for
       * agents, report the node as changed to the tree's model; other properties are ignored.
       */
      public void propertyChange(PropertyChangeEvent event) {
         String propertyName = event.getPropertyName();
         if ((propertyName == "All") ||
             (propertyName == "EffectiveShutoff") ||
             (propertyName == "KnownToCurrentAgent") ||
             (propertyName == "DataAvailable") ||
             (propertyName == "EffectivelyRecordingToDatabase") || 
             ((fItem instanceof ThornhillAgent) && (propertyName.equalsIgnoreCase("MaxMetricClampNotification")))) {
            TreeModel model = getModel();
            // we know the model for this tree is synchronized
            ((SynchronizedTreeModel) model).nodeChangedAsync(fTreeNode);
         }
      }
      
      private void tearDown() {
         fItem.removePropertyChangeListener(this);
      }
   }

   ///////////////////////////////////////////
   // inner classes that implement interfaces 
   ///////////////////////////////////////////
   private class TreeDragSourceListener implements IAutoDragSourceListener {
      /**
       * A drag always carries the current selection, whatever the target component or location.
       */
      public TransferableSet IAutoDragSourceListener_getTransferableSet(
         Component targetComponent, Point targetComponentLocation){
         return getSelectedItemsAsTransferableSet();
      }

      /**
       * For every action flag, the drop returns an action that does nothing.
       */
      public IExtendedAction IAutoDragSourceListener_getDropAction(int actionFlag){
         return new NullExtendedAction();
      }

      public ExtendedActionMonitor IAutoDragSourceListener_getActionMonitor(){
         return getActionMonitor();
      }
   }

   /**
    * Lets the veto handler suppress the selection events it causes itself, which would otherwise
    * be pushed to the broker again as a new change.
    */
   private class TreeSelectionListenerAdapter implements TreeSelectionListener{
      private boolean fIgnoreSelectionChanges;
      
      public TreeSelectionListenerAdapter(){
         fIgnoreSelectionChanges = false;
      }
 
      public void valueChanged(TreeSelectionEvent e){
         if (!fIgnoreSelectionChanges){
            noticeSelectedItemsChanged(e);
         }
      }
      
      private void setIgnoreSelectionChanges(boolean ignoreSelecitonChanges){
         fIgnoreSelectionChanges = ignoreSelecitonChanges;
      }
   }

   
    /** Selects a node, must be on the Swing Thread when the action is actually triggered */
   private class WaitAndSelectRConstructOnUndoAction extends ATwoWayExtendedAction implements AInvestigatorTree.ITreeNodeChecker {      
      private static final long serialVersionUID = 4544601042174299482L;
      private StateHelper fStateHelper;
      private AESEConstructID fConstructID;

      public WaitAndSelectRConstructOnUndoAction(StateHelper stateHelper, AESEConstructID constructID) {
         // Triggering does nothing; only undo starts the node search.
         setIsConsumer(false);
         setIsProducer(false);

         fStateHelper = stateHelper;
         fConstructID = constructID;
      }

      public void doTriggerAction(ActionEvent actionEvent){
         // no ops
      }
      
      /**
       * A null construct ID means undo starts nothing. Otherwise this action is handed over as the
       * node checker together with the state helper.
       */
      public void doUndoAction() {
         if (fConstructID != null) {
            new WaitAndSelectNodeHelper(this, fStateHelper);
         }
      }
      
      /**
       * Matches a node whose user object is a construct with an equal construct ID; every other
       * node is rejected.
       */
      public boolean ITreeNodeChecker_checkNode(DefaultMutableTreeNode treeNode) {
         boolean result = false;
         Object userObject = treeNode.getUserObject();
         if (userObject instanceof AThornhillConstruct) {
            AThornhillConstruct construct = (AThornhillConstruct) userObject;
            if (construct.getConstructID().equals(fConstructID)) {
               result = true;
            }
         }

         return result;
      }
   }
   
    /** Selects an agent node and consumes its agent name, must be on the Swing Thread when the action is actually triggered */
   private class WaitAndSelectAgentAction extends ATwoWayExtendedAction implements AInvestigatorTree.ITreeNodeChecker {
      private static final long serialVersionUID = -3006179222621539672L;
      private StateHelper fStateHelper;
      private AgentName fProcessToFind;
   
      public WaitAndSelectAgentAction(StateHelper stateHelper) {
         // Marked as a consumer; the trigger asserts that an agent name has been set through
         // IExtendedAction_setConsumable by then.
         setIsConsumer(true);
         setIsProducer(false);

         fStateHelper = stateHelper;
      }
      
      public void doTriggerAction(ActionEvent actionEvent){
         Assertion.wilyAssert(fProcessToFind != null);
         new WaitAndSelectNodeHelper(this, fStateHelper);
      }

      public void doUndoAction(){
         // no ops
      }
      
      /**
       * Consumables of any other type are ignored, leaving the previous agent name in place.
       */
      public void IExtendedAction_setConsumable(Object consumable) {
         if (consumable instanceof AgentName) {
            fProcessToFind = (AgentName) consumable;
         }
      }
      
      /**
       * Matches an agent node whose agent name equals the consumed name.
       */
      public boolean ITreeNodeChecker_checkNode(DefaultMutableTreeNode treeNode) {
         boolean result = false;
         Object userObject = treeNode.getUserObject();
         if (userObject instanceof ThornhillAgent) {
            ThornhillAgent agent = (ThornhillAgent) userObject;
            if (agent.getAgentName().equals(fProcessToFind)) {
               result = true;
            }
         }
         
         return result;
      }
   }

   /**
    * Models one domain: a root node holding the domain, plus a MetricsTreeModel for that domain
    * that is registered in the tree's shared list and started at once.
    */
   private class DomainFilteringItemBrowserTreeModel extends CoalescedTreeModel implements IInvestigatorTreeModel {      
      private static final long serialVersionUID = -5619056133707897503L;
      private MetricsTreeModel fMetricsTreeModel;
      
      public DomainFilteringItemBrowserTreeModel(ThornhillDomain domain){
         super("ItemBrowser",
               new ThornhillObjectComparator(getThornhillUserInterface().getCollator(), getStringLocalizer()));
         
         Object rootObject = domain;
         
         DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
         rootNode.setUserObject(rootObject);
         setRootSync(rootNode);
         
         // remove the metrics model when ItemBrowser is shut down 
         fMetricsTreeModel = new MetricsTreeModel(getThornhillUserInterface().getAgentUI(), domain, false, this);
         fMetricsTreeModels.add(fMetricsTreeModel);
         fMetricsTreeModel.startListening();
      }
      
      public void tearDown() {
         SwingAssertion.assertSwingSafe();
         // The metrics model is torn down before the base model.
         fMetricsTreeModel.tearDown();
         super.tearDown();
      }

      /** Called on the Swing Thread */
      public void setPostInitListener(InvestigatorTreeInitializedListener listener){
         fMetricsTreeModel.setPostInitListener(listener);
      }
   }

   /**
    * Nests as this model, then a localized Domains folder, then one single-domain model per
    * domain. The assertion requires more than one domain, which buildTreeModel guarantees by its
    * branch order.
    */
   private class MultiDomainItemBrowserTreeModel extends CoalescedTreeModel implements IInvestigatorTreeModel {      
      private static final long serialVersionUID = 6583217888323130342L;
      private List<TreeModel> fDomainsTreeList;
      private CoalescedTreeModel fDomainsTree;
 
      public MultiDomainItemBrowserTreeModel(ThornhillDomain[] domains){
         super("ItemBrowser",
               new ThornhillObjectComparator(getThornhillUserInterface().getCollator(), getStringLocalizer()));
                                    
         Assertion.wilyAssert(domains.length > 1,Messages.getString("InvestigatorTree.DomainTreeModelMessage_Log"));
         
         fDomainsTreeList = new ArrayList<TreeModel>();
         fDomainsTree = new CoalescedTreeModel(getStringLocalizer().IStringLocalizer_getLocalizedString("Domains_Plural_Noun"),
                                               new ThornhillObjectComparator(getThornhillUserInterface().getCollator(), getStringLocalizer()));
         
         addTreeModelSync(fDomainsTree);  
         
         for (int i = 0; i < domains.length; ++i) {            
            CoalescedTreeModel domainTree = new DomainFilteringItemBrowserTreeModel(domains[i]);
            fDomainsTree.addTreeModelSync(domainTree);
            fDomainsTreeList.add(domainTree);
         }
      }

      /**
       * Tears down the domain models first, then the folder, then this model.
       */
      public void tearDown() {
         SwingAssertion.assertSwingSafe();
         for (TreeModel treeModel : fDomainsTreeList) {
            ((CoalescedTreeModel)treeModel).tearDown();
         }
         fDomainsTree.tearDown();
         super.tearDown();
      }

      /** Called on the Swing Thread */
      public void setPostInitListener(InvestigatorTreeInitializedListener listener){
         // The same listener is passed to every domain model.
         for (TreeModel treeModel : fDomainsTreeList) {
            ((DomainFilteringItemBrowserTreeModel)treeModel).setPostInitListener(listener);
         }
      }
   }
   

   /**
    * Puts the SuperDomain subtree first when the domain manager can find it, then a Domains folder
    * holding every other domain from getAllDomains, not only those in the user's permission map.
    */
   private class SuperUserTreeModel extends CoalescedTreeModel implements IInvestigatorTreeModel {      
      private static final long serialVersionUID = 8760699415591808406L;
      private ArrayList<TreeModel> fDomainsTreeList;
      private CoalescedTreeModel fDomainsTree;
      private CoalescedTreeModel fSuperDomainTree;

      public SuperUserTreeModel(DomainManager domainManager){
         super("ItemBrowser",
               new ThornhillObjectComparator(getThornhillUserInterface().getCollator(), getStringLocalizer()));
                  
         fDomainsTreeList = new ArrayList<TreeModel>();
         
         //first add SuperDomain...
         try{
            ThornhillDomain superDomain = getThornhillUserInterface().getAllManagersHandle().getDomainManager().findDomain("SuperDomain");           
            fSuperDomainTree = new DomainFilteringItemBrowserTreeModel(superDomain);
            addTreeModelSync(fSuperDomainTree);
         }catch(ConstructNotFoundException e){
            //no superdomain found... that's ok
            getModuleFeedback().verbose(e);
            getModuleFeedback().info(e.toString());
         }
         
         fDomainsTree = new CoalescedTreeModel(getStringLocalizer().IStringLocalizer_getLocalizedString("Domains_Plural_Noun"),
                                               new ThornhillObjectComparator(getThornhillUserInterface().getCollator(), getStringLocalizer()));         
         
         addTreeModelSync(fDomainsTree);  
         
         ThornhillDomain[] domains = domainManager.getAllDomains();
         Assertion.wilyAssert(domains.length >= 1);
         for (int i = 0; i < domains.length; ++i) {            
            // SuperDomain already has its own subtree above, so it is skipped here.
            if (!domains[i].getName().equals("SuperDomain")){
               CoalescedTreeModel domainTree = new DomainFilteringItemBrowserTreeModel(domains[i]);
               fDomainsTree.addTreeModelSync(domainTree);
               fDomainsTreeList.add(domainTree);
            }
         }
      }
      
      /**
       * Returns null when no SuperDomain was found, in which case buildCellRenderer adds no
       * domain-aware delegate.
       */
      public TreeNode getSuperDomainTreeRootNode(){
         return fSuperDomainTree == null ? null : (TreeNode)fSuperDomainTree.getRoot();
      }
      
      public void tearDown() {
         SwingAssertion.assertSwingSafe();
         for (TreeModel treeModel : fDomainsTreeList) {
            ((CoalescedTreeModel)treeModel).tearDown();
         }
         if (fSuperDomainTree != null) {
            fSuperDomainTree.tearDown();
         }
         fDomainsTree.tearDown();
         super.tearDown();
      }

      /** Called on the Swing Thread */
      public void setPostInitListener(InvestigatorTreeInitializedListener listener){
         // Covers the SuperDomain model when present, then each listed domain model.
         if (fSuperDomainTree != null){
            ((DomainFilteringItemBrowserTreeModel)fSuperDomainTree).setPostInitListener(listener);
         }
         for (TreeModel treeModel : fDomainsTreeList) {
            ((DomainFilteringItemBrowserTreeModel)treeModel).setPostInitListener(listener);
         }
      }
   }    
      
   /**
    * Remembers what to restore if the broker rejects this change: the previous path and the
    * previous selection.
    */
   private class ItemBrowserTreeSelectionChangeInitiator implements ISelectionChangeInitiator {
      private final TreePath fPathToSelectOnVeto;
      private final Selection fLastSelectionToSetOnVeto;
      
      public ItemBrowserTreeSelectionChangeInitiator(TreePath pathToSelectOnVeto, Selection lastSelectionToSetOnVeto) {
         fPathToSelectOnVeto = pathToSelectOnVeto;
         fLastSelectionToSetOnVeto = lastSelectionToSetOnVeto;
      }
      
      /**
       * Restores fLastSelection, then re-selects the old path while the adapter ignores events, so
       * the rollback is not reported to the broker as a new change. Ignoring is switched off again
       * right after.
       */
      public void ISelectionChangeInitiator_selectionChangeVetoed() {
         fLastSelection = fLastSelectionToSetOnVeto;
         fTreeSelectionListenerAdapter.setIgnoreSelectionChanges(true);
         setSelectionPath(fPathToSelectOnVeto);
         scrollPathToVisible(fPathToSelectOnVeto);
         fTreeSelectionListenerAdapter.setIgnoreSelectionChanges(false);
      }      
   }

   
   /**
    * F5 makes each selected node that is lazy-loading expand again; with no selection, nothing
    * happens.
    */
   protected class RefreshKeyListener extends KeyAdapter{
      public void keyReleased(KeyEvent e) {
         if(e.getKeyCode() == KeyEvent.VK_F5){
            TreePath[] subTreePaths = getSelectionPaths();
            // nothing to refresh when no node is selected
            if (subTreePaths == null){
               return;
            }
            // Each selected path gets the same treatment as a will-expand event, and the true
            // refresh flag is ignored.
            for(int i=0; i < subTreePaths.length; i++){
               maybeRegisterInterestInTreePath(getSelectionPaths()[i], true);
            }
         }
      }
   }
}
