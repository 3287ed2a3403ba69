/*
 * Switches off viewport animation and both layout interpolation and fade. Tools and the 3.0 zoom
 * cap are inherited from the default policy.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.interactivity;

import com.tomsawyer.interactive.animation.TSAnimationPreferenceTailor;
import com.dorratra.introscope.console.thornhill.ui.appmap.IMacroWindowController;

public class AppMapNoAnimationInteractionPolicy extends AppMapDefaultInteractionPolicy
  {
  
  /**
   * Only the three flags are redeclared. The two duration fields are not, so
   * this.fLAYOUT_ANIMATION_DURATION and this.fVIEWPORT_ANIMATION_DURATION below resolve to the
   * inherited 500 and 350.
   */
  boolean fANIMATE_VIEWPORT_CHANGE = false;
  boolean fINTERPOLATE_LAYOUT = false;
  boolean fFADE_LAYOUT = false;

  /**
   * Overrides the parent method, so applyPolicy reads this class's flags.
   */
  public void applyLayoutAnimationOptions(IMacroWindowController appMap)
  {
    TSAnimationPreferenceTailor animationTailor = new TSAnimationPreferenceTailor(appMap.getCanvas().getPreferenceData());
    animationTailor.setLayoutInterpolationAnimation(this.fINTERPOLATE_LAYOUT);
    animationTailor.setLayoutAnimationDuration(this.fLAYOUT_ANIMATION_DURATION);
    animationTailor.setLayoutFadeAnimation(fFADE_LAYOUT);
  } // end method

  /**
   * Writes a duration of 350 and then disables viewport animation. Only the flag differs from the
   * parent's version.
   */
  public void applyViewPortAnimationOptions(IMacroWindowController appMap)
  {
    TSAnimationPreferenceTailor animationTailor = new TSAnimationPreferenceTailor(appMap.getCanvas().getPreferenceData());
    animationTailor.setViewportChangeAnimationDuration(this.fVIEWPORT_ANIMATION_DURATION);
    animationTailor.setViewportChangeAnimation(fANIMATE_VIEWPORT_CHANGE);
  } // end method
  
  } // end class
