package com.dorratra.introscope.util;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.ui.internal.UIPluginActivator;
import com.dorratra.ui.Messages;
import com.dorratra.util.NumberFormatter;
import com.dorratra.util.StringUtils;
import com.dorratra.util.text.IStringLocalizer;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

public class ToolTipFactory
{
    /**
     * Tokens longer than this many characters are split across lines.
     */
    private final static int kTooltipCharacterWrapLength = 60;
    /**
     * Process-wide, unsynchronized flag. When it is set, every formatter here produces plain text
     * whatever the caller asks for.
     */
    private static boolean sWebViewFlag = false;
    
    public static void setWebView (boolean flag) {
        sWebViewFlag = flag;
    }
    public static boolean isWebView () {
        return sWebViewFlag;
    }

    private ToolTipFactory()
    {
    }

    /**
     * Defaults to HTML, but the web view still forces plain text.
     */
    public static String getIndentedFormattedToolTipTextWithValues(IStringLocalizer localizer, Locale locale, String fontFace, String tipText,
        String separators, double value, double min, double max, long count, long timestamp)
    {
        return getIndentedFormattedToolTipTextWithValues(localizer, locale, fontFace, tipText, separators, value, min, max, count, timestamp, false);
    }

    /**
     * Builds the value tooltip. It then turns the first occurrence of the attribute name into an
     * investigator link and inserts the focus hotkey help before the closing html tag. Both happen
     * only in HTML mode, and only when the name is found.
     */
    public static String getIndentedFormattedToolTipTextWithValues(IStringLocalizer localizer, Locale locale, String fontFace, String tipText,
        String separators, double value, double min, double max, long count, long timestamp, boolean usePlainText, Metric attribute)
    {
        String toolTipText = getIndentedFormattedToolTipTextWithValues(localizer, locale, fontFace, tipText, separators, value, min, max, count, timestamp,
            usePlainText);
        String attributeText = attribute.getAgentMetric().getAttributeName();
        // The name is escaped the way the formatter escapes chunks, so indexOf can find it in the
        // HTML. If wrapping split the name across lines, it is not found and no link is added.
        attributeText = usePlainText ? attributeText : StringUtils.escapeHTMLSpecialCharacters(attributeText);

        final int index = toolTipText.indexOf(attributeText);

        // In HTML mode the text always starts with the html and font tags, so a real match is
        // never at index 0.
        if( index > 0 && !usePlainText && !isWebView())
        {
            // The extra 20 is only an initial capacity. The builder grows as needed.
            final StringBuilder builder = new StringBuilder(toolTipText.length() + 20);

            builder.append(toolTipText.substring(0, index));
            builder.append("<a href=\"");
            try
            {
                builder.append(WilyUrlBuilder.getInvestigatorMetricUrl(attribute));
            }
            catch( final UnsupportedEncodingException e )
            {
                UIPluginActivator.getDefault().getModuleFeedback().debug(e);
                // If the url cannot be encoded, the tooltip is returned without a link.
                return toolTipText;
            }
            builder.append("\">");

            builder.append(attributeText);
            builder.append("</a>");

            builder.append(toolTipText.substring(index + attributeText.length()));

            final String focusText = Messages.getString("WilyToolTipUI.FocusHotkeyHelpText");

            // "</html>" is always present in HTML mode because formatToolTipText appended it.
            final int idx = toolTipText.lastIndexOf("</html>");
            // idx is a position in toolTipText. Adding the length difference maps it into the
            // longer builder, since the link markup sits before the tag. For example, original
            // length 100, tag at 93, builder length 140: insert at 133.
            builder.insert(idx + builder.length() - toolTipText.length(), focusText);
            return builder.toString();
        }
        else
        {
            return toolTipText;
        }
    }

    /* Formats the tooltip text followed by the value, min, max, count
     * and timestamp.
     */
    public static String getIndentedFormattedToolTipTextWithValues(IStringLocalizer localizer, Locale locale, String fontFace, String tipText,
        String separators, double value, double min, double max, long count, long timestamp, boolean usePlainText)
    {
        // In the web view, always use plain text.
        boolean inPlainText = usePlainText || isWebView();
        // Let's use a decent starting size for the text postfix
        final StringBuilder postfixBuffer = new StringBuilder(tipText.length() * 2);
        final String valueName = localizer.IStringLocalizer_getLocalizedString(locale, "Value_Attribute");
        final String minName = localizer.IStringLocalizer_getLocalizedString(locale, "Min_Attribute");
        final String maxName = localizer.IStringLocalizer_getLocalizedString(locale, "Max_Attribute");
        final String countName = localizer.IStringLocalizer_getLocalizedString(locale, "Count_Attribute");
        final String separator = localizer.IStringLocalizer_getLocalizedString(locale, "FullAttributeNameValueSeparator");
        // NumberFormat.getInstance returns a new instance, so changing it here does not affect
        // other callers.
        NumberFormat numFormat = NumberFormat.getInstance(locale);

        // At least two decimals with the separator always shown. For example, 3 in a US locale
        // prints as "3.00".
        numFormat.setMinimumFractionDigits(2);
        if( numFormat instanceof DecimalFormat )
        {
            ((DecimalFormat) numFormat).setDecimalSeparatorAlwaysShown(true);
        }

        // HTML stacks the pairs with a break plus a leading non-breaking space. Plain text uses
        // newlines.
        if( !inPlainText )
        {
            // Stack the name value pairs, separated by line breaks.
            postfixBuffer.append("<br>&nbsp;");
        }
        else
        {
            postfixBuffer.append("\n");
        }
        postfixBuffer.append(valueName);
        postfixBuffer.append(separator);
        postfixBuffer.append(numFormat.format(value));
        if( !inPlainText )
        {
            // Stack the name value pairs, separated by line breaks.
            postfixBuffer.append("<br>&nbsp;");
        }
        else
        {
            postfixBuffer.append("\n");
        }
        postfixBuffer.append(minName);
        postfixBuffer.append(separator);
        postfixBuffer.append(numFormat.format(min));
        if( !inPlainText )
        {
            // Stack the name value pairs, separated by line breaks.
            postfixBuffer.append("<br>&nbsp;");
        }
        else
        {
            postfixBuffer.append("\n");
        }
        postfixBuffer.append(maxName);
        postfixBuffer.append(separator);
        postfixBuffer.append(numFormat.format(max));
        if( !inPlainText )
        {
            // Stack the name value pairs, separated by line breaks.
            postfixBuffer.append("<br>&nbsp;");
        }
        else
        {
            postfixBuffer.append("\n");
        }
        postfixBuffer.append(countName);
        postfixBuffer.append(separator);
        // Count uses the approximation string, not numFormat, so large counts may be abbreviated.
        postfixBuffer.append(NumberFormatter.getNumericalApproximationString(count, locale));

        // Add a timestamp
        if( !inPlainText )
        {
            // In HTML the timestamp sits right-aligned in a smaller font. In plain text it follows
            // the count after four spaces on the same line.
            postfixBuffer.append("<br><p align=\"right\"><font size=\"-2\">");
        }
        else
        {
            postfixBuffer.append("    ");
        }
        // timestamp is milliseconds since the epoch. It is formatted in the locale's medium date
        // and time style, in the JVM default time zone.
        postfixBuffer.append(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(new Date(timestamp)));
        if( !inPlainText )
        {
            postfixBuffer.append("</font></p>");
        }

        // Passes inPlainText, already adjusted for the web view, and always auto-indents.
        return formatToolTipText(fontFace, tipText, separators, postfixBuffer.toString(), true, inPlainText);
    }

    /**
     * Tooltip for a sample with no value: only the value line is added, showing the localized
     * no-value string.
     */
    public static String getIndentedFormattedToolTipTextForHoleValue(IStringLocalizer localizer, Locale locale, String fontFace, String tipText,
        String separators)
    {
        return getIndentedFormattedToolTipTextForHoleValue(localizer, locale, fontFace, tipText, separators, false);
    }

    public static String getIndentedFormattedToolTipTextForHoleValue(IStringLocalizer localizer, Locale locale, String fontFace, String tipText,
        String separators, boolean usePlainText)
    {
        // In the web view, always use plain text.
        boolean inPlainText = usePlainText || isWebView();
        final String valueName = localizer.IStringLocalizer_getLocalizedString(locale, "Value_Attribute");
        final String separator = localizer.IStringLocalizer_getLocalizedString(locale, "FullAttributeNameValueSeparator");
        final String noValue = localizer.IStringLocalizer_getLocalizedString(locale, "FullAttributeNameValueNoValueString");

        // Size the buffer appropriately
        final StringBuilder postfixBuffer = new StringBuilder(valueName.length() + separator.length() + noValue.length() + 5);
        if( !inPlainText )
        {
            // Stack the name value pairs, separated by line breaks.  There is
            // an implied space at the end of each of these line breaks, so we
            // don't have to explicitly append any.
            postfixBuffer.append("<br>");
        }
        else
        {
            postfixBuffer.append("\n");
        }
        postfixBuffer.append(valueName);
        postfixBuffer.append(separator);
        postfixBuffer.append(noValue);

        return formatToolTipText(fontFace, tipText, separators, postfixBuffer.toString(), true, inPlainText);
    }

    public static String getIndentedFormattedToolTipText(String fontFace, String tipText, String separators)
    {
        // Do not use plain text - wrap in <html>
        return getIndentedFormattedToolTipText(fontFace, tipText, separators, false);
    }

    public static String getIndentedFormattedToolTipText(String fontFace, String tipText, String separators, boolean usePlainText)
    {
        return formatToolTipText(fontFace, tipText, separators, null, true, usePlainText);
    }

    /**
     * Same as the indented form but without auto-indent.
     */
    public static String getFormattedToolTipText(String fontFace, String tipText, String separators)
    {
        // If word wrapping, do not use plain text - wrap in <html>
        return getFormattedToolTipText(fontFace, tipText, separators, false);
    }

    public static String getFormattedToolTipText(String fontFace, String tipText, String separators, boolean usePlainText)
    {
        return formatToolTipText(fontFace, tipText, separators, null, false, usePlainText);
    }

    /**
     * In HTML this produces "<html>", a font tag of size -1, the wrapped text, the postfix, then
     * "</font></html>". The postfix is appended raw, so it must already be in the output format. A
     * null or empty postfix is skipped.
     */
    private static String formatToolTipText(String fontFace, String tipText, String separators, String preformattedPostfix, boolean autoIndent,
        boolean usePlainText)
    {
        boolean inPlainText = usePlainText || isWebView();

        // tipText must not be null, because its length is read here before the null-tolerant
        // wrapper runs.
        final StringBuilder tipBuffer = new StringBuilder(tipText.length() * 2);

        if( !inPlainText )
        {
            // Set the tooltip font and insert a carriage return (will be added when
            // we get to the first line break in the passed in text)
            tipBuffer.append("<html>");
            appendFontTag(tipBuffer, fontFace, "-1");
        }
        String mainTipText = getFormattedMultilineTokenizedText(tipText, separators, autoIndent, inPlainText);
        tipBuffer.append(mainTipText);

        if( preformattedPostfix != null && preformattedPostfix.length() > 0 )
        {
            tipBuffer.append(preformattedPostfix);
        }

        if( !inPlainText )
        {
            // do not use plain text - wrap in <html>
            tipBuffer.append("</font>");
            tipBuffer.append("</html>");
        }
        return tipBuffer.toString();
    }

    /**
     * Splits text at separator characters and puts each word together with its following separator
     * on its own line. With autoIndent, line i is indented by 2*i spaces. For example, "A|B|C"
     * with separators "|" gives "A|", "  B|", "    C".
     */
    public static String getFormattedMultilineTokenizedText(String text, String separators, boolean autoIndent, boolean inPlainText)
    {
        // Insure string will not be null (needed by StringTokenizer)
        text = StringUtils.ensureNonNullString(text);
        separators = StringUtils.ensureNonNullString(separators);

        // This tokenizer will seperate the tokens by the defined separators, but will return
        // those separators as tokens.  This ensures we will wrap lines at proper points.
        // For example, we wouldn't want to wrap a line between the digits in a number
        // (so separators won't hold digits) or in the middle of a word (so separators
        // won't hold letter, numbers, underscores)
        final StringTokenizer tokenizer = new StringTokenizer(text, separators, true);

        // Make our guess as to the size of the buffer we need - double the size of incoming
        // text should do it (although this makes tooltips pretty pathetic...)
        StringBuilder buffer = new StringBuilder(text.length() * 2);

        String lineBreak, space;
        if( inPlainText )
        {
            lineBreak = "\n";
            space = " ";
        }
        else
        {
            lineBreak = "<br>";
            space = "&nbsp;";
        }

        // The value of the original text is preserved and just wrapped.
        // This allows us to apply what formatting we want at a lower level.
        int i = 0;
        while( tokenizer.hasMoreTokens() )
        {
            String token = tokenizer.nextToken();

            /* Check to see if we just pulled in a separator as a token */
            if( tokenizer.hasMoreTokens() && separators.indexOf(token) == -1 )
            {
                /* Hook up the last token and the next one, so we don't lose the word wrap */
                token += tokenizer.nextToken();
            }

            /* Process the token for wrapping before adding it to the buffer */

            String smallChunk;
            boolean firstRun = true;
            while( token.length() > 0 )
            {
                smallChunk = token;

                if( token.length() > kTooltipCharacterWrapLength )
                {
                    // Splits at the last space at or before index 60. The space starts the next
                    // chunk.
                    int lastSpace = token.lastIndexOf(' ', kTooltipCharacterWrapLength);
                    // A space at index 0 would give an empty chunk and loop forever, so the split
                    // falls back to 59 characters. A 130-character token with no spaces becomes
                    // chunks of 59, 59 and 12.
                    if( lastSpace <= 0 )
                    {
                        lastSpace = kTooltipCharacterWrapLength - 1;
                    }
                    smallChunk = token.substring(0, lastSpace);
                    token = token.substring(lastSpace);
                }
                else
                {
                    smallChunk = token;
                    token = "";
                }

                // Every chunk except the very first gets a line break. Continuation chunks of a
                // long token keep the same indent, since i does not change.
                if( (i != 0) || !firstRun )
                {
                    buffer.append(lineBreak);
                    if( autoIndent )
                    {
                        for( int j = 0; j < i; j++ )
                        {
                            buffer.append(space);
                            buffer.append(space);
                        }
                    }
                }
                firstRun = false;
                
                if( inPlainText )
                { // Don't html-escape anything if we are rendering plain text.
                    buffer.append(smallChunk);
                }
                else
                {
                    // Escaping happens after splitting, so lengths are measured on raw text and
                    // entities are never cut.
                    buffer.append(StringUtils.escapeHTMLSpecialCharacters(smallChunk));
                }
            }
            i++;
        }

        return buffer.toString();
    }

    /**
     * fontName and fontSize are inserted as given, with no quotes or escaping.
     */
    public static void appendFontTag(StringBuilder buffer, String fontName, String fontSize)
    {
        buffer.append("<font face=");
        buffer.append(fontName);
        buffer.append(" size=");
        buffer.append(fontSize);
        buffer.append(">");
    }

    /**
     * Inserts the prefix in its own font block right after the first "<html>". toolTip is returned
     * unchanged if either argument is null, the prefix is empty, or there is no "<html>". The
     * prefix is not escaped.
     */
    public static String insertPrefix(String prefix, String toolTip, String fontName)
    {
        int index = -1;
        String insertAfterStr = "<html>";
        if( toolTip != null && prefix != null && !prefix.equals("") && (index = toolTip.indexOf(insertAfterStr)) != -1 )
        {
            int begInsert = index + insertAfterStr.length();
            StringBuilder buffer = new StringBuilder(toolTip.length() + prefix.length() + 50);
            buffer.append(toolTip.substring(0, begInsert));
            appendFontTag(buffer, fontName, "-1");
            buffer.append(prefix);
            buffer.append("</font><br>");
            buffer.append(toolTip.substring(begInsert));
            return buffer.toString();
        }
        return toolTip;
    }

    /**
     * tipText is added as is, with no wrapping or escaping. It must not be null.
     */
    public static String getUnformattedToolTipText(String fontFace, String tipText, boolean usePlainText)
    {
        final StringBuilder tipBuffer = new StringBuilder(tipText.length() * 2);
        if( !usePlainText && !isWebView())
        {
            // Set the tooltip font and insert a carriage return (will be added when
            // we get to the first line break in the passed in text)
            tipBuffer.append("<html>");
            appendFontTag(tipBuffer, fontFace, "-1");
        }
        tipBuffer.append(tipText);
        if( !usePlainText && !isWebView())
        {
            // do not use plain text - wrap in <html>
            tipBuffer.append("</font>");
            tipBuffer.append("</html>");
        }
        return tipBuffer.toString();
    }

    /**
     * These helpers return the HTML form unless plain text is requested or the web view is active.
     */
    public static String getNewline(boolean usePlainText)
    {
        if( !usePlainText && !isWebView() )
        {
            return "<br>";
        }
        else
        {
            return "\n";
        }
    }

    public static String getIndent(boolean usePlainText)
    {
        if( !usePlainText && !isWebView())
        {
            return "&nbsp;&nbsp;&nbsp;&nbsp;";
        }
        else
        {
            return "    ";
        }
    }

    public static String getBoldText(String text, boolean usePlainText)
    {
        if( !usePlainText && !isWebView())
        {
            return "<b>" + text + "</b>";
        }
        else
        {
            return text;
        }
    }

    public static String getItalicizedText(String text, boolean usePlainText)
    {
        if( !usePlainText && !isWebView())
        {
            return "<i>" + text + "</i>";
        }
        else
        {
            return text;
        }
    }
}
