/*
 * Listens for selection changes on app map nodes. It highlights a node when it becomes selected
 * and clears the highlight when it is deselected.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.action;

import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.event.TSEAnyChangeCoalescingAdapter;
import com.tomsawyer.graphicaldrawing.event.TSESelectionChangeEventData;
import com.dorratra.introscope.console.thornhill.ui.appmap.AMapTypeViewer;

public class AppMapActions extends TSEAnyChangeCoalescingAdapter
  {
  private static final long serialVersionUID = -5380994499138253647L;
  public static final String sAPP_MAP_SELECTION = "APP_MAP_SELECTION";

  private AMapTypeViewer     fAppMap;

  public AppMapActions(AMapTypeViewer appMap)
    {
    this.fAppMap = appMap;
    } // end constructor

  public void selectionChanged(TSESelectionChangeEventData data)
    {
    TSENode element = (TSENode) data.getSource();
    // The old object holds the selection state before the change, so true means the node was just
    // deselected. The source must be a TSENode and the old object a Boolean, or the casts throw
    // ClassCastException.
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
    } // end select changed(TSESelectionChangeEventData)

  private void populateTable(TSENode returnNodeData)
    {
    } // end method

  } // end class AppMapActions
