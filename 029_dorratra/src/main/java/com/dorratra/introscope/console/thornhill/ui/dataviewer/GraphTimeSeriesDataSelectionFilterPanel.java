/*
 * Swing filter panel whose combo box lists the options supplied by an
 * AGraphTimeSeriesSelectionFilterParameter and writes the chosen index straight back into that
 * filter whenever the selection changes. Because the listener keeps the filter current,
 * validateFilter only asks the filter to validate itself, and setValue just changes the combo
 * selection and lets the resulting item event update the filter.
 */
package com.dorratra.introscope.console.thornhill.ui.dataviewer;

import com.dorratra.introscope.console.thornhill.manager.dataviewer.filter.AGraphTimeSeriesSelectionFilterParameter;
import com.dorratra.util.validate.ValidationException;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

public class GraphTimeSeriesDataSelectionFilterPanel extends AGraphTimeSeriesDataFilterPanel {

   private static final long serialVersionUID = 6154156100208956584L;

   public GraphTimeSeriesDataSelectionFilterPanel(AGraphTimeSeriesSelectionFilterParameter filter) {
      super(filter);
   }
   
   protected void buildUI(){
      super.buildUI();
      fSelectionComponent = new JComboBox<Object>(((AGraphTimeSeriesSelectionFilterParameter)fFilter).getParameters());
      ((JComboBox<?>)fSelectionComponent).addItemListener(new SelectionFilterItemListener());
      add(fSelectionComponent);
      fSelectionComponent.setEnabled(false);
   }

   public void validateFilter() throws ValidationException {
      fFilter.IValidatable_validate();
   }

   public void setValue(Object value) throws GraphTimeSeriesDataFilterPanelException {
      ((JComboBox<?>)fSelectionComponent).getModel().setSelectedItem(value);
   }
   
   private class SelectionFilterItemListener implements ItemListener {
      public void itemStateChanged(ItemEvent e){
         // Only SELECTED events are forwarded, so the filter receives the new index rather than
         // the deselected one.
         if(e.getStateChange() == ItemEvent.SELECTED){
            ((AGraphTimeSeriesSelectionFilterParameter)fFilter).setSelectedIndex(((JComboBox<?>)fSelectionComponent).getSelectedIndex());
         }
      }
   }
}
