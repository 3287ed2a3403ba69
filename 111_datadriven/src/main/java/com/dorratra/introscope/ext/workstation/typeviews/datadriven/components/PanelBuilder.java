/*
 * Turns a Panel element into a JPanel whose layout manager comes from the "layout" attribute. Each
 * child element is built through the shared TypeViewerBuilder, which lets panels nest any
 * component type, including other panels. Each child is recorded in a TypeViewTreeNode tree.
 * createComponent builds the children and adds them. redoLayout reuses an existing node: it
 * installs a newly parsed layout and adds the recorded children again. Both paths map "constraint"
 * attributes through fixConstraint, and parseLayout rejects a missing or unknown layout with
 * BadDocumentException.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.BadDocumentException;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.TypeViewTreeNode;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.TypeViewerBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.util.xml.XMLAssistant;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;

import org.w3c.dom.Element;

public class PanelBuilder extends AComponentBuilder
{
	/**
	 * Builds nested elements of any kind, which is what makes panel construction recursive.
	 */
	private TypeViewerBuilder fBuilder;
	
	
	public PanelBuilder(TypeViewerHelper helper, HistoricalQueryRange range, MetricPrefix prefix, IThornhillItem item, TypeViewerBuilder builder)
	{
		super("Panel", helper, range, prefix, item );
		fBuilder = builder;
	}

	
	/**
	 * Replacing the layout manager drops the old one's constraint bookkeeping, so every child is
	 * added again with its constraint re-read from its own element. Children are added in the
	 * node's recorded order.
	 */
	public void redoLayout(TypeViewTreeNode node)  throws BadDocumentException
	{
		Collection children = node.getChildren();
		Iterator iter = children.iterator();
		
		// The layout is parsed before the panel is touched, so a bad document throws without
		// changing the panel.
		LayoutManager layout = parseLayout(node.getElement());
		JPanel panel = (JPanel) node.getJComponent();
		panel.setLayout(layout);
		
		while (iter.hasNext())
		{
			TypeViewTreeNode child = (TypeViewTreeNode) iter.next();
			String constraint = child.getElement().getAttribute("constraint");
			// An empty constraint means the child is added with no constraint at all.
			if (!constraint.equals(""))
			{
				constraint = fixConstraint(constraint);
				panel.add(child.getJComponent(), constraint);
			}
			else
				panel.add(child.getJComponent());
		}
	}


	public TypeViewTreeNode createComponent(Element element)  throws BadDocumentException
	{
		LayoutManager layout = parseLayout(element);		
		JPanel panel = new JPanel();
		panel.setLayout(layout);
		
		TypeViewTreeNode thisNode = new TypeViewTreeNode(panel, element);
		
		element.getChildNodes();
		// "*" selects every direct child element, in document order.
		List components = XMLAssistant.getDirectDescendentElementsByTagName(element, "*");
		for (int i = 0; i < components.size(); i++)
		{
			Element child = (Element) components.get(i);
			// A Title child is skipped rather than built, so it never becomes a component in the
			// panel. For a panel inside a tabbed pane, TabbedPaneBuilder reads it as the tab text.
			if (child.getTagName().equals("Title"))
				continue;
			
			TypeViewTreeNode childNode = fBuilder.getComponent(child);
			// The child is recorded in the tree before it is added to the panel, so redoLayout
			// later adds the children in this same order.
			thisNode.addChild(childNode);
			
			String constraint = child.getAttribute("constraint");
			if (!constraint.equals(""))
			{
				constraint = fixConstraint(constraint);
				panel.add(childNode.getJComponent(), constraint);
			}
			else
				panel.add(childNode.getJComponent());
		}
		
		return thisNode;
	}
	
	
	/**
	 * Case-insensitive mapping onto the BorderLayout constants: for example, "north" becomes
	 * "North". Any other string is returned unchanged.
	 */
	private String fixConstraint(String constraint)
	{
		if (constraint.equalsIgnoreCase("North"))
			return BorderLayout.NORTH;
		
		if (constraint.equalsIgnoreCase("South"))
			return BorderLayout.SOUTH;
		
		if (constraint.equalsIgnoreCase("East"))
			return BorderLayout.EAST;
		
		if (constraint.equalsIgnoreCase("West"))
			return BorderLayout.WEST;
		
		if (constraint.equalsIgnoreCase("Center"))
			return BorderLayout.CENTER;
		
		return constraint;
	}
	

	
	/**
	 * Layout names match case-insensitively. BorderLayout and GridLayout get 5-pixel horizontal
	 * and vertical gaps, while FlowLayout keeps its defaults.
	 */
	private LayoutManager parseLayout(Element element) throws BadDocumentException
	{
		String layoutType = element.getAttribute("layout");
		// A missing attribute reads as "", so an absent layout is rejected here.
		if (layoutType == null || layoutType.isEmpty())
			throw new BadDocumentException( Messages.getString("PanelBuilder.MissingLayoutType_Log"), Messages.getString("PanelBuilder.MissingLayoutType"), element); //$NON-NLS-1$
				
		if (layoutType.equalsIgnoreCase("BorderLayout"))
			return new BorderLayout(5, 5);
		
		if (layoutType.equalsIgnoreCase("FlowLayout"))
			return new FlowLayout();
		
		if (layoutType.equalsIgnoreCase("GridLayout"))
		{
			// Rows and columns default to 0, which GridLayout treats as "as many as needed". For
			// example, rows="0" columns="3" gives three columns and as many rows as the children
			// require. GridLayout does not accept both being zero, so that case is rejected here
			// as a document error.
			int rows = getIntAttribute(element, "rows", 0);
			int columns = getIntAttribute(element, "columns", 0);
			if (rows == 0 && columns == 0)
				throw new BadDocumentException( Messages.getString("PanelBuilder.RowColumnCountError_Log"), Messages.getString("PanelBuilder.RowColumnCountError"), element);
			return new GridLayout(rows, columns, 5, 5);			
		}
		
		// Any other name, such as "GridBagLayout", is rejected, and the name is placed in the
		// message.
		throw new BadDocumentException( MessageFormat.format( Messages.getString("PanelBuilder.InvalidLayoutType_Log"), layoutType), MessageFormat.format( Messages.getString("PanelBuilder.InvalidLayoutType"), layoutType), element); //$NON-NLS-1$
	}
}
