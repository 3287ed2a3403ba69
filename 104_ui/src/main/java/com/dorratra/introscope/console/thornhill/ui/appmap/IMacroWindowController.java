/*
 * Lists what a macro window controller offers: toolbar and canvas access, a feedback channel,
 * toggling the macro dialog, centering from a mouse event, and incremental layout.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap;

import com.tomsawyer.interactive.swing.TSSwingCanvas;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.event.MouseEvent;

public interface IMacroWindowController {

    public MapToolBarManager getToolBarManager();
    public void toggleMacroDialog();
    public void setMacroCenter(MouseEvent e);
    public TSSwingCanvas getCanvas();
    public IModuleFeedbackChannel	getModuleFeedbackChannel();
    public void applyIncrementalLayout();
}
