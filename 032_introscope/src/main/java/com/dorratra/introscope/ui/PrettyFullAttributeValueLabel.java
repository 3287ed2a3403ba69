/*
 * Shows a metric path followed by the localized separator and a string value, or by the localized
 * no-value string when there is no value. Every change goes through setAttributeValue, which
 * builds the postfix and hands it to setPostfixText so the inherited label text and tooltip are
 * rebuilt. The IStringValueHandler methods and unsetAttributeValue all route there. Each
 * constructor first lets the parent build the label, then initialize sets the starting postfix and
 * adds the focus border and the context-menu key listener.
 */
package com.dorratra.introscope.ui;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.context.ContextualMenuHelper;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;

import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Locale;

/**
 * <p>Extends <code>PrettyFullAttributeLabel</code>, placing values at the end of the string.
 * Output strings have the following format:
 * <BR><code>full_path_name: value</code>.
 * Call <code>setAttributeValue()</code> or <code>unsetAttributeValue()</code> 
 * when the value changes (or becomes/stops being available).</p>
 * <p>If you plan on not using the postfix, set the tooltip preferences to "false" to avoid a duplicate tooltip</p>
 * @see com.dorratra.introscope.ui.PrettyFullAttributeLabel
 */
public class PrettyFullAttributeValueLabel extends PrettyFullAttributeLabel implements IStringValueHandler
{

  /**
   * @serial
   */
  private static final long serialVersionUID = 2391913580168732707L;
  
  public PrettyFullAttributeValueLabel(IGenericServices iGenericServices, Metric fullAttribute, boolean showDomain, Locale locale)
  {
    super(iGenericServices, fullAttribute, showDomain, locale);
    initialize(null);
  }

  public PrettyFullAttributeValueLabel(IGenericServices iGenericServices, Metric fullAttribute, boolean includeValueInToolTipText, boolean showDomain, Locale locale)
  {
    super(iGenericServices, fullAttribute, includeValueInToolTipText, showDomain, locale);
    initialize(null);
  }

  public PrettyFullAttributeValueLabel(IGenericServices iGenericServices, Metric fullAttribute, String initialValue, boolean showDomain, Locale locale)
  {
    super(iGenericServices, fullAttribute, showDomain, locale);
    initialize(initialValue);
  }
  
  public PrettyFullAttributeValueLabel(IGenericServices iGenericServices, Metric fullAttribute, String initialValue, boolean includeValueInToolTipText, boolean showDomain, Locale locale)
  {
    super(iGenericServices, fullAttribute, includeValueInToolTipText, showDomain, locale);
    initialize(initialValue);
  }

  /**
   * Runs after the parent constructor, so the postfix chosen here replaces the one the parent
   * installed, and a null initial value shows the no-value text.
   */
  private void initialize(String initialValue)
  {
    if (initialValue == null) {
      unsetAttributeValue();
    } else {
      setAttributeValue(initialValue);
    }
    
    AccessibilityUtils.setWilyOnFocusBorder(this);
    addKeyListener(new KeyAdapter() {
    	public void keyReleased(KeyEvent e) {
    		// When the right-click key is released, the context menu is requested at a point
    		// offset by half the component's width and height from its position.
    		if (KeyboardAccessDefinitions.isRightClickKey(e)) {
    			ContextualMenuHelper contextHelper = new ContextualMenuHelper();
    			contextHelper.showContextMenuIfNecessarySync(e.getComponent(), new Point(e.getComponent().getX() + e.getComponent().getWidth() / 2, 
    																	e.getComponent().getY() + e.getComponent().getHeight() / 2)); 
    		}
    	}
	});
  }
  public void setAttributeValue(String value)
  {
    setPostfixText(getPostfixTextForValue(value));
  }

  public void unsetAttributeValue()
  {
    // Unsetting is the same as setting null, so both produce the separator plus the no-value
    // string.
    setAttributeValue(null);
  }
  
  private String getPostfixTextForValue(String value) {
    if (value == null) {
      return getDefaultPostfixText();
    } else {
      // A value such as "42" yields the separator followed by "42". An empty string is kept as it
      // is and does not count as no value.
      return getValuePrefix() + value;
    }
  }

  private String getDefaultPostfixText() {
    return  getValuePrefix() + 
            getStringLocalizer().IStringLocalizer_getLocalizedString(fLocale,"FullAttributeNameValueNoValueString");
  }
    
  /**
   * @return The separator between the metric name and its value.
   */ 
  private String getValuePrefix() {
    // Reads the same localizer as the inherited getStringLocalizer, looked up through the generic
    // services.
    return getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(fLocale,"FullAttributeNameValueSeparator");
  }

  @Override
  public void IStringValueHandler_setValue(String value)
  {
    setAttributeValue(value);
  }

  @Override
  public void IStringValueHandler_unsetValue()
  {
    unsetAttributeValue();
  }

}
