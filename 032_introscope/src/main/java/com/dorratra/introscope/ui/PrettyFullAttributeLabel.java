package com.dorratra.introscope.ui;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.util.ToolTipFactory;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.util.ArrayUtilities;
import com.dorratra.util.StringUtils;

import java.awt.FontMetrics;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

/**
 * Label showing a metric's path as prefix text followed by optional postfix text. When painted,
 * the postfix is kept whole where possible and the path is shortened at its "|" and ":"
 * separators.
 */
public class PrettyFullAttributeLabel extends PrettyStringLabel implements KCoreCommonStringsKeys
{

  /**
   * @serial
   */
  private static final long serialVersionUID = 3980925260180079951L;
  
  private final Metric fFullAttribute;
  private final boolean fIncludePostfixInToolTip;
  private String fPostfixText;
  private final boolean fShowDomain;

  public PrettyFullAttributeLabel(IGenericServices iGenericServices, Metric fullAttribute, boolean showDomain, Locale locale)
  {
    // The postfix is included in the tooltip by default.
    this(iGenericServices, fullAttribute, true, showDomain, locale);
  }

  public PrettyFullAttributeLabel(IGenericServices iGenericServices, Metric fullAttribute, boolean includePostfixInToolTip, boolean showDomain, Locale locale)
  {
    // Starts with no postfix text.
    this(iGenericServices, fullAttribute, null, includePostfixInToolTip, showDomain, locale);
  }
  
  public PrettyFullAttributeLabel(IGenericServices iGenericServices, Metric fullAttribute, String postfixText, boolean showDomain, Locale locale)
  {
    this(iGenericServices, fullAttribute, postfixText, true, showDomain, locale);
  }

  public PrettyFullAttributeLabel(IGenericServices iGenericServices,
      Metric fullAttribute,
      String postfixText,
      boolean includePostfixInToolTip,
      boolean showDomain, Locale locale) 
  {
    super(iGenericServices, locale);
    
    fFullAttribute = fullAttribute;
    fIncludePostfixInToolTip = includePostfixInToolTip;
    fPostfixText = StringUtils.ensureNonNullString(postfixText);
    fShowDomain = showDomain;
    
    // This must come after the fields are assigned, because getFullText reads fShowDomain and the
    // metric through getPrefixText.
    setText(getFullText());
    if (includePostfixInTooltip())
      updateToolTipText(fPostfixText);
    else
      updateToolTipText(null);
  }
  
  private boolean includePostfixInTooltip()
  {
    return fIncludePostfixInToolTip;
  }
  
  protected Metric getFullAttribute()
  {
    return fFullAttribute;
  }
  
  /**
   * The tooltip is the prefix path indented at the same "|" and ":" separators that
   * calculatePrettyString splits on.
   */
  private void updateToolTipText(String postfix)
  {
    // set the tooltip to be an indented version of the full attribute
    setToolTipText(ToolTipFactory.getIndentedFormattedToolTipText(getFont().getFontName(), getPrefixText(), "|:"));
  }
  
  public void setPostfixText(String postfixText)
  {
    fPostfixText = StringUtils.ensureNonNullString(postfixText);
    setText(getFullText());

    // The tooltip is refreshed only when postfix text is wanted in it.
    if(includePostfixInTooltip())
      updateToolTipText(getPostfixText());
  }
  
  /** Prefix text followed by postfix text, or prefix text by itself */
  private String getFullText() {
    String result;

    // getPostfixText is protected and can be overridden, so null is handled here as well as empty.
    if (getPostfixText()==null || getPostfixText().length()==0)
      result = getPrefixText();
    else
      result = getPrefixText() + getPostfixText();
    
    return result;
  }

  public String getPrefixText()
  {
  	// With the domain shown, the URL text is localized; without it, no localizer is used.
  	if(fShowDomain)
  	{
  		return getFullAttribute().getMetricUrlWithSimpleDomain(getStringLocalizer());
  	}
    return getFullAttribute().getMetricUrlWithoutDomain();
  }
  
  protected String getPostfixText()
  {
    return fPostfixText;
  }
  
  /**
   * The postfix stays intact unless even the truncation marker would not fit beside it. Example:
   * width 200, postfix 180, marker 30 leaves 20, which is under 30. The postfix is then truncated
   * toward 170 pixels.
   */
  @Override
  protected String getPrettyString()
  {
    String postfixText = getPostfixText();
    String truncationMarker = getStringLocalizer().IStringLocalizer_getLocalizedString(fLocale, "TruncationMarker");
        
    // Compute how much room we have with the postfix text intact
    FontMetrics fontMetrics = getFontMetrics(getFont());
    int postfixWidth = fontMetrics.stringWidth(postfixText);
    int truncationMarkerWidth = fontMetrics.stringWidth(truncationMarker);
    int availWidth = getSize().width;
    // This is negative when the postfix alone is wider than the label.
    int nonPostfixWidth = availWidth - postfixWidth;
    
    // If we don't even have enough room for the truncation marker
    if (nonPostfixWidth < truncationMarkerWidth)
    {
      // truncate the postfix so there's enough room for the truncation marker
      postfixText = WilyUIUtilities.truncateString(postfixText, 
                                                   fontMetrics, 
                                                   availWidth - truncationMarkerWidth, 
                                                   truncationMarker);
      
      // recompute the sizes
      postfixWidth = fontMetrics.stringWidth(postfixText);
      nonPostfixWidth = availWidth - postfixWidth;
    }
    
    // We now know how much room we have remaining for our prefix string. 
    // Now do the actual pretty string calculation
    String prettyText = 
      calculatePrettyString(truncationMarker, getPrefixText(), fontMetrics, nonPostfixWidth) 
      + postfixText;
    
    return prettyText;
  }

  /**
   * Fits fullString into pixelLimit by keeping whole tokens from both ends and replacing the
   * middle with the marker. For "a|b|c:d" the tokens are a,|,b,|,c,:,d. Back pairs look like ":d"
   * and front pairs look like "a|".
   */
  private static String calculatePrettyString(String truncationMarker, String fullString, 
                                              FontMetrics fontMetrics, int pixelLimit)
  {
    // It fits, cool
    int fullStringWidth = SwingUtilities.computeStringWidth(fontMetrics, fullString);
    if (fullStringWidth <= pixelLimit)
    {
      return fullString;
    }
    
    // Decompose the string into tokens
    StringTokenizer tokenizer = new StringTokenizer(fullString, "|:", true);
    String[] tokens = 
      (String[])ArrayUtilities.getArrayFromEnumeration(tokenizer, String.class);
    if (tokens.length == 1)
      return WilyUIUtilities.truncateString(fullString, fontMetrics, pixelLimit, truncationMarker);
    
    StringBuffer prettyFront = new StringBuffer();
    StringBuffer prettyBack = new StringBuffer();
    String prettyString = null;
    
    // i is the first unused front index and j the last unused back index. next is where the
    // proposed pair starts. addLastNext says which end gets the next pair.
    boolean addLastNext = true;
    int i=0, j = tokens.length - 1;
    int next = j;
    
    int truncationMarkerWidth = SwingUtilities.computeStringWidth(fontMetrics, truncationMarker);
    // The first proposal is the last two tokens plus one marker width.
    int proposedStringWidth = truncationMarkerWidth 
                              + SwingUtilities.computeStringWidth(fontMetrics, tokens[next]) 
                              + SwingUtilities.computeStringWidth(fontMetrics, tokens[next-1]);
    int truncatedStringWidth = 0;
    int numTokensAdded = 0;   
    
    // Alternately add token pairs from the back and the front while they fit
    while (proposedStringWidth < pixelLimit)
    {
      // Width of the committed tokens only, without the marker.
      truncatedStringWidth = proposedStringWidth - truncationMarkerWidth;
       
      if (addLastNext)
      {
        prettyBack.insert(0, tokens[next]);
        prettyBack.insert(0, tokens[next-1]);

        numTokensAdded += 2;
        j -= 2;
        
        next = i;
        proposedStringWidth += SwingUtilities.computeStringWidth(fontMetrics, tokens[next])
                               + SwingUtilities.computeStringWidth(fontMetrics, tokens[next+1]);
      } 
      else
      {
        prettyFront.append(tokens[next]);
        prettyFront.append(tokens[next+1]);
        
        numTokensAdded += 2;
        i += 2;
        
        next = j;
        proposedStringWidth += SwingUtilities.computeStringWidth(fontMetrics, tokens[next])
                               + SwingUtilities.computeStringWidth(fontMetrics, tokens[next-1]);
      }
      addLastNext = !addLastNext;
    }
    
    // Calculate the space left over after rendering the tokens added so far
    int leftoverSpace = pixelLimit - truncatedStringWidth;
    
    // With an odd token count, one token can remain, at index i == j. It is truncated in place
    // between the front and back parts.
    if (tokens.length - numTokensAdded == 1) // only the middle token is left
    {
      // truncate string to do a typical middle truncation in the single middle token
      String middleSegmentTruncatedString =
        WilyUIUtilities.truncateString(tokens[j], fontMetrics, leftoverSpace, truncationMarker);
      prettyString = prettyFront.append(middleSegmentTruncatedString).append(prettyBack).toString();
    }
    else if (numTokensAdded <= 2) // at most the last pair of tokens fits
    {
      // The last token alone is shown after "|marker|", so its own separator is replaced by "|".
      String front = "|" + truncationMarker + "|";
      leftoverSpace = pixelLimit - SwingUtilities.computeStringWidth(fontMetrics, front);
      String truncatedBack =
        WilyUIUtilities.truncateString(tokens[tokens.length-1], fontMetrics, leftoverSpace, truncationMarker);
      prettyString = front + truncatedBack;
    }
    else if (addLastNext) // the last pair was added at the front
    {
      // Put the truncation marker before the token, truncate if needs be
      String prefix = truncationMarker + "|";
      leftoverSpace -= SwingUtilities.computeStringWidth(fontMetrics, prefix);
      String leftoverString =
        WilyUIUtilities.truncateString(tokens[next], fontMetrics, leftoverSpace, truncationMarker);
      // An empty or marker-only result is shown as the marker alone, so the marker never appears
      // twice.
      if ((leftoverString.length() == 0) || (leftoverString.equals(truncationMarker)))
        leftoverString = truncationMarker;
      else
        leftoverString = prefix + leftoverString;
      prettyString = prettyFront.append(leftoverString).append(prettyBack).toString();
    }
    else // the last pair was added at the back
    {
      // Put the truncation marker after the token, truncate if needs be
      String postfix = "|" + truncationMarker;
      leftoverSpace -= SwingUtilities.computeStringWidth(fontMetrics, postfix);
      String leftoverString = 
        WilyUIUtilities.truncateString(tokens[next], fontMetrics, leftoverSpace, truncationMarker);
      if ((leftoverString.length() == 0) || (leftoverString.equals(truncationMarker)))
        leftoverString = truncationMarker;
      else
        leftoverString = leftoverString + postfix;
      prettyString = prettyFront.append(leftoverString).append(prettyBack).toString();
    }
    
    return prettyString;
  }
}
