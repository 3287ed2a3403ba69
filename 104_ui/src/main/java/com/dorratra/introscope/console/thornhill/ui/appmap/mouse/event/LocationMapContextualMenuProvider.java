/*
 * Builds the right-click menu for a location map object and carries out the chosen menu action on
 * that map. The menu items and their listeners are created once per provider. Each menu request
 * relabels the items and adds them again. It also records the clicked object in a field that the
 * listeners read when an item is later chosen, so a menu must be built before its items can act.
 * The two pane toggles lead every returned menu, while the navigation items depend on the entity
 * type and on whether the controller's selected item is a ThornhillAgent.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.mouse.event;

import com.tomsawyer.graphicaldrawing.TSEObject;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillHost;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapMapPanel;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Agent;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Backend;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Frontend;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Host;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.ILocationMapModelEntity;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.HyperlinkHelper;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.ui.swing.ExtendedJMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.JMenuItem;
import javax.swing.JSeparator;

/** 
 * Class which contains logic to build the contextual menu in function 
 * of the selected object
 * 
 */
public class LocationMapContextualMenuProvider implements ITSContextualMenuProvider
{
	/**
	 * Items are shared by every menu this provider builds, and the text of each added item is set
	 * during that build, so a label never carries over from an earlier click.
	 */
	private final JMenuItem fToggleMetricsMenuItem;
	private final JMenuItem fToggleContentMenuItem;

	private final JMenuItem showLocMenuItem;
	private final JMenuItem fViewTriageMapMenuItem;
	private final JMenuItem fViewLocationMapMenuItem;  // only for Agent, Frontend, or Backend - not Host.
	private LocMapMapPanel fLocationMap;

	/**
	 * Holds the object of the most recent menu request; the listeners act on it, so it only has
	 * meaning after ITSContextualMenuProvider_getContextualMenu has run.
	 */
	private TSEObject fRightclickedMapObject;

	public LocationMapContextualMenuProvider (LocMapMapPanel map)
	{
		this.fLocationMap = map;
		this.showLocMenuItem = new JMenuItem();
		this.fViewTriageMapMenuItem = new JMenuItem();
		this.fViewLocationMapMenuItem = new JMenuItem();
		this.fToggleMetricsMenuItem = new JMenuItem();
		this.fToggleContentMenuItem = new JMenuItem();

		this.fToggleMetricsMenuItem.addActionListener (new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Toggles first, then binds the pane to the clicked object only if the toggle left
				// it shown; hiding the pane leaves the map context as it was.
				fLocationMap.getController().toggleAlertMetricPane();
				if (fLocationMap.getController().isAlertMetricPaneDisplayed())
					fLocationMap.getController().setMapContext (fRightclickedMapObject);
				fLocationMap.getCanvas().fitInCanvasAnimated();
			}
		});

		this.fToggleContentMenuItem.addActionListener (new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Follows the same sequence as the metrics toggle, applied to the content pane.
				fLocationMap.getController().toggleContentPane();
				if (fLocationMap.getController().isContentPaneDisplayed())
					fLocationMap.getController().setMapContext (fRightclickedMapObject);
				fLocationMap.getCanvas().fitInCanvasAnimated();
			}
		});

		this.showLocMenuItem.addActionListener (new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				fLocationMap.getController().selectionChanged (fRightclickedMapObject);
			}
		});

		this.fViewLocationMapMenuItem.addActionListener (new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Stays empty unless the prefix gets built, so a failure while reading or parsing
				// the path reports an empty target.
				String jumpTarget = "";
				// The cast sits outside the try, so a user object that is not an
				// ILocationMapModelEntity throws here rather than reaching handleCantJump.
				ILocationMapModelEntity modelEntity = (ILocationMapModelEntity) fRightclickedMapObject.getUserObject();
				try
				{
						ILocationMapModelEntity locationMapModelEntity = modelEntity;
						String fullMetricPath = locationMapModelEntity.getFullMetricPath();
		
						MetricPrefix metricPrefix = MetricPrefix.getMetricPrefix (fullMetricPath);
						jumpTarget = metricPrefix.toString();
						// Agents take the agent-specific jump; Frontend, Backend and any other
						// entity follow the prefix as a plain hyperlink.
						if (locationMapModelEntity instanceof Agent)
						{
							HyperlinkHelper.jumpToAgent (fLocationMap.getController().getTypeViewerHelper(), metricPrefix);
						}
						else
						{
							HyperlinkHelper.jumpToHyperlink (fLocationMap.getController().getTypeViewerHelper(), metricPrefix);
						}

				}
				catch (Exception ex)
				{
					handleCantJump (jumpTarget, modelEntity, ex);
				}
			}
		});

		this.fViewTriageMapMenuItem.addActionListener (new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String jumpTarget = "";
        ILocationMapModelEntity modelEntity = (ILocationMapModelEntity) fRightclickedMapObject.getUserObject();
        try
        {
            AgentName businessAgentName = fLocationMap.getController().getBusinessAgentName();
            ILocationMapModelEntity locationMapModelEntity = modelEntity;
            // Takes the seventh pipe-separated segment as the frontend name, e.g.
            // a|b|c|d|e|f|Orders gives Orders; a path with fewer than seven segments throws and
            // ends in handleCantJump with an empty target.
            String frontendName = locationMapModelEntity.getFullMetricPath().split("\\|")[6];
            // The triage target is that frontend under the By Frontend branch of the business
            // agent named by the controller.
            AgentMetricPrefix frontendMetricPrefix = AgentMetricPrefix.getAgentMetricPrefix("By Frontend|"+frontendName);
            MetricPrefix triageMetricPrefix = MetricPrefix.getMetricPrefix (businessAgentName, frontendMetricPrefix);

            jumpTarget = triageMetricPrefix.toString();
        		HyperlinkHelper.jumpToHyperlink (fLocationMap.getController().getTypeViewerHelper(), triageMetricPrefix);

        }
        catch (Exception ex)
        {
        		handleCantJump (jumpTarget, modelEntity, ex);
        }
			}
		});
	}

	/**
	 * Reports a failed jump as an info message that names the clicked entity and the target, using
	 * an empty name when the entity has none; the exception and its stack go to the debug log only
	 * when debug output is enabled.
	 */
	private void handleCantJump(String jumpTarget, ILocationMapModelEntity modelEntity, Exception ex)
	{
		String clickedObject = "";
		if (modelEntity.getName() != null)
			clickedObject = modelEntity.getName();
		fLocationMap.getController().getTypeViewerHelper().getFeedback().info (MessageFormat.format(Messages.getString("LocationMapContextualMenuProvider.CantJump"),
				clickedObject, jumpTarget));
		if (fLocationMap.getController().getTypeViewerHelper().getFeedback().isDebugEnabled())
		{
			fLocationMap.getController().getTypeViewerHelper().getFeedback().debug (ex.getMessage(), ex);
		}
	}

	public ExtendedJMenu ITSContextualMenuProvider_getContextualMenu (TSEObject clickedTSObject)
	{
		// With no object there is no menu, and the previously recorded object is kept.
		if (clickedTSObject == null)
			return null;

		ExtendedJMenu menu = new ExtendedJMenu();

		// Recorded before any item is added, so the listeners act on this object.
		fRightclickedMapObject = clickedTSObject;

      // Each toggle label mirrors the pane's current state, saying Hide when the pane is shown and
      // Show when it is hidden.
      String menuTextKey = "LocationMapContextualMenuProvider.ShowMetricTable";
      if (fLocationMap.getController().isAlertMetricPaneDisplayed())
      	menuTextKey = "LocationMapContextualMenuProvider.HideMetricTable";
      fToggleMetricsMenuItem.setText (Messages.getString (menuTextKey));
		menu.add (fToggleMetricsMenuItem);
      
      menuTextKey = "LocationMapContextualMenuProvider.ShowContentTable";
      if (fLocationMap.getController().isContentPaneDisplayed())
      	menuTextKey = "LocationMapContextualMenuProvider.HideContentTable";
      fToggleContentMenuItem.setText (Messages.getString (menuTextKey));
      menu.add (fToggleContentMenuItem);

		Object modelEntity = fRightclickedMapObject.getUserObject();
		// An object without a user object gets no menu at all, even though the toggles were
		// already labelled and the object recorded above.
		if (modelEntity == null)
			return null;
		
		// Frontends always get the triage item and, only when the selected item is a
		// ThornhillAgent, the location map item as well; the separator goes in first either way.
		if (modelEntity instanceof Frontend)
		{
			menu.add (new JSeparator());
			if (fLocationMap.getController().getSelectedItem() instanceof ThornhillAgent)   // if the current viewer is Agent Location map, goto the App Location map
			{
				menuTextKey = "LocationMapContextualMenuProvider.GotoLocationMap";
				fViewLocationMapMenuItem.setText (Messages.getString (menuTextKey, ((Frontend) modelEntity).getName()));
				menu.add (fViewLocationMapMenuItem);
			}
			
			menuTextKey = "LocationMapContextualMenuProvider.ViewTriageMap";
			fViewTriageMapMenuItem.setText (Messages.getString (menuTextKey, ((Frontend) modelEntity).getName()));
			menu.add (fViewTriageMapMenuItem);
		}
		else if (modelEntity instanceof Backend)
		{
			// Backends get only the location map item, and only when the selected item is a
			// ThornhillAgent; otherwise their menu holds just the two toggles.
			if (fLocationMap.getController().getSelectedItem() instanceof ThornhillAgent)   // if the current viewer is Agent Location map, goto the App Location map
			{
				menu.add (new JSeparator());
				menuTextKey = "LocationMapContextualMenuProvider.GotoLocationMap";
				fViewLocationMapMenuItem.setText (Messages.getString (menuTextKey, ((Backend) modelEntity).getName()));
				menu.add (fViewLocationMapMenuItem);
			}
		}
		else if (modelEntity instanceof Agent)
		{
			if ( !(fLocationMap.getController().getSelectedItem() instanceof ThornhillAgent) )  // if the current viewer is APP Location map, goto the Agent Location map
			{
				menu.add (new JSeparator());   // add another separator to end of the menu
				menuTextKey = "LocationMapContextualMenuProvider.GotoLocationMap";
				fViewLocationMapMenuItem.setText (Messages.getString (menuTextKey, ((Agent) modelEntity).getName()));
				menu.add (fViewLocationMapMenuItem);
			}
		}
		else if (modelEntity instanceof Host)
		{
			if ( !(fLocationMap.getController().getSelectedItem() instanceof ThornhillHost) )  // outside the Host Location map, the metric table of a Host is labelled as an alerts table
			{
				// Overrides the label set above with the alerts wording but keeps the same Show or
				// Hide choice; no navigation item is added for a Host.
				if (fLocationMap.getController().isAlertMetricPaneDisplayed())
	      		fToggleMetricsMenuItem.setText (Messages.getString ("LocationMapContextualMenuProvider.HideAlertsTable"));
				else
					fToggleMetricsMenuItem.setText (Messages.getString ("LocationMapContextualMenuProvider.ShowAlertsTable"));
			}
		}
		
		return menu;
	}
}
