/*
 * Keyboard navigation over a graph canvas's nodes. The next and previous keys step through the
 * node list, wrapping at both ends, and the double-click key jumps to one fixed collector node.
 * keyPressed deselects fCurrentObject, selects the new node and refits the canvas.
 * initSelectedNode adopts an existing selection, and resetNavigation clears the current node.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.interactive.swing.TSSwingCanvas;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.ICollectorModel;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Comparator;
import java.util.List;

public class KeyBoardActionHelper implements KeyListener
{
	private TSSwingCanvas fCanvas;
	/**
	 * Node last made current here; null until navigation starts or after resetNavigation.
	 */
	private TSEObject fCurrentObject;

	public KeyBoardActionHelper(TSSwingCanvas canvas)
	{
		fCanvas = canvas;
		fCurrentObject = null;
	}

	public void keyPressed(KeyEvent e)
	{
		TSENode tseSelectedNode =null;
		if (KeyboardAccessDefinitions.isDoubleClickKey(e))
		{
			// Acts only while no node is current; once a node is current, this key does nothing.
			if (fCurrentObject == null)
				tseSelectedNode = getMoMNode();
		} else if (KeyboardAccessDefinitions.isNextKey(e))
		{
			tseSelectedNode = getNextorPreviousNode(true);
		} else if (KeyboardAccessDefinitions.isPrevKey(e))
		{
			tseSelectedNode = getNextorPreviousNode(false);
		}
		
		if (tseSelectedNode != null)
		{
			if(fCurrentObject != null)
			{
				fCurrentObject.setSelected(false);
			}
			fCurrentObject = tseSelectedNode;
			fCurrentObject.setSelected(true);
			fCanvas.fitInCanvas(true);
		}
	}
	
	private TSENode getMoMNode()
	{
		TSENode node;
		List allObjects = fCanvas.getGraphManager().buildNodes(16);
		for (int index = 0; index < allObjects.size(); index++)
		{
			node = (TSENode) allObjects.get(index);
			// Returns the first node, in list order, whose collector model prints as
			// localhost@5001 ignoring case, or null if none matches.
			if(((ICollectorModel)node.getAttributeValue("CollectorModel")).toString().equalsIgnoreCase("localhost@5001"))
				return node;
		}
		return null;
	}
	
	/**
	 * Returns false and leaves fCurrentObject unchanged when no node is selected.
	 */
	public boolean initSelectedNode()
	{
		TSENode node;
		List allObjects = fCanvas.getGraphManager().buildNodes(16);
		for (int index = 0; index < allObjects.size(); index++)
		{
			node = (TSENode) allObjects.get(index);
			if(node.isSelected())
			{
				fCurrentObject = node;
				return true;
			}
		}
		return false;
	}
	
	private TSENode getNextorPreviousNode(boolean isNext)
	{
			int objIndex  = 0;
	        int offset = isNext ? 1 : -1;
	        List nodesList = fCanvas.getGraphManager().buildNodes(16);
	        if (nodesList.isEmpty())
	        	return null;
	        // With no current node in the list, index 0 is returned for both directions. With 3
	        // nodes, next from index 2 gives 3, which wraps to 0; previous from index 0 gives -1,
	        // which wraps to 2.
	        if (fCurrentObject != null && nodesList.contains(fCurrentObject))
	        {
	        		objIndex = nodesList.indexOf(fCurrentObject);
	            objIndex += offset;
	            
	            // wrap around at both ends of the node list
	            if (objIndex == nodesList.size())
	    				objIndex = 0;
	    			else if (objIndex == -1)
	    				objIndex = nodesList.size() - 1;
	        }
	        return (TSENode)nodesList.get(objIndex);
	}
		
	private class NodeComparator implements Comparator
	{

		public int compare(Object o1, Object o2)
		{

			if (o1 == null || o2 == null)
				return 0;

			if (o1 instanceof TSENode && o2 instanceof TSENode)
			{
				TSENode ts1 = (TSENode) o1;
				TSENode ts2 = (TSENode) o2;

				return ((ICollectorModel)ts1.getAttributeValue("CollectorModel")).toString().compareTo(
						((ICollectorModel)ts2.getAttributeValue("CollectorModel")).toString());
			}

			return 0;
		}

	}

	public void keyReleased(KeyEvent e)
	{
	
	}
	public void keyTyped(KeyEvent e)
	{
	
	}
	
	/**
	 * Afterwards, next and previous start again at index 0, and the double-click key works again.
	 */
	public void resetNavigation()
	{
		fCurrentObject = null;
	}
}
