/*
 * A Tom Sawyer zoom tool that passes each mouse move and press to the macro window controller
 * after the library's own handling, so the magnifier keeps following the pointer. Double clicks
 * return early and never reach the zoom tool.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.tool;

import com.tomsawyer.interactive.swing.viewing.tool.TSEZoomTool;
import com.dorratra.introscope.console.thornhill.ui.appmap.IMacroWindowController;

import java.awt.event.MouseEvent;

public class ZoomTool extends TSEZoomTool
{
    private IMacroWindowController  fTypeViewer;

    public ZoomTool(IMacroWindowController cont)
    {
        fTypeViewer = cont;
    }

    @Override public void onMouseMoved(MouseEvent e)
    {
        super.onMouseMoved(e);
        fTypeViewer.setMacroCenter(e);
    }

    @Override public void onMousePressed(MouseEvent e)
    {
        super.onMousePressed(e);
        fTypeViewer.setMacroCenter(e);
    }
    
    @Override public void onMouseClicked(MouseEvent e)
    {
        if (e.getClickCount() == 2)
        {
            //double clicks are not passed on to the zoom tool
            return;
        }
        super.onMouseClicked(e);
    }
    
}
