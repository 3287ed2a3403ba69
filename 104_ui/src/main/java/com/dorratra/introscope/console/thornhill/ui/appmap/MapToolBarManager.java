/*
 * Builds a Swing toolbar for a map viewer and keeps the button state that later calls read and
 * change. populateToolBar must run first, because it stores the viewer and the new toolbar in
 * fields that every button action and every public method uses afterwards. Which buttons appear
 * depends on the viewer's runtime type and on preference values read once, while the toolbar is
 * built. The pan, marquee zoom and interactive zoom toggles act as one exclusive group that sets
 * the canvas's active tool, and deselecting any of them goes back to the select tool.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap;

import com.tomsawyer.application.swing.inspector.TSEInspector;
import com.tomsawyer.application.swing.inspector.TSEInspectorWindow;
import com.tomsawyer.interactive.swing.viewing.tool.TSViewingToolHelper;
import com.tomsawyer.interactive.tool.TSToolManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.locmap.ILocMapMapPane;
import com.dorratra.ui.swing.WilyFocusableToolbarButton;
import com.dorratra.ui.swing.tomsawyer.TSESaveAsImageDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Buttons for optional features stay null until the build path that adds them has run, so each
 * public method checks those fields for null. The pan, zoom, macro, fit and save buttons are added
 * on every build path and are used without a check.
 */
public class MapToolBarManager {
   
  /**
   * Replaced by a new JToolBar on each populate call, and each add method appends to it, so the
   * order of the add calls is the left-to-right order of the buttons.
   */
  private JToolBar fToolbar;
  
  private JComboBox fPerspectiveCombobox;
  private JToggleButton fPanButton;
  private JToggleButton fInteractiveZoomButton;
  private JToggleButton fMarqueeZoomButton;
  private JToggleButton fMacroWindowButton;
  private JToggleButton fLayoutStyleButton;
  private JToggleButton fExpandAllDependenciesButton;
  private JButton fFitInCanvasButton;
  private JButton fTestButton;
  private JButton fSaveAsImageButton;
  private JToggleButton fShowSecondaryContextButton;
  private JToggleButton fShowResourcesButton;
  /**
   * Set by each populate call and read by every button action when it fires, so each action drives
   * whichever viewer was stored most recently.
   */
  private IDiagrammingTypeViewer fTypeViewer;
  private JButton fPrintButton;
  private JButton fPrintPreviewButton;
  private JButton fPrintSetupButton;
  private JButton fXMLExportButton;
  
  /**
   * Built lazily by the save-as-image action and bound to the canvas that the viewer has when the
   * dialog is first opened.
   */
  private TSESaveAsImageDialog fImageDialog;
  
   /**
    * Starts true and flips each time the expand-all toggle fires. The toggle starts unselected, so
    * the flag stays equal to the inverse of its selection: the first click selects it and expands,
    * and the flag becomes false.
    */
   protected boolean fIsDependenciesCollapsed = true;
   
  /**
   * Builds the toolbar matching the kind of map shown by the given viewer.
   *
   * @param diagrammingTypeviewer the map viewer
   * @return the toolbar, or null if the viewer is neither a triage map nor a location map
   */
  public JToolBar populateToolBar(
    IDiagrammingTypeViewer diagrammingTypeviewer) {
      // Stays null, and is returned as null, when the viewer matches neither type.
      JToolBar toolbar = null;
      // The triage check runs first, so a viewer that is both kinds gets the triage layout.
      if (diagrammingTypeviewer instanceof AMapTypeViewer) {
          toolbar = populateTriageMapToolbar(diagrammingTypeviewer);          
      } else if (diagrammingTypeviewer instanceof ILocMapMapPane) {
          toolbar = populateLocationMapToolbar(diagrammingTypeviewer);          
      }
      return toolbar;
  }

  /**
   * Builds the richer layout: optional dependency and business-map groups, then layout style,
   * macro window, navigation tools and save image, then perspective, print and XML export controls
   * when preferences allow them.
   */
  private JToolBar populateTriageMapToolbar(
    IDiagrammingTypeViewer diagrammingTypeviewer) {
    fTypeViewer = diagrammingTypeviewer;
    fToolbar = new JToolBar();

    // Add a filler, so that when the toolbar is docked the buttons will all be on the right
    fToolbar.add(Box.createHorizontalGlue());
    
    // Only app maps get the expand-all toggle, and updateButtonStatus and
    // setEnableToolbarInteractions skip it when it is absent.
    if (diagrammingTypeviewer instanceof AppMapTypeViewer) {
        addExpandAllButton();
        fToolbar.add(new JToolBar.Separator());
    }

    // For business maps the resource-indicator and context toggles come before the layout style
    // button, each group ending in a separator.
    if (diagrammingTypeviewer instanceof BusinessMapTypeViewer) {
        // These buttons only show for business maps
        addHideResourcesButton();
        addHideContextButton();
        fToolbar.add(new JToolBar.Separator());
    }

    addLayoutStyleButton();
    
    addMacroWindowButton();

    fToolbar.add(new JToolBar.Separator());
    
    addPanToolButton();
    addMarqueeZoomToolButton();
    addInteractiveZoomToolButton();    
    addFitInCanvasButton();

    fToolbar.add(new JToolBar.Separator());
    
    addSaveAsImageButton();

    // The default of false is passed, so a missing server property leaves the perspective chooser
    // out.
    Boolean enablePerspectives = 
      diagrammingTypeviewer.getPreferencesManager().getServerPropertyAsSafeBoolean(
        "introscope.enterprisemanager.appmap.perspectives.enabled", false);

    // The chooser is added only for a non-null Boolean that is true, and it has a separator in
    // front of it.
    if (enablePerspectives != null && enablePerspectives.booleanValue()) {
      fToolbar.add(new JToolBar.Separator());
      addPerspectiveCombobox();
    }

    // Enable/add these buttons based on preferences
    Object enablePrinting = 
      diagrammingTypeviewer.getPreferencesManager().getPersistentProperties().get(
        "introscope.workstation.map.printing.enabled");
    // Printing is enabled only when the stored value is a String that Boolean.parseBoolean reads
    // as true, ignoring case. For example "TRUE" adds the buttons, while "yes" or a stored Boolean
    // object does not.
    if (enablePrinting != null && enablePrinting instanceof String && 
      Boolean.parseBoolean((String)enablePrinting)) {

      fToolbar.add(new JToolBar.Separator());
      // Buttons are added in the order setup, preview, print.
      addPrintSetupButton();
      addPrintPreviewButton();
      addPrintButton();
    }

    Object enableXMLExport = 
      diagrammingTypeviewer.getPreferencesManager().getPersistentProperties().get(
        "introscope.workstation.map.xmlExport.enabled");
    // Uses the same String-only, case-insensitive test as the printing flag.
    if (enableXMLExport != null && enableXMLExport instanceof String && 
      Boolean.parseBoolean((String)enableXMLExport)) {

      fToolbar.add(new JToolBar.Separator());
      addXMLExportButton();
    }

    return fToolbar;
  }
  
  /**
   * Builds the location-map layout, which has no expand-all, resource, context, layout-style or
   * perspective controls, so those fields keep whatever an earlier build left in them.
   */
  private JToolBar populateLocationMapToolbar(
    IDiagrammingTypeViewer diagrammingTypeviewer) {
    fTypeViewer = diagrammingTypeviewer;
    fToolbar = new JToolBar();

    // Add a filler, so that when the toolbar is docked the buttons will all be on the right
    fToolbar.add(Box.createHorizontalGlue());
    
    addMacroWindowButton();

    fToolbar.add(new JToolBar.Separator());
    
    addPanToolButton();
    addMarqueeZoomToolButton();
    addInteractiveZoomToolButton();    
    addFitInCanvasButton();

    fToolbar.add(new JToolBar.Separator());
    
    addSaveAsImageButton();

    // Enable/add these buttons based on preferences
    Object enablePrinting = 
      diagrammingTypeviewer.getPreferencesManager().getPersistentProperties().get(
        "introscope.workstation.map.printing.enabled");
    // Uses the same String-only test as the triage layout.
    if (enablePrinting != null && enablePrinting instanceof String && 
      Boolean.parseBoolean((String)enablePrinting)) {

      fToolbar.add(new JToolBar.Separator());
      addPrintSetupButton();
      addPrintPreviewButton();
      addPrintButton();
    }
    
    Object enableXMLExport = 
      diagrammingTypeviewer.getPreferencesManager().getPersistentProperties().get(
        "introscope.workstation.map.xmlExport.enabled");
    if (enableXMLExport != null && enableXMLExport instanceof String && 
      Boolean.parseBoolean((String)enableXMLExport)) {

      fToolbar.add(new JToolBar.Separator());
      addXMLExportButton();
    }

    return fToolbar;
  }
  
  
  
  /**
   * Swing flips the toggle's selection before actionPerformed runs, so isSelected reports the
   * state the user just chose.
   */
  private void addPanToolButton() {
    
      Icon icon = fTypeViewer.getImageBroker().getImageIcon(
        "DiagramPanToolIcon");
      fPanButton = new JToggleButton();
      fPanButton.setAction(new AbstractAction("", icon) {
        public void actionPerformed(ActionEvent actionEvent) {
          if (fPanButton.isSelected()) {
            // The group is cleared first, and that also clears this button, so its selection is
            // set back right after.
            deselectToolButtons();
            fPanButton.setSelected(true);
            TSToolManager toolManager = fTypeViewer.getCanvas().getToolManager();
            toolManager.setActiveTool(TSViewingToolHelper.getPanTool(toolManager));
          } else {
            // Turning the active tool off by clicking it again returns the canvas to the select
            // tool, not to the tool used before.
            TSToolManager toolManager = fTypeViewer.getCanvas().getToolManager();
            toolManager.setActiveTool(TSViewingToolHelper.getSelectTool(toolManager));
          }
        }
     });
     fPanButton.setToolTipText(Messages.getString("MapToolBarManager.Pan.Button"));
     fToolbar.add(fPanButton);
   }
  
  /**
   * Follows the pan button's pattern but activates the interactive zoom tool.
   */
  private void addInteractiveZoomToolButton() {
    
      Icon icon = fTypeViewer.getImageBroker().getImageIcon(
        "DiagramInteractiveZoomToolIcon");
      fInteractiveZoomButton = new JToggleButton();
      fInteractiveZoomButton.setAction(new AbstractAction("", icon) {
        public void actionPerformed(ActionEvent actionEvent) {
          if (fInteractiveZoomButton.isSelected()) {
            deselectToolButtons();
            fInteractiveZoomButton.setSelected(true);
            TSToolManager toolManager = fTypeViewer.getCanvas().getToolManager();
            toolManager.setActiveTool(TSViewingToolHelper.getInteractiveZoomTool(toolManager));
          } else {
            TSToolManager toolManager = fTypeViewer.getCanvas().getToolManager();
            toolManager.setActiveTool(TSViewingToolHelper.getSelectTool(toolManager));
          }
        }
     });
     fInteractiveZoomButton.setToolTipText(
       Messages.getString("MapToolBarManager.InteractiveZoom.Button"));
     fToolbar.add(fInteractiveZoomButton);
   }
  
  
  /**
   * Follows the pan button's pattern. Marquee zoom maps to the library's plain zoom tool.
   */
  private void addMarqueeZoomToolButton() {
    
      Icon icon = fTypeViewer.getImageBroker().getImageIcon(
        "DiagramMarqueeZoomToolIcon");
      fMarqueeZoomButton = new JToggleButton();
      fMarqueeZoomButton.setAction(new AbstractAction("", icon) {
        public void actionPerformed(ActionEvent actionEvent) {
          if (fMarqueeZoomButton.isSelected()) {
            deselectToolButtons();
            fMarqueeZoomButton.setSelected(true);
            TSToolManager toolManager = fTypeViewer.getCanvas().getToolManager();
            toolManager.setActiveTool(TSViewingToolHelper.getZoomTool(toolManager));
          } else {
            TSToolManager toolManager = fTypeViewer.getCanvas().getToolManager();
            toolManager.setActiveTool(TSViewingToolHelper.getSelectTool(toolManager));
          }
        }
     });
     fMarqueeZoomButton.setToolTipText(
       Messages.getString("MapToolBarManager.MarqueeZoom.Button"));
     fToolbar.add(fMarqueeZoomButton);
   }
  
  
  /**
   * Clicking flips the toggle's selection and asks the viewer to toggle its dialog. When the
   * dialog closes by other means, macroWindowClosed clears the selection so the two stay in step.
   */
  private void addMacroWindowButton() {
    
      Icon icon = fTypeViewer.getImageBroker().getImageIcon(
        "DiagramMagnifyToolIcon");
        fMacroWindowButton = new JToggleButton();
      fMacroWindowButton.setAction(new AbstractAction("", icon) {
        public void actionPerformed(ActionEvent actionEvent) {
            fTypeViewer.toggleMacroDialog();
        }
     });
     fMacroWindowButton.setToolTipText(
       Messages.getString("MapToolBarManager.MacroWindow.Button"));
     fToolbar.add(fMacroWindowButton);
   }
  
     /**
      * The action carries no icon, and setAction copies the action's icon onto the button, so the
      * icon is set after setAction to keep it.
      */
     private void addExpandAllButton(){
        Icon expandAllDependeciesIcon = fTypeViewer.getImageBroker().getImageIcon(
                "DiagramExpandAllDependenciesIcon");
        fExpandAllDependenciesButton = new JToggleButton();
        fExpandAllDependenciesButton.setAction(new AbstractAction(){
            public void actionPerformed(ActionEvent actionEvent) {
                // An unselected state means the user just released the toggle, so dependencies
                // collapse; selecting it expands them with the argument true.
                if(!fExpandAllDependenciesButton.isSelected()){
                    ((AppMapTypeViewer)fTypeViewer).collapseAllDependencies();
                } else{
                    ((AppMapTypeViewer)fTypeViewer).expandAllDependencies(true);
                }
                fIsDependenciesCollapsed = !fIsDependenciesCollapsed;
            }
        });
        fExpandAllDependenciesButton.setToolTipText(
                Messages.getString("MapToolBarManager.ExpandAllDependencies.Button"));
        fExpandAllDependenciesButton.setIcon(expandAllDependeciesIcon);
        fToolbar.add(fExpandAllDependenciesButton);
    }
     
//Enables the expandAll button if needed and deselects the tool buttons
     public void updateButtonStatus(){
        // Both checks are needed because the toggle exists only on app maps. Whether it is enabled
        // follows the viewer's isExpandAllNeeded at the time of this call.
        if(fExpandAllDependenciesButton != null && fTypeViewer instanceof AppMapTypeViewer){
            boolean expandAllNeeded = ((AppMapTypeViewer)fTypeViewer).isExpandAllNeeded();
            fExpandAllDependenciesButton.setEnabled(expandAllNeeded);
        }
          // These three are added on every build path, so a toolbar must have been populated
          // before this method is called.
          fPanButton.setSelected(false);
          fInteractiveZoomButton.setSelected(false);
          fMarqueeZoomButton.setSelected(false);
     }
     
     /**
      * The button starts with the left-to-right icon. Its own flag, not the toggle's selection,
      * picks the next state: the first click switches to top-to-bottom and clears the flag, and
      * the second goes back to left-to-right.
      */
     private void addLayoutStyleButton(){
        final Icon topDownIcon = fTypeViewer.getImageBroker().getImageIcon(
        "DiagramTopToDownLayoutIcon");
        final Icon leftRightIcon = fTypeViewer.getImageBroker().getImageIcon(
        "DiagramLeftToRightLayoutIcon");
      fLayoutStyleButton = new JToggleButton();
      fLayoutStyleButton.setAction(new AbstractAction() {
          boolean isSelected = true;
          
        public void actionPerformed(ActionEvent actionEvent) {
            if(isSelected){
                fLayoutStyleButton.setIcon(topDownIcon);
                fTypeViewer.setLayoutPolicy("kTOP_TO_BOTTOM_LAYOUT_POLICY");
            }else{
                fLayoutStyleButton.setIcon(leftRightIcon);
                fTypeViewer.setLayoutPolicy("kLEFT_TO_RIGHT_LAYOUT_POLICY");
            }
                
        isSelected = !isSelected;
        }
     });
     fLayoutStyleButton.setToolTipText(
       Messages.getString("MapToolBarManager.LayoutStyle.Button"));
     // Set after setAction, because setAction copies the action's icon, here none, onto the
     // button.
     fLayoutStyleButton.setIcon(leftRightIcon);
     fToolbar.add(fLayoutStyleButton);
   }
     
     /**
      * Opens a 300 by 400 inspector window at screen position (600, 0) over the canvas and then
      * redraws the graph so the inspector shows its current state.
      */
     private void addTestButton() {
       
       fTestButton = new JButton();
       fTestButton.setAction(new AbstractAction("Test!") {
        public void actionPerformed(ActionEvent actionEvent) { 
          TSEInspector inspector = new TSEInspector(fTypeViewer.getCanvas());
          
          // Create an inspector window and show it on the right side of the screen
          TSEInspectorWindow inspectorWindow = 
            new TSEInspectorWindow(null, Messages.getString("MapToolBarManager.InspectorTestWindow"), inspector);
          inspectorWindow.getInspector().setActive(true);
          inspectorWindow.setSize(300, 400);
          inspectorWindow.setLocation(600, 0);
          inspectorWindow.setVisible(true);
          
          // need to refresh the canvas
          fTypeViewer.getCanvas().drawGraph();
          fTypeViewer.getCanvas().fastRepaint();
        }
        });
       fTestButton.setToolTipText(Messages.getString("MapToolBarManager.InspectorTestButtonLabel"));
       fToolbar.add(fTestButton);
     }
     
     
  private void addFitInCanvasButton() {
     
      Icon icon = fTypeViewer.getImageBroker().getImageIcon(
        "DiagramFitDiagramIcon");
      // Fits the whole diagram into the visible canvas in one click. This is a plain button, so it
      // has no selection to track.
      fFitInCanvasButton = new WilyFocusableToolbarButton();
      fFitInCanvasButton.setAction(new AbstractAction("", icon) {
        public void actionPerformed(ActionEvent actionEvent) {
          fTypeViewer.getCanvas().fitInCanvasInteractive();
        }
     });
     fFitInCanvasButton.setToolTipText(
       Messages.getString("MapToolBarManager.FitInWindow.Button"));
     fToolbar.add(fFitInCanvasButton);
   }
  
  
  private void addPerspectiveCombobox() {
    
      fPerspectiveCombobox = new JComboBox();
      // The prototype string sets the preferred width, and capping the maximum size at that width
      // stops the toolbar layout from stretching the combo box.
      fPerspectiveCombobox.setPrototypeDisplayValue("WWWWWWW");
      fPerspectiveCombobox.setMaximumSize(fPerspectiveCombobox.getPreferredSize());
      // Adding the first item selects it. Because the action is attached only afterwards, building
      // the combo box does not call setPerspective.
      fPerspectiveCombobox.addItem(Messages.getString("MapToolBarManager.SummaryPerspective"));
      fPerspectiveCombobox.addItem(Messages.getString("MapToolBarManager.VerboseSummaryPerspective"));
      fPerspectiveCombobox.addItem(Messages.getString("MapToolBarManager.DetailedPerspective"));
      fPerspectiveCombobox.setAction(new AbstractAction("") {
        public void actionPerformed(ActionEvent actionEvent) { 
          // The viewer receives the localized display string itself, so perspective names depend
          // on the message bundle.
          fTypeViewer.setPerspective(
            (String)fPerspectiveCombobox.getSelectedItem());
        }
     });

     JLabel label = new JLabel(Messages.getString("MapToolBarManager.PerspectiveLabel"));          
     fToolbar.add(label);
     
     fToolbar.add(fPerspectiveCombobox);
   }
     
  private void addSaveAsImageButton() {
    
      Icon icon = fTypeViewer.getImageBroker().getImageIcon(
        "DiagramSaveImageToolIcon");
      // Clearing the dialog on each build makes the next click create a dialog for the canvas of
      // the newly stored viewer.
      fImageDialog = null;
      fSaveAsImageButton = new WilyFocusableToolbarButton();
      fSaveAsImageButton.setAction(new AbstractAction("", icon) {
        public void actionPerformed(ActionEvent actionEvent) {
          // The dialog is created on first use and reused until the toolbar is populated again,
          // bound to the canvas of the viewer current at that time.
          if (fImageDialog == null) {
            fImageDialog = 
              new TSESaveAsImageDialog(
                null, 
                Messages.getString("MapToolBarManager.SaveAsImage"), 
                fTypeViewer.getCanvas());
          }
          fImageDialog.setVisible(true);
        }
     });
     fSaveAsImageButton.setToolTipText(
       Messages.getString("MapToolBarManager.SaveAsImage.Button"));
     fToolbar.add(fSaveAsImageButton);
   }
     
  private void addHideResourcesButton() {
    final Icon icon = fTypeViewer.getImageBroker().getImageIcon(
      "DiagramShowResourceIndicatorsIcon");
    // Starts unselected. The selection is passed straight through as the show flag, and
    // isResourceIndicatorsShowing reads it back.
    fShowResourcesButton = new JToggleButton();
    fShowResourcesButton.setAction(new AbstractAction("", icon) {
      public void actionPerformed(ActionEvent actionEvent) {
        fTypeViewer.setShowingResourceIndicators(fShowResourcesButton.isSelected());
      }
     });
    fShowResourcesButton.setToolTipText(Messages.getString("MapToolBarManager.ShowHideResourceIndicators.Button"));
    fToolbar.add(fShowResourcesButton);
  }
          
  private void addHideContextButton() {
    final Icon icon = fTypeViewer.getImageBroker().getImageIcon(
      "BT_Only_Icon");
      fShowSecondaryContextButton = new JToggleButton();
      fShowSecondaryContextButton.setAction(new AbstractAction("", icon) {
        public void actionPerformed(ActionEvent actionEvent) {
          // The sense is inverted: selecting this toggle hides secondary context, and deselecting
          // it shows the context again.
          fTypeViewer.setShowingSecondaryContext(!fShowSecondaryContextButton.isSelected());
        }
     });
    fShowSecondaryContextButton.setToolTipText(
      Messages.getString("MapToolBarManager.ShowHideContext.Button"));
    fToolbar.add(fShowSecondaryContextButton);
  }
   
  /**
   * Print the drawing.
   */
  private void addPrintButton() {
      // The print buttons show localized text and no icon, because each action is built with a
      // null icon or with none.
      fPrintButton = new JButton();
      fPrintButton.setAction(new AbstractAction(Messages.getString("MapToolBarManager.Print"), null) {
      public void actionPerformed(ActionEvent actionEvent) { 
        fTypeViewer.print();
      }
      });
      fToolbar.add(fPrintButton);
  }
  
  /**
   * Show a print preview of the drawing.
   */
  private void addPrintPreviewButton() {
      fPrintPreviewButton = new JButton();
      fPrintPreviewButton.setAction(new AbstractAction(Messages.getString("MapToolBarManager.PrintPreview"), null) {
      public void actionPerformed(ActionEvent actionEvent) { 
        fTypeViewer.printPreview();
      }
      });
      fToolbar.add(fPrintPreviewButton);
  }
  
  /**
   * Open the print setup.
   */
  private void addPrintSetupButton() {
      fPrintSetupButton = new JButton();
      fPrintSetupButton.setAction(new AbstractAction(Messages.getString("MapToolBarManager.PrintSetup")) {
      public void actionPerformed(ActionEvent actionEvent) { 
        fTypeViewer.printSetup();
      }
      });
      fToolbar.add(fPrintSetupButton);
  }
  
  /**
   * Export the xml for the current view
   */
  private void addXMLExportButton() {
      fXMLExportButton = new JButton();
      fXMLExportButton.setAction(new AbstractAction(Messages.getString("MapToolBarManager.XMLExport")) {
      public void actionPerformed(ActionEvent actionEvent) { 
        fTypeViewer.exportToXML();
      }
      });
      fToolbar.add(fXMLExportButton);
  }
  
  /**
   * Clears all three tool toggles without changing the canvas's active tool. Callers that use this
   * choose the next tool themselves.
   */
  private void deselectToolButtons() {
    fPanButton.setSelected(false);
    fInteractiveZoomButton.setSelected(false);
    fMarqueeZoomButton.setSelected(false);
  }
                

  /**
   * Needs a prior populate call, because the macro button is created only there.
   */
  public void macroWindowClosed() {
    fMacroWindowButton.setSelected(false);    
  }
    
  public void setEnableMapInteractions(boolean enabled) {
      // The toolbar is updated first, then the viewer's interaction policy is set by name.
      setEnableToolbarInteractions(enabled);
      
      if (enabled) {
        fTypeViewer.setInteractionPolicy("kDEFAULT_INTERACTION_POLICY");
      } else {
        fTypeViewer.setInteractionPolicy("kNO_INTERACTION_POLICY");
      }
  }
  
  /**
   * Affects only the buttons listed here. The print buttons and the resource-indicator toggle keep
   * their current enabled state.
   */
  public void setEnableToolbarInteractions(boolean enabled) {
    
    // These always exist
      fFitInCanvasButton.getAction().setEnabled(enabled);
     fInteractiveZoomButton.getAction().setEnabled(enabled);
     // Null on location maps, which have no layout style button.
     if(fLayoutStyleButton != null){
        fLayoutStyleButton.getAction().setEnabled(enabled);
     }
     fMacroWindowButton.getAction().setEnabled(enabled);
     fMarqueeZoomButton.getAction().setEnabled(enabled);
     fPanButton.getAction().setEnabled(enabled);
  
     // These only exist in AppMaps
     if (fExpandAllDependenciesButton != null) {
         fExpandAllDependenciesButton.getAction().setEnabled(enabled);
     }
     
     // These only exist if perspectives are enabled
     if (fPerspectiveCombobox != null) {
         fPerspectiveCombobox.getAction().setEnabled(enabled);
     }
     
     // These only exist if XML export is enabled
     if (fXMLExportButton != null) {
         fXMLExportButton.getAction().setEnabled(enabled);
     }
     
     // Present only on business maps.
     if(fShowSecondaryContextButton != null){
         fShowSecondaryContextButton.getAction().setEnabled(enabled);
     }
     
     // These buttons always exist
     fSaveAsImageButton.getAction().setEnabled(enabled);
  }
 
    /**
     * Returns true when no resource toggle was built, as on location maps and non-business triage
     * maps, so callers see indicators as showing by default.
     */
    public boolean isResourceIndicatorsShowing() {
        if (fShowResourcesButton != null) {
            return fShowResourcesButton.isSelected();
        } else {
            return true;
        }
    }

}
