/*
 * Specializes the investigator's item viewer panel for the application map. The constructor
 * fetches the type viewers from the Thornhill UI's type viewer UI and passes them to the base
 * panel. Selection changes are forwarded to the base handler only when an AppInvestigatorTree
 * raised them.
 */
package com.dorratra.introscope.console.thornhill.ui.investigator.appmap;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.investigator.ItemViewerPanel;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.linking.HyperlinkNavigator;
import com.dorratra.ui.selection.SelectionChangedEvent;

public class AppItemViewerPanel extends ItemViewerPanel {
  private static final long serialVersionUID = -598321180444109499L;

  public AppItemViewerPanel(IGenericServices genericServices, ThornhillUserInterface thornhillUI, HyperlinkNavigator hyperlinkNavigator, IThornhillItem item) {
    // The type viewers are fetched once, here, with the same genericServices the base panel
    // receives.
    super(genericServices, thornhillUI, thornhillUI.getTypeViewerUI().getTypeViewers(genericServices), hyperlinkNavigator, item);
  }

  /**
   * Only respond to selection changed events from the AppInvestigatorTree. Selection change events from other sources
   * are filtered out.
   *
   * @see com.dorratra.introscope.console.thornhill.ui.investigator.ItemViewerPanel#selectionChanged(com.dorratra.ui.selection.SelectionChangedEvent)
   */
  protected void selectionChanged(SelectionChangedEvent selectionChangedEvent) {
	if (selectionChangedEvent.getSource() instanceof AppInvestigatorTree) {
	  super.selectionChanged(selectionChangedEvent);
	}
  }
}
