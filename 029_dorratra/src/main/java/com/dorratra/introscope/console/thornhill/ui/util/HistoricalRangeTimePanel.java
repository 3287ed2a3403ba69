/*
 * Shows either a running clock or a label describing a historical query range, using a two-card
 * layout. initUI builds both cards and starts on the clock. setHistoricalRange chooses the card: a
 * null or live range shows the clock. Any other range fills the label with the range's localized
 * name and end time, worked out against ClockManager's current time. tearDown forwards to the
 * clock panel.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.clock.ClockManager;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.vpat.AccessibilityUtils;

import java.awt.CardLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class HistoricalRangeTimePanel
    extends JPanel
{
    private IGenericServices fGenericServices;

    private ClockPanel fClockPanel;
    private JComponent fHistoricalFeedbackPanel;
    private JLabel fHistoricalFeedbackPanelLabel;
    private CardLayout fTimeCardLayout;

    private static final String kClockCard = "clock";
    private static final String kHistoricalCard = "historical";

    public HistoricalRangeTimePanel(IGenericServices genericServices)
    {
        super();
        fGenericServices = genericServices;
        initUI();
    }

    private void initUI()
    {
        fClockPanel = new ClockPanel(fGenericServices);
        fTimeCardLayout = new CardLayout();
        setLayout(fTimeCardLayout);
        setBorder(BorderFactory.createLoweredBevelBorder());

        add(fClockPanel, kClockCard);

        // Label card is centred with a 3-pixel horizontal gap and no vertical gap, so it fits the
        // status bar height.
        fHistoricalFeedbackPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 3, 0));
        fHistoricalFeedbackPanelLabel = new JLabel();
        fHistoricalFeedbackPanelLabel.setFont(KThornhillUserInterfaceConstants.kStatusBarFont);
        fHistoricalFeedbackPanel.add(fHistoricalFeedbackPanelLabel);
        add(fHistoricalFeedbackPanel, kHistoricalCard);

        AccessibilityUtils.setWilyOnFocusBorder(fHistoricalFeedbackPanel);

        // Starts on the clock, so a panel that never receives a range behaves as live.
        fTimeCardLayout.show(this, kClockCard);
    }

    public void setHistoricalRange(HistoricalQueryRange queryRange)
    {
        // A null range is treated the same as a live one.
        if (queryRange == null || queryRange.isLive())
        {
            fTimeCardLayout.show(this, kClockCard);
        } else
        {
            // The text is fixed at this moment; it is recomputed only when setHistoricalRange is
            // called again.
            String historicalText = queryRange.getLongLocalizedNameWithEndTime(
                fGenericServices.IGenericServices_getStringLocalizer(),
                ClockManager.currentTimeMillis());

            fHistoricalFeedbackPanelLabel.setText(historicalText);
            // The accessible name mirrors the visible text so screen readers announce the same
            // range.
            fHistoricalFeedbackPanel.getAccessibleContext().setAccessibleName(historicalText);

            fTimeCardLayout.show(this, kHistoricalCard);
        }
        // Runs on both branches so the layout picks up any change in the label's width.
        fHistoricalFeedbackPanel.revalidate();
    }

    public void tearDown()
    {
        fClockPanel.tearDown();
    }
}
