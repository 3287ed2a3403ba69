/*
 * Hosts the dashboard editor: a window whose JHotDraw drawing view holds figures translated from a
 * dashboard descriptor's widgets, together with the chains of actions that save the drawing back.
 * The constructor builds the state helper, then the save actions, then the UI, and only then
 * starts dirty-state monitoring; this order matters because UI setup resynchronises the wrapped
 * save actions, and the save chains use the state helper. Saving turns the drawing into a
 * DashboardState through WidgetTranslator. It then either changes the existing dashboard's
 * descriptor, checked against a checkpoint with an unchecked fallback, or creates a new dashboard
 * and adopts it. fThornhillDashboard and fCheckpointDescriptor are shared by every path and stay
 * null until a dashboard exists.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard.editor;

import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.PointConstrainer;
import CH.ifa.draw.standard.FigureEnumerator;
import CH.ifa.draw.standard.GridConstrainer;
import CH.ifa.draw.standard.StandardDrawing;

import com.dorratra.introscope.console.thornhill.manager.ABundledConstructCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.BundledConstructPartialCreationParameters;
import com.dorratra.introscope.console.thornhill.manager.bundle.BundleManager;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.manager.dashboard.DashboardManager;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ABrokeredWindow;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillWindowBroker;
import com.dorratra.introscope.console.thornhill.ui.dashboard.DashboardManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.ThornhillDrawingViewPrintable;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.ThornhillEditorDrawingView;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.ThornhillFullDrawingEditor;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.ThornhillFullDrawingEditorToolBar;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.WidgetTranslator;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.WidgetTranslatorException;
import com.dorratra.introscope.console.thornhill.ui.util.BundledConstructCreationModalDialog;
import com.dorratra.introscope.console.thornhill.ui.util.RenameDescriptorDialog;
import com.dorratra.introscope.console.thornhill.ui.util.ThornhillStateHelper;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.DashboardState;
import com.dorratra.introscope.spec.server.descriptor.ESEDashboardDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.ESEIllegalDescriptorChangeException;
import com.dorratra.introscope.spec.server.id.ESEDashboardID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.DashboardItemType;
import com.dorratra.introscope.ui.dataviewer.IDataViewerServices;
import com.dorratra.ui.ExtendedPrintable;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ATwoWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.MutableExtendedActionWrapper;
import com.dorratra.ui.action.NullExtendedAction;
import com.dorratra.ui.action.ProducingModalDialogAction;
import com.dorratra.ui.jhotdraw.ExtendedStandardDrawing;
import com.dorratra.ui.swing.ActionPerformingConfirmationDialog;
import com.dorratra.ui.swing.ExtendedJScrollPane;
import com.dorratra.ui.swing.OneChildJPanel;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.util.IObjectFactory;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * This class is the top-level of the Thornhill Dashboard Editor.
 * 
 * <p>Title: DashboardEditorWindow</p>
 */

public class DashboardEditorWindow extends ABrokeredWindow implements KThornhillUserInterfaceConstants , KThornhillConsoleStringsKeys 
{
  private static final long serialVersionUID = 122054900530419080L;
  
  /**
   * Null while the edited dashboard has not been created yet
   */

  private ThornhillDashboard fThornhillDashboard;
  /**
   * Source of the dashboard manager and the tracking console manager used by the creation actions;
   * teardown sets it to null.
   */
  private DashboardManagerUserInterface fDashboardManagerUI;
  private ThornhillFullDrawingEditor fThornhillFullDrawingEditor;
  private ThornhillFullDrawingEditorToolBar fThornhillFullDrawingEditorToolBar;
  private ThornhillEditorDrawingView fThornhillDrawingView;
  /**
   * Holds the figures being edited; every save snapshot reads its figures, and teardown releases
   * it.
   */
  private StandardDrawing fStandardDrawing;
  private DashboardEditorMenuBar fMenuBar;
  /**
   * Tracks whether anything changed since the last load or save; its reset action ends each save
   * chain, and ChangeDashboardPropertiesAction marks it dirty directly.
   */
  private ThornhillStateHelper fThornhillStateHelper;
  
  /**
   * Descriptor as of the last load or save of an existing dashboard, and null for a new one. New
   * descriptors are built on top of it, the checked change action is bound to it, and the window
   * title and module ID are read from it.
   */
  private ESEDashboardDescriptor fCheckpointDescriptor;


  /**
   * A NullExtendedAction placed first in every existing-dashboard save chain;
   * synchronizeRealSaveDashboardActions sets its enabled flag from isEditingExistingDashboard each
   * time it runs.
   */
  private IExtendedAction fEnforceEditingExistingDashboardAction;  
  private IExtendedAction fProduceCurrentDrawingAsDescriptorAction;
  private CompoundExtendedAction fSaveDashboardAsAction;
  private CompoundExtendedAction fCheckedSaveDashboardAction;
  /**
   * Slot whose contents synchronizeRealSaveDashboardActions swaps: a disabled placeholder at
   * first, then the dashboard's checked change action bound to fCheckpointDescriptor. The checked
   * Save chain and the save-and-rename chain share this one wrapper object, so a single swap
   * updates both.
   */
  private MutableExtendedActionWrapper fWrappedRealCheckedSaveDashboardAction;
  private CompoundExtendedAction fUncheckedSaveDashboardAction;
  /**
   * Works like the checked wrapper but serves the unchecked save chain, later holding the
   * dashboard's plain change action.
   */
  private MutableExtendedActionWrapper fWrappedRealUncheckedSaveDashboardAction;
  private CompoundExtendedAction fCheckedSaveAndRenameDescriptorAction;
  /**
   * The action exposed as Save; it chooses the new-dashboard chain or the existing-dashboard chain
   * when triggered, not when built.
   */
  private IExtendedAction fSaveAction;
  


  /**
   * Snapshots the current drawing into a complete ESEDashboardDescriptor derived from
   * fCheckpointDescriptor; it consumes nothing, and its descriptor is read back through
   * IExtendedAction_getProduct.
   */
  private class ProduceCurrentDrawingAsDescriptorAction extends AOneWayExtendedAction<Object, ESEDashboardDescriptor>
    {
      private static final long serialVersionUID = -8664243802447516049L;
    
      private ESEDashboardDescriptor fDescriptor;
  
      public ProduceCurrentDrawingAsDescriptorAction()
        {
          super();
          setIsConsumer(false);
          setIsProducer(true);
        }
  
      public void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
        {
          // Requires an existing dashboard, because the new descriptor is derived from the
          // checkpoint and takes its module ID.
          Assertion.wilyAssert(fCheckpointDescriptor != null);
          
          try
            {
              // Tells the editor that the current tool's interaction is done before the drawing is
              // read for the snapshot.
              getThornhillFullDrawingEditor().toolDone();
          
              DashboardState state = getCurrentDrawingAsDashboardState(fCheckpointDescriptor.getModuleID());
              
              // Keeps the checkpoint's remaining settings and replaces its widgets, size,
              // clear-agent flag and grid; for example, a view constrained to 1024x768 with a
              // 10x10 grid yields a descriptor carrying those numbers and the figures' widgets.
              fDescriptor =
                new ESEDashboardDescriptor(fCheckpointDescriptor, state.getWidgetList(), state.getHeight(), state.getWidth(), fClearAgentSpecifier,
                										state.getGrid().x, state.getGrid().y);
            }
          catch (ESEDescriptorException de)
            {
              // Both failure types are rethrown as one ExtendedActionException, and the checked
              // save actions later inspect its root exception.
              throwExtendedActionExceptionFromGenericException(getStringLocalizer(), de);
            }
          catch (WidgetTranslatorException wte)
            {
              throwExtendedActionExceptionFromGenericException(getStringLocalizer(), wte);
            }
        }
  
      public ESEDashboardDescriptor IExtendedAction_getProduct()
        {
          return fDescriptor;
        }
    }

  /**
   * Makes teardown idempotent; it is set only at the very end of teardown.
   */
  private boolean fTornDown = false;

  /**
   * Non-null when the editor was opened to create a new dashboard. Until one exists it supplies
   * the name and module ID, and SaveAction builds the new-dashboard chain from it.
   */
  ABundledConstructCreationParameters fCreationParams;
  /**
   * Clear-agent-specifier setting written into every snapshot; it starts from the starting
   * descriptor, or false for a new dashboard, and ChangeDashboardPropertiesAction changes it.
   */
  private boolean	fClearAgentSpecifier;

  public DashboardEditorWindow(IGenericServices genericServices,
                               ThornhillUserInterface thornhillUI,
                               DashboardManagerUserInterface dashboardManagerUI,
                               ThornhillDashboard thornhillDashboard,
                               ThornhillWindowBroker broker,
                               ABundledConstructCreationParameters params)
    {
      // The first title is formatted from the nexus host and port; initUI then replaces it with
      // the dashboard's name through synchronizeWindowTitle.
      super(genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Dashboard_Editor_Window",
              					thornhillUI.getNexusUI().getNexusManager().getNexusLocator().getNexusHostName(), thornhillUI.getNexusUI().getNexusManager().getNexusLocator().getNexusPortString() ), 
    																	"workstation_editor_window_icon16", "DashboardEditorWindow", genericServices, broker,
                                    thornhillUI);
     
      fDashboardManagerUI = dashboardManagerUI;
      fThornhillDashboard = thornhillDashboard;
      fCreationParams = params;
      // The state helper must exist before initSaveActions runs, because the save chains append
      // its reset-dirty action.
      fThornhillStateHelper = new ThornhillStateHelper(this);
      // The save actions are built before initUI, because initUI calls setCheckpointDescriptor,
      // which dereferences the wrapped save actions.
      initSaveActions();
      initUI(thornhillDashboard, params);
      fThornhillStateHelper.startMonitoring();
    }

  private void initUI(ThornhillDashboard thornhillDashboard, ABundledConstructCreationParameters params)
    {
      JPanel contentPane = new JPanel(new BorderLayout());
      contentPane.setOpaque(true);

      // A null dashboard means a new one is being created; the checkpoint, canvas size, grid,
      // clear-agent flag, background and figures then all fall back to defaults.
      ESEDashboardDescriptor startingDescriptor = thornhillDashboard == null ? null
          : thornhillDashboard.getCurrentESEDashboardDescriptor();
  
      setCheckpointDescriptor(startingDescriptor);
  
      ThornhillDomain thornhillDomain = null;

      // The domain comes from the dashboard when editing, and otherwise from the bundle in the
      // creation parameters, which must then be present.
      if (thornhillDashboard != null)
        {
          thornhillDomain = thornhillDashboard.getThornhillDomain();
        }
      else
        {
          Assertion.wilyAssert(params != null);
          thornhillDomain = params.getThornhillBundle().getThornhillDomain();
        }
      Assertion.wilyAssert(thornhillDomain != null);

      fThornhillFullDrawingEditor = new ThornhillFullDrawingEditor(getUserInterfaceServices(), getGenericServices());
          
      fThornhillFullDrawingEditorToolBar = new ThornhillFullDrawingEditorToolBar(getUserInterfaceServices(), fThornhillFullDrawingEditor);

      fStandardDrawing = new ExtendedStandardDrawing();
  
      // A new dashboard starts with an 800x600 canvas; an existing one uses the descriptor's pixel
      // width and height.
      fThornhillDrawingView = new ThornhillEditorDrawingView(getGenericServices(), 
                                                             getThornhillUI(), 
                                                             thornhillDomain,
                                                             thornhillDashboard,
                                                             fThornhillFullDrawingEditor,
                                                             getThornhillUI().getAllManagersHandle().getImageManager(),
                                                             startingDescriptor == null ? 800 : startingDescriptor.getPixelWidth(),
                                                             startingDescriptor == null ? 600 : startingDescriptor.getPixelHeight());
  
      fThornhillDrawingView.setDrawing(fStandardDrawing);
  
      fThornhillFullDrawingEditor.setView(fThornhillDrawingView);
  
      fClearAgentSpecifier = startingDescriptor == null ? false : startingDescriptor.isClearAgentSpecifier();
  
      fMenuBar = new DashboardEditorMenuBar(getGenericServices(), getThornhillUI(), thornhillDomain, this);
      setJMenuBar(fMenuBar);
  
      setLocation(20,20);
  
      // Binds the Help key anywhere in the focused window to the broker's help action.
      getRootPane().
        registerKeyboardAction(getWindowBroker().getShowHelpWindowAction(), "", KeyStroke.getKeyStroke(KeyEvent.VK_HELP, 0),
                               JComponent.WHEN_IN_FOCUSED_WINDOW);
  
      if (startingDescriptor != null)
        {
          // Restores the saved grid step on the view; without a starting descriptor no constrainer
          // is set, and getGrid then reports 1x1.
          getThornhillEditorDrawingView().setConstrainer(new GridConstrainer(startingDescriptor.getGridWidth(),
                                       startingDescriptor.getGridHeight()));
      
          try
            {
              // Translation happens before anything is added, so if it fails the error is reported
              // and the window still opens, with no figures added.
              fStandardDrawing.addAll(new FigureEnumerator(WidgetTranslator.widgetsToFigures(getThornhillUI(), 
                                                                                             startingDescriptor.getWidgetList(), 
                                                                                             fThornhillDrawingView)));
            }
          catch (WidgetTranslatorException wte)
            {
              getThornhillUI().reportError(getGenericServices(), this, wte.ILocalizableException_getLocalizableMessage());
            }
        }

      // The one-child wrapper paints the dashboard background behind the view, and the
      // GridBagLayout pane centres that wrapper on a light-grey surround inside the scroll pane.
      JPanel drawingViewColorWrapper = new OneChildJPanel();
      drawingViewColorWrapper.add(fThornhillDrawingView);
      drawingViewColorWrapper.setBackground(
        startingDescriptor == null ? ESEDashboardDescriptor.kDefaultBackgroundColor : startingDescriptor.getBackground());

      JPanel viewerGreyAreaPane = new JPanel(new GridBagLayout());
      viewerGreyAreaPane.add(drawingViewColorWrapper);
      viewerGreyAreaPane.setBackground(Color.lightGray);
  
      contentPane.add(new ExtendedJScrollPane(viewerGreyAreaPane), BorderLayout.CENTER);
  
      contentPane.add(fThornhillFullDrawingEditorToolBar, BorderLayout.WEST);
      
      setContentPane(contentPane);
  
      // Runs again now that the UI exists; for a new dashboard this disables the enforcement step.
      synchronizeRealSaveDashboardActions();
      // The title uses the checkpoint's name when editing and the creation parameters' name
      // otherwise.
      synchronizeWindowTitle();    
    }  
  
  /**
   * Builds the save chains. Checked Save enforces an existing dashboard, snapshots a descriptor,
   * runs the checked change, refreshes the window and resets dirty state. Unchecked Save runs the
   * plain change instead and re-bases the checkpoint before the refresh. Save As snapshots
   * creation parameters, passes them through a creation dialog, creates the dashboard and adopts
   * it.
   */
  private void initSaveActions()
    {
      fEnforceEditingExistingDashboardAction = new NullExtendedAction();
      fProduceCurrentDrawingAsDescriptorAction = new ProduceCurrentDrawingAsDescriptorAction();
      fWrappedRealCheckedSaveDashboardAction = new MutableExtendedActionWrapper();
      // A disabled NullExtendedAction fills the slot until a dashboard exists;
      // synchronizeRealSaveDashboardActions tears it down and replaces it.
      fWrappedRealCheckedSaveDashboardAction.setExtendedAction(new NullExtendedAction(false));
      fCheckedSaveDashboardAction = new CheckedSaveDashboardAction(fWrappedRealCheckedSaveDashboardAction);

      fSaveDashboardAsAction = new CompoundExtendedAction(getStringLocalizer().IStringLocalizer_getLocalizedString("SaveAs"));
      
      fSaveDashboardAsAction.addExtendedAction(getCreateNewDashboardFromEditorDrawingAction());
      fSaveDashboardAsAction.addExtendedAction(getNoticeDashboardCreatedAction());
      fSaveDashboardAsAction.addExtendedAction(getResetDirtyStateAction());
      
      fUncheckedSaveDashboardAction = new CompoundExtendedAction(getStringLocalizer().IStringLocalizer_getLocalizedString("Save"));
      fUncheckedSaveDashboardAction.addExtendedAction(fEnforceEditingExistingDashboardAction);
      fUncheckedSaveDashboardAction.addExtendedAction(getProduceCurrentDrawingAsDescriptorAction());
      fWrappedRealUncheckedSaveDashboardAction = new MutableExtendedActionWrapper();
      fWrappedRealUncheckedSaveDashboardAction.setExtendedAction(new NullExtendedAction(false));
      fUncheckedSaveDashboardAction.addExtendedAction(fWrappedRealUncheckedSaveDashboardAction);
      // After the unchecked change, the dashboard's current descriptor must differ from the
      // checkpoint; this step asserts that and then copies the current descriptor into the
      // checkpoint.
      fUncheckedSaveDashboardAction.addExtendedAction(getSyncCheckpointDescriptorToCurrentDescriptorAction());
      fUncheckedSaveDashboardAction.addExtendedAction(getNoticeDashboardUpdateAction());
      fUncheckedSaveDashboardAction.addExtendedAction(getResetDirtyStateAction());
      
      fCheckedSaveAndRenameDescriptorAction = new CheckedSaveAndRenameDescriptorAction(fWrappedRealCheckedSaveDashboardAction);

      // SaveAction is built last because it captures fCheckedSaveDashboardAction and reads
      // fCreationParams, and both are set by this point.
      fSaveAction = new SaveAction(fCheckedSaveDashboardAction);
    }

  public DashboardManagerUserInterface getDashboardManagerUI()
    {
      return fDashboardManagerUI;
    }
  
  private DashboardManager getDashboardManager()
    {
      return getDashboardManagerUI().getDashboardManager();
    }
  
  private BundleManager getBundleManager()
    {
      return getThornhillUI().getAllManagersHandle().getBundleManager();
    }

  public ThornhillEditorDrawingView getThornhillEditorDrawingView()
    {
      return fThornhillDrawingView;
    }
    
  public DrawingEditor getThornhillFullDrawingEditor()
    {
      return fThornhillFullDrawingEditor;
    }

  public ThornhillEditorDrawingView getTrueViewDrawingView()
    {
      return fThornhillDrawingView;
    }

  public IDataViewerServices getDataViewerServices()
    {
      return getThornhillUI().getDataViewerServices();
    }

  public IExtendedAction getSaveDashboardAction()
    {
      return fSaveAction;
    }
  
  public IExtendedAction getSaveDashboardAsAction()
    {
      return fSaveDashboardAsAction;
    }

  public IExtendedAction getSaveAndRenameDashboardAction()
    {
      return fCheckedSaveAndRenameDescriptorAction;
    }
  
  private IExtendedAction getUncheckedSaveDashboardAction()
    {
      return fUncheckedSaveDashboardAction;
    }

  /**
   * Adds the menu bar's preferred height to the inherited minimum; for example, a 400x300 minimum
   * with a 22-pixel menu bar becomes 400x322.
   */
  public Dimension getMinimumSize()
    {
      Dimension min = super.getMinimumSize();
      Dimension menubar = fMenuBar.getPreferredSize();
      
      min.height += menubar.height;
      
      return min;            
    }

  public boolean isSavable()
    {
      return false;
    }

  /**
   *  Returns true if this window has changes that need to be saved.
   *
   * @return    true unless we've never been modified or we've just been saved.
   */
  public boolean isDirty()
    {
      // Stays false when the helper is null, which is the case after teardown.
      boolean dirty = false;
      
      if (fThornhillStateHelper != null)
        {
          dirty = fThornhillStateHelper.isDirty();
        }
        
      return dirty;
    }

  public IExtendedAction getResetDirtyStateAction()
    {
      return fThornhillStateHelper.getResetDirtyStateAction();
    }

  /**
   * Returns true when nothing is dirty; otherwise it returns whatever the save prompt returns.
   */
  public boolean saveDirtyStateSync()
    {
      SwingAssertion.assertSwingSafe();
      
      boolean flip = true;
      
      if (isDirty())
        {
          flip = promptToSaveDirtyStateSync();
        }
        
      return flip;
    }

  /**
   * Only warns the user; unlike saveDirtyStateSync, it offers no way to save.
   */
  public void loseDirtyStateSync()
    {
      SwingAssertion.assertSwingSafe();
      
      if (isDirty())
        {
          informAboutLostStateSync();
        }
    }

  private void informAboutLostStateSync()
    {
      SwingAssertion.assertSwingSafe();
      
      IStringLocalizer local = getStringLocalizer();
      
      String warningTitle = local.IStringLocalizer_getLocalizedString("Warn_User_About_Lost_State_Title");
      String warning = local.IStringLocalizer_getLocalizedString("Warn_User_About_Lost_State");
      
      WilyJDialog.showMessageDialog(getGenericServices(), this, warning, warningTitle, JOptionPane.WARNING_MESSAGE);
    }
      
  public ExtendedPrintable getExtendedPrintable()
    {
      return new ThornhillDrawingViewPrintable(getThornhillEditorDrawingView(), getStringLocalizer());
    }

  protected void teardown()
    {
      if (fTornDown)
        {
          return;
        }
      
      super.teardown();
      
      fThornhillDashboard = null;
      fDashboardManagerUI = null;
      fThornhillFullDrawingEditor.teardown();
      fThornhillFullDrawingEditor = null;
      fThornhillFullDrawingEditorToolBar.teardown();
      fThornhillFullDrawingEditorToolBar = null;
      fThornhillDrawingView.teardown();
      fThornhillDrawingView = null;
      fStandardDrawing.release();
      fStandardDrawing = null;

      fMenuBar.tearDownMenuBar();
      fMenuBar = null;

      fThornhillStateHelper.stopMonitoring();
      fThornhillStateHelper = null;
      
      fEnforceEditingExistingDashboardAction.IExtendedAction_tearDown();
      fEnforceEditingExistingDashboardAction = null;

      fProduceCurrentDrawingAsDescriptorAction.IExtendedAction_tearDown();
      fProduceCurrentDrawingAsDescriptorAction = null;

      fSaveDashboardAsAction.IExtendedAction_tearDown();
      fSaveDashboardAsAction = null;
      fCheckedSaveDashboardAction.IExtendedAction_tearDown();
      fCheckedSaveDashboardAction = null;
      fWrappedRealCheckedSaveDashboardAction.IExtendedAction_tearDown();
      fWrappedRealCheckedSaveDashboardAction = null;
      fUncheckedSaveDashboardAction.IExtendedAction_tearDown();
      fUncheckedSaveDashboardAction = null;
      fWrappedRealUncheckedSaveDashboardAction.IExtendedAction_tearDown();
      fWrappedRealUncheckedSaveDashboardAction = null;
      
      fCheckedSaveAndRenameDescriptorAction.IExtendedAction_tearDown();
      fCheckedSaveAndRenameDescriptorAction = null;
      
      fTornDown = true;
    }

  /**
   * Returns true at once, without prompting, when the nexus is not logged in. Otherwise it shows
   * Save, Save As and a do-nothing No, and returns the dialog's result. The default button is Save
   * (index 0) when editing an existing dashboard and Save As (index 1) for a new one.
   */
  public boolean promptToSaveDirtyStateSync()
    {
      SwingAssertion.assertSwingSafe();
      
      boolean ok = false;
      
      boolean loggedIn = getThornhillUI().getAllManagersHandle().getNexusManager().isLoggedIn();
      
      if (!loggedIn)
        {
          ok = true;
        }
      else
        {
          String dialogTitle = getStringLocalizer().IStringLocalizer_getLocalizedString("SaveDashboardEditorChangesDialogTitle");
          String dialogPrompt = getStringLocalizer().IStringLocalizer_getLocalizedString("SaveDashboardEditorChangesDialogPrompt");
        
          // A NullExtendedAction labelled No lets the user dismiss the prompt without performing
          // anything.
          IExtendedAction fakeNoAction = new NullExtendedAction(getStringLocalizer().IStringLocalizer_getLocalizedString("No"));
        
          ok = ActionPerformingConfirmationDialog.showActionPerformingConfirmationDialog(getGenericServices(), this, dialogTitle,
                                                                                         dialogPrompt, 
                                                                                         new IExtendedAction []
                                                                                           {getSaveDashboardAction(),
                                                                                            getSaveDashboardAsAction(), fakeNoAction},
                                                                                         isEditingExistingDashboard() ? 0 : 1, true, false);
        }

      return ok;
    }

  /**
   * Becomes true once this window holds a dashboard, either from the start or after a first save
   * or Save As adopts the created one.
   */
  private boolean isEditingExistingDashboard()
    {
    	if ( fThornhillDashboard != null ) return true;
    	
    	return false;
    }

  private void synchronizeWindowTitle()
    {
      // When editing, the name is read from the checkpoint, so fCheckpointDescriptor must be set;
      // otherwise fCreationParams must be non-null.
      String dashboardTitle = isEditingExistingDashboard() ? fCheckpointDescriptor.getName() : fCreationParams.getName();
            
      setTitle(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Dashboard_Editor_Window", dashboardTitle));
    }

  /**
   * @return    the DashboardState for this drawing
   */

  private DashboardState getCurrentDrawingAsDashboardState(ESEModuleID id) throws WidgetTranslatorException
    {
      // Translates every figure into widgets tagged with the given module ID, and pairs them with
      // the view's constrained width and height, the grid step and the clear-agent flag;
      // translation errors propagate to the calling action.
      Point grid = getGrid();
      
      return
        new DashboardState(WidgetTranslator.figuresToWidgets(getUserInterfaceServices(), fStandardDrawing.figures(), id), 
                           fThornhillDrawingView.getConstrainedSize().width,
                           fThornhillDrawingView.getConstrainedSize().height,
                           grid,
        					fClearAgentSpecifier);
    }

  /**
   * Reads the grid step from the view's point constrainer, so a GridConstrainer(10, 20) gives (10,
   * 20); with no constrainer installed the result is (1, 1).
   */
  private Point getGrid()
  {
    PointConstrainer constrainer = getThornhillEditorDrawingView().getConstrainer();

    if (constrainer != null )
    {
      return new Point(constrainer.getStepX(), constrainer.getStepY());
    }
    else
    {
      return new Point( 1 , 1 );
    }
  }


  /**
   * Reads the checkpoint, so it may be called only once a checkpoint descriptor exists.
   */
  public ESEModuleID getModuleID()
    {
      return fCheckpointDescriptor.getModuleID();
    }

  /**
   * Every checkpoint change resynchronises the wrapped save actions, because the checked change
   * action is bound to the checkpoint that was current when it was built.
   */
  private void setCheckpointDescriptor(ESEDashboardDescriptor checkpointDescriptor)
    {
      fCheckpointDescriptor = checkpointDescriptor;
      synchronizeRealSaveDashboardActions();
    }

  /**
   * Tears down the actions currently wrapped. For an existing dashboard it then installs, from the
   * dashboard, a checked change action bound to the current checkpoint and a plain change action;
   * the enforcement step is enabled only in that case.
   */
  private void synchronizeRealSaveDashboardActions()
    {
      fWrappedRealCheckedSaveDashboardAction.getExtendedAction().IExtendedAction_tearDown();
      if (isEditingExistingDashboard())
        {
          fWrappedRealCheckedSaveDashboardAction.setExtendedAction(fThornhillDashboard.getCheckedChangeDescriptorAction(fCheckpointDescriptor));
        }
        
      fWrappedRealUncheckedSaveDashboardAction.getExtendedAction().IExtendedAction_tearDown();
      if (isEditingExistingDashboard())
        {
          fWrappedRealUncheckedSaveDashboardAction.setExtendedAction(fThornhillDashboard.getChangeDescriptorAction());
        }
        
      fEnforceEditingExistingDashboardAction.setEnabled(isEditingExistingDashboard());
    }

  /**
   * Returns a new instance on each call, so each chain holds its own snapshot action and its own
   * product.
   */
  private IExtendedAction getProduceCurrentDrawingAsDescriptorAction()
    {
      return new ProduceCurrentDrawingAsDescriptorAction();
    }

  private IExtendedAction getSyncCheckpointDescriptorToCurrentDescriptorAction()
    {
      return new SyncCheckpointDescriptorToCurrentDescriptorAction();
    }

  /**
   * Save path for a brand-new dashboard: snapshots the drawing with the creation parameters given
   * at opening, then runs the tracking console manager's new-construct action. Requires
   * fCreationParams.
   */
  private IExtendedAction getCreateNewDashboardFromCreationParamsAction()
    {
      Assertion.wilyAssert(fCreationParams != null);
    
      CompoundExtendedAction action = new CompoundExtendedAction();
      action.addExtendedAction(new CreateDashboardStateFromCreationParametersAction(fCreationParams));
      action.addExtendedAction(getDashboardManagerUI().getBundledConstructTrackingConsoleManager().getNewBundledConstructAction(DashboardItemType.kDashboardItemType));
      
      return action;
    }

  /**
   * Save As path: snapshots the drawing into creation parameters, shows a modal creation dialog,
   * snapshots the drawing again using the parameters the dialog produced, and creates the
   * dashboard through the dashboard manager's new-construct action.
   */
  private IExtendedAction getCreateNewDashboardFromEditorDrawingAction()
    {
      CompoundExtendedAction action = new CompoundExtendedAction();
      
      action.addExtendedAction(new CreateDashboardStateFromCurrentDrawingAction());
      
        IObjectFactory dialogInstantiator = 
          BundledConstructCreationModalDialog.getBundledConstructCreationModalDialogInstantiator(getGenericServices(), getThornhillUI(), this,
                                                                              getDashboardManagerUI().getNewActionLocalizedName(DashboardItemType.kDashboardItemType));
        
        action.addExtendedAction(new ProducingModalDialogAction(getStringLocalizer(), dialogInstantiator, true));          

        action.addExtendedAction(new CreateDashboardStateFromCreationParametersAction());
      action.addExtendedAction(getDashboardManagerUI().getDashboardManager().getNewBundledConstructAction(DashboardItemType.kDashboardItemType));
        
      return action;
    }

  private IExtendedAction getNoticeDashboardCreatedAction()
    {
      return new NoticeDashboardCreatedAction();
    }

  private IExtendedAction getNoticeDashboardUpdateAction()
    {
      return new NoticeDashboardUpdateAction();
    }

  private IExtendedAction getRenameDescriptorAction()
    {
      return RenameDescriptorDialog.getRenameDescriptorAction(getGenericServices(), this, 
                                                              getStringLocalizer().IStringLocalizer_getLocalizedString("DashboardRenameDialogTitle"), 
                                                              getStringLocalizer().IStringLocalizer_getLocalizedString("DashboardRenameDialogPrompt"));
    }

  /**
   * Requires an existing dashboard; it makes the checkpoint the dashboard's current descriptor
   * after a change has been applied.
   */
  private void syncCheckpointDescriptorToCurrentDescriptor()
    {
      Assertion.wilyAssert(isEditingExistingDashboard());
      
      fCheckpointDescriptor = fThornhillDashboard.getCurrentESEDashboardDescriptor();
    }

  /**
   * Adopts a newly created dashboard. After this call isEditingExistingDashboard is true, the
   * checkpoint is the new dashboard's descriptor, the wrapped save actions hold its change
   * actions, and the title, menu bar and view use its name and domain.
   */
  private void noticeDashboardFoundSync(ThornhillDashboard thornhillDashboard)
    {
				fThornhillDashboard = thornhillDashboard;

			  fThornhillDrawingView.setThornhillDashboard(fThornhillDashboard);
			  
			  setCheckpointDescriptor(thornhillDashboard.getCurrentESEDashboardDescriptor());
			  
			  synchronizeRealSaveDashboardActions();
			  
			  synchronizeWindowTitle();
			            
			  fMenuBar.setDomain(thornhillDashboard.getThornhillDomain());

			  fThornhillDrawingView.setDomain(fThornhillDashboard.getThornhillDomain());
    }
    

    
  /**
   * Refreshes the window after an existing dashboard's descriptor has changed; fThornhillDashboard
   * must be set.
   */
  private void noticeDashboardDescriptorChangedSync(ESEDashboardDescriptor descriptor)
    {
      setCheckpointDescriptor(descriptor);
            
      synchronizeWindowTitle();
            
      fMenuBar.setDomain(fThornhillDashboard.getThornhillDomain());
      
      fThornhillDrawingView.setDomain(fThornhillDashboard.getThornhillDomain());
    }

  /**
   * Builds dashboard creation parameters from input parameters plus a fresh snapshot of the
   * drawing. With the no-argument constructor it receives its input through
   * IExtendedAction_setConsumable; given parameters, it consumes nothing.
   */
  private class CreateDashboardStateFromCreationParametersAction extends AOneWayExtendedAction
    {
      private static final long serialVersionUID = -3290540706635780368L;

      private ABundledConstructCreationParameters fInParams;

      private ABundledConstructCreationParameters fOutParams;

      public CreateDashboardStateFromCreationParametersAction()
        {
          super();
          setIsConsumer(true);
          setIsProducer(true);
        }

      public CreateDashboardStateFromCreationParametersAction(ABundledConstructCreationParameters pms)
        {
          super();
          fInParams = pms;
          setIsConsumer(false);
          setIsProducer(true);
        }
      
      public void IExtendedAction_setConsumable(Object consumable)
        {
          Assertion.wilyAssert(consumable instanceof ABundledConstructCreationParameters);
          
          fInParams = (ABundledConstructCreationParameters)consumable;
        }

      public Object IExtendedAction_getProduct() throws ExtendedActionException
        {
          return fOutParams;
        }

      protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
        {
          try
            {
              // Name, activation, flags and bundle are taken from the input parameters, and the
              // drawing snapshot is tagged with the input's module ID.
              fOutParams = getDashboardManager().getDashboardStateCreationParameters(fInParams.getName(), 
                                                                                     fInParams.getInitiallyActive(),
                                                                                     fInParams.getCreationFlags(),
                                                                                     fInParams.getThornhillBundle(),
                                                                                     getCurrentDrawingAsDashboardState(fInParams.getModuleID()));
            }
          catch (WidgetTranslatorException wte)
            {
              throwExtendedActionExceptionFromGenericException(getStringLocalizer(), wte);
            }
        }
    }

  /**
   * Produces Save As creation parameters from the current state without consuming anything.
   */
  private class CreateDashboardStateFromCurrentDrawingAction extends AOneWayExtendedAction
    {
      private static final long serialVersionUID = 6458220573339223000L;

      private ABundledConstructCreationParameters fOutParams;

      public CreateDashboardStateFromCurrentDrawingAction()
        {
          super();
          setIsConsumer(false);
          setIsProducer(true);
        }

      public Object IExtendedAction_getProduct() throws ExtendedActionException
        {
          return fOutParams;
        }

      protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
        {
            try
              {
            	  // Name and module ID come from the checkpoint when editing and from the creation
            	  // parameters otherwise; creation flags are always 0, and activation uses the
            	  // manager's default.
            	  String name = isEditingExistingDashboard() ? fCheckpointDescriptor.getName() : fCreationParams.getName();
                boolean initiallyActive = getDashboardManager().getDefaultInitialActivationState();
                int creationFlags = 0;
                ESEModuleID moduleID = isEditingExistingDashboard() ? fCheckpointDescriptor.getModuleID() : fCreationParams.getModuleID();
                  
                // A module ID with no matching bundle raises ConstructNotFoundException, which is
                // rethrown the same way as a translation failure.
                ThornhillBundle bundle = getBundleManager().findBundle( moduleID );
  
                fOutParams = getDashboardManager().getDashboardStateCreationParameters(name,
                              initiallyActive,
                              creationFlags,
                              bundle,
                              getCurrentDrawingAsDashboardState(moduleID));
              }
            catch (WidgetTranslatorException wte)
              {
                throwExtendedActionExceptionFromGenericException(getStringLocalizer(), wte);
              }
            catch (ConstructNotFoundException cnfe)
              {
                throwExtendedActionExceptionFromGenericException(getStringLocalizer(), cnfe);
              }
        }
    }

  /**
   * Runs after a successful change: it resynchronises the wrapped actions, then takes the
   * dashboard's current descriptor as the checkpoint and refreshes the title and domain.
   */
  private class NoticeDashboardUpdateAction extends AOneWayExtendedAction
    {
      private static final long serialVersionUID = 4482709169724845653L;

      public NoticeDashboardUpdateAction()
        {
          super();
          setIsConsumer(false);
          setIsProducer(false);
        }
            
      public void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
        {
          synchronizeRealSaveDashboardActions();
          
          noticeDashboardDescriptorChangedSync(fThornhillDashboard.getCurrentESEDashboardDescriptor());
        }
    }
    
  private class SyncCheckpointDescriptorToCurrentDescriptorAction extends AOneWayExtendedAction
    {
      private static final long serialVersionUID = 5338380510320799197L;

      public SyncCheckpointDescriptorToCurrentDescriptorAction()
        {
          super();
          setIsConsumer(false);
          setIsProducer(false);
        }
            
      public void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
        {
          // The preceding unchecked change must have produced a descriptor different from the
          // checkpoint before it is adopted.
          Assertion.wilyAssert(!fCheckpointDescriptor.equals(fThornhillDashboard.getCurrentESEDashboardDescriptor()));
          
          syncCheckpointDescriptorToCurrentDescriptor();
        }
    }

  /**
   * Consumes the partial creation parameters from the new-construct step, asserts that they hold a
   * dashboard ID, and adopts the contained dashboard when triggered.
   */
  private class NoticeDashboardCreatedAction extends AOneWayExtendedAction
    {
      private static final long serialVersionUID = -4447128395732666508L;

      private ThornhillDashboard fDashboard;

      public NoticeDashboardCreatedAction()
        {
          super();
          setIsConsumer(true);
          setIsProducer(false);
        }
      
      public void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
        {
          noticeDashboardFoundSync(fDashboard);
        }

      public void IExtendedAction_setConsumable(Object consumable)
        {
          Assertion.wilyAssert(consumable instanceof BundledConstructPartialCreationParameters);
          
          BundledConstructPartialCreationParameters typedConsumable = (BundledConstructPartialCreationParameters)consumable;
          
          Assertion.wilyAssert(typedConsumable.getContainedConstructID() instanceof ESEDashboardID);
          
          fDashboard = (ThornhillDashboard) typedConsumable.getContainedThornhillConstruct();
        }
    }
    
 /**
  * Checked Save for an existing dashboard. A failure whose root exception is
  * ESEIllegalDescriptorChangeException means the checked change was refused; the user is then
  * offered unchecked Save or Save As, and the action is marked cancelled when that dialog returns
  * false. Any other failure is rethrown.
  */
 private class CheckedSaveDashboardAction extends CompoundExtendedAction
   {
     private static final long serialVersionUID = -4527879109638911855L;

     public CheckedSaveDashboardAction(IExtendedAction realCheckedSavedDashboardAction)
       {
         super(getStringLocalizer().IStringLocalizer_getLocalizedString("Save"));
         
         CompoundExtendedAction action = new CompoundExtendedAction(getStringLocalizer().IStringLocalizer_getLocalizedString("Save"));
         // Order matters: the descriptor must be produced before the checked change, and dirty
         // state is reset only after the window has taken in the update.
         addExtendedAction(fEnforceEditingExistingDashboardAction);
         addExtendedAction(getProduceCurrentDrawingAsDescriptorAction());
         addExtendedAction(realCheckedSavedDashboardAction);
         addExtendedAction(getNoticeDashboardUpdateAction());
         addExtendedAction(getResetDirtyStateAction());
       }
       
       public void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
        {
          try
            {
              super.doTriggerAction(actionEvent);
            }
            catch (ExtendedActionException ae)
              {
                if (ae.getRootException() instanceof ESEIllegalDescriptorChangeException)
                  {
                    setCancelled(!showCheckedSaveDashboardFailedDialog());
                  }
                else
                  {
                    throw ae;
                  }
              }
          }

        /**
         * The prompt is formatted with the dashboard type key and both action names; Save As
         * (index 1) is the default button, and the dialog's result is returned.
         */
        public boolean showCheckedSaveDashboardFailedDialog()
          {
            IExtendedAction saveAsAction = getSaveDashboardAsAction();
            IExtendedAction saveAction = getUncheckedSaveDashboardAction();
            String dialogTitle = getStringLocalizer().IStringLocalizer_getLocalizedString("EditorMultipleEditsDialogTitle");
            String dialogPrompt =
              getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("CheckedSaveDashboardFailedDialogPrompt",
                                                                                getDashboardManager().getPrimaryTypeNameSingularLocalizationKey(),
                                                                                true, saveAction.IExtendedAction_getName(),
                                                                                false, saveAsAction.IExtendedAction_getName(), false);
            
            return ActionPerformingConfirmationDialog.showActionPerformingConfirmationDialog(getGenericServices(), DashboardEditorWindow.this,
                                                                                             dialogTitle,
                											                                               	 dialogPrompt,
                                                                                             new IExtendedAction [] {saveAction,saveAsAction},
                                                                                             1,
                                                                                             true, false);
          }
   }

   /**
    * Works like the checked Save, but puts the rename dialog action between producing the
    * descriptor and the checked change; a refused change falls back in the same way.
    */
   private class CheckedSaveAndRenameDescriptorAction extends CompoundExtendedAction
    {
      private static final long serialVersionUID = 9198287124484786169L;

      public CheckedSaveAndRenameDescriptorAction(IExtendedAction realCheckedSavedDashboardAction)
        {
          super(getStringLocalizer().IStringLocalizer_getLocalizedString("SaveAndRename"));
          
          addExtendedAction(fEnforceEditingExistingDashboardAction);
          addExtendedAction(getProduceCurrentDrawingAsDescriptorAction());
          addExtendedAction(getRenameDescriptorAction());
          addExtendedAction(realCheckedSavedDashboardAction);
          addExtendedAction(getNoticeDashboardUpdateAction());
          addExtendedAction(getResetDirtyStateAction());
        }

      public void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
        {
          try
            {
              super.doTriggerAction(actionEvent);
            }
          catch (ExtendedActionException ae)
            {
              if (ae.getRootException() instanceof ESEIllegalDescriptorChangeException)
                {
                  setCancelled(!showCheckedSaveDashboardFailedDialog());
                }
              else
                {
                  throw ae;
                }
            }
        }
          
      public boolean showCheckedSaveDashboardFailedDialog()
        {
          IExtendedAction saveAsAction = getSaveDashboardAsAction();
          IExtendedAction saveAction = getUncheckedSaveDashboardAction();
          String dialogTitle = getStringLocalizer().IStringLocalizer_getLocalizedString("EditorMultipleEditsDialogTitle");
          String dialogPrompt =
            getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("CheckedSaveDashboardFailedDialogPrompt",
                                                                              getDashboardManager().getPrimaryTypeNameSingularLocalizationKey(),
                                                                              true, saveAction.IExtendedAction_getName(),
                                                                              false, saveAsAction.IExtendedAction_getName(), false);
          
          return ActionPerformingConfirmationDialog.showActionPerformingConfirmationDialog(getGenericServices(), DashboardEditorWindow.this,
                                                                                           dialogTitle,
                                                                                           dialogPrompt,
                                                                                           new IExtendedAction [] {saveAction,saveAsAction},
                                                                                           1,
                                                                                           true, false);
        }
    }

  /**
   * Save entry point: triggers the checked save when a dashboard exists, and otherwise the
   * new-dashboard chain built from the creation parameters.
   */
  private class SaveAction extends AOneWayExtendedAction
    {
  	  private static final long serialVersionUID = 2300732643414268630L;
      IExtendedAction fSaveFromExistingDashboard;
      IExtendedAction fSaveNewDashboard;

      public SaveAction(IExtendedAction saveFromExistingDashboard)
      {
        super(getStringLocalizer().IStringLocalizer_getLocalizedString("Save"));
        
        fSaveFromExistingDashboard = saveFromExistingDashboard;
        
        // Without creation parameters the window must have been opened on an existing dashboard,
        // so no new-dashboard chain is built.
        if ( fCreationParams == null )
        {
          Assertion.wilyAssert(fThornhillDashboard != null );
          fSaveNewDashboard = null;
        }
        else
        {
          CompoundExtendedAction action = new CompoundExtendedAction(getStringLocalizer().IStringLocalizer_getLocalizedString("Save"));

          action.addExtendedAction(getCreateNewDashboardFromCreationParamsAction());
          action.addExtendedAction(getNoticeDashboardCreatedAction());
          action.addExtendedAction(getResetDirtyStateAction());

          fSaveNewDashboard = action;
        }
      }

      public void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
        {
          // This is tested when Save is triggered, so once the first save has adopted the created
          // dashboard, later saves take the existing-dashboard path.
          if (fThornhillDashboard == null)
            {
              Assertion.wilyAssert(fSaveNewDashboard != null);
              fSaveNewDashboard.IExtendedAction_triggerAction(actionEvent);
            }
          else
            {
              fSaveFromExistingDashboard.IExtendedAction_triggerAction(actionEvent);
            }
        }
    }

  /**
   * Turns a state's width and height into the Dimension used to resize the view.
   */
  private Dimension getDimension(DashboardState state)
    {
      return new Dimension(state.getWidth(), state.getHeight());
    }

  public IExtendedAction createProduceCurrentDashboardPropertiesAction()
    {
      return new ProduceCurrentDashboardPropertiesAction();
    }

  public IExtendedAction createChangeDashboardPropertiesAction()
    {
      return new ChangeDashboardPropertiesAction();
    }

  /**
   * Produces the editor's current size, grid step and clear-agent flag as a DashboardState with a
   * null widget list.
   */
  private class ProduceCurrentDashboardPropertiesAction extends AOneWayExtendedAction
    {
      private static final long serialVersionUID = 6211483151274217033L;

      private DashboardState fCurrentState;

      public ProduceCurrentDashboardPropertiesAction()
        {
          super();
          setIsProducer(true);
        }

      public void doTriggerAction(ActionEvent actionEvent)
        {
          fCurrentState = new DashboardState(null, fThornhillDrawingView.getConstrainedSize().width,
                                                   fThornhillDrawingView.getConstrainedSize().height,
                                                   getGrid(),
        										  													 fClearAgentSpecifier);
        }

      public Object IExtendedAction_getProduct()
        {
          // Returns a clone instead of the stored snapshot object.
          return fCurrentState.clone();
        }
    }
    
  /**
   * Applies consumed properties and can be undone. Example: consuming 1024x768 with grid (5, 5)
   * while the editor is at 800x600 with grid (1, 1) resizes the view, copies the clear-agent flag,
   * marks the window dirty and installs a 5x5 GridConstrainer.
   */
  private class ChangeDashboardPropertiesAction extends ATwoWayExtendedAction
    {
      private static final long serialVersionUID = -564425786889226313L;

      private DashboardState fOldState;
      private DashboardState fNewState;

      public ChangeDashboardPropertiesAction()
        {
          super();
          setIsConsumer(true);
          setIsProducer(false);
        }

      public void doTriggerAction(ActionEvent actionEvent)
        {
          // Records the current properties first, both for comparison and for undo.
          fOldState = new DashboardState(null, fThornhillDrawingView.getConstrainedSize().width,
                                               fThornhillDrawingView.getConstrainedSize().height,
                                               getGrid(),
          													 fClearAgentSpecifier);
          
          // Equal states change nothing and leave the dirty flag untouched.
          if (!fOldState.equals(fNewState))
            {
              getThornhillEditorDrawingView().constrainSize(getDimension(fNewState));
              fClearAgentSpecifier = fNewState.isClearAgentSpecifier();

              fThornhillStateHelper.setDirtyState(true);
              
              // A null grid keeps the current constrainer.
              if (fNewState.getGrid() != null )
              {
                getThornhillEditorDrawingView().setConstrainer(new GridConstrainer(fNewState.getGrid().x, fNewState.getGrid().y));
              }
            }          
        }
        
      /**
       * Undo and redo resize the view to the size recorded in the old state or the new state.
       */
      public void doUndoAction()
        {
          getThornhillEditorDrawingView().constrainSize(getDimension(fOldState));
        }
        
      public void doRedoAction()
        {
          getThornhillEditorDrawingView().constrainSize(getDimension(fNewState));
        }
      
      /**
       * Expects a DashboardState, which must be set before the action is triggered.
       */
      public void IExtendedAction_setConsumable(Object consumable)
        {
          fNewState = (DashboardState)consumable;
        }
    }
}
