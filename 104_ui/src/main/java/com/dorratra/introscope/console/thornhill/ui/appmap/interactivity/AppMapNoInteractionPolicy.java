/*
 * Locks the app map. It runs the default tool setup, then registers a tool built without a
 * controller as the select tool and makes it active, and it switches off layout and viewport
 * animation. The zoom cap comes from the parent.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.interactivity;

import com.tomsawyer.interactive.animation.TSAnimationPreferenceTailor;
import com.tomsawyer.interactive.swing.viewing.tool.TSViewingToolHelper;
import com.tomsawyer.interactive.tool.TSToolManager;
import com.dorratra.introscope.console.thornhill.ui.appmap.IMacroWindowController;
import com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.tool.NoInteractionTool;

public class AppMapNoInteractionPolicy extends AppMapDefaultInteractionPolicy
  {

  public void configureViewingTools(IMacroWindowController appMap)
    {
    // The parent call registers all four standard tools and sets the selection tool as default.
    // Only the active tool is replaced afterwards, so the default stays the parent's selection
    // tool.
    super.configureViewingTools(appMap);
    TSToolManager toolManager = appMap.getCanvas().getToolManager();
    
    NoInteractionTool  noInteractionTool = new NoInteractionTool();
    TSViewingToolHelper.registerSelectTool(toolManager, noInteractionTool);
    toolManager.setActiveTool(noInteractionTool);
    }

  public void applyLayoutAnimationOptions(IMacroWindowController appMap)
    {
    // Only the flags are set here, so animation durations keep whatever values the preference data
    // already holds.
    TSAnimationPreferenceTailor animationTailor = new TSAnimationPreferenceTailor(appMap.getCanvas().getPreferenceData());
    animationTailor.setLayoutInterpolationAnimation(false);
    animationTailor.setLayoutFadeAnimation(false);
    } // end method
 
  public void applyViewPortAnimationOptions(IMacroWindowController appMap)
    {
    TSAnimationPreferenceTailor animationTailor = new TSAnimationPreferenceTailor(appMap.getCanvas().getPreferenceData());
    animationTailor.setViewportChangeAnimation(false);
    } // end method

  } // end class  AppMapNoInteractionPolicy
