/*
 * A select tool whose mouse move and mouse press handlers do nothing, so those events never reach
 * the base selection behaviour.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.tool;

import com.tomsawyer.interactive.swing.viewing.tool.TSESelectTool;

import java.awt.event.MouseEvent;

public class NoInteractionTool extends TSESelectTool
{
    @Override
    public void onMouseMoved(MouseEvent e)
    {
        //do nothing
    }

    @Override
    public void onMousePressed(MouseEvent e)
    {
        //do nothing
    }
}
