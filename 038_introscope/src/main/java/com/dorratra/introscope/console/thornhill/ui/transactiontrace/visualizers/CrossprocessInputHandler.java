/*
 * Turns mouse and keyboard input on the cross-process trace viewer into popup menus and
 * keyboard-driven tooltips, forwarding to the parent viewer and its tree. Mouse presses and
 * releases open the popup at the pointer, while the right-click key opens it at the centre of the
 * selected row. The fShowTooltip flag is shared between key presses: the info key sets it and
 * shows a tooltip, and the next key press hides that tooltip and clears it, while
 * useKeyboardTooltip exposes the flag.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers;

import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class CrossprocessInputHandler implements MouseListener, KeyListener
{
	CrossprocessTransactionTraceViewer fParent;
	private boolean fShowTooltip;

	public CrossprocessInputHandler(CrossprocessTransactionTraceViewer parent)
	{
		fParent = parent;
	}
	
	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {		
	}

	public void mouseExited(MouseEvent e) {
	}
	
	/**
	 * The popup trigger is checked on both press and release because platforms differ in which
	 * event reports it.
	 */
	public void mousePressed(MouseEvent e)
	{
		if ( e.isPopupTrigger() )
		{
			fParent.showPopup(e.getComponent(), e.getX(),e.getY());
		}
	}

	public void mouseReleased(MouseEvent e)
	{
		if ( e.isPopupTrigger() )
		{
			fParent.showPopup(e.getComponent(), e.getX(),e.getY());
		}
	}
   
	public void keyPressed(KeyEvent e) {
		// hide a tooltip previously shown from the keyboard
		if (fShowTooltip)
		{
			AccessibilityUtils.hideStandardToolTip(fParent.getTreePanel().getTree());
			fShowTooltip = false;
		}
		
		if (KeyboardAccessDefinitions.isRightClickKey(e))
		{				
			JTree tree = fParent.getTreePanel().getTree();
			TreePath path = tree.getSelectionPath();
			
			// Stays -1 when nothing is selected or the selected path is not visible, and then no
			// popup is shown.
			int row = -1;
			
			if (path != null)
			{
				row = tree.getRowForPath(path);
			}
												
			if (row != -1)
			{
				Rectangle bounds = tree.getRowBounds(row);
				
				// Centres the popup on the row; for bounds x=10, width=100, y=40, height=20 it
				// opens at (60, 50).
				fParent.showPopup(e.getComponent(), bounds.x + (bounds.width / 2), bounds.y + (bounds.height / 2));
			}
		}
		// show the tooltip of the selected node
		else if (KeyboardAccessDefinitions.isVpatInfoKey(e))
		{
			// Set before the bounds check, so the next key press tries to hide a tooltip even if
			// none was shown.
			fShowTooltip = true;
			JTree tree = fParent.getTreePanel().getTree();
			TreePath path = tree.getSelectionPath();
			Rectangle bounds = tree.getPathBounds(path);
											
			if (bounds != null)
			{
				AccessibilityUtils.showStandardToolTip(tree, new Point(bounds.x + (bounds.width / 2), bounds.y + (bounds.height / 2)));
			}
		}
	}

	/**
	 * @see java.awt.event.KeyListener#keyReleased(KeyEvent)
	 */
	public void keyReleased(KeyEvent e)
	{
	}

	/**
	 * @see java.awt.event.KeyListener#keyTyped(KeyEvent)
	 */
	public void keyTyped(KeyEvent e)
	{
	}
	
	/**
	 * True if the tooltip was shown from the keyboard
	 * @return boolean
	 */
	protected boolean useKeyboardTooltip()
	{
		return fShowTooltip;
	}
}
