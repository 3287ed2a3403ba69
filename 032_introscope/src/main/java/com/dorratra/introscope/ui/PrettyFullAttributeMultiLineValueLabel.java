/*
 * Stacks two labels vertically. The top one is a PrettyFullAttributeLabel showing the metric path
 * followed by the localized name/value separator, and the plain label beneath it receives the
 * value. Values arrive through IStringValueHandler_setValue, which wraps them as HTML in the
 * metric label's font, sets them on the lower label and rebuilds the panel's accessible name.
 * Unsetting only blanks the lower label. A key listener opens the context menu when the
 * right-click key is released.
 */
package com.dorratra.introscope.ui;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.context.ContextualMenuHelper;
import com.dorratra.ui.swing.ExtendedJLabel;
import com.dorratra.ui.swing.layout.SimpleVerticalLayout;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.JPanel;

/**
 *  This class is a container for a PrettyFullAttributeLabel showing the metric name and an
 *  ExtendedJLabel showing its value below it.
 */

public class PrettyFullAttributeMultiLineValueLabel extends JPanel implements IStringValueHandler
{

  /**
   * @serial
   */
  private static final long serialVersionUID = 752843866413552129L;
  
  private IGenericServices fGenericServices;
  private Metric fMetric;
  private PrettyFullAttributeLabel fMetricLabel;
  private ExtendedJLabel fValueLabel;
  private final Locale fLocale;
  
  /**
   * Constructor 
   * @param metric Metric to wrap in label
   * @param showDomain whether the domain name should be shown in the metric name label 
   * @param locale locale used for the localized strings
   */
  public PrettyFullAttributeMultiLineValueLabel(IGenericServices iGenericServices, Metric metric, boolean showDomain, Locale locale)
  {    
    fGenericServices = iGenericServices;
    fMetric = metric;
    fLocale = locale;
    initialize(showDomain);
  }
  
  private IGenericServices getGenericServices()
  {
    return fGenericServices;
  }
  
  private IStringLocalizer getStringLocalizer()
  {
    return getGenericServices().IGenericServices_getStringLocalizer();
  }
  
  private Metric getMetric()
  {
    return fMetric;
  }
  
  private void initialize(boolean showDomain)
  {
    setAlignmentX(0f);
    setLayout(new SimpleVerticalLayout(0,0));

    // The separator is passed as the postfix text so it sits right after the metric path, and
    // false is passed for the flag that controls putting the postfix into the tooltip.
    fMetricLabel = new PrettyFullAttributeLabel(getGenericServices(), getMetric(), getValueSeparator(), false, showDomain, fLocale);
	int labelHeight = fMetricLabel.getPreferredSize().height;
	// Minimum and preferred width are both 400 and maximum width is unbounded, while all three
	// heights equal the label's natural height, so the layout can widen the label but never make
	// it taller.
	fMetricLabel.setMinimumSize(new Dimension(400, labelHeight));
	fMetricLabel.setPreferredSize(new Dimension(400, labelHeight));
	fMetricLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, labelHeight));
	fMetricLabel.setForeground(Color.BLACK);
    fValueLabel = new ExtendedJLabel();

    add(fMetricLabel);
    add(fValueLabel);
    
    addKeyListener(new KeyAdapter() {
    	public void keyReleased(KeyEvent e) {
    		// The menu is requested at the component's x plus half its width and its y plus half
    		// its height.
    		if (KeyboardAccessDefinitions.isRightClickKey(e)) {
    			ContextualMenuHelper contextHelper = new ContextualMenuHelper();
    			contextHelper.showContextMenuIfNecessarySync(e.getComponent(), new Point(e.getComponent().getX() + e.getComponent().getWidth() / 2, 
    																	e.getComponent().getY() + e.getComponent().getHeight() / 2)); 
    		}
    	}
	});
  }
    
  private String getValueSeparator()
  {
    return getStringLocalizer().IStringLocalizer_getLocalizedString(fLocale, "FullAttributeNameValueSeparator");
  }

  @Override
  public void IStringValueHandler_setValue(String value)
  {
    String text = WilyUIUtilities.getHtmlFormattedText(fMetricLabel.getFont().getFontName(), value,true);
    
    fValueLabel.setText(text);
    fValueLabel.setForeground(Color.BLACK);

    // The accessible name joins the metric label text, separator included, with the raw value
    // rather than its HTML form.
    getAccessibleContext().setAccessibleName(fMetricLabel.getText() + value);
  }

  @Override
  public void IStringValueHandler_unsetValue()
  {
    fValueLabel.setText("");
  }
}
