/*
 * Stacks two AlertThresholdPanel children, danger above caution, and forwards each setting or
 * refresh call to both. setDataModel splits the composite model so that each child receives its
 * own danger or caution part. Setting the problem type, interval or metric name only stores the
 * value in the children. Labels and problem text change only once refreshUI or refreshProblemText
 * is called, and loadDataModel copies model values into the fields. The data counts as valid only
 * when both children accept it.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertInterval;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertLevelType;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertProblemType;
import com.dorratra.introscope.console.thornhill.ui.entityalert.model.AlertThresholdsModel;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.KWilyUserInterfaceConstants;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class AlertThresholdsPanel extends JPanel implements KWilyUserInterfaceConstants {

	private static final long serialVersionUID = 3394383435520392605L;

	/**
	 * Used only when the children are built; setProblemType forwards to the children and leaves
	 * this field unchanged.
	 */
	private AlertProblemType       fProblemType;

	private AlertThresholdPanel    fDangerThresholdPanel;
	private AlertThresholdPanel    fCautionThresholdPanel;

	private IGenericServices       fGenericServices;

	private AlertThresholdsModel   fDataModel;

	public AlertThresholdsPanel(IGenericServices genericServices, AlertProblemType problemType) {
		fProblemType     = problemType;
		fGenericServices = genericServices;
		fDataModel       = null;

		initUI();
	}

	/*
	 *  Initialize the final widget hierarchy
	 */
	protected void initUI() {
		
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setBorder(kStandardDialogBorder);

		// Each child gets its own alert level, which picks its header text and the sensitivity
		// defaults it applies.
		fDangerThresholdPanel = new AlertThresholdPanel(fGenericServices, AlertLevelType.DANGER, fProblemType);
		add(fDangerThresholdPanel);
		// Ten pixels of vertical space on each side of the rule keep the two blocks apart.
		add(Box.createRigidArea(new Dimension(0, 10)));
		add(new JSeparator(SwingConstants.HORIZONTAL));
		add(Box.createRigidArea(new Dimension(0, 10)));
		fCautionThresholdPanel = new AlertThresholdPanel(fGenericServices, AlertLevelType.CAUTION, fProblemType);		
		add(fCautionThresholdPanel);
	}

	/*
	 *  Set models
	 */
	public void setDataModel(AlertThresholdsModel dataModel) {
		fDataModel = dataModel;
		
		// A null model clears both children, so their field listeners stop writing into the
		// previous model.
		if (fDataModel == null) {
		  fDangerThresholdPanel.setDataModel(null);
		  fCautionThresholdPanel.setDataModel(null);
		}
		else {
		  fDangerThresholdPanel.setDataModel(fDataModel.getDangerThreshold());
		  fCautionThresholdPanel.setDataModel(fDataModel.getCautionThreshold());
		}
	}

	/**
	 * Set the problem type to be configured in the panel.
	 *
	 * @param problemType  The problem type to be configured.
	 */
	protected void setProblemType(AlertProblemType problemType) {
		if (fDangerThresholdPanel != null) {
			fDangerThresholdPanel.setProblemType(problemType);
		}
		if (fCautionThresholdPanel != null) {
			fCautionThresholdPanel.setProblemType(problemType);
		}
	}

	/**
	 * Sets the alert interval used as a factor when updating the problem text
	 *
	 * @param alertInterval  The alertInterval object to be used as a factor when updating the problem text.
	 */
	protected void setAlertInterval(AlertInterval alertInterval) {
		if (fDangerThresholdPanel != null)
			fDangerThresholdPanel.setAlertInterval(alertInterval);
		if (fCautionThresholdPanel != null)
			fCautionThresholdPanel.setAlertInterval(alertInterval);
	}

	/*
	 *  Refresh UI from data model
	 */
	protected void loadDataModel() {
		// Each child fills its fields from its own model part and selects the matching sensitivity
		// with its custom-sensitivity dialog suppressed. A child without a model keeps its fields
		// as they are.
		if (fDangerThresholdPanel != null)
		  fDangerThresholdPanel.loadDataModel();
		if (fCautionThresholdPanel != null)
		  fCautionThresholdPanel.loadDataModel();
	}

	/**
	 * Refresh problem text
	 */
	public void refreshProblemText() {
		if (fDangerThresholdPanel != null) 
			fDangerThresholdPanel.refreshProblemText();
		if (fCautionThresholdPanel != null) 
			fCautionThresholdPanel.refreshProblemText();
	}

	/*
	 *  Refresh UI labels regarding the problem type
	 */
	protected void refreshUI() {
		// Each child relabels its fields for its problem type, hides the high field when the type
		// is not ranged, and rebuilds its problem text.
		if (fCautionThresholdPanel != null) 
			fCautionThresholdPanel.refreshUI();
		if (fDangerThresholdPanel != null) 
			fDangerThresholdPanel.refreshUI();
	}

	/*
	 * Set the metric name to show in the problem text
	 */
	protected void setMetricName(String metricName) {
		if (fCautionThresholdPanel != null) 
			fCautionThresholdPanel.setMetricName(metricName);
		
		if (fDangerThresholdPanel != null) 
			fDangerThresholdPanel.setMetricName(metricName);
	}

	public boolean hasValidData(boolean allowEmpty) {
		// The caution child is checked only if the danger child passes. With allowEmpty false, an
		// empty low field fails, and so does an empty high field for a ranged type. With either
		// flag, a ranged child fails when low exceeds high, for example low 50 and high 20.
		if (fDangerThresholdPanel.hasValidData(allowEmpty) && fCautionThresholdPanel.hasValidData(allowEmpty))
			return true;
		else
			return false;
	}
}
