/*
 * Lets the user pick one or more metrics from a supplied array and returns the picks as the
 * dialog's production. The widgets are built once in the constructor. Each selectMetrics call
 * sorts the options, then swaps the content area between the metric list and an empty-list
 * message. It then packs and shows the dialog. OK copies the list's current selection into
 * fSelected, which getProduction returns, while Cancel only cancels. All work must happen on the
 * Swing thread, which selectMetrics asserts.
 */
package com.dorratra.introscope.ui.live;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricComparator;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.ui.swing.ExtendedJList;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public final class ChooseMetricsDialog extends AValidatableProducingModalDialog
		implements ActionListener {
	/**
	 * Fraction of the screen width that caps the list's preferred width. It is passed to
	 * ExtendedJList when the list is built.
	 */
	private static final double kMaxDefaultScreenWidthPercentage = 0.8;

	private static final String kOkButtonCommand = "ok";
	private static final String kCancelButtonCommand = "cancel";

	/**
	 * Holds the options sorted by the latest selectMetrics call, or null if that call passed null.
	 */
	private Metric[] fOptions;
	/**
	 * Stays null until OK is pressed while options exist. It is not reset between calls, so an OK
	 * with no options keeps the earlier selection.
	 */
	private Metric[] fSelected;

	private ExtendedJList fMetricList;

	private JButton fOkButton;
	private JButton fCancelButton;

	private JPanel fContentPanel;
	private JPanel fChoosePanel;
	/**
	 * fContentPanel holds exactly one of fChoosePanel or fNoMetricsPanel at a time, chosen by
	 * updateGUI.
	 */
	private JPanel fNoMetricsPanel;

	public ChooseMetricsDialog(IGenericServices genericServices,
			Component parentComponent) {
		super(
				genericServices,
				parentComponent,
				genericServices
						.IGenericServices_getStringLocalizer()
						.IStringLocalizer_getLocalizedString("Choose_Metrics_Dialog_Title"));
		// Must run after super, because building uses getStringLocalizer and getRootPane from the
		// base dialog.
		buildGUI();
	}

	private void setOptions(Metric[] options) {
		// Sorts the array in place through its list view
		if (options != null) {
			List list = Arrays.asList(options);
			Collections.sort(list, MetricComparator.getComparator());
		}
		// The sort goes through an Arrays.asList view, so the caller's own array is reordered too.
		// A null array is stored unsorted.
		fOptions = options;
	}

	private Metric[] getOptions() {
		return fOptions;
	}

	private void setSelected(Metric[] selected) {
		fSelected = selected;
	}

	private Metric[] getSelected() {
		return fSelected;
	}

	public void selectMetrics(Metric[] options) {
		SwingAssertion.assertSwingSafe();
		setOptions(options);
		// updateGUI runs before pack so the dialog is sized for the panel actually shown, which is
		// the list or the empty message.
		updateGUI();
		pack();
		show();
	}

	private void buildGUI() {
		buildMetricList();
		buildEmptyListMessage();

		buildCommandButtons();

		JPanel messagePanel = buildMessagePanel();
		JPanel metricPanel = buildMetricPanel();
		JPanel commandButtonPanel = buildCommandButtonPanel();

		fChoosePanel = new JPanel(new BorderLayout());

		fChoosePanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(2, 2, 2, 2),
				BorderFactory.createCompoundBorder(
						BorderFactory.createEtchedBorder(),
						BorderFactory.createEmptyBorder(2, 2, 2, 2))));
		// The title message sits above the scrollable list inside the bordered choose panel.
		fChoosePanel.add(messagePanel, BorderLayout.NORTH);
		fChoosePanel.add(metricPanel, BorderLayout.CENTER);

		fContentPanel = new JPanel(new BorderLayout());

		Container contentpane = getContentPane();
		contentpane.setLayout(new BorderLayout());
		contentpane.add(fContentPanel, BorderLayout.CENTER);
		// The buttons sit outside fContentPanel, so they stay visible whichever panel updateGUI
		// swaps in.
		contentpane.add(commandButtonPanel, BorderLayout.SOUTH);
	}

	private void buildMetricList() {
		fMetricList = new ExtendedJList();
		fMetricList
				.setMaxPreferredWidthAsScreenPercentage(kMaxDefaultScreenWidthPercentage);
		fMetricList.setCellRenderer(new FullMetricListCellRenderer(
				getStringLocalizer()));
	}

	private void buildEmptyListMessage() {
		fNoMetricsPanel = new JPanel(new BorderLayout());
		JLabel emptyMessage = new JLabel(
				getStringLocalizer()
						.IStringLocalizer_getLocalizedString("Choose_Metrics_Dialog_Empty_List_Message"));
		fNoMetricsPanel.add(emptyMessage, BorderLayout.CENTER);
		fNoMetricsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	}

	private void buildCommandButtons() {
		fOkButton = createButton("OK", kOkButtonCommand, this);
		// Pressing Enter in the dialog triggers OK.
		getRootPane().setDefaultButton(fOkButton);
		fCancelButton = createButton("Cancel", kCancelButtonCommand, this);
	}

	private JButton createButton(String key, String command,
			ActionListener listener) {
		// The key is looked up through the localizer, so "OK" and "Cancel" are localizer keys, not
		// literal labels.
		JButton button = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString(
				key));
		button.setActionCommand(command);
		button.addActionListener(listener);
		return button;
	}

	private JPanel buildMessagePanel() {
		JPanel messagePanel = new JPanel(new BorderLayout());
		JLabel messageLabel = new JLabel(
				getStringLocalizer()
						.IStringLocalizer_getLocalizedString(
								"Choose_Metrics_Dialog_Select_Metrics_Message"));
		messagePanel.add(messageLabel, BorderLayout.NORTH);
		return messagePanel;
	}

	private JPanel buildMetricPanel() {
		JPanel metricPanel = new JPanel(new BorderLayout());
		metricPanel.add(new JScrollPane(fMetricList), BorderLayout.CENTER);
		return metricPanel;
	}

	private JPanel buildCommandButtonPanel() {
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(fOkButton);
		buttonPanel.add(fCancelButton);
		return buttonPanel;
	}

	private void updateGUI() {
		Metric[] options = getOptions();

		// Removes the panel added by the previous call, so repeated calls do not stack both
		// panels.
		fContentPanel.removeAll();
		if (options == null || options.length == 0) {
			fContentPanel.add(fNoMetricsPanel, BorderLayout.CENTER);
			// With no options, Cancel is disabled and OK is the only button left; pressing it
			// leaves fSelected unchanged.
			fCancelButton.setEnabled(false);
		} else {
			fContentPanel.add(fChoosePanel, BorderLayout.CENTER);
			fCancelButton.setEnabled(true);
			updateMetricList(options);
		}
	}

	private void updateMetricList(Metric[] options) {
		fMetricList.setListData(options);
	}

	/**
	 * Always returns true. With options present, selecting nothing stores an empty array, not
	 * null. Selecting 2 of 5 rows stores a length-2 array.
	 */
	private boolean saveSelected() {
		boolean result = true;

		Metric[] options = getOptions();
		if (options != null && options.length > 0) {
			Object[] values = fMetricList.getSelectedValues();
			Metric[] metrics = new Metric[values.length];
			// Copies element by element, since the Object[] from getSelectedValues cannot be cast
			// to Metric[]. The list only holds the Metric options.
			System.arraycopy(values, 0, metrics, 0, values.length);
			setSelected(metrics);
		}

		return result;
	}

	protected IGenericServices getGenericServices() {
		return super.getGenericServices();
	}

	protected JDialog getSurrogateDialog() {
		return super.getSurrogateDialog();
	}

	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		// Any other command is ignored.
		if (command.equals(kOkButtonCommand)) {
			handleOkCommand();
		} else if (command.equals(kCancelButtonCommand)) {
			handleCancelCommand();
		}
	}

	private void handleOkCommand() {
		if (saveSelected()) {
			accept();
		}
	}

	private void handleCancelCommand() {
		cancel();
	}

	public Object getProduction() {
		// Null if OK has never saved a selection on this dialog.
		return getSelected();
	}
}
