/*
 * Holds a tree, a hyperlink navigator item and an optional type viewer container.
 * handlePreSelection looks up the tree node for the navigator's item and, for type-viewer links,
 * selects the matching viewer in the container. getSelectionItem returns that item. Both stop
 * early, returning nothing or null, when the navigator item is null or does not wrap an
 * IThornhillItem.
 */
package com.dorratra.introscope.console.thornhill.ui.investigator;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.ui.linking.IHyperlinkNavigatorItem;

public class InvestigatorTreeInitializedListener {
	
	private IHyperlinkNavigatorItem fNavigatorItem;
	
	private AInvestigatorTree fTree;
	
	private TypeViewerContainer fTypeViewerContainer;

	public InvestigatorTreeInitializedListener(AInvestigatorTree tree,
											   IHyperlinkNavigatorItem navigatorItem,
											   TypeViewerContainer typeViewerContainer) {
		fTree = tree;
		fNavigatorItem = navigatorItem;
		fTypeViewerContainer = typeViewerContainer;
	}
	
	public void handlePreSelection() {
		if (fNavigatorItem == null) return;

		if (!(fNavigatorItem.getItem() instanceof IThornhillItem)) {
			return;
		}
		
		fTree.getTreeNode((IThornhillItem) fNavigatorItem.getItem());
		
		//set the correct viewer in the viewer bar container....
		if ((fNavigatorItem instanceof TypeViewerHyperlinkItem) &&
		    (fTypeViewerContainer != null)					) {
			fTypeViewerContainer.setSelectedTypeViewer(((TypeViewerHyperlinkItem)fNavigatorItem).getTypeViewerProperties());
		}
	}
	
	public IThornhillItem getSelectionItem() {
		if (fNavigatorItem == null) return null;

		if (!(fNavigatorItem.getItem() instanceof IThornhillItem)) {
			return null;
		}
		
		return  (IThornhillItem)fNavigatorItem.getItem();
	}

}
