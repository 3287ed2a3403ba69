/*
 * Draws its own single line of text instead of relying on the default label painting.
 * paintComponent asks getPrettyString for the string to draw. By default that is the label text
 * truncated to the component width with the localized truncation marker, and subclasses override
 * it to shorten the text differently. The width of the drawn string, the font's maximum ascent and
 * descent, the horizontal and vertical alignment and the insets then set where the text is placed.
 */
package com.dorratra.introscope.ui;

import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.swing.ExtendedJLabel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.SwingConstants;

/**
 * <p>A text label that abbreviates and intelligently truncates long strings.</p>
 * <p>This class is a modified JLabel. Note, it does not support HTML text.</p>
 */

public class PrettyStringLabel extends ExtendedJLabel implements SwingConstants, KCoreCommonStringsKeys
{

  /**
   * @serial
   */
  private static final long serialVersionUID = -2012694888139598062L;
  
  private IGenericServices fGenericServices;
  protected final Locale fLocale;

  public PrettyStringLabel(IGenericServices iGenericServices, Locale locale) {
    fGenericServices = iGenericServices;
    fLocale = locale;
    init();
  }
  
  public PrettyStringLabel(IGenericServices iGenericServices, String text, Locale locale) {
    super(text);
    fGenericServices = iGenericServices;
    fLocale = locale;
    init();
  }
  
  protected IGenericServices getGenericServices()
  {
    return fGenericServices;
  }
  
  protected IStringLocalizer getStringLocalizer()
  {
    return getGenericServices().IGenericServices_getStringLocalizer();
  }

  /**
   * Do the common GUI configuration.
   */
  private void init()
  {
    // Left alignment is the default, and paintComponent handles only left, center and right
    // horizontally, asserting on any other value.
    setHorizontalAlignment(LEFT);
  }
  
  @Override
  public void paintComponent(Graphics g) {
    SwingAssertion.assertSwingSafe(this, "must paint component on swing thread");

    FontMetrics fontMetrics = getFontMetrics(getFont());
    String prettyString = getPrettyString();
    Insets insets = getInsets();
    // Alignment uses the width of the shortened string, not of the full text, so centered or
    // right-aligned text is placed by what is actually drawn.
    int realTextWidth = fontMetrics.stringWidth(prettyString);
    int ascent = fontMetrics.getMaxAscent();
    int descent = fontMetrics.getMaxDescent();
    int textHorizontalOffset = 0;
    int textVerticalOffset = 0;
    
    switch(getHorizontalAlignment()) {
      case CENTER:
        // For a width of 200 with insets of 10 on each side, the center is 90 + 10 = 100, so a 60
        // pixel string starts at 70.
        int labelCenter = ((getSize().width - insets.left - insets.right) / 2) + insets.left;
        textHorizontalOffset = labelCenter - (realTextWidth / 2);
        break;
      case LEFT:
        textHorizontalOffset = insets.left;
        break;
      case RIGHT:
        textHorizontalOffset = (getSize().width - insets.right - realTextWidth);
        break;
      default:
        // Shouldn't get here; support the alignments that are in the enumeration
        Assertion.wilyAssert("PrettyStringLabel doesn't support the specified horizontal alignment:" + getHorizontalAlignment());
        break;
    }
    
    switch(getVerticalAlignment()) {
      case CENTER:
        int labelCenter = ((getSize().height - insets.top - insets.bottom) / 2) + insets.top;
        // Places the baseline so the ascent-plus-descent box is centered. For a height of 30, no
        // insets, ascent 12 and descent 4, the baseline is 15 + 8 - 4 = 19.
        textVerticalOffset = labelCenter + ((ascent + descent) / 2) - descent;
        break;
      case TOP:
        textVerticalOffset = ascent;
        break;
      case BOTTOM:
        textVerticalOffset = getSize().height - descent;
        break;
      default:
        // Shouldn't get here; support the alignments that are in the enumeration
        Assertion.wilyAssert("PrettyStringLabel doesn't support the specified vertical alignment:" + getVerticalAlignment());
    }

    // paint background
    if (isOpaque()) {
      // Only an opaque label clears its area first, and a transparent one draws its text over
      // whatever its parent painted.
      g.clearRect(0, 0, getWidth(), getHeight());
    }
    
    // paint pretty string
    g.drawString(prettyString, textHorizontalOffset, textVerticalOffset);
  }
    
  protected String getPrettyString() {
    return WilyUIUtilities.
        truncateString(getText(),
                       getFontMetrics(getFont()),
                       getSize().width,
                       getStringLocalizer().IStringLocalizer_getLocalizedString(fLocale,"TruncationMarker"));
  }
}
