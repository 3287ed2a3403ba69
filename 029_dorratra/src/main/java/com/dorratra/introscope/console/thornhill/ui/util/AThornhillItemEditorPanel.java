/*
 * Holds the Thornhill item an editor panel works on, set once by either constructor and returned
 * by getThornhillItem, which subclasses cast to the item type they edit. Both constructors pass
 * the services to the panel base class, and the second also passes the edit flag and the
 * decoration choice.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.IStateSaver;

/**
 * An editor panel for a Thornhill item; keeps a reference to the item being edited.
 */
public abstract class AThornhillItemEditorPanel extends AEditorPanel implements IStateSaver {
		
    private IThornhillItem fThornhillItem;
    protected static final int kEditorVerticalGap = 5;
    
    protected AThornhillItemEditorPanel(IGenericServices genericServices, IThornhillItem thornhillItem) {
        super(genericServices);
        fThornhillItem = thornhillItem;
    }
    
    protected AThornhillItemEditorPanel(IGenericServices genericServices, IThornhillItem thornhillItem, int infoToEditFlag, boolean decorateSubPanels) {
        super(genericServices, infoToEditFlag, decorateSubPanels);
        fThornhillItem = thornhillItem;
    }
    
    public IThornhillItem getThornhillItem() {
        return fThornhillItem;
    }
}
