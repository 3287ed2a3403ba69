/*
 * Supplies TSContextualMenuHelper with the menu for a clicked graph object, which may be null.
 */
package com.dorratra.introscope.ui.tomsawyer.interactive;

import com.tomsawyer.graphicaldrawing.TSEObject;
import com.dorratra.ui.swing.ExtendedJMenu;

public interface ITSContextualMenuProvider {

    ExtendedJMenu ITSContextualMenuProvider_getContextualMenu(TSEObject graphObject);

}
