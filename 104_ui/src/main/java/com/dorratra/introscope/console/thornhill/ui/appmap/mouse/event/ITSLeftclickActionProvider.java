package com.dorratra.introscope.console.thornhill.ui.appmap.mouse.event;

import com.tomsawyer.graphicaldrawing.TSEObject;

/** 
 * Class which contains logic to perform an action when an object 
 * is left-clicked
 * 
 */
public interface ITSLeftclickActionProvider
{
   /**
    * Acts on the left-clicked object. It may be null, so implementations check it first.
    */
   public void ITSLeftclickActionProvider_doAction (TSEObject clickedTSObject);
}
