/*
 * Fades layout changes instead of interpolating them, while keeping the parent's durations and
 * viewport animation. Tools and the zoom cap come from the parent unchanged.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.interactivity;

import com.tomsawyer.interactive.animation.TSAnimationPreferenceTailor;
import com.dorratra.introscope.console.thornhill.ui.appmap.IMacroWindowController;

public class AppMapFadeInteractionPolicy extends AppMapDefaultInteractionPolicy
  {
  
  /**
   * These fields hide the parent's fields of the same names. The parent's methods would still read
   * the parent's values, which is why both animation methods are repeated below.
   */
  int fLAYOUT_ANIMATION_DURATION = 500;
  int fVIEWPORT_ANIMATION_DURATION = 350;
  boolean fANIMATE_VIEWPORT_CHANGE = true;
  boolean fINTERPOLATE_LAYOUT = false;
  boolean fFADE_LAYOUT = true;
    

  /**
   * Overrides the parent method, so applyPolicy reads this class's fields.
   */
  public void applyLayoutAnimationOptions(IMacroWindowController appMap)
  {
    TSAnimationPreferenceTailor animationTailor = new TSAnimationPreferenceTailor(appMap.getCanvas().getPreferenceData());
    animationTailor.setLayoutInterpolationAnimation(this.fINTERPOLATE_LAYOUT);
    animationTailor.setLayoutAnimationDuration(this.fLAYOUT_ANIMATION_DURATION);
    // Here fade is true and interpolation is false, the reverse of the default policy, with the
    // same 500 duration.
    animationTailor.setLayoutFadeAnimation(fFADE_LAYOUT);
  } // end method

  /**
   * Same as above, with this class's viewport values.
   */
  public void applyViewPortAnimationOptions(IMacroWindowController appMap)
  {
    TSAnimationPreferenceTailor animationTailor = new TSAnimationPreferenceTailor(appMap.getCanvas().getPreferenceData());
    animationTailor.setViewportChangeAnimationDuration(this.fVIEWPORT_ANIMATION_DURATION);
    animationTailor.setViewportChangeAnimation(fANIMATE_VIEWPORT_CHANGE);
  } // end method
  
  } // end class
