/*
 * Shows a status bar with a text message that fills the width and, at the east edge, a time panel
 * that switches between a clock and a description of the historical range. The constructor stores
 * the services and then builds both parts, so setStatusText, setHistoricalRange and tearDown rely
 * on initUI having run. Range changes and teardown are forwarded to the time panel. The label
 * starts with the localized "Long_Copyright" text until setStatusText replaces it.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.ExtendedJLabel;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class HistoricalRangeStatusPanel
    extends JPanel
    implements KThornhillUserInterfaceConstants,
                        IHistoricalRangeListener,
                        IHistoricalRangeStatusPanel
{
    private static final long           serialVersionUID = -8607715563694470301L;

    private IGenericServices fGenericServices;
    private ExtendedJLabel fStatusLabel;
    private String fDefaultStatus;
    private HistoricalRangeTimePanel fTimePanel;

    /**
     * Lowered bevel padded by a 1-pixel empty inset on every side; this is the border the status
     * label uses.
     */
    private static final Border sDefaultBorder = BorderFactory.createCompoundBorder(
        BorderFactory.createLoweredBevelBorder(),
        BorderFactory.createEmptyBorder(1, 1, 1, 1));

    private static final Border sFocusBorder = BorderFactory.createCompoundBorder(
        BorderFactory.createLoweredBevelBorder(), 
        WilyBorderFactory.getDefaultDarkSelectionBorder());

    public HistoricalRangeStatusPanel(IGenericServices genericServices)
    {
        super();
        fGenericServices = genericServices;
        // initUI fetches the string localizer through fGenericServices, so the field must be
        // assigned before this call.
        initUI();
    }

    private IGenericServices getGenericServices()
    {
        return fGenericServices;
    }

    private IStringLocalizer getStringLocalizer()
    {
        return getGenericServices().IGenericServices_getStringLocalizer();
    }

    public void initUI()
    {
        this.setLayout(new BorderLayout());

        fDefaultStatus =
            getStringLocalizer().IStringLocalizer_getLocalizedString("Long_Copyright");

        fStatusLabel = new ExtendedJLabel(fDefaultStatus);
        fStatusLabel.setFont(kStatusBarFont);
        fStatusLabel.setBorder(sDefaultBorder);
        // With no constraint, BorderLayout puts the label in CENTER, so it takes whatever width
        // the east time panel leaves.
        this.add(fStatusLabel);
        AccessibilityUtils.setWilyOnFocusBorder(fStatusLabel);
        // The label accepts keyboard focus only while it holds non-empty text, so a blank status
        // is skipped when tabbing.
        fStatusLabel.setFocusable(fStatusLabel.getText() != null && !fStatusLabel.getText().equals(""));

        fTimePanel = new HistoricalRangeTimePanel(getGenericServices());
        this.add(fTimePanel, BorderLayout.EAST);
    }

    public void tearDown()
    {
        // The time panel in turn tears down its clock panel.
        fTimePanel.tearDown();
    }

    public void setStatusText(String text)
    {
        fStatusLabel.setText(text);
        // Focusability is recomputed on every text change, following the same non-empty rule as
        // initUI.
        fStatusLabel.setFocusable(text != null && !text.equals(""));
    }

    public void setHistoricalRange(HistoricalQueryRange queryRange)
    {
        fTimePanel.setHistoricalRange(queryRange);
    }
}
