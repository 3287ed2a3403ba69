/*
 * Handles mouse clicks on the location-map alert and metric table. A right click on an alert row
 * loads that row's source and URL into the contextual menu and pops it up. A double click on a
 * metric row jumps to that metric when its prefix is a valid hyperlink; on any other row it opens
 * the row's URL in the desktop browser. Each branch converts the clicked view row through the
 * optional sorter before asking the model about it.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.detail;

import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapAlertTableModel;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.HyperlinkHelper;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

public class DetailMouseListener extends MouseAdapter
{
	private final JTable fTable;
	private final TableSorter_v2 fTableSorter;
	private final LocMapAlertTableModel fModel;
	private final TypeViewerHelper fHelper;
	private final IModuleFeedbackChannel fLog;
	private final LocMapAlertMetricContextualMenu fContextualMenu;

	public DetailMouseListener(JTable table, TableSorter_v2 tableSorter, LocMapAlertTableModel model, LocMapAlertMetricContextualMenu contextualMenu, TypeViewerHelper helper)
	{
		fTable = table;
		fTableSorter = tableSorter;
		fModel = model;
		fContextualMenu = contextualMenu;
		
		fHelper = helper;
		// The feedback channel is read from the helper once, at construction.
		fLog = helper.getFeedback();

	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		super.mouseClicked(e);

		// A click below the last row hits no row.
		if (fTable.rowAtPoint(e.getPoint()) < 0)
		{
			return;
		}

		// BUTTON3 is the right button. It is tested before the click count, so a right double
		// click takes the menu path.
		if (e.getButton() == MouseEvent.BUTTON3)
		{
			int selectedRow = fTable.rowAtPoint(e.getPoint());
			
			int unsortedRow = selectedRow; 
			
			if (fTableSorter != null)
			{
				// Row positions on screen follow the sort, so the view row is mapped to the row
				// index passed to the model. With no sorter, both indexes are the same.
				unsortedRow = fTableSorter.getSortIndex(selectedRow);
			}
						
			
			if (fModel.getRowType(unsortedRow) != LocMapAlertTableModel.RowType.ALERT)
			{
				// Rows other than alerts get no menu; their type is only logged at debug level.
				fLog.debug(String.format("Row of type: %s", fModel.getRowType(unsortedRow)));
			}
			else
			{
				String alertSource = fModel.getAlertSource(unsortedRow);
				String url = fModel.getAlertUrl(unsortedRow);
				// The menu is loaded before the popup is shown, so its actions work on this row's
				// source and URL.
				fContextualMenu.setAlertSourceAndUrl(alertSource, url);

				JPopupMenu popup = fContextualMenu.getContextualMenu().getPopupMenu();
				
				popup.show(fTable, e.getX(), e.getY());
			}
		}
		else if (e.getClickCount() == 2)
		{
			int selectedRow = fTable.rowAtPoint(e.getPoint());
			
			int unsortedRow = selectedRow; 
			
			if (fTableSorter != null)
			{
				unsortedRow = fTableSorter.getSortIndex(selectedRow);
			}
						
			// Every row type other than METRIC, alerts included, takes the browser path.
			if (fModel.getRowType(unsortedRow) != LocMapAlertTableModel.RowType.METRIC)
			{
				String url = fModel.getAlertUrl(unsortedRow);
				// A null or empty URL ends the click without any feedback.
				if (url != null && url.length() > 0)
				{
					try
					{
						URI uri = URI.create(url);
						Desktop.getDesktop().browse(uri);
					}
					catch (IOException ex)
					{
						// A failed browser launch is shown in an error dialog and is also logged.
						JOptionPane.showMessageDialog(null, Messages.getString("LocMapAlertMetricPanel.CannotLaunchInternetBrowserExplanatoryMessage"),
								Messages.getString("LocMapAlertMetricPanel.CannotLaunchInternetBrowserMessageType"),
								JOptionPane.ERROR_MESSAGE);
						
						fHelper.getFeedback().error(String.format("Error in launching browser (%s)", ex.getLocalizedMessage()));
					}
				}
			}
			else
			{
				Metric metric = fModel.getMetric(unsortedRow);
				// A row without a metric ignores the double click.
				if (metric != null)
				{
					
					boolean isHyperlinkValid = false;
					isHyperlinkValid = HyperlinkHelper.isHyperlinkValid(fHelper, metric.getMetricPrefix());
					if (isHyperlinkValid)
					{
						try
						{
							// Pop up a new Metric Browser
							HyperlinkHelper.jumpToHyperlink(fHelper, metric);
						}
						catch (ConstructNotFoundException ex)
						{
							IModuleFeedbackChannel log =fHelper.getFeedback();
							// A failed jump is only logged at info level; no dialog appears.
							log.info(Messages.getString(Messages.getString("LocMapAlertMetricPanel.CannotJumpToMetricBrowser"), metric.toString()));
						}
						catch (MetricNotFoundException ex)
						{
							IModuleFeedbackChannel log =fHelper.getFeedback();
							log.info(Messages.getString(Messages.getString("LocMapAlertMetricPanel.CannotJumpToMetricBrowser"), metric.toString()));
						}
					}
					else
					{
						// An invalid hyperlink gets a warning dialog instead of a jump.
						JOptionPane.showMessageDialog(null, Messages.getString(Messages.getString("LocMapAlertMetricPanel.CannotJumpToMetricBrowserExplanatoryMessage")),
								Messages.getString(Messages.getString("LocMapAlertMetricPanel.CannotJumpToMetricBrowserMessageType")),
								JOptionPane.WARNING_MESSAGE);
					}
				}
			}
		}
	}	
}
