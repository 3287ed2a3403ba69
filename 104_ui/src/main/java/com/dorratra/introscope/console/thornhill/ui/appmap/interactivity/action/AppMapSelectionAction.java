/*
 * Handles selection the same way as AppMapActions but without holding a viewer: a node is
 * highlighted when selected and un-highlighted when deselected.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.action;

import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.event.TSEAnyChangeCoalescingAdapter;
import com.tomsawyer.graphicaldrawing.event.TSESelectionChangeEventData;

public class AppMapSelectionAction extends TSEAnyChangeCoalescingAdapter
  {

  private static final long serialVersionUID = -3524742699231368048L;

  public void selectionChanged(TSESelectionChangeEventData data)
    {
    TSENode element = (TSENode) data.getSource();
    // getOldObject is the state before the change, so true leads to removing the highlight. A
    // non-Boolean value or a source that is not a node fails the casts.
    boolean isSelected = ((Boolean) data.getOldObject()).booleanValue();
    if (isSelected)
      {
      element.setHighlighted(false);
      }
    else
      {
      element.setHighlighted(true);
      this.populateTable(element);
      } // end if
    } // end method

  private void populateTable(TSENode returnNodeData)
    {
    } // end method
  }
