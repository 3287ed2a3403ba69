/*
 * Shows a single-selection Swing tree of administration items whose shape comes from the logged-in
 * user's permissions: a reader of the super domain gets the super domain plus a group holding
 * every other domain, a user with one domain gets that domain alone, and a user with several gets
 * them grouped under one node. Selection changes pass through an adapter into the shared selection
 * broker and the hyperlink navigator, and a veto from the broker restores the previous path and
 * selection. Expansion and model events attach property listeners to items as their nodes become
 * visible and detach them when hidden, so nodes are redrawn when their items change. Right-click
 * and keyboard menus, drag support and accessibility tooltips are wired up in the constructor, and
 * tearDownAdministratorTree releases listeners, renderers, tracked closeables and models and
 * should run late in shutdown.
 */
package com.dorratra.introscope.console.thornhill.ui.manager;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.BundledConstructPartialCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.domain.DomainManager;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.manager.nexus.NexusManager;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemSelectable;
import com.dorratra.introscope.console.thornhill.ui.ThornhillHyperlinkNavigatorItem;
import com.dorratra.introscope.console.thornhill.ui.ThornhillItemMenuBuilder;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.agent.ILazyLoadingTreeNode;
import com.dorratra.introscope.console.thornhill.ui.bundle.BundlesTreeModel;
import com.dorratra.introscope.console.thornhill.ui.bundle.IItemFilter;
import com.dorratra.introscope.console.thornhill.ui.datatransfer.ThornhillItemTransferable;
import com.dorratra.introscope.console.thornhill.ui.investigator.InvestigatorWindow;
import com.dorratra.introscope.console.thornhill.ui.investigator.TypeViewerHyperlinkItem;
import com.dorratra.introscope.console.thornhill.ui.linking.FigureLinksMenuBuilder;
import com.dorratra.introscope.console.thornhill.ui.linking.IThornhillHyperlinkNavigatorItem;
import com.dorratra.introscope.console.thornhill.ui.util.DomainAwareThornhillCellRenderer;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillCellRenderer;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillObjectComparator;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.permission.Activity;
import com.dorratra.introscope.permission.IPermissionMap;
import com.dorratra.introscope.resource.IResource;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ItemTypeInfo;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.AESEID;
import com.dorratra.introscope.spec.server.type.DomainItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.ManagementModuleItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.TreeModelEnumerator;
import com.dorratra.ui.action.ATwoWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.NullExtendedAction;
import com.dorratra.ui.context.ContextualMenuHelper;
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
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;
import com.dorratra.util.ArrayUtilities;
import com.dorratra.util.CloseableTracker;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.InputMap;
import javax.swing.JMenu;
import javax.swing.JTree;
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
 * A JTree that also supplies its own right-click menu through IContextualMenuProvider; the
 * strings-keys interface is implemented to bring its constants into scope.
 */
class ManagerTree extends JTree implements KThornhillConsoleStringsKeys, IContextualMenuProvider {

   private static final long serialVersionUID = -7285072965430907066L;

   /**
    * Read permission with no second argument, checked in buildTreeModel to decide whether the user
    * may read the super domain and so gets the super-user layout.
    */
   private static final Activity kReadActivity = new Activity(Activity.kRead,null);

   private IGenericServices fGenericServices;

   private ThornhillUserInterface fThornhillUI;

   private ManagerPanel fManagerPanel;

   /**
    * Root model built once in the constructor; its concrete subclass decides which renderer is
    * used, and its tearDown cascades into the nested per-domain models.
    */
   private CoalescedTreeModel fTreeModel;

   /**
    * Created for every layout; it renders the whole tree, or everything outside the super domain
    * subtree when the super-user layout is used.
    */
   private ThornhillCellRenderer fDefaultCellRenderer;

   /**
    * Non-null only for the super-user layout, which is why tearDown checks it before releasing it.
    */
   private ThornhillCellRenderer fDomainAwareCellRenderer;

   /**
    * The selection last published to the broker; it is passed as the "previous" selection on the
    * next publish and is put back by the veto handler.
    */
   private Selection fLastSelection;

   /**
    * A single menu instance that is emptied and refilled on each request, and torn down with the
    * tree.
    */
   private ExtendedActionAwareMenu fContextMenu;

   private TreeSelectionListenerAdapter fTreeSelectionListenerAdapter;

   // Hyperlink navigation support
   private HyperlinkNavigator fHyperlinkNavigator;

   private FigureLinksMenuBuilder fFigureLinksMenuBuilder;

   /**
    * Lead paths of the most recent selection event; the old one is what a veto restores, and the
    * new one positions the keyboard-opened context menu and tooltip and drives the navigator
    * update.
    */
   private TreePath fOldSelectionPath;

   private TreePath fNewSelectionPath;

   // Shows the context menu on right click
   private ContextualMenuHelper fContextualMenuHelper = new ContextualMenuHelper();

   // Selections are being treated as toggle sets if the Control key is depressed
   private boolean fControlKeyPressed;

   /**
    * At most one listener per visible node holding an item: entries are added when a node is
    * revealed and removed, with their listener detached, when it is hidden or removed.
    */
   private final Map<TreeNode, ThornhillItemListener> fVisibleThornhillItemListeners;

   /**
    * Handed to every BundlesTreeModel created here and closed all at once during teardown.
    */
   public final CloseableTracker fCloseableTracker;

   // The BundlesTreeModels of all domains, used to look up the tree node of
   // an item.
   public final List<BundlesTreeModel> fBundlesTreeModels;
   /**
    * Each domain filtering model registers itself here under the domain it was built for;
    * selectThornhillItem uses it to find the node for a domain item.
    */
   public final Map<ThornhillDomain, TreeModel> fDomainsTreeModels;

   /**
    * Becomes true once the accessibility info key has been pressed; after that, focus loss and any
    * non-Control key press hide the standard tooltip.
    */
   private boolean fShowToolTip;

   /**
    * The order of steps matters: the shared collections must exist before buildTreeModel, because
    * nested domain models register into them while being constructed, and the model must be set
    * before buildCellRenderer, which inspects its type.
    */
   public ManagerTree(IGenericServices genericServices, ThornhillUserInterface thornhillUI,
         ManagerPanel AdministratorPanel, HyperlinkNavigator hyperlinkNavigator,
         FigureLinksMenuBuilder figureLinksMenuBuilder) {

      // JTree only shows per-node tooltips once it is registered with the shared ToolTipManager.
      ToolTipManager.sharedInstance().registerComponent(this);

      fGenericServices = genericServices;

      fThornhillUI = thornhillUI;

      fManagerPanel = AdministratorPanel;

      fHyperlinkNavigator = hyperlinkNavigator;

      fFigureLinksMenuBuilder = figureLinksMenuBuilder;

      // Created before the model is built, since the domain filtering models add their bundle
      // models and themselves to these collections in their constructors.
      fVisibleThornhillItemListeners = new HashMap<TreeNode, ThornhillItemListener>();
      fBundlesTreeModels = new ArrayList<BundlesTreeModel>();
      fDomainsTreeModels = new HashMap<ThornhillDomain, TreeModel>();

      fCloseableTracker = new CloseableTracker(genericServices.IGenericServices_getModuleFeedback());

      fTreeModel = buildTreeModel(thornhillUI);
      setModel(fTreeModel);

      // We determine what the cell renderer will be based on what the type of
      // fTreeModel is before attaching it to us. The idea is that if the cell
      // renderer we are going to use is "domain aware", we attach it to only to
      // the subtree that corresponds to the specific domain. However, if the
      // model is not tied to a SuperUser and is handling just a single domain,
      // then the
      // cell renderer will not be domain aware - it will be used to render out
      // the full path strings.
      setCellRenderer(buildCellRenderer());

      // Only one item can be selected at a time.
      TreeSelectionModel selectionModel = new DefaultTreeSelectionModel();

      selectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

      setSelectionModel(selectionModel);

      // Starts from the empty selection so the first publish to the broker has a non-null previous
      // selection.
      fLastSelection = SelectionFactory.getEmptySelection();

      fContextMenu = new ExtendedActionAwareMenu();

      // The root is hidden and handles are shown, so the top-level domain or group nodes appear at
      // the left edge and can still be expanded.
      setRootVisible(false);
      setShowsRootHandles(true);

      // Client property read by the Metal look and feel to draw angled connector lines between
      // nodes.
      putClientProperty("JTree.lineStyle", "Angled");

      // Selection changes are passed on through an adapter so they can be
      // ignored while a vetoed selection is restored.
      fTreeSelectionListenerAdapter = new TreeSelectionListenerAdapter();

      // The adapter is the only selection listener added here, and it is removed again at the end
      // of tearDownAdministratorTree so no events reach the broker after teardown.
      super.addTreeSelectionListener(fTreeSelectionListenerAdapter);

      // To pick up selection change via keyboard
      addKeyListener(new TreeKeyListener());

      // One object handles expansion, will-expand and model events so that the visible-node
      // listener bookkeeping sees every expand, collapse, insert and remove.
      AdministratorVisibilityListener visibilityListener = new AdministratorVisibilityListener();

      addTreeExpansionListener(visibilityListener);
      addTreeWillExpandListener(visibilityListener);
      getModel().addTreeModelListener(visibilityListener);

      // Drag support is added only when the user may write in at least one domain; without it the
      // tree is not a drag source at all.
      Activity writeActivity = new Activity(Activity.kWrite,this);
      NexusManager nexusManager = fThornhillUI.getNexusUI().getNexusManager();
      if(nexusManager.hasPermissionInAnyDomain(writeActivity)) {     
          // Add drag support
          new AutoDragSource(this,DnDConstants.ACTION_COPY_OR_MOVE,new TreeDragSourceListener());
      }  

      // Add right click context menu support
      addMouseListener(fContextualMenuHelper);

      // Select the first child of the root
      selectInitialNode();

      // Control plus the expand or collapse key is bound to the same action as the plain key, so
      // expanding still works while Control is held for toggle selection.
      InputMap inputMap = getInputMap();

      inputMap.put(KeyboardAccessDefinitions.kExpandKeyCtrl,inputMap.get(KeyboardAccessDefinitions.kExpandKey));
      inputMap.put(KeyboardAccessDefinitions.kCollapseKeyCtrl,inputMap.get(KeyboardAccessDefinitions.kCollapseKey));

      addFocusListener(new FocusAdapter() {

         @Override
         public void focusLost(FocusEvent e) {
            // Hides the accessibility tooltip when focus leaves, but only after the info key has
            // shown it once.
            if(fShowToolTip) {
               AccessibilityUtils.hideStandardToolTip(ManagerTree.this);
            }
         }
      });
   }

   /**
    * Queues selection of the first top-level node; because it goes through invokeLater, it runs
    * after the constructor has returned. A root with no children leaves the selection empty.
    */
   private void selectInitialNode() {

      // Getting the root node
      DefaultMutableTreeNode rootNode = fTreeModel.getRootDefaultMutableTreeNode();

      // if root has at least one child then will select the very first one
      if(rootNode.getChildCount() > 0) {
         selectNodeAsync((DefaultMutableTreeNode)rootNode.getFirstChild());
      }
   }

   /*
    * @see javax.swing.JTree#getRowHeight()
    * Performance improvement
    * When we attach our model to a tree, the tree will call getRowHeight.
    * If the model to the tree is a ColescedTreeModel attached to a huge tree model,
    * this will cause the tree model to get fully created. Hence, returning a value
    * of 0 to force the tree to fail to return a rowheight. Effectively delaying the
    * point at which the tree model is created.
    */
   @Override
   public int getRowHeight() {
      return 0;
   }

   // Creates a tree model for us to use.
   private CoalescedTreeModel buildTreeModel(ThornhillUserInterface thornhillUI) {

      // Reads the user's permission resources and keeps only domains: the super domain only sets a
      // flag if readable and is never added to the list. Example: resources for the super domain
      // (readable), A and B give the super-user model; A and B without super-domain read give the
      // multi-domain model; A alone gives a single-domain model.
      ThornhillDomain[] domains = new ThornhillDomain[0];
      boolean hasSuperDomainPermissions = false;
      boolean errorOccured = false;
      // Base the decision of what directory panes to give this tree node based
      // off the permissions map of the user.
      try {
         IPermissionMap permMap = thornhillUI.getAllManagersHandle().getNexusManager().getLoginSession().getLoggedInThornhillUser().IUser_getPermissions();
         IResource[] resources = permMap.getResources();
         List<ThornhillDomain> domainsList = new ArrayList<ThornhillDomain>(resources.length);
         for(int i=0; i<resources.length; i++){
            if(resources[i] instanceof IDomain){
               String name = ((IDomain)resources[i]).IDomain_getFullName();
               ThornhillDomain domain = thornhillUI.getAllManagersHandle().getDomainManager().lookupDomain(name);
               // The super domain is left out of the list even without read permission, so such a
               // user gets a layout built from the other domains only.
               if(domain.getName().equals("SuperDomain")) {
                  if(thornhillUI.getAllManagersHandle().getNexusManager().hasPermission(domain.getDomain(),kReadActivity)){
                     hasSuperDomainPermissions = true;
                  }
               }
               else{
                  domainsList.add(domain);
               }
            }
         }
         // Passing the empty array lets toArray allocate a new array sized to the list.
         domains = domainsList.toArray(domains);
      } catch (ServerNotAvailableException e) {
         errorOccured = true;
         // If the server is unavailable, no tree can be created
      }     

      // Checks run in priority order: a server failure wins, then super-domain read, then the
      // number of ordinary domains.
      if(errorOccured) {
         return new CoalescedTreeModel("");
      }
      else if(hasSuperDomainPermissions) {
         return createSuperUserTreeModel(thornhillUI.getAllManagersHandle().getDomainManager());
      }
      else if (domains.length == 1) {
         return createRegularUserTreeModel(domains[0]);
      }
      else if (domains.length > 1) {
         return createMultiDomainTreeModel(domains);
      }
      else {
         // Reached when the user has no domain resources at all; a failure is reported through the
         // assertion facility and an empty model is used.
         Assertion.wilyFail(com.dorratra.introscope.workstation.properties.Messages.getString("ManagerTree.ErrorMessage_Log"));
         return new CoalescedTreeModel("");
      }
   }

   private CoalescedTreeModel createRegularUserTreeModel(ThornhillDomain domain) {
      return new DomainFilteringAdministratorTreeModel(domain);
   }

   private CoalescedTreeModel createSuperUserTreeModel(DomainManager domainManager) {
      return new SuperUserTreeModel(domainManager);
   }

   private CoalescedTreeModel createMultiDomainTreeModel(ThornhillDomain domains[]) {
      return new MultiDomainAdministratorTreeModel(domains);
   }

   // This method determines what kind of cell renderer we are going to attach
   // to this tree. If the tree model being used is for a SuperUser, then we want
   // to use a DomainAwareThornhillCellRenderer (and we only attach this domain
   // aware cell renderer to the subtree that corresponds to the domain we are
   // to be filtering for.)
   private TreeCellRenderer buildCellRenderer() {

      fDefaultCellRenderer = new ThornhillCellRenderer(getStringLocalizer(),getImageBroker(),false);

      TreeCellRenderer cellRenderer;

      // Only the super-user model gets a delegating renderer; every other layout uses the default
      // renderer for all rows.
      if(fTreeModel instanceof SuperUserTreeModel) {
         SuperUserTreeModel suTreeModel = (SuperUserTreeModel) fTreeModel;

         fDomainAwareCellRenderer = new DomainAwareThornhillCellRenderer(getStringLocalizer(),getImageBroker(),false);

         DelegatingTreeCellRenderer delegatingTreeCellRenderer = new DelegatingTreeCellRenderer(fDefaultCellRenderer);

         delegatingTreeCellRenderer.delegateTreeCellRendererForSubtree(suTreeModel.getSuperDomainTreeRootNode(),fDomainAwareCellRenderer);

         cellRenderer = delegatingTreeCellRenderer;
      }
      else {
         // Cleared explicitly so tearDown knows there is no second renderer to release.
         fDomainAwareCellRenderer = null;
         cellRenderer = fDefaultCellRenderer;
      }

      return cellRenderer;
   }

   /**
    * Walks every node of the current model in enumeration order and returns the first whose user
    * object equals the item, or null. All nodes are cast to DefaultMutableTreeNode, and a null
    * item would fail on the equals call.
    */
   public DefaultMutableTreeNode getTreeNode(IThornhillItem thornhillItem) {

      Enumeration treeNodesEnumerator = new TreeModelEnumerator(getModel());
      DefaultMutableTreeNode treeNode;
      Object userObject;

      while(treeNodesEnumerator.hasMoreElements()) {
         treeNode = (DefaultMutableTreeNode) treeNodesEnumerator.nextElement();
         userObject = treeNode.getUserObject();
         if(thornhillItem.equals(userObject)) {
            return treeNode;
         }
      }

      return null;
   }

   /**
    * Defers selection to the event queue so callers outside the event thread, or in the middle of
    * building nodes, can request it; the boolean from selectNodeSync is discarded.
    */
   void selectNodeAsync(final DefaultMutableTreeNode targetNode) {
      SwingUtilities.invokeLater(new Runnable() {

         public void run() {
            selectNodeSync(targetNode);
         }
      });
   }

   // Synchronous
   boolean selectNodeSync(DefaultMutableTreeNode targetNode) {

      // Must run on the event dispatch thread because it changes JTree state directly.
      SwingAssertion.assertSwingSafe(this);

      // Returns false after clearing, so callers can tell nothing was selected.
      if(targetNode == null) {
         // If no target node is specified, just clear the selection so that we
         // don't have a problem where it tries to do a getReference on a data
         // field that is null.
         clearSelection();
         return false;
      }
      else {
         // In case the node we are trying to select is a child of something that
         // is not expanded, need to expand all the children
         Vector<TreeNode> parentPathObjects = new Vector<TreeNode>();
         // Builds the path root first by walking parents and inserting each at index 0. Example:
         // node C under B under root A gives the path [A, B, C].
         DefaultMutableTreeNode currentNode = targetNode;
         while(currentNode != null) {
            parentPathObjects.insertElementAt(currentNode,0);
            currentNode = (DefaultMutableTreeNode) currentNode.getParent();
         }

         TreePath treePath = new TreePath(parentPathObjects.toArray());

         // With JTree's default expandsSelectedPaths, selecting the path expands its collapsed
         // ancestors; the selection event then reaches the adapter and is published.
         setSelectionPath(treePath);
         scrollPathToVisible(treePath);

         return true;
      }
   }

   // These factory methods will enable any Undo/Redo
   // StateHelpers to update themselves as necessary when the associated actions
   // are consumed and/or invoked

   public IExtendedAction getWaitAndSelectRConstructAction(StateHelper stateHelper) {
      // Built without an ID, this action is a consumer whose construct ID is supplied later
      // through IExtendedAction_setConsumable; the overload below fixes the ID at creation.
      return new WaitAndSelectRConstructAction(stateHelper);
   }

   public IExtendedAction getWaitAndSelectRConstructAction(StateHelper stateHelper,AESEConstructID constructID) {
      return new WaitAndSelectRConstructAction(stateHelper,constructID);
   }

   /**
    * The returned action does nothing when triggered and reselects the construct only on undo.
    */
   public IExtendedAction getWaitAndSelectRConstructOnUndoAction(StateHelper stateHelper,AESEConstructID constructID) {
      return new WaitAndSelectRConstructOnUndoAction(stateHelper,constructID);
   }

   private IGenericServices getGenericServices() {
      return fGenericServices;
   }

   public ThornhillUserInterface getThornhillUserInterface() {
      return fThornhillUI;
   }

   public IStringLocalizer getStringLocalizer() {
      return getGenericServices().IGenericServices_getStringLocalizer();
   }

   public ImageBroker getImageBroker() {
      return getGenericServices().IGenericServices_getImageBroker();
   }

   public SelectionBroker getSelectionBroker() {
      return getGenericServices().IGenericServices_getSelectionBroker();
   }

   public IModuleFeedbackChannel getModuleFeedback() {
      return getGenericServices().IGenericServices_getModuleFeedback();
   }

   public ExtendedActionMonitor getActionMonitor() {
      return getGenericServices().IGenericServices_getExtendedActionMonitor();
   }

   /**
    * Collects the user objects of selected nodes that are items; grouping nodes without an item
    * are skipped, and no selection yields an empty array.
    */
   public IThornhillItem[] getSelectedItems() {

      Vector result = new Vector();
      TreePath[] selectedPaths = getSelectionPaths();
      int selectionCount = selectedPaths == null ? 0 : selectedPaths.length;
      DefaultMutableTreeNode selectedNode;
      Object userObject;

      for(int x = 0;x < selectionCount;x++) {
         selectedNode = (DefaultMutableTreeNode) selectedPaths[x].getLastPathComponent();
         userObject = selectedNode.getUserObject();

         if(userObject instanceof IThornhillItem) {
            result.add(selectedNode.getUserObject());
         }
      }

      // The untyped vector is copied into an IThornhillItem array sized to the number of item
      // nodes found.
      Object[] objectArray = result.toArray();
      IThornhillItem[] thornhillItemArray = new IThornhillItem[objectArray.length];
      ArrayUtilities.arraycopy(objectArray,thornhillItemArray);
      return thornhillItemArray;
   }

   // Should be one of the last things called in the tear down process since
   // we could theoretically accept a selection change and and if we have
   // torn down already, then we run into problems.
   public void tearDownAdministratorTree() {

      SwingAssertion.assertSwingSafe();

      // Tear down the item listeners explicitly so that they don't accumulate.
      tearDownAllVisibleThornhillItemListeners();

      // Renderers are released after the item listeners and before the model, so no redraw
      // triggered by an item change can reach a torn-down renderer.
      fDefaultCellRenderer.tearDownCellRenderer();
      // This will be null in the case of a non super user using the tree
      if(fDomainAwareCellRenderer != null) {
         fDomainAwareCellRenderer.tearDownCellRenderer();
      }

      // Closes whatever was registered with the tracker that every BundlesTreeModel received.
      fCloseableTracker.closeAll();

      // Cascades into the tearDown override of the concrete model, which tears down its nested
      // domain models first.
      fTreeModel.tearDown();

      fContextMenu.tearDownExtendedJMenu(true);

      super.removeTreeSelectionListener(fTreeSelectionListenerAdapter);
   }

   private void noticeSelectedItemsChanged(TreeSelectionEvent treeSelectionEvent) {

      // Both lead paths are recorded even in toggle mode, so a later Enter or Space and the
      // keyboard menu use the latest paths.
      fOldSelectionPath = treeSelectionEvent.getOldLeadSelectionPath();
      fNewSelectionPath = treeSelectionEvent.getNewLeadSelectionPath();

      if(!fControlKeyPressed) {
         noticeSelectedItemsChanged();
      }
      // Clear selection of table if control key is depressed - this is
      // supposed to let us have separate selections in multiple trees at the
      // same time.
      else {
         // In toggle mode this tree's selection is withdrawn from the broker rather than
         // published.
         getSelectionBroker().clearCurrentSelection(this);
      }
   }

   private void noticeSelectedItemsChanged() {

      // Converts the current selection paths, dropping non-item nodes, into the selection object
      // that is published.
      IThornhillItem[] newSelectedItems = treePathsToItems(getSelectionPaths());

      Selection newSelection = AThornhillItemSelectable.getSelectionForItems(newSelectedItems,getGenericServices(),this);
      Selection previousSelection = fLastSelection;

      fLastSelection = newSelection;

      // Captures the old lead path and the previous selection so a veto can put both back.
      AdministratorTreeSelectionChangeInitiator initiator = new AdministratorTreeSelectionChangeInitiator(fOldSelectionPath,previousSelection);

      // The broker may veto the change, in which case it calls back into the initiator built
      // above.
      getSelectionBroker().overwriteCurrentSelection(this,previousSelection,newSelection,initiator);

      // The navigator is updated unless the new node's item equals the item of the current
      // navigator entry. Example: reselecting a node whose item is already current leaves the
      // navigator alone, while selecting a node with no item always sets a new entry.
      if(fNewSelectionPath!=null){
         DefaultMutableTreeNode node = (DefaultMutableTreeNode)fNewSelectionPath.getLastPathComponent();
         // Update the navigator unless the node already is the current
         // navigator item
         if( !(node.getUserObject() instanceof IThornhillItem) ||
               !( fHyperlinkNavigator.getCurrentHyperlinkNavigatorItem() instanceof IThornhillHyperlinkNavigatorItem)||
               !((IThornhillItem) node.getUserObject()).equals( ((IThornhillHyperlinkNavigatorItem)fHyperlinkNavigator.getCurrentHyperlinkNavigatorItem()).getThornhillItem())){
            IHyperlinkNavigatorItem navItem = ManagerWindow.getHyperlinkNavigatorItem(node,fThornhillUI);
            fHyperlinkNavigator.setCurrentHyperlinkNavigatorItem(navItem);
         } 
      }
   }

   // IContextualMenuProvider

   public ExtendedJMenu IContextualMenuProvider_getContextualMenu(Point p) {

      // Entries from the previous request are dropped before the menu is rebuilt.
      fContextMenu.removeAll(true);

      // Select the item under the cursor and build the context menu for that
      // selection. If the mouse is over nothing, the menu stays empty.
      TreePath path = getPathForLocation(p.x,p.y);

      if(path != null) {
         // Right-click first selects the node under the cursor, which publishes it to the broker,
         // so the actions added below are built for that node.
         setSelectionPath(path);

         // If the broker vetoed the new selection, the restored lead path differs from the clicked
         // path and the menu is returned empty.
         if(getLeadSelectionPath().equals(path)) {
            JMenu linksMenu = fFigureLinksMenuBuilder.getLinkContextMenu();

            // Only add the links menu if there is something to display
            if(linksMenu.isEnabled()) {
               fContextMenu.add(linksMenu);
            }

            // Actions come from the broker's current selection, and the panel's wait-and-select
            // action is passed along so a new construct can be selected in the tree once it
            // appears.
            ThornhillItemMenuBuilder.addEnabledActionsToMenuFromSelection(getGenericServices(),this,fContextMenu,
                  getSelectionBroker().getCurrentSelection(),false,fManagerPanel.getWaitAndSelectRConstructAction(),getThornhillUserInterface());
         }
      }

      return fContextMenu;
   }

   /**
    * Returns null for a null path; otherwise it defers to treeNodeToItem.
    */
   private static IThornhillItem treePathToItem(TreePath path) {
      if(path == null) {
         return null;
      }

      Object nodeObject = path.getLastPathComponent();

      return treeNodeToItem(nodeObject);
   }

   /**
    * Returns the node's user object only when the node is a DefaultMutableTreeNode holding an
    * item; every other case gives null.
    */
   private static IThornhillItem treeNodeToItem(Object nodeObject) {
      IThornhillItem item = null;

      if(nodeObject instanceof DefaultMutableTreeNode) {
         Object userObject = ((DefaultMutableTreeNode) nodeObject).getUserObject();

         if(userObject instanceof IThornhillItem) {
            item = (IThornhillItem) userObject;
         }
      }

      return item;
   }

   /**
    * Skips paths without an item; a null array yields an empty result.
    */
   private static IThornhillItem[] treePathsToItems(TreePath[] paths) {
      Vector<IThornhillItem> holder = new Vector<IThornhillItem>();

      if(paths != null) {
         IThornhillItem anItem;

         for(int i = 0;i < paths.length;i++) {
            anItem = treePathToItem(paths[i]);

            if(anItem != null) {
               holder.add(anItem);
            }
         }
      }

      // A zero-or-more sized typed array is created by reflection and filled by toArray, so the
      // result has exactly one slot per item found.
      IThornhillItem[] items = (IThornhillItem[]) Array.newInstance(IThornhillItem.class,holder.size());

      items = holder.toArray(items);

      return items;
   }

   /**
    * Registers a property listener for a node that just became visible and holds an item; nodes
    * without an item are ignored.
    */
   private void handleTreeNodeVisible(TreeNode treeNode) {
      IThornhillItem item = treeNodeToItem(treeNode);

      if(item != null) {
         ThornhillItemListener listener = new ThornhillItemListener(item,treeNode);

         // A node already tracked triggers an assertion, and the existing map entry is kept
         // unchanged.
         if(fVisibleThornhillItemListeners.containsKey(treeNode)) {
            Assertion.wilyAssert(com.dorratra.introscope.workstation.properties.Messages.getString("ManagerTree.OutofSyncError_Log"));
            return;
         }

         fVisibleThornhillItemListeners.put(treeNode,listener);
      }
   }

   /**
    * Removing an untracked node returns null, which is simply ignored.
    */
   private void handleTreeNodeInvisible(TreeNode treeNode) {
      ThornhillItemListener listener = fVisibleThornhillItemListeners.remove(treeNode);

      if(listener != null) {
         listener.tearDown();
      }
   }

   /**
    * Detaches every tracked listener and empties the map, so items stop notifying the tree after
    * teardown.
    */
   private void tearDownAllVisibleThornhillItemListeners() {

      Iterator i = fVisibleThornhillItemListeners.values().iterator();

      while(i.hasNext()) {
         ThornhillItemListener listener = (ThornhillItemListener) i.next();

         listener.tearDown();
      }

      fVisibleThornhillItemListeners.clear();
   }

   /**
    * Registers every child of the path and descends only into children that are themselves
    * expanded. Example: expanding A whose child B is expanded with children C and D, and whose
    * child E is collapsed, registers B, C, D and E.
    */
   private void recursiveHandleTreePathRevealed(TreePath path) {

      TreeNode node = (TreeNode) path.getLastPathComponent();
      int childrenCount = getModel().getChildCount(node);
      TreeNode childNode;
      TreePath childPath;

      for(int i = 0;i < childrenCount;i++) {
         childNode = (TreeNode) getModel().getChild(node,i);

         handleTreeNodeVisible(childNode);

         childPath = path.pathByAddingChild(childNode);

         if(isExpanded(childPath)) {
            recursiveHandleTreePathRevealed(childPath);
         }
      }
   }

   /**
    * Mirrors the reveal walk: every child is unregistered, and expanded children are descended
    * into so their visible descendants are unregistered too.
    */
   private void recursiveHandleTreePathConcealed(TreePath path) {

      TreeNode node = (TreeNode) path.getLastPathComponent();
      int childrenCount = getModel().getChildCount(node);
      TreeNode childNode;
      TreePath childPath;

      for(int i = 0;i < childrenCount;i++) {
         childNode = (TreeNode) getModel().getChild(node,i);

         handleTreeNodeInvisible(childNode);

         childPath = path.pathByAddingChild(childNode);

         if(isExpanded(childPath)) {
            recursiveHandleTreePathConcealed(childPath);
         }
      }
   }

   void selectThornhillItemAsync(final IThornhillItem thornhillItem) {
      SwingUtilities.invokeLater(new Runnable() {

         public void run() {
            selectThornhillItem(thornhillItem);
         }
      });
   }

   /**
    * On the event thread, selects the item and, if it was found and the link targets a type
    * viewer, passes the link to the panel's type viewer container. The node selection itself is
    * queued again and so happens after this runnable.
    */
   void displayHyperlinkNavigatorItem(final IThornhillHyperlinkNavigatorItem navigatorItem) {
      SwingUtilities.invokeLater(new Runnable() {

         public void run() {
            if (selectThornhillItem(navigatorItem.getThornhillItem())) {
               if(navigatorItem instanceof TypeViewerHyperlinkItem) {
                  fManagerPanel.getTypeViewerContainer().setSelectedTypeViewerForMMEditorHyperLinkActions((TypeViewerHyperlinkItem)navigatorItem);
               }
            }
         }
      });
   }

   /**
    * Non-domain items are searched in each registered bundles model in turn and the first match is
    * selected; domain items are looked up in fDomainsTreeModels and the root of that domain's
    * model is selected. A true result means selection was queued; a null or unknown item is logged
    * at debug level and gives false.
    */
   boolean selectThornhillItem(final IThornhillItem thornhillItem) {

      DefaultMutableTreeNode treeNode;
      if (thornhillItem != null) {
         if (!((Object) thornhillItem.getType() instanceof DomainItemType)) {
            // Not a domain item.
            for (BundlesTreeModel model : fBundlesTreeModels) {
               treeNode = model.getTreeNode(thornhillItem);
               if (treeNode != null) {
                  selectNodeAsync(treeNode);
                  return true;
               }
            }
         } else {
            // Domain item.
            TreeModel domainTreeModel = fDomainsTreeModels.get(thornhillItem);
            if (domainTreeModel != null) {
               // Currently domains are top-level nodes...
               selectNodeAsync((DefaultMutableTreeNode) domainTreeModel.getRoot());
               return true;
            }
         }
      }
      getModuleFeedback().debug(com.dorratra.introscope.workstation.properties.Messages.getString("ManagerTree.ItemSelectError_Log",
            thornhillItem == null ? null : thornhillItem.getFullName()));
      return false;
   }

   /**
    * Keeps the visible-node listener map in step with what the tree shows, and loads lazy nodes
    * before they open.
    */
   private class AdministratorVisibilityListener implements TreeExpansionListener, TreeWillExpandListener, TreeModelListener {

      public void treeCollapsed(TreeExpansionEvent event) {
      }

      // Lazily loaded nodes are populated before they expand.
      public void treeWillExpand(TreeExpansionEvent event) {

         Object lastPathComponent = event.getPath().getLastPathComponent();
         ILazyLoadingTreeNode node;

         if(lastPathComponent instanceof ILazyLoadingTreeNode) {
            node = (ILazyLoadingTreeNode) lastPathComponent;
            // Runs before JTree expands the node, so the children exist both for display and for
            // the reveal walk in treeExpanded.
            node.expand(true);
         }
      }

      public void treeWillCollapse(TreeExpansionEvent event) {

         // Handled before the collapse, because once a path is collapsed JTree reports none of its
         // descendants as expanded and the walk could not reach them.
         recursiveHandleTreePathConcealed(event.getPath());
      }

      public void treeExpanded(TreeExpansionEvent event) {

         // Handled after the expansion, so JTree already reports previously expanded descendants
         // as expanded and the walk includes them.
         recursiveHandleTreePathRevealed(event.getPath());
      }

      public void treeNodesChanged(TreeModelEvent event) {
      }

      public void treeNodesInserted(TreeModelEvent event) {

         // New children of a collapsed parent are not visible, so they are not registered; they
         // are picked up when the parent is expanded.
         if(isExpanded(event.getTreePath())) {

            Object[] newNodes = event.getChildren();
            TreePath childPath;

            for(int i = 0;i < newNodes.length;i++) {

               handleTreeNodeVisible((TreeNode) newNodes[i]);

               childPath = event.getTreePath().pathByAddingChild(newNodes[i]);

               if(isExpanded(childPath)) {

                  recursiveHandleTreePathRevealed(childPath);
               }
            }
         }
      }

      public void treeNodesRemoved(TreeModelEvent event) {

         // Only children of an expanded parent were registered, so only then is there anything to
         // unregister.
         if(isExpanded(event.getTreePath())) {

            Object[] newNodes = event.getChildren();
            TreePath childPath;

            for(int i = 0;i < newNodes.length;i++) {

               handleTreeNodeInvisible((TreeNode) newNodes[i]);

               childPath = event.getTreePath().pathByAddingChild(newNodes[i]);

               if(isExpanded(childPath)) {

                  recursiveHandleTreePathConcealed(childPath);
               }
            }
         }
      }

      public void treeStructureChanged(TreeModelEvent event) {
      }
   }

   private class TreeKeyListener extends KeyAdapter {

      @Override
      public void keyReleased(KeyEvent e) {
         // Releasing Control ends toggle mode.
         if(e.getKeyCode() == KeyEvent.VK_CONTROL) {
            fControlKeyPressed = false;
         }
      }

      @Override
      public void keyPressed(KeyEvent e) {

         // Any key other than Control hides the accessibility tooltip once it has been shown.
         if(fShowToolTip && e.getKeyCode() != KeyEvent.VK_CONTROL) {
            AccessibilityUtils.hideStandardToolTip(ManagerTree.this);
         }

         // Reset first and then set from the modifier state, so pressing Control itself, or any
         // key while Control is held, turns toggle mode on and any other key turns it off.
         fControlKeyPressed = false;

         if(e.isControlDown()) {
            fControlKeyPressed = true;
         }
         // Enter or Space publishes the current selection, which is how a selection made in toggle
         // mode reaches the broker.
         if(e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE) {
            noticeSelectedItemsChanged();
         }
         else if(KeyboardAccessDefinitions.isRightClickKey(e)) {
            // With no lead path, getRowForPath gives -1 and getRowBounds gives null, so no menu
            // opens. Example: row bounds x=20, y=40, width=100, height=18 put the menu at (70,
            // 49).
            int row = getRowForPath(fNewSelectionPath);
            Rectangle bounds = getRowBounds(row);
            // No row is selected
            if(bounds != null) {
               fContextualMenuHelper.showContextMenuIfNecessarySync(ManagerTree.this,new Point(bounds.x + bounds.width / 2,
                     bounds.y + bounds.height / 2));
            }
         }
         else if(KeyboardAccessDefinitions.isVpatInfoKey(e)) {
            // Sets the flag before showing, so later key presses and focus loss know to hide the
            // tooltip.
            fShowToolTip = true;
            int row = getRowForPath(fNewSelectionPath);
            Rectangle bounds = getRowBounds(row);
            // No row is selected
            if(bounds != null) {
               AccessibilityUtils.showStandardToolTip(ManagerTree.this,new Point(bounds.x + bounds.width / 2,
                     bounds.y + bounds.height / 2));
            }
         }
      }
   }

   // Places a listener on the IThornhillItem. If the property changes, we
   // update the tree node.
   private class ThornhillItemListener implements PropertyChangeListener {

      private final IThornhillItem fItem;

      private final TreeNode fTreeNode;

      /**
       * The listener attaches itself to the item on construction, so each instance must be
       * detached through tearDown to stop notifications.
       */
      private ThornhillItemListener(IThornhillItem item,TreeNode treeNode) {
         fItem = item;
         fTreeNode = treeNode;

         fItem.addPropertyChangeListener(this);
      }

      public void propertyChange(PropertyChangeEvent event) {

         String propertyName = event.getPropertyName();

         // Only these property names cause a node refresh; other property changes are ignored.
         if(propertyName == "All" || propertyName == "EffectiveShutoff"
               || propertyName == "KnownToCurrentAgent" || propertyName == "DataAvailable"
               || propertyName == "EffectivelyRecordingToDatabase") {

            TreeModel model = getModel();

            ((SynchronizedTreeModel)model).nodeChangedAsync(fTreeNode);
         }
      }

      private void tearDown() {
         fItem.removePropertyChangeListener(this);
      }
   }

   /**
    * Passes selection events on to the tree unless the veto handler has switched them off while it
    * restores the old path.
    */
   private class TreeSelectionListenerAdapter implements TreeSelectionListener {
      // See "reentrant" code below for why this is necessary.
      private boolean fIgnoreSelectionChanges = false;

      public TreeSelectionListenerAdapter() {
      }

      public void valueChanged(TreeSelectionEvent e) {
         // See "reentrant" code below for why this is necessary.
         if(!fIgnoreSelectionChanges) {
            noticeSelectedItemsChanged(e);
         }
      }

      private void setIgnoreSelectionChanges(boolean ignoreSelecitonChanges) {
         fIgnoreSelectionChanges = ignoreSelecitonChanges;
      }
   }

   // This action will "Wait and Select" an AESEConstruct in the Directory
   // panes...
   private class WaitAndSelectRConstructAction extends ATwoWayExtendedAction implements ITreeNodeChecker {

      private static final long serialVersionUID = 1238231068313826211L;

      @SuppressWarnings("unused")
      private StateHelper fStateHelper;

      private AESEConstructID fConstructID; // The construct ID of the
      // AESEConstruct to select

      public WaitAndSelectRConstructAction(StateHelper stateHelper) {
         this(stateHelper,null);
      }

      public WaitAndSelectRConstructAction(StateHelper stateHelper,AESEConstructID constructID) {

         // Acts as a consumer only when no ID was given, so a preset ID is never overwritten
         // through the consumable chain.
         setIsConsumer(constructID == null);
         setIsProducer(false);
         fStateHelper = stateHelper;
         fConstructID = constructID;
      }

      public void doTriggerAction(ActionEvent actionEvent) {

         SwingAssertion.assertSwingSafe();

         // Without an ID, whether never set or cleared by an unsupported consumable, triggering
         // does nothing.
         if(fConstructID != null) {

            if(InvestigatorWindow.isInvestigatorItem(fConstructID)) {
               IThornhillItem thornhillItem = fThornhillUI.lookupThornhillGizmo(fConstructID);
               ThornhillHyperlinkNavigatorItem navItem = new ThornhillHyperlinkNavigatorItem(fThornhillUI,thornhillItem, InvestigatorWindow.class);
               fThornhillUI.getHyperlinkDispatcher().displayHyperlinkNavigatorItem(navItem,false);
            }
            else {
               IThornhillItem thornhillItem = fThornhillUI.lookupThornhillGizmo(fConstructID);
               selectThornhillItemAsync(thornhillItem);
            }
         }
      }

      public void doUndoAction() {
         // do nothing
      }

      // Method from IExtendedAction
      public void IExtendedAction_setConsumable(Object consumable) {
         // Takes the ID directly, or the contained construct ID from bundled creation parameters;
         // any other consumable, including null, clears it.
         if(consumable instanceof AESEConstructID) {
            fConstructID = (AESEConstructID) consumable;
         }
         else if(consumable instanceof BundledConstructPartialCreationParameters) {
            fConstructID = ((BundledConstructPartialCreationParameters) consumable).getContainedConstructID();
         }
         else {
            fConstructID = null;
         }
      }

      // Checks whether the node holds the construct to select.
      public boolean ITreeNodeChecker_checkNode(DefaultMutableTreeNode treeNode) {

         // True only for a node holding a construct whose ID equals the stored one; nodes holding
         // anything else give false.
         boolean result = false;

         Object userObject = treeNode.getUserObject();

         if(userObject instanceof AThornhillConstruct) {

            AThornhillConstruct construct = (AThornhillConstruct) userObject;

            if(construct.getConstructID().equals(fConstructID)) {
               result = true;
            }
         }

         return result;
      }
   }

   // Selects the construct again when the action is undone.
   private class WaitAndSelectRConstructOnUndoAction extends ATwoWayExtendedAction implements ITreeNodeChecker {

      private static final long serialVersionUID = 9072533919819579178L;

      @SuppressWarnings("unused")
      private StateHelper fStateHelper;

      private AESEConstructID fConstructID; // The construct ID of the
      // AESEConstruct to select

      public WaitAndSelectRConstructOnUndoAction(StateHelper stateHelper,AESEConstructID constructID) {

         // Neither consumer nor producer, so its ID is fixed for its lifetime.
         setIsConsumer(false);
         setIsProducer(false);
         fStateHelper = stateHelper;
         fConstructID = constructID;
      }

      public void doTriggerAction(ActionEvent actionEvent) {
         // do nothing
      }

      public void doUndoAction() {

         if(fConstructID != null) {

            IThornhillItem thornhillItem = fThornhillUI.lookupThornhillGizmo(fConstructID);

            selectThornhillItemAsync(thornhillItem);
         }
      }

      // Checks whether the node holds the construct to select.
      public boolean ITreeNodeChecker_checkNode(DefaultMutableTreeNode treeNode) {

         boolean result = false;

         Object userObject = treeNode.getUserObject();

         if(userObject instanceof AThornhillConstruct) {

            AThornhillConstruct construct = (AThornhillConstruct) userObject;

            if(construct.getConstructID().equals(fConstructID)) {
               result = true;
            }
         }

         return result;
      }
   }

   private interface ITreeNodeChecker {
      public abstract boolean ITreeNodeChecker_checkNode(DefaultMutableTreeNode treeNode);
   }

   /**
    * Model for one domain: the root holds the domain, and a BundlesTreeModel filtered to contained
    * items and management modules is attached under it. It registers its bundle model and itself
    * with the outer tree so items and domains can be selected, and on tearDown closes the bundle
    * model and removes it from the list.
    */
   private class DomainFilteringAdministratorTreeModel extends CoalescedTreeModel {

      private static final long serialVersionUID = -5409322016314499266L;

      private BundlesTreeModel fBundlesTreeModel;

      public DomainFilteringAdministratorTreeModel(final ThornhillDomain domain) {

         super("Administrator",new ThornhillObjectComparator(getThornhillUserInterface().getCollator(),getStringLocalizer()));

         // The domain is the user object of the root node.
         Object rootObject = domain;
         DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
         rootNode.setUserObject(rootObject);
         // The root is set before the bundles model is created and added, since that model is
         // given this model as its last argument.
         setRootSync(rootNode);

         IItemFilter itemFilter = new IItemFilter() {

            public boolean includeItem(AESEID id) {
               // Accepts an ID whose type is contained or a management module type and rejects
               // every other ID; includeItemType accepts every type.
               if(ItemTypeInfo.isContained(id.getItemType()) || (Object) id.getItemType() instanceof ManagementModuleItemType) {
                  return true;
               }
               else {
                  return false;
               }
            }

            public boolean includeItemType(ItemType itemType) {
               return true;
            }
         };

         fBundlesTreeModel = new BundlesTreeModel(itemFilter,getThornhillUserInterface(),fCloseableTracker,domain,this);

         addTreeModelSync(fBundlesTreeModel);

         // These registrations are what let selectThornhillItem find nodes of this domain.
         fBundlesTreeModels.add(fBundlesTreeModel);
         fDomainsTreeModels.put(domain, this);
      }

      @Override
      public void tearDown() {
         SwingAssertion.assertSwingSafe();
         fBundlesTreeModel.close();
         fBundlesTreeModels.remove(fBundlesTreeModel);
         super.tearDown();
      }
   }

   /**
    * Groups two or more domains under one localized "Domains" node, each domain as its own
    * filtering model; tearDown releases the per-domain models, then the group, then itself.
    */
   private class MultiDomainAdministratorTreeModel extends CoalescedTreeModel {

      private static final long serialVersionUID = -7357394768716799943L;

      private List<TreeModel> fDomainsTreeList; // List of CoalescedTreeModels
      // corresponding to the trees
      // per domain.

      private CoalescedTreeModel fDomainsTree; // Contains all the trees per
      // domain as a single
      // domain tree.

      public MultiDomainAdministratorTreeModel(ThornhillDomain domains[]) {

         super("Administrator",new ThornhillObjectComparator(getThornhillUserInterface().getCollator(),getStringLocalizer()));

         // Fail-safe check
         Assertion.wilyAssert(domains.length > 1,com.dorratra.introscope.workstation.properties.Messages.getString("ManagerTree.DomainTreeModelError_Log"));

         fDomainsTreeList = new ArrayList<TreeModel>();
         fDomainsTree = new CoalescedTreeModel(
                                               getStringLocalizer().IStringLocalizer_getLocalizedString(
                                                                                                        "Domains_Plural_Noun"),
                                               new ThornhillObjectComparator(getThornhillUserInterface().getCollator(),getStringLocalizer()));

         addTreeModelSync(fDomainsTree);
         CoalescedTreeModel tree;

         // Each domain model is added under the group node and kept in the list for tearDown.
         for(int i = 0;i < domains.length;i++) {
            tree = new DomainFilteringAdministratorTreeModel(domains[i]);

            fDomainsTree.addTreeModelSync(tree);
            fDomainsTreeList.add(tree);
         }
      }

      @Override
      public void tearDown() {
         SwingAssertion.assertSwingSafe();

         Iterator iterator = fDomainsTreeList.iterator();
         CoalescedTreeModel treeModel;

         while(iterator.hasNext()) {
            treeModel = (CoalescedTreeModel) iterator.next();
            treeModel.tearDown();
         }

         fDomainsTree.tearDown();

         super.tearDown();
      }
   }

   /**
    * Super-user layout: the super domain's own subtree first, then a localized "Domains" group
    * with one filtering model for every other domain. If the super domain cannot be found, the
    * exception is printed and no super domain subtree is added.
    */
   private class SuperUserTreeModel extends CoalescedTreeModel {

      private static final long serialVersionUID = 3521819584024894630L;

      private ArrayList<TreeModel> fDomainsTreeList;

      private CoalescedTreeModel fDomainsTree;

      private CoalescedTreeModel fSuperDomainTree;

      public SuperUserTreeModel(final DomainManager domainManager) {

         super(
               "Administrator",new ThornhillObjectComparator(getThornhillUserInterface().getCollator(),getStringLocalizer()));

         fDomainsTreeList = new ArrayList<TreeModel>();

         try {
            ThornhillDomain superDomain = getThornhillUserInterface().getAllManagersHandle().getDomainManager().findDomain("SuperDomain");
            fSuperDomainTree = new DomainFilteringAdministratorTreeModel(superDomain);
            addTreeModelSync(fSuperDomainTree);
         } catch (ConstructNotFoundException e) {
            e.printStackTrace();
         }

         fDomainsTree = new CoalescedTreeModel(
               getStringLocalizer().IStringLocalizer_getLocalizedString("Domains_Plural_Noun"),
               new ThornhillObjectComparator(getThornhillUserInterface().getCollator(),getStringLocalizer()));

         addTreeModelSync(fDomainsTree);

         CoalescedTreeModel tree;

         ThornhillDomain domains[] = domainManager.getAllDomains();
         Assertion.wilyAssert(domains.length >= 1);
         for(int i = 0;i < domains.length;i++) {
            // The super domain is skipped here because it already has its own subtree above the
            // group.
            if(!domains[i].getName().equals("SuperDomain")) {
               tree = new DomainFilteringAdministratorTreeModel(domains[i]);
               fDomainsTree.addTreeModelSync(tree);
               fDomainsTreeList.add(tree);
            }
         }       
      }

      /**
       * Used by buildCellRenderer to scope the domain-aware renderer to the super domain's
       * subtree.
       */
      public TreeNode getSuperDomainTreeRootNode() {
         return (TreeNode) fSuperDomainTree.getRoot();
      }

      @Override
      public void tearDown() {
         SwingAssertion.assertSwingSafe();

         Iterator iterator = fDomainsTreeList.iterator();
         CoalescedTreeModel treeModel;

         while(iterator.hasNext()) {
            treeModel = (CoalescedTreeModel) iterator.next();
            treeModel.tearDown();
         }

         fSuperDomainTree.tearDown();
         fDomainsTree.tearDown();

         super.tearDown();
      }
   }

   /**
    * Handed to the broker with each publish; on veto it puts back the selection and lead path
    * recorded before the change.
    */
   private class AdministratorTreeSelectionChangeInitiator implements ISelectionChangeInitiator {

      private final TreePath fPathToSelectOnVeto;

      private final Selection fLastSelectionToSetOnVeto;

      public AdministratorTreeSelectionChangeInitiator(TreePath pathToSelectOnVeto,Selection lastSelectionToSetOnVeto) {

         fPathToSelectOnVeto = pathToSelectOnVeto;
         fLastSelectionToSetOnVeto = lastSelectionToSetOnVeto;
      }

      public void ISelectionChangeInitiator_selectionChangeVetoed() {
         // Restoring the stored selection keeps the next publish reporting the right previous
         // selection.
         fLastSelection = fLastSelectionToSetOnVeto;

         // TRICKY: The following calls will cause the item listener to get
         // informed of the
         // change, but that item listener will in turn attempt to veto the
         // change.
         // Use of this ivar prevents the reentrancy bug by allowing the vetoing
         // of the re-SELECT as well. Not partial to the decision, but it helps
         // the particular use case we need to cover.
         fTreeSelectionListenerAdapter.setIgnoreSelectionChanges(true);
         // A null old path, as when the very first selection is vetoed, clears the selection, and
         // scrollPathToVisible does nothing for null.
         setSelectionPath(fPathToSelectOnVeto);
         scrollPathToVisible(fPathToSelectOnVeto);
         fTreeSelectionListenerAdapter.setIgnoreSelectionChanges(false);
      }
   }

   /**
    * Supplies the selected items as the drag payload and a drop action that does nothing on the
    * source side, with the shared action monitor.
    */
   private class TreeDragSourceListener implements IAutoDragSourceListener {

      // IAutoDragSourceListener

      public TransferableSet IAutoDragSourceListener_getTransferableSet(Component targetComponent,
            Point targetComponentLocation) {
         return getSelectedItemsAsTransferableSet();
      }

      public IExtendedAction IAutoDragSourceListener_getDropAction(int actionFlag) {
         return (IExtendedAction) new NullExtendedAction();
      }

      public ExtendedActionMonitor IAutoDragSourceListener_getActionMonitor() {
         return getActionMonitor();
      }
   }

   /**
    * Wraps each selected item in its own transferable; nodes without an item contribute nothing,
    * and with single selection there is at most one.
    */
   private TransferableSet getSelectedItemsAsTransferableSet() {
      IThornhillItem[] selectedItems = getSelectedItems();
      Transferable[] transferables = new Transferable[selectedItems.length];
      for(int i = 0;i < transferables.length;i++) {
         transferables[i] = new ThornhillItemTransferable(selectedItems[i]);
      }
      return new TransferableSet(this,transferables);
   }
}
