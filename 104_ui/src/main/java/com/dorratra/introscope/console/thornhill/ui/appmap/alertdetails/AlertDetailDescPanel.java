package com.dorratra.introscope.console.thornhill.ui.appmap.alertdetails;

import com.dorratra.introscope.appmap.common.mm.descriptor.MapEntityMetricGroupingDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.TriageMapContributingAlertDescriptor;
import com.dorratra.introscope.console.thornhill.ui.alert.Messages;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertInterval;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertProblemType;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertSensitivity;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.descriptor.AlertThresholdDescriptor;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.WilyMultiLineLabel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Displays details about the alert selected in the Alerts Table.
 */
public class AlertDetailDescPanel extends JPanel implements KWilyUserInterfaceConstants {
	private static final long serialVersionUID = 3880550272839177134L;
	
	/* Labels showing the current alert's type, metric and problem. */
	private JLabel fAlertType;
	private JLabel fMetricLabel;
	private JLabel fProblemLabel;
	
	/* Description labels for each alert threshold. */
	private WilyMultiLineLabel fDangerDescLabel;
	private WilyMultiLineLabel fCautionDescLabel;
	
	/* Currently selected alert and interval. */
	private TriageMapContributingAlertDescriptor fCurrentDescriptor;
	private AlertInterval fCurrentInterval;

	/**
	 * Creates a new {@link AlertDetailDescPanel} instance.
	 */
	public AlertDetailDescPanel() {
		// Children stack top to bottom; a zero minimum size lets an enclosing layout shrink this
		// panel completely.
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setMinimumSize(new Dimension(0, 0));
		
		// Left insets of 5, 12 and 19 give three indent levels (title, subtitle, detail), each 7
		// px deeper than the one before.
		Font titleFont = new Font("Dialog", Font.BOLD, 11);
		Border titleBorder = BorderFactory.createEmptyBorder(8, 5, 0, 0);
		Border subtitleBorder = BorderFactory.createEmptyBorder(5, 12, 0, 0);
		Border detailBorder = BorderFactory.createEmptyBorder(2, 19, 0, 0);
		
		JLabel descLabel = new JLabel(Messages.getString("AlertDetailDescPanel.Title"));
		descLabel.setFont(titleFont);
		descLabel.setBorder(titleBorder);
		descLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		add(descLabel);

		fAlertType = new JLabel();
		fAlertType.setAlignmentX(Component.LEFT_ALIGNMENT);
		fAlertType.setBorder(detailBorder);
		add(fAlertType);
		
		fMetricLabel = new JLabel();
		fMetricLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		fMetricLabel.setBorder(detailBorder);
		add(fMetricLabel);
		
		fProblemLabel = new JLabel();
		fProblemLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		fProblemLabel.setBorder(detailBorder);
		add(fProblemLabel);
		
		add(Box.createRigidArea(new Dimension(1, 12)));
		
		// Threshold details panels.
		JLabel thresholdsLabel = new JLabel(Messages.getString("AlertDetailDescPanel.ThresholdsTitle"));
		thresholdsLabel.setFont(titleFont);
		thresholdsLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		thresholdsLabel.setBorder(titleBorder);
		add(thresholdsLabel);
		
		JLabel dangerLabel = new JLabel(Messages.getString("AlertDetailDescPanel.DangerTitle"));
		dangerLabel.setFont(titleFont);
		dangerLabel.setForeground(kDialogHighlightColor);
		dangerLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		dangerLabel.setBorder(subtitleBorder);
		add(dangerLabel);
		fDangerDescLabel = new WilyMultiLineLabel();
		fDangerDescLabel.setWrapStyleWord(true);
		fDangerDescLabel.setLineWrap(true);
		fDangerDescLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		fDangerDescLabel.setBorder(detailBorder);
		// Caps the wrap width at 240 px. The height is taken here, before any text has been set.
		fDangerDescLabel.setMaximumSize(new Dimension(240, fDangerDescLabel.getPreferredSize().height));
		add(fDangerDescLabel);

		JLabel cautionLabel = new JLabel(Messages.getString("AlertDetailDescPanel.CautionTitle"));
		cautionLabel.setFont(titleFont);
		cautionLabel.setForeground(kDialogHighlightColor);
		cautionLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		cautionLabel.setBorder(subtitleBorder);
		add(cautionLabel);
		fCautionDescLabel = new WilyMultiLineLabel();
		fCautionDescLabel.setWrapStyleWord(true);
		fCautionDescLabel.setLineWrap(true);
		fCautionDescLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		fCautionDescLabel.setBorder(detailBorder);
		fCautionDescLabel.setMaximumSize(new Dimension(240, fCautionDescLabel.getPreferredSize().height));
		add(fCautionDescLabel);
		
		// Glue absorbs the leftover height so the labels stay packed at the top.
		add(Box.createVerticalGlue());
	}
	
	/**
	 * Sets the interval at which to check the given thresholds.
	 */
	public void setFrequency(Frequency freq) {
		// The field is written on the caller's thread and the refresh is queued on the event
		// dispatch thread. Either setter may come first.
		fCurrentInterval = new AlertInterval(freq);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				refresh();
			}}
		);
	}
	
	/**
	 * Sets the currently selected alert and updates the UI.
	 */
	public void setAlert(TriageMapContributingAlertDescriptor desc) {
		// Like setFrequency, this queues a refresh that reads whatever alert and interval are set
		// when it runs.
		fCurrentDescriptor = desc;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				refresh();
			}}
		);
	}
	
	/**
	 * Refreshes the description panel after a new alert has been set, ie. updates
	 * the labels with the appropriate values specific to the current alert.
	 */
	private void refresh() {
		// Nothing is shown until both an alert and a frequency have been set.
		if (fCurrentDescriptor == null || fCurrentInterval == null) {
			return; // Set alert and interval before attempting refresh.
		}
		
		// Update the selected-alert label.
		MapEntityMetricGroupingDescriptor.MetricCategory metricCat = fCurrentDescriptor.getMapEntityMetricGroup().getMetricCategory();
		// The key is built from the enum constant name, so every MetricCategory needs a matching
		// "AlertDetailDescPanel.AlertType.<NAME>" entry.
		String alertStatus =  Messages.getString("AlertDetailDescPanel.AlertType." + metricCat.name());
		fAlertType.setText(alertStatus);
		
		// Update the target metric label.
		String metricName = fCurrentDescriptor.getMapEntityMetricGroup().getMetricAttrName();
		fMetricLabel.setText(metricName);
		
		// Update the alert-problem label.
		AlertThresholdDescriptor.ComparisonOperator compType = AlertThresholdDescriptor.ComparisonOperator.fromValues(fCurrentDescriptor.getComparisonOperatorCookie());
		AlertProblemType problemType = AlertProblemType.fromDescriptorComparisonOperator(compType);
		fProblemLabel.setText(problemType.toString());
		
		// Get the sensitivities:
		AlertSensitivity dangerSensitivity = new AlertSensitivity(
			fCurrentDescriptor.getDangerMinNumPerPeriod(), fCurrentDescriptor.getDangerAlertPeriod());
		AlertSensitivity cautionSensitivity = new AlertSensitivity(
			fCurrentDescriptor.getCautionMinNumPerPeriod(), fCurrentDescriptor.getCautionAlertPeriod());

		// Update danger & caution threshold labels.
		fDangerDescLabel.setText(getProblemText(
			metricName, problemType, fCurrentDescriptor.getDangerTargetValueAsLong(), 
			fCurrentInterval, dangerSensitivity));
		
		// Caution shares the metric name, problem type and interval with danger; only the target
		// value and the sensitivity differ.
		fCautionDescLabel.setText(getProblemText(
			metricName, problemType, fCurrentDescriptor.getCautionTargetValueAsLong(), 
			fCurrentInterval, cautionSensitivity));
	}

    /**
     * Returns a description of the given values specific to the given problem type.
     * 
     * @param problemType   type of problem specified by this text, ie. which key to read from the .properties file.
     * @param targetValue   metric or target value threshold.
     * @param interval      interval at which problem occurs
     * @param sensitivity   min number of times in interval for consistent problem.
     */
    public String getProblemText(
        String metricName,
        AlertProblemType problemType,
        Long targetValue,
        AlertInterval interval, 
        AlertSensitivity sensitivity) {
    	
        // The text for the detail-description card.
        String problemText = Messages.getString("AlertThresholdPanel.ProblemLabel." + problemType.name(), metricName, targetValue);
        // The text for the sensitivity part.
        String sensitivityText = Messages.getString("AlertThresholdPanel.SensitivityLabel", sensitivity.getProblemsCount(), interval.getIntervalCount() * sensitivity.getSamplesCount(), interval.getIntervalUnitType(), sensitivity.getSamplesCount());
        // The newline puts the sensitivity text on its own line of the wrapping label. Its second
        // argument is the interval count times the sample count; for example, a 15-unit interval
        // with 5 samples gives 75.
        return problemText + "\n" + sensitivityText; 
    }
}
