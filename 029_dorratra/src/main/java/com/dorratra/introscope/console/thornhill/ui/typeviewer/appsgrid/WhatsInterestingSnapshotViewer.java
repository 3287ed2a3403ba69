/*
 * Builds a read-only, scrollable text panel showing a trace's what's-interesting text. The text
 * comes from the root component's URL parameter or, when that is empty, from its Message
 * parameter.
 */
package com.dorratra.introscope.console.thornhill.ui.typeviewer.appsgrid;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Displays the URL or message of a whats interesting snapshot.
 */
public class WhatsInterestingSnapshotViewer extends JPanel  {

    private static final long serialVersionUID = 4075264061565458360L;

    public WhatsInterestingSnapshotViewer(TransactionTraceData data, IStringLocalizer localizer) {
        TransactionComponentData rootComponent = data.getRootComponent();
        String wi = rootComponent.getParameterValue("URL");

        if (StringUtils.isEmpty(wi)) {
            wi = rootComponent.getParameterValue("Message");
        }

        // When both parameters are empty, the area shows an empty string rather than whatever the
        // lookup returned.
        if (StringUtils.isEmpty(wi)) {
            wi = "";
        }

        setLayout(new BorderLayout());
        JTextArea area = new JTextArea(wi);
        area.setEditable(false);
        // The accessible name is the displayed text itself, so assistive tools receive the full
        // content.
        area.getAccessibleContext().setAccessibleName(wi);
        AccessibilityUtils.setWilyOnFocusBorder(area);
        
        JScrollPane pane = new JScrollPane(area, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        add(pane, BorderLayout.CENTER);
    }
}
