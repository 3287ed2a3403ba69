/*
 * Renders tree nodes whose user object is a bundle or an agent as a localized "name - domain"
 * label, and leaves every other node as the base renderer draws it. The public Swing callback runs
 * the real work directly on the event dispatch thread or queues it there otherwise, and it returns
 * the renderer itself in both cases. The private worker first lets the base class set up text and
 * icon, and only afterwards replaces the text.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This is a TreeCellRenderer for APM System Tree. It extends the 
 * ThornhillCellRenderer and uses overridden methods in order to allow 
 * a display of (<code>ENTITY_NAME</code> - <code>DOMAIN_NAME</code>).
 */
public class DomainAwareThornhillCellRenderer 
	extends ThornhillCellRenderer
	implements KThornhillConsoleStringsKeys
{
	private static final long serialVersionUID = -8233186963479749588L;

	/**
	 * Construct a DomainAwareThornhillCellRenderer tree cell renderer.
	 * 
	 * @param stringLocalizer 
	 * @param imageBroker
	 * @param useFullName
	 */
	public DomainAwareThornhillCellRenderer(IStringLocalizer stringLocalizer, ImageBroker imageBroker, boolean useFullName)
	{
		super(stringLocalizer, imageBroker, useFullName);
	}

	/**
	 * TREE CALLBACKS
	 */
	public Component getTreeCellRendererComponent(final JTree tree, final Object value, 
		final boolean selected, final boolean expanded, final boolean isLeaf, final int row, final boolean hasFocus)
	{
		// Off the event dispatch thread the update is queued and this method returns at once, so
		// the returned component still holds the text from the previous render until the queued
		// run executes.
		if(SwingUtilities.isEventDispatchThread() == true) {
			doGetTreeCellRendererComponent(tree, value, selected, expanded, isLeaf, row, hasFocus);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					doGetTreeCellRendererComponent(tree, value, selected, expanded, isLeaf, row, hasFocus);
				}});
		}

		return this;
	}
	
	private void doGetTreeCellRendererComponent(
		JTree tree, 
		Object value, 
		boolean selected, 
		boolean expanded, 
		boolean isLeaf, 
		int row,
		boolean hasFocus)
	{
		// The base call must come first: it sets text and icon, and the setText calls below
		// overwrite only the text it chose.
		super.getTreeCellRendererComponent(tree, value, selected, expanded, isLeaf, row, hasFocus);

		// Every node is assumed to be a DefaultMutableTreeNode; any other node type makes this
		// cast throw ClassCastException.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
		Object possibleThornhillItem = node.getUserObject();
		
		if(possibleThornhillItem instanceof ThornhillBundle) {
			ThornhillBundle bundle = (ThornhillBundle)possibleThornhillItem;
			String bundleName = bundle.getSimpleName();
			ThornhillDomain domain = bundle.getThornhillDomain();
			// A bundle with no domain still gets the formatted label, with an empty string in
			// place of its domain name.
			String domainName = (domain == null) ? "" : domain.getSimpleName(); //$NON-NLS-1$
			setText(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
							"ItemNameAndDomain", bundleName, domainName)); //$NON-NLS-1$
		} else if(possibleThornhillItem instanceof ThornhillAgent) {
			ThornhillAgent agent = (ThornhillAgent)possibleThornhillItem;
			String agentName = agent.getSimpleName();
			ThornhillDomain domain = agent.getThornhillDomain();
			String domainName = (domain == null) ? "" : domain.getSimpleName(); //$NON-NLS-1$
			setText(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
							"ItemNameAndDomain", agentName, domainName)); //$NON-NLS-1$
		}
	}
}
