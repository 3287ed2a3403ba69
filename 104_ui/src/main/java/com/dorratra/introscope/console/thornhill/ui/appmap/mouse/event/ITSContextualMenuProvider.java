package com.dorratra.introscope.console.thornhill.ui.appmap.mouse.event;

import com.tomsawyer.graphicaldrawing.TSEObject;
import com.dorratra.ui.swing.ExtendedJMenu;

/** 
 * Class which contains logic to build the contextual menu in function 
 * of the selected object.
 * The returned menu can be <code>null</code>
 *  
 */
public interface ITSContextualMenuProvider
{
   /**
    * Callers must check the result for null before showing it as a popup.
    */
   public ExtendedJMenu ITSContextualMenuProvider_getContextualMenu (TSEObject clickedTSObject);
}
