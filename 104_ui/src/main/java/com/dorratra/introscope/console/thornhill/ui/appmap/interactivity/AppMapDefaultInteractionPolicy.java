/*
 * Sets up the default app map behaviour. It registers select, pan, interactive-zoom and zoom tools
 * on the canvas tool manager, then writes animation settings and a zoom limit into the canvas
 * preference data. Each apply method builds a fresh preference tailor over that same preference
 * data. Subclasses redeclare the package-private fields below, and Java fields are hidden rather
 * than overridden, so a subclass must also override the methods that read them for its own values
 * to take effect.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.interactivity;

import com.tomsawyer.canvas.swing.TSBaseSwingCanvasPreferenceTailor;
import com.tomsawyer.interactive.animation.TSAnimationPreferenceTailor;
import com.tomsawyer.interactive.swing.viewing.tool.TSViewingToolHelper;
import com.tomsawyer.interactive.tool.TSToolManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.IMacroWindowController;
import com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.tool.InteractiveZoomTool;
import com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.tool.PanTool;
import com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.tool.SelectionTool;
import com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.tool.ZoomTool;

public class AppMapDefaultInteractionPolicy extends AInteractionPolicy
  {
    
  /**
   * Layout changes here interpolate rather than fade. These values are read only by this class's
   * own methods, never by a subclass field that reuses the same name.
   */
  int fLAYOUT_ANIMATION_DURATION = 500;
  int fVIEWPORT_ANIMATION_DURATION = 350;
  boolean fANIMATE_VIEWPORT_CHANGE = true;
  boolean fINTERPOLATE_LAYOUT = true;
  boolean fFADE_LAYOUT = false;
  /**
   * applyCanvasOptions passes this cap to setMaximumZoomLevel. None of the three subclasses
   * overrides that method, so 3.0 applies to every policy in this package.
   */
  double fMAX_ZOOM_LEVEL = 3.0;

  
  public void applyLayoutAnimationOptions(IMacroWindowController appMap)
    {
      TSAnimationPreferenceTailor animationTailor = new TSAnimationPreferenceTailor(appMap.getCanvas().getPreferenceData());
      animationTailor.setLayoutInterpolationAnimation(this.fINTERPOLATE_LAYOUT);
      animationTailor.setLayoutAnimationDuration(this.fLAYOUT_ANIMATION_DURATION);
      animationTailor.setLayoutFadeAnimation(fFADE_LAYOUT);
    } // end method
 
  public void applyViewPortAnimationOptions(IMacroWindowController appMap)
    {
      TSAnimationPreferenceTailor animationTailor = new TSAnimationPreferenceTailor(appMap.getCanvas().getPreferenceData());
      animationTailor.setViewportChangeAnimationDuration(this.fVIEWPORT_ANIMATION_DURATION);
      animationTailor.setViewportChangeAnimation(fANIMATE_VIEWPORT_CHANGE);
  } // end method


  @Override
  public void configureViewingTools(IMacroWindowController appMap)
  {
    TSToolManager toolManager = appMap.getCanvas().getToolManager();

    SelectionTool selectTool = new SelectionTool(appMap);
    TSViewingToolHelper.registerSelectTool(toolManager, selectTool);
    PanTool panTool = new PanTool(appMap);
    TSViewingToolHelper.registerPanTool(toolManager, panTool); 
    InteractiveZoomTool interactiveZoomTool = new InteractiveZoomTool(appMap);
    TSViewingToolHelper.registerInteractiveZoomTool(toolManager, interactiveZoomTool);
    ZoomTool zoomInTool = new ZoomTool(appMap);
    TSViewingToolHelper.registerZoomTool(toolManager, zoomInTool);
    
    // The selection tool is made both active and default, so interaction starts in selection mode
    // even though all four tools are registered.
    toolManager.setActiveTool(selectTool);
    toolManager.setDefaultTool(selectTool);
  } // end method

  public void applyCanvasOptions(IMacroWindowController appMap)
    {
    TSBaseSwingCanvasPreferenceTailor animationTailor = new TSBaseSwingCanvasPreferenceTailor(appMap.getCanvas().getPreferenceData());
    animationTailor.setMaximumZoomLevel(fMAX_ZOOM_LEVEL);
    } // end method

  } // end class AppMapDefaultInteractionPolicy
