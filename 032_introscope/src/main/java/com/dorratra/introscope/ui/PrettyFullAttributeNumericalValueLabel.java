package com.dorratra.introscope.ui;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.Scale;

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

public class PrettyFullAttributeNumericalValueLabel extends PrettyFullAttributeLabel
{

  /**
   * @serial
   */
  private static final long serialVersionUID = 442308593494962404L;

  /**
   * Without this flag, the default 0.0 of fHoleValue would be taken as the hole value.
   */
  private boolean fHoleValueActivated;
  private double fHoleValue;
  
  public PrettyFullAttributeNumericalValueLabel(IGenericServices iGenericServices, Metric fullAttribute, boolean showDomain, Locale locale)
  {
    super(iGenericServices, fullAttribute, showDomain, locale);
    // The superclass set the text with no postfix. This replaces it with the separator and the
    // no-value string.
    initialize(null, null);
  }

  public PrettyFullAttributeNumericalValueLabel(IGenericServices iGenericServices, Metric fullAttribute, boolean includeValueInToolTipText, boolean showDomain, Locale locale)
  {
    super(iGenericServices, fullAttribute, includeValueInToolTipText, showDomain, locale);
    initialize(null, null);
  }

  public PrettyFullAttributeNumericalValueLabel(IGenericServices iGenericServices, Metric fullAttribute, double initialValue, boolean showDomain, Locale locale)
  {
    super(iGenericServices, fullAttribute, showDomain, locale);
    initialize(new Double(initialValue), null);
  }
  
  public PrettyFullAttributeNumericalValueLabel(IGenericServices iGenericServices, Metric fullAttribute, double initialValue, double holeValue, boolean showDomain, Locale locale)
  {
    super(iGenericServices, fullAttribute, showDomain, locale);
    initialize(new Double(initialValue), new Double(holeValue));
  }

  public PrettyFullAttributeNumericalValueLabel(IGenericServices iGenericServices, Metric fullAttribute, double initialValue, double holeValue, boolean includeValueInToolTipText, boolean showDomain, Locale locale)
  {
    super(iGenericServices, fullAttribute, includeValueInToolTipText, showDomain, locale);
    initialize(new Double(initialValue), new Double(holeValue));
  }

  private void initialize(Double initialValue, Double holeValue) {
    // The hole value must be set before the initial value, because setAttributeValue compares
    // against it.
    if (holeValue != null) {
      setHoleValueActivated(true);
      setHoleValue(holeValue.doubleValue());
    }
    
    if (initialValue != null) {
      setAttributeValue(initialValue.doubleValue());
    } else {
      unsetAttributeValue();
    }
  }
  
  public void setAttributeValue(double value)
  {
    setPostfixText(getPostfixTextForValue(value));
  }

  public void unsetAttributeValue()
  {
    setPostfixText(getDefaultPostfixText());
  }

  private void setHoleValueActivated(boolean b) {
    fHoleValueActivated = b;
  }
  private void setHoleValue(double d) {
    fHoleValue = d;
  }
  
  private double getHoleValue() {
    return fHoleValue;
  }
  
  private String getPostfixTextForValue(double value) {
    // the hole value is shown as "no value" only when one was given
    if (fHoleValueActivated && value == getHoleValue()) {
      return getDefaultPostfixText();
    } else {
      // The separator is followed by the value formatted by Scale for fLocale.
      return  getValuePrefix() + 
              Scale.getNicelyFormattedString(value, true, fLocale);
    }
  }

  private String getDefaultPostfixText() {
    return getValuePrefix() + 
             getStringLocalizer().IStringLocalizer_getLocalizedString(fLocale,"FullAttributeNameValueNoValueString");
  }
    
  /**
   * @return The separator between the metric name and its value.
   */ 
  private String getValuePrefix() {
    return getStringLocalizer().IStringLocalizer_getLocalizedString(fLocale,"FullAttributeNameValueSeparator");
  }

}
