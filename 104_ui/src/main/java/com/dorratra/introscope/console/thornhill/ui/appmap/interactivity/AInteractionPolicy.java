/*
 * Configures an app map's canvas in four steps. applyPolicy runs them in a fixed order: viewing
 * tools, viewport animation, layout animation, then canvas options.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.interactivity;

import com.dorratra.introscope.console.thornhill.ui.appmap.IMacroWindowController;

public abstract class AInteractionPolicy
   {
   public abstract void configureViewingTools(IMacroWindowController appMap);
   public abstract void applyViewPortAnimationOptions(IMacroWindowController appMap);
   public abstract void applyLayoutAnimationOptions(IMacroWindowController appMap);
   public abstract void applyCanvasOptions(IMacroWindowController appMap);
   
   public void applyPolicy(IMacroWindowController appMap)
   {
      // Tools are set before any animation or zoom preference. A subclass that overrides one step
      // still inherits the other three.
      configureViewingTools(appMap);
      applyViewPortAnimationOptions(appMap);
      applyLayoutAnimationOptions(appMap);
      applyCanvasOptions(appMap);
   }   
   
   } // end class AInteractionPolicy
