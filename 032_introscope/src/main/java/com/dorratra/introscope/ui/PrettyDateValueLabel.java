package com.dorratra.introscope.ui;

import com.dorratra.introscope.util.ToolTipFactory;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.util.ArrayUtilities;
import com.dorratra.util.StringUtils;

import java.awt.FontMetrics;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

/**
 * A label showing prefix text followed by a formatted date. When the label is too narrow, the date
 * is kept as far as possible, and the prefix is shortened by dropping tokens from its middle.
 */
public class PrettyDateValueLabel extends PrettyStringLabel
{

    /** Serial version UID for preventing compiler warnings. */
    private static final long serialVersionUID = -8789752165856549703L;

    private String fTokenSeparator;

    private String fPrefixText;

    private Date fDate;
    
    public PrettyDateValueLabel(IGenericServices gs, String prefixText, Locale l) {
        this(gs, prefixText, null, l);
    }

    public PrettyDateValueLabel(IGenericServices gs, String prefixText, Date d, Locale l) {
        // The separator passed here reaches only the tooltip; calculatePrettyString always splits
        // on "|" and ":".
        this(gs, prefixText, d, "|:", l);
    }

    public PrettyDateValueLabel(IGenericServices gs, String prefixText, Date d, String tokenSeparator, Locale l) {
        super(gs, l);
        fTokenSeparator = tokenSeparator;
        fDate = d;
        // A null prefix becomes empty, so the text never starts with "null".
        fPrefixText = StringUtils.ensureNonNullString(prefixText);
        // The tooltip is built from the prefix only, so it does not change when the date changes.
        updateToolTipText();
        setText(getFullText());
    }
    
    public void setDate(Date d) {
        fDate = d;
        setText(getFullText());
        updateToolTipText();
    }
    
    private void updateToolTipText() {
        setToolTipText( ToolTipFactory.getIndentedFormattedToolTipText(getFont().getFontName(), getPrefixText(), fTokenSeparator));
    }

    public String getPrefixText() {
        return fPrefixText;
    }

    private String getPostfixText() {
        if (fDate != null) {
            // The date is shown in MEDIUM date and time style for the label's locale, after the
            // localized separator; a null date shows nothing.
            return getValuePrefix() + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, fLocale).format(fDate);  
        } else {
            return "";  //$NON-NLS-1$
        }
    }
    
    private String getFullText() {
        return getPrefixText() + getPostfixText();
    }
    
    private String getValuePrefix() {
        return getStringLocalizer().IStringLocalizer_getLocalizedString(fLocale, "FullAttributeNameValueSeparator"); //$NON-NLS-1$
    }
    
    @Override
    protected String getPrettyString() {
        // The date part is sized first, and the prefix gets only the width left over.
        String toThePostfix = getPostfixText();

        String truncMarker = getStringLocalizer().IStringLocalizer_getLocalizedString(fLocale, "TruncationMarker"); //$NON-NLS-1$
        
        FontMetrics fm = getFontMetrics(getFont());
        
        int postfixWidth = fm.stringWidth(toThePostfix);
        int markerWidth = fm.stringWidth(truncMarker);
        int availWidth = getSize().width;
        
        int leftoverWidth = availWidth - postfixWidth;
        // When the date leaves no room for even one marker, the date itself is truncated. For
        // example, with a width of 100, a date 95 wide and a marker 10 wide, the leftover is 5, so
        // the date is cut to fit 90.
        if (leftoverWidth < markerWidth) {
            toThePostfix = WilyUIUtilities.truncateString(toThePostfix, fm, availWidth - markerWidth, truncMarker);
            postfixWidth = fm.stringWidth(toThePostfix);
            leftoverWidth = availWidth - postfixWidth;
        }
        
        String leftoverPretty = calculatePrettyString(truncMarker, getPrefixText(), fm, leftoverWidth);
        String prettyText = leftoverPretty + toThePostfix; 
        return prettyText;
    }
    
    private static String calculatePrettyString(String truncMarker, String in, FontMetrics fm, int pixelLimit) {
        
        // Quick check to see if we need anything fancy
        int swidth = SwingUtilities.computeStringWidth(fm, in);
        if (swidth <= pixelLimit) {
            return in;
        }
        
        // The tokens at the ends of the string are the most interesting ones,
        // so tokens are kept alternately from the back and the front while they
        // fit, and the middle is discarded and replaced by the truncation marker.
       
        StringTokenizer st = new StringTokenizer(in, "|:", true);
        
        // The delimiters are returned as tokens, so "a|b:c" gives a, |, b, :, c, with text and
        // separators alternating.
        String[] tokens = (String[])ArrayUtilities.getArrayFromEnumeration(st, String.class);

        // without a separator there is nothing to keep from the ends; truncate as a whole
        if (tokens.length < 2) {
            return WilyUIUtilities.truncateString(in, fm, pixelLimit, truncMarker);
        }

        StringBuffer front = new StringBuffer();
        StringBuffer back = new StringBuffer();
      
        boolean addLastTokenNext = true;
        
        int frontIndex = 0;
        int backIndex = tokens.length-1;

        // index of the token that would be added next
        int currentBackToFront = backIndex;
        int markerWidth = SwingUtilities.computeStringWidth(fm, truncMarker);

        // The starting budget is the marker plus the last pair of tokens, which for "a|b:c" is ":"
        // and "c".
        int frontBackWidthBase = markerWidth + SwingUtilities.computeStringWidth(fm, tokens[backIndex]) + SwingUtilities.computeStringWidth(fm, tokens[backIndex-1]);
        
        int actualFrontBackWidth = 0;
        int tokenCountChecked = 0;
        // Each pass adds one pair, alternating back then front. frontBackWidthBase already
        // includes the pair to be added next, so the loop stops before a pair that would not fit.
        // actualFrontBackWidth is the marker plus the pairs actually added.
        while ((pixelLimit - frontBackWidthBase) > 0) {
            actualFrontBackWidth = frontBackWidthBase;
            if (addLastTokenNext) {
                // Inserting at 0 keeps the back pair in order, separator first, then text.
                back.insert(0, tokens[backIndex]);
                back.insert(0, tokens[backIndex-1]);
                tokenCountChecked +=2;
                backIndex -= 2;
                // The next pair comes from the front: a text token and the separator after it.
                frontBackWidthBase += SwingUtilities.computeStringWidth(fm, tokens[frontIndex]) + SwingUtilities.computeStringWidth(fm, tokens[frontIndex+1]);
                currentBackToFront = frontIndex;
            }
            else {
                front.append(tokens[frontIndex]);
                front.append(tokens[frontIndex+1]);
                tokenCountChecked += 2;
                frontIndex += 2;
                frontBackWidthBase += SwingUtilities.computeStringWidth(fm, tokens[backIndex]) + SwingUtilities.computeStringWidth(fm, tokens[backIndex-1]);
                currentBackToFront = backIndex;
            }
            addLastTokenNext = ! addLastTokenNext;
        }

        // This is the width left for the partly shown middle token. It is 0 if no pair fit, in
        // which case the early-truncation branch below applies.
        int endWidth = pixelLimit - actualFrontBackWidth;  
        String prettyWhole = null;
        
        // exactly one token is left between front and back: truncate it in place.
        if (tokens.length - tokenCountChecked == 1) {
            String remainingString = WilyUIUtilities.truncateString(tokens[backIndex], fm, endWidth, truncMarker);
            prettyWhole = front.append(remainingString).append(back).toString(); 
        }
        // we truncated very early, so show only a truncated last token.
        else if (tokenCountChecked <= 2) {
            // For a marker M, the result is "|M|" followed by the last token cut to the remaining
            // width.
            String lastTokenTruncWithSymbols = "|" + truncMarker + "|"; //$NON-NLS-1$ //$NON-NLS-2$
            endWidth = pixelLimit - SwingUtilities.computeStringWidth(fm, lastTokenTruncWithSymbols);
            String under = WilyUIUtilities.truncateString(tokens[tokens.length-1], fm, endWidth, truncMarker);
            prettyWhole = lastTokenTruncWithSymbols + under;
        }
        else {
            if (addLastTokenNext) {
                // the next token belongs to the back: show its truncated form after a marker
                String truncMarkerWithPipeAhead = truncMarker + "|"; //$NON-NLS-1$
                // The partial token's width allows for the marker and pipe placed before it.
                endWidth = endWidth - SwingUtilities.computeStringWidth(fm, truncMarkerWithPipeAhead);
                prettyWhole = WilyUIUtilities.truncateString(tokens[currentBackToFront], fm, endWidth, truncMarker);
                // if there's any length to this and if it's not just the marker, add our prefix
                if ((prettyWhole.length() != 0) && (! prettyWhole.equals(truncMarker))) {
                    prettyWhole = truncMarkerWithPipeAhead + prettyWhole;
                }
                else {
                    // When the partial token shrinks to nothing or to the marker alone, a single
                    // marker stands between front and back.
                    prettyWhole = truncMarker;
                }
                prettyWhole = front.append(prettyWhole).append(back).toString();
            }
            else {
                // the next token belongs to the front: show its truncated form before a marker
                String truncMarkerWithPipeBehind = "|" + truncMarker; //$NON-NLS-1$
                // The partial token's width allows for the pipe and marker placed after it.
                endWidth = endWidth - SwingUtilities.computeStringWidth(fm, truncMarkerWithPipeBehind);
                prettyWhole = WilyUIUtilities.truncateString(tokens[currentBackToFront], fm, endWidth, truncMarker);
                
                // if there's any length to this and if it's not just the marker, add our postfix
                if ((prettyWhole.length() != 0) && (! prettyWhole.equals(truncMarker))) {
                    prettyWhole = prettyWhole + truncMarkerWithPipeBehind;
                }
                else {
                    prettyWhole = truncMarker;
                }
                prettyWhole = front.append(prettyWhole).append(back).toString();
            }
        }

        return prettyWhole;
    }
    
}
