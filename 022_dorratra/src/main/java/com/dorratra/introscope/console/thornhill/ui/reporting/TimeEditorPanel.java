/*
 * Edits one time attribute, named through setAttribute, of the AElement given to setModel, using a
 * single DateTimeSelector. setModel shows the attribute's effective value as a date. Each action
 * event from the selector makes updateDate read the date, store it in the attribute and fire the
 * element's change notification. setAttribute and setModel with a non-null element must both have
 * run before the selector fires, because updateDate looks up the attribute by name on the element.
 * The remaining setters pass enabled state, tooltip, document listener and accessible label
 * through to the selector.
 */
package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.introscope.console.thornhill.manager.clock.ClockManager;
import com.dorratra.reporting.common.attrs.TimeAttribute;
import com.dorratra.reporting.common.elements.AElement;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.selection.DateTimeSelector;
import com.dorratra.util.datetime.DateFormatException;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentListener;

public class TimeEditorPanel extends JPanel {

  /**
   * serialVersionUID of TimeEditorPanel
   */
  private static final long serialVersionUID = 4217935121175337526L;

  private DateTimeSelector dateSelector =
    new DateTimeSelector(ClockManager.getDefault());

  private AElement element;
  private String attributeName;
    private final IGenericServices fGenericServices;

    /**
     * @param genericServices
     */
    public TimeEditorPanel(IGenericServices genericServices) {
        fGenericServices = genericServices;
        // listen to changes in the date editor
        dateSelector.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            updateDate();
          }
        });

    setLayout(new FlowLayout(FlowLayout.LEFT));

    add(dateSelector);
  }

  protected void updateDate() {
      try {
          Date d = dateSelector.getDate();
          TimeAttribute attr =
              (TimeAttribute) element.getAttributeRecForThisElement(attributeName);
          attr.setDateValue(d == null ? null : d);
          // Listeners learn of the new value right away, so the element changes as soon as the
          // selector fires.
          element.fireElementChanged();
      }
      catch (DateFormatException e) {
          // inform user of problem
          String fieldName =
              element.getAttributeRecForThisElement(attributeName).getDisplayName();
          // When the date cannot be parsed, the attribute keeps its old value, and the message
          // names the field by its display name.
          GUIUtils.errorMsg(
              fGenericServices,
              Messages.getString("TimeEditorPanel.DateFormatError",
                  fieldName,
                  e.getMessage()),
              this);
      }

  }

  public void setModel(AElement e) {
    element = e;
    // With no element, the selector simply shows the current clock time.
    if(e == null) {
      dateSelector.setDate(new Date(ClockManager.currentTimeMillis() ));
    }
    else {
      // The effective value is read as a Long of epoch milliseconds; for example, 0L shows the
      // start of the epoch, and null falls back to the current time.
      Object v =
        ((TimeAttribute) e.getEffectiveAttribute(attributeName))
          .getEffectiveValue();
    
      dateSelector.setDate(v != null ? new Date(((Long)v).longValue()) : new Date(ClockManager.currentTimeMillis() ));
      // a value of -1 is shown as the current time
      if (v!= null) {
          int value = ((Long)v).intValue();
          if(value == -1)
              dateSelector.setDate(new Date(ClockManager.currentTimeMillis() ));
      }
    }
  }

  /**
   * Only the selector is enabled or disabled, and the panel's own enabled flag is left unchanged.
   */
  public void setEnabled(boolean v) {
    dateSelector.setEnabled(v);
  }

  /**
   * The tooltip is set on both the panel and the selector, so it appears wherever the pointer
   * rests.
   */
  public void setToolTipText(String v) {
    super.setToolTipText(v);
    dateSelector.setToolTipText(v);
  }

  public void setAttribute(String id) {
    attributeName = id;
  }

  public void setDateTimeSelectorListeners(DocumentListener listener) {
        // pass it on to the DateTimeSelector,
        dateSelector.setDateFieldDocumentListener(listener);
  }

    public void removeDateTimeSelectorListeners(DocumentListener listener) {
        // the selector holds one listener; clearing it removes the one set before
        dateSelector.setDateFieldDocumentListener(null);
    }
    
    //apply the passed label to the AccessibleContext of the DateField in the dateSelector
    public void setAccessibleLabel(JLabel label) {
        dateSelector.setAccessibleLabel(label);
    }

}
