/*
 * Builds the header block for transaction trace views, a column of title/value rows in bold and
 * plain 11-point Dialog fonts. The static factory picks the layout from its input. Exactly one
 * non-null trace gives agent, timestamp and duration rows. Several traces give a count row with
 * entry and exit timestamps, plus a second column of elapsed and summed durations. A null or empty
 * array, or a null first element, gives a single count row of 0. Every time value comes from the
 * TimeUnitsHelper and carries its unit label.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers;

import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TimeUnitsHelper;
import com.dorratra.introscope.domain.DomainNameConverter;
import com.dorratra.introscope.spec.server.beans.event.IEventData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.ui.swing.layout.TitleComponentPair;
import com.dorratra.ui.swing.layout.YAlignedTitleComponentPairsPanel;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class HeaderViewTitleComponentPairsPanel extends YAlignedTitleComponentPairsPanel
{
    private static final long serialVersionUID = 6055265323908912945L;
    private static final int kSmallVerticalGap = 0;

    private static final Font kValueFont = new Font("Dialog", Font.PLAIN, 11);

    private static final Font kTitleFont = new Font("Dialog", Font.BOLD, 11);    
    
    public HeaderViewTitleComponentPairsPanel(IStringLocalizer localizer, TitleComponentPair[] pairs)
    {
        super(pairs, localizer);
    }
    
    public static JComponent createHeaderViewTitleComponentPairsPanel(IStringLocalizer localizer, IEventData[] data, TimeUnitsHelper unitsHelper)
    {
        TitleComponentPair[] pairs;
        
        String unitsLabel = unitsHelper.getUnitsLabel();
        // The date pattern comes from the localizer, so the format follows the locale; both
        // branches below share this one formatter.
        DateFormat dateFormat = new SimpleDateFormat(localizer.IStringLocalizer_getLocalizedString("ITTHeaderTimestampDateFormat"));
        
        // A one-element array whose only element is null fails this test and falls through to the
        // count-of-0 panel.
        if ((data != null) && (data.length == 1) && (data[0] != null))
        {
            pairs = new TitleComponentPair[3];
            
            IEventData transactionTraceData = data[0];
            
            // agent
            String agent = new DomainNameConverter(localizer).convertName(transactionTraceData.getAgent().getDomain()) 
                + '|' 
                + transactionTraceData.getAgent().getProcessURLWithoutDomain();
            
            // timestamp
            String timestamp = dateFormat.format(new Date(unitsHelper.getStartTimeForDateField(transactionTraceData.getRootDataNode())));
            // The cast requires the single event to be a TransactionTraceData; any other
            // IEventData type throws ClassCastException here.
            TransactionTraceData tData = (TransactionTraceData)data[0];
            String timeZone = tData.getTimeZone();
            if(timeZone != null){
              // When the formatted timestamp splits into exactly three space-separated parts, the
              // third part is treated as the zone and swapped for the trace's own zone string.
              // String.replace substitutes every occurrence of that text, not just the last part.
              String[] timestampParts = timestamp.split(" ");
              if (timestampParts.length == 3){
                timestamp = timestamp.replace(timestampParts[2],timeZone);
              }               
            }
            
            // duration
            String duration = localizer.IStringLocalizer_getFormattedLocalizedString("ITTHeaderDurationValue", Long.toString(unitsHelper.getDuration(transactionTraceData.getRootDataNode())),
                unitsLabel);

            pairs[0] = new TitleComponentPair(localizer.IStringLocalizer_getLocalizedString("ITTHeaderAgent"), new JLabel(agent));
            pairs[1] = new TitleComponentPair(localizer.IStringLocalizer_getLocalizedString("ITTHeaderTimestamp"), new JLabel(timestamp));
            pairs[2] = new TitleComponentPair(localizer.IStringLocalizer_getLocalizedString("ITTHeaderDurationLabel"), new JLabel(duration));
        }
        else
        {
            int txCount = 0;
            // These seeds let the first trace's values win the min and max below.
            long earliestTimestamp = Long.MAX_VALUE;
            long lastTimestamp = 0L;
            long summedDuration = 0;
            
            if ((data != null) && (data.length > 0) && (data[0] != null))
            {
                txCount = data.length;
                
                // Only data[0] is checked for null, so every later element must also be non-null.
                for (int i = 0;i < data.length; i++)
                {
                    earliestTimestamp = Math.min(unitsHelper.getStartTime(data[i].getRootDataNode()), earliestTimestamp);
                    // The exit time is the latest end, start plus duration. For traces (start 100,
                    // duration 20) and (start 110, duration 50), earliest is 100, last is 160,
                    // summed is 70 and elapsed is 60.
                    lastTimestamp = Math.max(unitsHelper.getStartTime(data[i].getRootDataNode()) + unitsHelper.getDuration(data[i].getRootDataNode()), lastTimestamp);
                    summedDuration += unitsHelper.getDuration(data[i].getRootDataNode());
                }
            }
            
            // No traces gives just the count row; otherwise the entry and exit rows follow it.
            pairs = new TitleComponentPair[txCount == 0 ? 1 : 3];
            pairs[0] = new TitleComponentPair(localizer.IStringLocalizer_getLocalizedString("ITTHeaderTransactionCount"), new JLabel(Integer.toString(txCount)));
            
            if (txCount > 0)
            {
                // Raw start values pass through getCalculatedStartTime here, whereas the
                // single-trace path uses getStartTimeForDateField.
                pairs[1] = new TitleComponentPair(Messages.getString("HeaderViewTitleComponentPairsPanel.EntryTimestampLabel"), new JLabel(dateFormat.format(new Date(unitsHelper.getCalculatedStartTime(earliestTimestamp)))));
                pairs[2] = new TitleComponentPair(Messages.getString("HeaderViewTitleComponentPairsPanel.ExitTimestampLabel"), new JLabel(dateFormat.format(new Date(unitsHelper.getCalculatedStartTime(lastTimestamp)))));
            
                HeaderViewTitleComponentPairsPanel leftPanel = new HeaderViewTitleComponentPairsPanel(localizer, pairs);
                JPanel twoColumnPanel = new JPanel(new GridBagLayout());
                GridBagConstraints constraints = new GridBagConstraints();
                // SOUTH with no fill keeps both columns at their preferred size, aligned along the
                // bottom edge.
                constraints.anchor = GridBagConstraints.SOUTH;
                constraints.fill = GridBagConstraints.NONE;
                twoColumnPanel.add(leftPanel, constraints);
                HeaderViewTitleComponentPairsPanel rightPanel = new HeaderViewTitleComponentPairsPanel(localizer, new TitleComponentPair[] {
                    new TitleComponentPair(Messages.getString("HeaderViewTitleComponentPairsPanel.ElapsedTimeLabel"), new JLabel(localizer.IStringLocalizer_getFormattedLocalizedString("ITTHeaderDurationValue",
                        Long.toString(lastTimestamp - earliestTimestamp), unitsLabel))),
                    new TitleComponentPair(Messages.getString("HeaderViewTitleComponentPairsPanel.SummedDurationLabel"), new JLabel(localizer.IStringLocalizer_getFormattedLocalizedString("ITTHeaderDurationValue",
                            Long.toString(summedDuration), unitsLabel))),
                });
                // GridBagLayout copies the constraints on each add, so this padding applies only
                // to the right column.
                constraints.ipadx = 30;
                twoColumnPanel.add(rightPanel, constraints);
                // This multi-trace wrapper is returned without the accessible name set below.
                return twoColumnPanel;
            }
        }
        // Reached for a single trace and for the empty count-of-0 case.
        HeaderViewTitleComponentPairsPanel pairsPanel = new HeaderViewTitleComponentPairsPanel(localizer, pairs);

        // Set the accessible name from the title/component pairs.
        pairsPanel.getAccessibleContext().setAccessibleName(AccessibilityUtils.makeAccessibleName("", pairs));

        return pairsPanel;
    }
    
    /**
     * These three getters return the fixed fonts and zero vertical gap that distinguish this panel
     * type.
     */
    protected Font getTitleFont()
    {
        return kTitleFont;
    }
    
    protected Font getComponentFont()
    {
        return kValueFont;
    }
    
    protected int getVerticalGap()
    {
        return kSmallVerticalGap;
    }
}
