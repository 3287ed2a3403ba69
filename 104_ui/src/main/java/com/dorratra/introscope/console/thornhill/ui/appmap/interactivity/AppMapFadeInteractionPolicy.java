package com.dorratra.introscope.console.thornhill.ui.appmap.interactivity;

import com.tomsawyer.interactive.animation.TSAnimationPreferenceTailor;
import com.dorratra.introscope.console.thornhill.ui.appmap.IDiagrammingTypeViewer;

/**
 * Fade variant: interpolation is off and fade is on. These fields hide the parent's fields of the
 * same name.
 */
public class AppMapFadeInteractionPolicy extends AppMapDefaultInteractionPolicy
  {
  
  int fLAYOUT_ANIMATION_DURATION = 500;
  int fVIEWPORT_ANIMATION_DURATION = 350;
  boolean fANIMATE_VIEWPORT_CHANGE = true;
  boolean fINTERPOLATE_LAYOUT = false;
  boolean fFADE_LAYOUT = true;
    

  /**
   * Takes an IDiagrammingTypeViewer, so it overloads the parent method rather than overriding it.
   * Only a call with that parameter type reaches it.
   */
  public void applyLayoutAnimationOptions(IDiagrammingTypeViewer appMap)
  {
    TSAnimationPreferenceTailor animationTailor = new TSAnimationPreferenceTailor(appMap.getCanvas().getPreferenceData());
    animationTailor.setLayoutInterpolationAnimation(this.fINTERPOLATE_LAYOUT);
    animationTailor.setLayoutAnimationDuration(this.fLAYOUT_ANIMATION_DURATION);
    animationTailor.setLayoutFadeAnimation(fFADE_LAYOUT);
  } // end method

  /**
   * Same overload rule as above, with this class's viewport values.
   */
  public void applyViewPortAnimationOptions(IDiagrammingTypeViewer appMap)
  {
    TSAnimationPreferenceTailor animationTailor = new TSAnimationPreferenceTailor(appMap.getCanvas().getPreferenceData());
    animationTailor.setViewportChangeAnimationDuration(this.fVIEWPORT_ANIMATION_DURATION);
    animationTailor.setViewportChangeAnimation(fANIMATE_VIEWPORT_CHANGE);
  } // end method
  
  } // end class
