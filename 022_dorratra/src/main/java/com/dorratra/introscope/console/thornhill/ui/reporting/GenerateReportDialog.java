/*
 * Shows a modal dialog where the user picks a start date, an end date and an optional agent
 * expression, fills a smart report on the server from a copy of a chosen template, and previews
 * the result. setConsumable must be called first, because it stores the template descriptor and
 * builds the widgets that every other method uses. The Generate action calls process, which hands
 * a ReportGenerator to the console's shared heartbeat. That runnable validates the inputs, calls
 * the report service, stores the JasperPrint and calls reportFinished to reload the preview and
 * enable Save. getProduction returns the latest filled report, or null.
 */
package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.introscope.console.thornhill.ThornhillConsole;
import com.dorratra.introscope.console.thornhill.manager.clock.ClockManager;
import com.dorratra.introscope.console.thornhill.manager.reporting.ThornhillReportTemplate;
import com.dorratra.introscope.console.thornhill.ui.lens.AgentLensField;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.reporting.common.AttributeValidationException;
import com.dorratra.reporting.common.IReportService;
import com.dorratra.reporting.common.ReportDefaultsElement;
import com.dorratra.reporting.common.ReportingException;
import com.dorratra.reporting.common.SmartReportsTemplate;
import com.dorratra.reporting.descriptor.ESESmartReportTemplateDescriptor;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.selection.DateTimeSelector;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.ui.swing.layout.TitleComponentPair;
import com.dorratra.ui.swing.layout.TitleComponentPairsPanelFactory;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.datetime.DateFormatException;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import net.sf.jasperreports.engine.JasperPrint;

public class GenerateReportDialog extends AValidatableProducingModalDialog {

	/**
	 * Last filled report: process resets it to null, a successful generator run sets it, and
	 * getProduction returns it.
	 */
	JasperPrint jasperPrint = null;

	/**
	 * Report service proxy looked up once in the constructor from the nexus manager's main PO;
	 * each generation fills its report through it.
	 */
	private IReportService reportService;

	/**
	 * Set by setConsumable. buildUI reads its default dates, and each generation works on a copy
	 * of its template.
	 */
	private ESESmartReportTemplateDescriptor fReportTemplateDescriptor;

	private DateTimeSelector fStartDateTime;

	private DateTimeSelector fEndDateTime;

	private ThornhillConsole fThornhillConsole;

	/**
	 * Generator most recently handed to the heartbeat; each process call replaces it.
	 */
	private ReportGenerator fReportGenerator;

	/**
	 * Disabled by process while a generation is pending; the generator re-enables it when it stops
	 * on a validation error or after the fill attempt.
	 */
	private Action fGenerateAction;

	/**
	 * Enabled only by reportFinished after a successful fill; process disables it again.
	 */
	private AOneWayExtendedAction fSaveAction;

	private ReportViewer fJasperViewer;

	private ReportTemplateManagerUserInterface fReportTemplateManagerUI;

	private AgentLensField fAgentLensField;

	public GenerateReportDialog(ReportTemplateManagerUserInterface reportTemplateManagerUI, IGenericServices genericServices, ThornhillConsole thornhillConsole, Component parentComponent) {
		// Failures to reach the report service become UnexpectedExceptionError, so construction
		// fails instead of leaving reportService null.
		super(genericServices, parentComponent, genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("Generate_Report_Dialog_Title"));

		fReportTemplateManagerUI = reportTemplateManagerUI;
		fThornhillConsole = thornhillConsole;
		try {
			reportService = MessageServiceFactory.getService(thornhillConsole.getAllManagersHandle().getNexusManager().getMainPO(), IReportService.class);
		} catch (ConnectionException e) {
			throw new UnexpectedExceptionError(e);
		} catch (ServiceException e) {
			throw new UnexpectedExceptionError(e);
		}
	}

	/**
	 * Takes the current descriptor from a ThornhillReportTemplate, or uses a descriptor as given;
	 * any other type fails the assertion. Each call rebuilds the UI and replaces the content pane.
	 */
	public void setConsumable(Object consumable) {
		Assertion.wilyAssert(consumable instanceof ThornhillReportTemplate || consumable instanceof ESESmartReportTemplateDescriptor);
		if (consumable instanceof ThornhillReportTemplate) {
			fReportTemplateDescriptor = ((ThornhillReportTemplate) consumable).getCurrentESEReportTemplateDescriptor();
		} else {
			fReportTemplateDescriptor = (ESESmartReportTemplateDescriptor) consumable;
		}

		buildUI();
	}

	private void buildUI() {
		JPanel reportArgumentsPanel = new JPanel();
		Border border = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createTitledBorder(Messages.getString("GenerateReportDialog.ReportArgumentsLabel")));

		reportArgumentsPanel.setBorder(border);
		reportArgumentsPanel.setLayout(new BorderLayout());

		ReportDefaultsElement reportElement = fReportTemplateDescriptor.getSmartReportsTemplate().getReportElement();
		Date startDate = reportElement.getStartDate();
		Date endDate = reportElement.getEndDate();

		// A start or end date missing from the template defaults falls back to the current clock
		// time, so both selectors then open at now.
		startDate = ((startDate == null) ? new Date(ClockManager.currentTimeMillis()) : startDate);
		endDate = ((endDate == null) ? new Date(ClockManager.currentTimeMillis()) : endDate);

		fStartDateTime = new DateTimeSelector(ClockManager.getDefault());
		fEndDateTime = new DateTimeSelector(ClockManager.getDefault());

		fStartDateTime.setDate(startDate);
		fEndDateTime.setDate(endDate);

		fAgentLensField = new AgentLensField(fReportTemplateManagerUI.getThornhillUserInterface(), HistoricalQueryRange.getLast30Days());

		TitleComponentPair[] pairs = new TitleComponentPair[3];

		String start = getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("Generate_Report_Dialog_Report_Start_Prefix_Key");
		pairs[0] = new TitleComponentPair(start, fStartDateTime);

		String end = getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("Generate_Report_Dialog_Report_End_Prefix_Key");
		pairs[1] = new TitleComponentPair(end, fEndDateTime);

		pairs[2] = new TitleComponentPair(Messages.getString("GenerateReportDialog.AgentExpressionLabel"), fAgentLensField);
		// Weight 1.0 and horizontal fill let the agent field take the spare width while the date
		// selectors keep their natural size.
		pairs[2].setComponentWeightX(1.0);
		pairs[2].setComponentFill(GridBagConstraints.HORIZONTAL);

		JPanel datesPanel = TitleComponentPairsPanelFactory.getDefaultTitleComponentPairsPanel(pairs, getGenericServices().IGenericServices_getStringLocalizer());

		reportArgumentsPanel.add(datesPanel, BorderLayout.CENTER);

		// add a button panel on the south of this reportArgumentsPanel
		JPanel argumentsButtonPanel = new JPanel();
		reportArgumentsPanel.add(argumentsButtonPanel, BorderLayout.SOUTH);
		argumentsButtonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

		fGenerateAction = new AOneWayExtendedAction(Messages.getString("GenerateReportDialog.GenerateReportAction")) {

			private static final long serialVersionUID = 2146517104046011468L;

			protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException {
				process();
			}
		};
		fSaveAction = new AOneWayExtendedAction(Messages.getString("GenerateReportDialog.SaveReportAction")) {

			private static final long serialVersionUID = 1L;

			protected void doTriggerAction(ActionEvent actionEvent) {
				// The viewer is created later in this method, but this runs only on a click, and
				// Save stays disabled until a report has finished.
				fJasperViewer.doSaveAction();
			}
		};

		// Disable the Save Action by default
		fSaveAction.setEnabled(false);

		JButton generateButton = new JButton(fGenerateAction);
		JButton saveButton = new JButton(fSaveAction);
		argumentsButtonPanel.add(generateButton);
		argumentsButtonPanel.add(saveButton);
		// Add the Cancel Button
		JButton cancelButton = new JButton(getCancelAction());
		cancelButton.setText(Messages.getString("GenerateReportDialog.CancelButtonLabel"));
		argumentsButtonPanel.add(cancelButton);

		// set Accessibility related setting
		AccessibilityUtils.setAccessibleName(argumentsButtonPanel, "GenerateReportDialog.ReportArgumentsLabel");
		AccessibilityUtils.setWilyOnFocusTitledBorder(reportArgumentsPanel, border);

		// Empty control panel placed at the bottom of the dialog.
		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BorderLayout());

		// The content pane holds the arguments panel, the report preview and the control panel.
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(reportArgumentsPanel, BorderLayout.NORTH);

		// Starts with no report; reportFinished supplies one through reloadReport.
		fJasperViewer = new ReportViewer(null);
		fJasperViewer.setFitPageSelected(true);

		fJasperViewer.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createTitledBorder(Messages.getString("GenerateReportDialog.PreviewPaneTitle"))));
		// set preferred size for the preview with fit page on
		fJasperViewer.setMinimumSize(new Dimension(600, 400));
		// The preview asks for exactly its 600x400 minimum, leaving extra space to the dialog's
		// layout.
		fJasperViewer.setPreferredSize(fJasperViewer.getMinimumSize());

		// set accessibility title for the dynamically created component
		if (fJasperViewer.getComponentCount() > 0 && fJasperViewer.getComponent(0) != null) {
			AccessibilityUtils.setFormFieldAccessibleTitle(Messages.getString("GenerateReportDialog.PreviewPaneTitle"), fJasperViewer.getComponent(0));
		}

		contentPane.add(fJasperViewer, BorderLayout.CENTER);

		contentPane.add(controlPanel, BorderLayout.SOUTH);
		setContentPane(contentPane);
	}

	/**
	 * Returns at once; the work happens when the heartbeat runs the generator. Clearing
	 * jasperPrint first makes getProduction return null while a run is pending or after it fails.
	 * Disabling both actions stops a second generation from being queued before this one ends.
	 */
	public void process() {
		jasperPrint = null;
		fReportGenerator = new ReportGenerator();
		fThornhillConsole.getSharedHeartbeat().addBehavior(fReportGenerator, "Report Generator", true, 0L, true, 1);
		fGenerateAction.setEnabled(false);
		fSaveAction.setEnabled(false);
	}

	/**
	 * Called by the generator after a successful fill, so jasperPrint is already set.
	 */
	public void reportFinished() {
		fJasperViewer.reloadReport(jasperPrint);
		fSaveAction.setEnabled(true);
	}

	public Object getProduction() {
		return jasperPrint;
	}

	private class ReportGenerator implements ITimestampedRunnable {
		public void ITimestampedRunnable_execute(long nowInMillis) {
			// Works on a copy so the date and agent overrides below do not change the descriptor's
			// stored template.
			SmartReportsTemplate template = fReportTemplateDescriptor.getSmartReportsTemplate().copy();
			// A template with at most one element is rejected with a message, and Generate is
			// re-enabled.
			if (template != null & template.getElements().size() <= 1) {
				fGenerateAction.setEnabled(true);
				displayError(Messages.getString("GenerateReportDialog.MissingElements"));
				return;
			}
			try {
				populateDates(template);

				// Blank agent text leaves the template's agent setting untouched. Otherwise the
				// text is parsed, and malformed text ends in BadlyFormedNameException below.
				String agentText = fAgentLensField.getText().trim();
				if (agentText.length() > 0) {
					AgentNameSpecifierIgnoringDomain agentSpec = AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(agentText);
					template.getReportElement().setAgentSpecOverride(agentSpec);
				}
			} catch (AttributeValidationException ave) {
				displayError(ave.getMessage());
				fGenerateAction.setEnabled(true);

				return;
			} catch (BadlyFormedNameException bfne) {
				fGenerateAction.setEnabled(true);
				displayError(Messages.getString("GenerateReportDialog.InvalidAgentExpression", bfne.getMessage()));

				return;
			}

			try {
				jasperPrint = reportService.fillSmartReport(fReportTemplateManagerUI.getThornhillUserInterface().getCurrentSessionToken(), template);
			} catch (UnexpectedExceptionError e) {
				if (e.getCause() instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				} else {
					reportErrorAndCancel(e);
				}
				return;
			} catch (ReportingException e) {
				reportErrorAndCancel(e);
				return;
			} catch (Throwable t) {
				reportErrorAndCancel(t);
				return;
			} finally {
				// Re-enables Generate on success and on failure. reportFinished is reached only on
				// success, because every catch returns.
				fGenerateAction.setEnabled(true);
			}
			reportFinished();
		}

		/**
		 * The user sees a generic localized message, while the actual throwable goes to the
		 * module's error log.
		 */
		private void reportErrorAndCancel(Throwable t) {
			// Show the problem to the user and log it.
			displayError(Messages.getString("GenerateReportDialog.ServerErrorGeneratingReport")); //$NON-NLS-1$
			getModuleFeedback().error("Unexpected error generating report", t); //$NON-NLS-1$
		}
	}

	/**
	 * Safe to call from any thread: the error dialog is shown directly on the event dispatch
	 * thread, and from other threads it is queued there without blocking the caller.
	 */
	private void displayError(final String localizedMessage) {
		Runnable doer = new Runnable() {
			public void run() {
				SwingAssertion.assertSwingSafe();
				showMessageDialog(getGenericServices(), getSurrogateDialog(), localizedMessage, Messages.getString("GenerateReportDialog.ErrorDialogTitle"), JOptionPane.ERROR_MESSAGE);
			}
		};
		// Run directly on the event dispatch thread, otherwise queue without waiting.
		if (SwingUtilities.isEventDispatchThread()) {
			doer.run();
		} else {
			SwingUtilities.invokeLater(doer);
		}
	}

	/**
	 * The start date must be set and not after the current clock time. The end date only needs to
	 * be set here, because the order of start and end is checked by validateDateRange. Each
	 * failure is rethrown as AttributeValidationException with a localized message, which the
	 * generator then shows. For example, a start date of tomorrow yields the FutureStartDate text
	 * wrapped in the InvalidStartDate message.
	 */
	public void populateDates(com.dorratra.reporting.common.SmartReportsTemplate template) throws AttributeValidationException {
		Date start;
		try {
			start = fStartDateTime.getDate();
			if (start == null)
				throw new DateFormatException(Messages.getString("GenerateReportDialog.EmptyDate"));
			if (start.after(new Date(ClockManager.currentTimeMillis()))) {
				throw new DateFormatException(Messages.getString("GenerateReportDialog.FutureStartDate"));
			}
		} catch (DateFormatException e) {
			throw new AttributeValidationException(Messages.getString("GenerateReportDialog.InvalidStartDate", e.getMessage()));
		}

		Date end;
		try {
			end = fEndDateTime.getDate();
			if (end == null)
				throw new DateFormatException(Messages.getString("GenerateReportDialog.EmptyDate"));
		} catch (DateFormatException e) {
			throw new AttributeValidationException(Messages.getString("GenerateReportDialog.InvalidEndDate", e.getMessage()));
		}

		ReportDefaultsElement reportElement = template.getReportElement();

		try {
			reportElement.setStartDate(start);
			reportElement.setEndDate(end);
			// Throws a DateFormatException if the date range is invalid.
			reportElement.validateDateRange();
		} catch (DateFormatException e) {
			// A range failure moves focus to the end selector before the error is raised.
			fEndDateTime.requestFocusInWindow();
			throw new AttributeValidationException(e.getMessage());
		}
	}

	/**
	 * Sizes the dialog to 800x880, clipped to the screen minus 26 pixels at the top and at the
	 * bottom. On a 1920x1080 screen the usable area becomes y 26 to 1054, so the dialog is
	 * 800x854. The dialog is centered on the parent window, and a negative origin is clamped to 0;
	 * nothing clamps the right or bottom edge.
	 */
	public void packAndShow() {
		// default size
		Rectangle defaultSize = new Rectangle(800, 880);
		// size of the screen.
		Rectangle screenSize = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		// Compute size of maximized frame.
		screenSize.grow(0, -26);
		// actualSize is constrained by the screen
		Rectangle actualSize = defaultSize.intersection(screenSize);

		// A parent with no window ancestor is taken to be the window itself.
		Window fParentWindow = SwingUtilities.getWindowAncestor(getParentComponent());
		if (fParentWindow == null) {
			fParentWindow = (Window) getParentComponent();
		}

		Point origin = new Point(fParentWindow.getLocationOnScreen());
		origin.translate(fParentWindow.getWidth() / 2, fParentWindow.getHeight() / 2);
		origin.translate(-actualSize.width / 2, -actualSize.height / 2);

		if (origin.x < 0) {
			origin.x = 0;
		}
		if (origin.y < 0) {
			origin.y = 0;
		}

		setSize(actualSize.getSize());
		setLocation((int) origin.getX(), (int) origin.getY());
		super.show();
	}
}
