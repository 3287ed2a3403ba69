package com.dorratra.introscope.console.thornhill.ui.appmap.alertdetails;

import com.dorratra.introscope.appmap.common.mm.descriptor.MapEntityMetricGroupingDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.TriageMapContributingAlertDescriptor;
import com.dorratra.introscope.console.thornhill.manager.mapentity.ThornhillMapEntity;
import com.dorratra.introscope.console.thornhill.ui.alert.Messages;
import com.dorratra.introscope.console.thornhill.ui.entityalert.AppMapEntityUtils;
import com.dorratra.introscope.console.thornhill.ui.entityalert.EntityAlertDialog;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.swing.ExtendedJMenu;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * The code to handle the context menu for the alert details. The menu lets
 * the user edit the selected alert through the {@link EntityAlertDialog}.
 */
public class AlertDetailContextualMenu {
	private final JMenuItem editDetailsMenuItem;
	private final TypeViewerHelper fHelper;
	private final JPanel fPanel;

	private AgentMetricPrefix fMetricPrefix;
	private String fMetricName;
	private MapEntityMetricGroupingDescriptor.MetricCategory fMetricCat;

	/**
	 * Create the contextual menu but do not do anything until someone asks for
	 * the menu.
	 * 
	 * @param pPanel
	 *            Panel whose frame owns the edit dialog.
	 * @param pHelper
	 *            Helper giving access to the user interface services.
	 */
	public AlertDetailContextualMenu(JPanel pPanel, TypeViewerHelper pHelper) {
		fHelper = pHelper;
		fPanel = pPanel;

		editDetailsMenuItem = new JMenuItem(Messages
				.getString("AlertDetailContextualMenu.EditDetailsMenuOption"));
		editDetailsMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				editAlertDefinition();
			}
		});
	}

	/**
	 * User has asked to edit the current selected alert. Show the appropriate
	 * dialog.
	 * 
	 * If no map entity matches the metric prefix, an error level message is
	 * logged and the edit request ignored.
	 */
	public void editAlertDefinition() {
		// Returns silently when the alert dialog is not supported.
		if (!EntityAlertDialog.isSupported(fHelper.getUserInterfaceServices(),
				fHelper.getFeedback()))
			return;

		// The dialog is owned by the frame that contains the panel.
		Frame parentFrame = WilyUIUtilities.getOwningFrameForComponent(fPanel);
		
		ThornhillMapEntity entity = AppMapEntityUtils.getMapEntityFromMetricPrefix(fHelper.getUserInterfaceServices(), fMetricPrefix);
		if (entity == null) {
			fHelper.getFeedback().error(Messages.getString("AlertDetailContextualMenu.Log_EditAlertMetricPrefixError",fMetricPrefix));
			return;
		}

		// pop up Alert dialog
		EntityAlertDialog dlg = new EntityAlertDialog(fHelper.getUserInterfaceServices(), parentFrame, entity, fMetricPrefix, fMetricName, fMetricCat);
		dlg.packAndShow();
	}

	/**
	 * Generate the menu that will be used.
	 * 
	 * @return Menu holding the edit option.
	 */
	public ExtendedJMenu getContextualMenu() {
		// A new menu is built on each call, but the item is shared. A Swing component has one
		// parent, so adding it here detaches it from any menu built earlier.
		ExtendedJMenu contextualMenu = new ExtendedJMenu();

		contextualMenu.add(editDetailsMenuItem);
		return contextualMenu;
	}

	/**
	 * Must be called before editAlertDefinition; until then the prefix, name and category are
	 * null. pAlert must not be null.
	 */
	public void setAlert(AgentMetricPrefix pMetricPrefix,
			TriageMapContributingAlertDescriptor pAlert) {
		fMetricPrefix = pMetricPrefix;
		fMetricName = pAlert.getMapEntityMetricGroup().getMetricAttrName();
		fMetricCat = pAlert.getMapEntityMetricGroup().getMetricCategory();
	}
}
