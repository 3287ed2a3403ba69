/*
 * Dockable panel that forwards the map-pane calls to its inherited fComponent. That component must
 * implement ILocMapPane, or each forwarded call throws ClassCastException. The panel ignores data
 * model events.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap;

import com.tomsawyer.graphicaldrawing.TSEObject;
import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.ADockablePanel;

import javax.swing.JComponent;

public class LocMapDockablePanel extends ADockablePanel implements ILocMapPane {
  private static final long serialVersionUID = -3247973898859184583L;
      
  public void displayItem(LocMapContext context, IThornhillItem item) {
    ((ILocMapPane)fComponent).displayItem(context, item);
  }


  public void setMapContext(TSEObject context) {
    ((ILocMapPane)fComponent).setMapContext(context);
  }  
  
  /**
   * Package-private; this form builds a panel that is not floating.
   */
  LocMapDockablePanel(JComponent component, String title, 
      ImageBroker imageBroker) 
  {
    this(component, title, imageBroker, false);
  }


  LocMapDockablePanel(JComponent component, String title, 
              ImageBroker imageBroker, boolean isFloating) 
  {
    super(component, title, imageBroker, isFloating);
  }


  /**
   * Left empty, so registering this panel as a listener has no effect.
   */
  public void dataModelChanged(LocMapDataModelEvent event) {
    // Nothing to do.
  }


  @Override
  public void tearDown() {
    ((ILocMapPane)fComponent).tearDown();
  }
}
