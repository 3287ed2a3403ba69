/*
 * Hyperlink navigator item that carries a HistoricalQueryRange alongside the item and target
 * window class kept by ThornhillHyperlinkNavigatorItem, and exposes it through
 * IHistoricalQueryRangeHyperlinkItem.
 */
package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.investigator.IHistoricalQueryRangeHyperlinkItem;
import com.dorratra.introscope.util.HistoricalQueryRange;

public class ThornhillHistoricalQueryRangeHyperlinkNavigatorItem extends ThornhillHyperlinkNavigatorItem implements IHistoricalQueryRangeHyperlinkItem {

    public ThornhillHistoricalQueryRangeHyperlinkNavigatorItem(
		IUserInterfaceServices uiServices, 
		IThornhillItem item,
		Class targetWindowClass,
		HistoricalQueryRange historicalQueryRange) {
        super(uiServices, item, targetWindowClass);
        
        fHistoricalQueryRange = historicalQueryRange;
    }
    
    
    public HistoricalQueryRange getHistoricalQueryRange() {
    	return fHistoricalQueryRange;
    }
    
    /**
     * Set only in the constructor, with no setter, and stored exactly as passed, including null.
     */
    private HistoricalQueryRange fHistoricalQueryRange;
    
}
