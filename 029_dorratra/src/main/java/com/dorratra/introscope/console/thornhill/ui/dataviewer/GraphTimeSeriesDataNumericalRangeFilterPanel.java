/*
 * Swing filter panel that lets the user pick a comparison operator and type one or two numbers for
 * an AGraphTimeSeriesNumericalRangeFilterParameter. buildUI adds an operator combo box and two
 * text fields around an AND label, all disabled until the inherited filter checkbox is selected.
 * The operator listener and setValue both switch between a two-field layout for BETWEEN (index 0)
 * and a one-field layout for every other operator. The widgets hold the edited state until
 * validateFilter copies them into the filter's range and then validates it.
 */
package com.dorratra.introscope.console.thornhill.ui.dataviewer;

import com.dorratra.introscope.console.thornhill.manager.dataviewer.filter.AGraphTimeSeriesNumericalRangeFilterParameter;
import com.dorratra.introscope.console.thornhill.manager.dataviewer.filter.NumericalRange;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.util.validate.ValidationException;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class GraphTimeSeriesDataNumericalRangeFilterPanel extends AGraphTimeSeriesDataFilterPanel {

   private static final long serialVersionUID = -5115486912693487789L;
   /**
    * First operand, used by every operator.
    */
   private JTextField fNumberField1;
   /**
    * Second operand, shown only while BETWEEN is selected.
    */
   private JTextField fNumberField2;
   private JLabel fAndLabel; 
   public GraphTimeSeriesDataNumericalRangeFilterPanel(AGraphTimeSeriesNumericalRangeFilterParameter filter) {
      super(filter);
   }
   
   protected void buildUI(){
      super.buildUI();
      // operator order matches the operator index used by NumericalRange (0 = BETWEEN)
      fSelectionComponent = new JComboBox<Object>(new String[]{"BETWEEN", "=", ">", ">=", "<", "<=", "<>"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
      ((JComboBox<?>)fSelectionComponent).addItemListener(new OperationItemListener());
      add(fSelectionComponent);
      // Every control starts disabled; setEnableFilter and setFilterEnabledCheckBoxEnabled enable
      // them once the filter checkbox is selected.
      fSelectionComponent.setEnabled(false);
      fNumberField1 = new JTextField(15);
      fNumberField2 = new JTextField(15);
      fAndLabel = new JLabel("AND"); //$NON-NLS-1$
      add(fNumberField1);
      fNumberField1.setEnabled(false);
      add(fAndLabel);
      fAndLabel.setEnabled(false);
      fAndLabel.setVisible(true);
      add(fNumberField2);
      fNumberField2.setEnabled(false);
      fNumberField2.setVisible(true);
   }

   /**
    * Passes the selected operator index and both raw field texts to setRange, even when the second
    * field is hidden, so the filter parameter decides which text it uses and how it parses it; a
    * validation failure reaches the caller as ValidationException.
    */
   public void validateFilter() throws ValidationException {
      ((AGraphTimeSeriesNumericalRangeFilterParameter)fFilter).setRange(((JComboBox<?>)fSelectionComponent).getSelectedIndex(), fNumberField1.getText(), fNumberField2.getText());
      fFilter.IValidatable_validate();
   }

   public void setValue(Object value) throws GraphTimeSeriesDataFilterPanelException {
      // Only NumericalRange values are accepted; anything else, including null, raises
      // GraphTimeSeriesDataFilterPanelException.
      if(!(value instanceof NumericalRange)) {
         throw new GraphTimeSeriesDataFilterPanelException(Messages.getString("GraphTimeSeriesDataNumericalRangeFilterPanel.NonNumericalValueException_Log")); //$NON-NLS-1$
      }
      NumericalRange range = (NumericalRange)value;
      ((JComboBox<?>)fSelectionComponent).setSelectedIndex(range.getOperator());
      // Operator 0 is BETWEEN and needs both numbers; selecting the index above may already have
      // fired the combo listener, and the visibility call below repeats that layout choice and
      // also enables the AND label and second field.
      if(range.getOperator() == 0) {
         fNumberField1.setText(range.getNumberValue1().toString());
         fNumberField2.setText(range.getNumberValue2().toString());
         setPanelVisibilityForBetweenValue();
      }
      else {
         // Only the first value is filled in; the second field keeps whatever text it had and is
         // hidden.
         fNumberField1.setText(range.getNumberValue1().toString());
         setPanelVisibilityForNonBetweenValue();
      }
   }

   public void setFilterEnabledCheckBoxEnabled(boolean enabled) {
      super.setFilterEnabledCheckBoxEnabled(enabled);
      // The operator box, label and fields follow whether the checkbox is selected, not the
      // enabled argument, so the checkbox itself can be enabled while these controls stay greyed
      // out.
      fSelectionComponent.setEnabled(fEnableFilterCheckBox.isSelected());
      fAndLabel.setEnabled(fEnableFilterCheckBox.isSelected());
      fNumberField1.setEnabled(fEnableFilterCheckBox.isSelected());
      fNumberField2.setEnabled(fEnableFilterCheckBox.isSelected());
   }
   
   protected void setEnableFilter() {
      super.setEnableFilter();
      // Mirrors setFilterEnabledCheckBoxEnabled so both paths leave the controls matching the
      // checkbox selection, including the hidden label and second field.
      fSelectionComponent.setEnabled(fEnableFilterCheckBox.isSelected());
      fAndLabel.setEnabled(fEnableFilterCheckBox.isSelected());
      fNumberField1.setEnabled(fEnableFilterCheckBox.isSelected());
      fNumberField2.setEnabled(fEnableFilterCheckBox.isSelected());
   }
   
   private void setPanelVisibilityForBetweenValue() {
      fAndLabel.setVisible(true);
      fAndLabel.setEnabled(true);
      fNumberField2.setVisible(true);
      fNumberField2.setEnabled(true);
      // revalidate is needed because showing or hiding components changes the panel's layout.
      revalidate();
   }
   
   private void setPanelVisibilityForNonBetweenValue() {
      fAndLabel.setVisible(false);
      fAndLabel.setEnabled(false);
      fNumberField2.setVisible(false);
      fNumberField2.setEnabled(false);
      revalidate();
   }
   
   private class OperationItemListener implements ItemListener {
      public void itemStateChanged(ItemEvent e){
         // JComboBox fires DESELECTED for the old item and SELECTED for the new one; reacting only
         // to SELECTED switches the layout once per change.
         if(e.getStateChange() == ItemEvent.SELECTED){
            int index = ((JComboBox<?>)fSelectionComponent).getSelectedIndex();
            if(index != 0){
               setPanelVisibilityForNonBetweenValue();
            }
            else{
               setPanelVisibilityForBetweenValue();
            }
         }
      }
   }
}
