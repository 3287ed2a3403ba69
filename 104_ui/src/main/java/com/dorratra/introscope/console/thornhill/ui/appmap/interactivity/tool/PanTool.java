/*
 * A Tom Sawyer pan tool that passes each mouse move and press to the macro window controller after
 * the library's own handling, which keeps the magnifier centred on the pointer while panning.
 * Double clicks return early and never reach the pan tool.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.tool;

import com.tomsawyer.interactive.swing.viewing.tool.TSEPanTool;
import com.dorratra.introscope.console.thornhill.ui.appmap.IMacroWindowController;

import java.awt.event.MouseEvent;

public class PanTool extends TSEPanTool 
{
    private IMacroWindowController  fTypeViewer;

    public PanTool(IMacroWindowController cont)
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
            //double clicks are not passed on to the pan tool
            return;
        }
        super.onMouseClicked(e);
    }
    
}
