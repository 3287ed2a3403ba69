package com.dorratra.introscope.ui;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.StringTimeslicedValue;
import com.dorratra.introscope.util.DeepFullTimeslicedBindingMap;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.dnd.DnDUtils;
import com.dorratra.ui.swing.ExtendedJScrollPane;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Panel that shows the latest string value of one metric in a read-only text pane inside a scroll
 * pane, with an optional attribute label.
 */
public class TextualMetricHelperComponent extends JPanel implements KWilyUserInterfaceConstants {

   private static final long serialVersionUID = 993850358049186893L;

   private IGenericServices fGenericServices;

   // The instrument value we are attempting to display
   private Metric fFullMetric;

   private JTextPane fTextArea;

   private ExtendedJScrollPane fScrollPane;

   // Display the title at the top.
   private PrettyFullAttributeLabel fAttributeLabel;

   public TextualMetricHelperComponent(IGenericServices genericServices, Metric fullMetric, boolean showLabel,
         boolean showDomain, boolean controlsVisible, Locale locale) {
      initialize(genericServices, fullMetric, showLabel, showDomain, controlsVisible, locale);
   }

   /**
    * This method initializes this
    */
   private void initialize(IGenericServices genericServices, Metric fullMetric, boolean showLabel,
         boolean showDomain, boolean controlsVisible, Locale locale) {
      // Starting the layout immediately.
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

      // saving the service accessors
      fGenericServices = genericServices;

      fFullMetric = fullMetric;
      fTextArea = new JTextPane();
      fTextArea.setEditable(false);

      // The scroll pane is never null after construction, and the label sizes below are derived
      // from it, so it must be built before the label.
      fScrollPane = new ExtendedJScrollPane(fTextArea);
      fScrollPane.setAlignmentX(LEFT_ALIGNMENT);
      // The minimum size is always 120 by 90. The preferred size is fixed only when controls are
      // visible. Otherwise both scroll bars are hidden and text beyond the viewport is clipped.
      fScrollPane.setMinimumSize(new Dimension(120, 90));
      if (controlsVisible) {
         fScrollPane.setPreferredSize(new Dimension(120, 90));
      } else {
         fScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
         fScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      }

      fAttributeLabel = new PrettyFullAttributeLabel(getGenericServices(), fullMetric, showDomain, locale);
      // Align the label to the left.
      fAttributeLabel.setAlignmentX(LEFT_ALIGNMENT);

      /*
       * The label should be completely visible. Give it's minimum size a lower bound. Also, set the maximum size to be
       * the same width as the scroll pane since there is no point in letting the label hang off to the right.
       */
      fAttributeLabel.setMinimumSize(new Dimension(fScrollPane.getMinimumSize().width, fAttributeLabel
            .getMinimumSize().height));
      // With controls visible the label's preferred width is 120, matching the pane. Otherwise the
      // width follows whatever the pane computes from its content.
      fAttributeLabel.setPreferredSize(new Dimension(fScrollPane.getPreferredSize().width, fAttributeLabel
            .getPreferredSize().height));
      fAttributeLabel.setMaximumSize(new Dimension(fScrollPane.getMaximumSize().width, fAttributeLabel
            .getMaximumSize().height));

      // Only the scroll pane is added here. showLabelSync adds or removes the label.
      add(fScrollPane);

      // The label is not yet a child at this point, so it is given its own drop target. It also
      // keeps that target while it is detached.
      DnDUtils.propagateDefaultDropTargetSync(getGenericServices(), this);
      DnDUtils.propagateDefaultDropTargetSync(getGenericServices(), fAttributeLabel);

      // Define our title state.
      showLabelSync(showLabel);

   }

   private IGenericServices getGenericServices() {
      return fGenericServices;
   }

   private IModuleFeedbackChannel getModuleFeedback() {
      return getGenericServices().IGenericServices_getModuleFeedback();
   }

   /**
    * Use this method to show or hide the attribute label at the top of this component.
    */
   public void showLabelSync(boolean showLabel) {
      // Must be called on the Swing event thread.
      SwingAssertion.assertSwingSafe(this);
      if (showLabel) {
         // isShowing is also false while this panel is off screen. The add then runs again, which
         // is harmless because AWT moves an existing child rather than duplicating it.
         if (!fAttributeLabel.isShowing()) {
            add(fAttributeLabel, 0);
         }
      } else {
         // Removing a label that is not a child does nothing.
         remove(fAttributeLabel);
      }
   }

   /**
    * Shows the most recent value for this component's metric. A null value leaves the text alone.
    * Absent data clears it. A value with data points replaces it. Any other value leaves the text
    * unchanged.
    */
   public void updateValue(DeepFullTimeslicedBindingMap deepFullTimeslicedBindingMap) {
      SwingAssertion.assertSwingSafe(this);

      IMetricDataValue currentValue = deepFullTimeslicedBindingMap.getLastTimeslicedValueForFullMetric(fFullMetric);

      // If no value is present, the existing text is left unchanged.
      if (null != currentValue) {
         // Only string timesliced values are expected here.
         Assertion.wilyAssert(currentValue instanceof StringTimeslicedValue);
         // If the data is absent, clear out the label.
         if (currentValue.dataIsAbsent()) {
            // Clear out the label.
            fTextArea.setText("");
         } else {
            // Only update if we have data.
            if (currentValue.hasDataPoints()) {
               fTextArea.setText(currentValue.getValueAsString());
            }
         }
      }
   }

   /**
    * Same rules as the map overload, applied to a value the caller already holds.
    */
   public void updateValue(IMetricDataValue value) {
      SwingAssertion.assertSwingSafe();
      // If no value is present, the existing text is left unchanged.
      if (null != value) {
         // Plain Java assert, checked only when assertions are enabled.
         assert (value instanceof StringTimeslicedValue);
         // If the data is absent, clear out the label.
         if (value.dataIsAbsent()) {
            // Clear out the label.
            fTextArea.setText("");
         } else {
            // Only update if we have data.
            if (value.hasDataPoints()) {
               fTextArea.setText(value.getValueAsString());
            }
         }
      }
   }

   /**
    * This method scrolls to the bottom of the text being displayed. A <code>BadLocationException</code> from the
    * text component is reported as an error.
    */
   public void scrollToEndOfText() {
      try {
         Document doc = fTextArea.getDocument();
         // Convert the model offset to a JTextPane rectangle
         Rectangle rectToForceIntoView = fTextArea.modelToView(doc.getEndPosition().getOffset());
         // modelToView returns null before the pane has been laid out. In that case nothing
         // scrolls.
         if (rectToForceIntoView != null) {
            // Scroll so these rectangle coordinates are forced into view
            fScrollPane.getViewport().scrollRectToVisible(rectToForceIntoView);
         }
      } catch (BadLocationException e) {
         // The user sees only the localized message. The exception goes to verbose output.
         getModuleFeedback().error(Messages.getString("TextualMetricHelperComponent.ScrollError"));
         getModuleFeedback().verbose(e);
      }
   }

   public void setText(String text) {
      fTextArea.setText(text);
   }

   public void append(String text) {
      // Rebuilds the whole document on every call, so the cost grows with the length of the text.
      fTextArea.setText(fTextArea.getText() + text);
   }

   public void setTextAreaFont(Font font) {
      fTextArea.setFont(font);
   }

   public void setTextAlignment(int alignment) {
      if (fTextArea != null) {
         StyledDocument doc = fTextArea.getStyledDocument();
         MutableAttributeSet standard = new SimpleAttributeSet();
         StyleConstants.setAlignment(standard, alignment);
         // Covers only the text present now, from offset 0 to its length. False merges these
         // attributes with the existing ones instead of replacing them.
         doc.setParagraphAttributes(0, fTextArea.getText().length(), standard, false);
         fTextArea.validate();
      }
   }

   public void setTextColor(Color color) {
      if (fTextArea != null) {
         StyledDocument doc = fTextArea.getStyledDocument();
         MutableAttributeSet standard = new SimpleAttributeSet();
         StyleConstants.setForeground(standard, color);
         // Merged like the alignment, so an alignment set earlier is kept.
         doc.setParagraphAttributes(0, fTextArea.getText().length(), standard, false);
         fTextArea.validate();
      }

   }
}
