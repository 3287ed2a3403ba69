/*
 * Shows an agent's frontends in a sortable upper table and, once a frontend is selected, that
 * frontend followed by its backends in a lower table. Both tables come from the base factories and
 * sit in a two-row grid. Selecting an upper row reaches setDetail through the base selection
 * listener, which refills the detail model and reveals the lower pane. setContent reloads the
 * frontends, hides the lower pane and preselects the frontend named by the item parser, and
 * disabling the panel clears both models and greys both tables.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.content;

import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapController;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Agent;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Backend;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Frontend;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.ILocationMapModelEntity;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.swing.table.TooltipSavyJTable;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class AgentContentPanel extends AContentPanel
{
	private static final long serialVersionUID = 7224157172172186366L;

	private final TooltipSavyJTable fContentTable;
	private final TooltipSavyJTable fDetailTable;

	private final JScrollPane fDetailViewport;
	private final JScrollPane fContentViewport;

	private final DetailTableModel fContentModel;
	private final DetailTableModel fDetailModel;

	private final TableSorter_v2 fContentSorter;
	private final TableSorter_v2 fDetailSorter;


	public AgentContentPanel(LocMapController controller, TypeViewerHelper helper)
	{
		super(controller, helper);

		JPanel body = new JPanel(new GridLayout(2,1));

		fContentModel = new DetailTableModel(true, fLog, fController);
		fContentSorter = new TableSorter_v2(fContentModel);
		fContentTable = makeContentTable(fContentSorter, fContentModel);

		fContentViewport = new JScrollPane(fContentTable);
		body.add(fContentViewport);

		fDetailModel = new DetailTableModel(false, fLog, fController);
		fDetailSorter = new TableSorter_v2(fDetailModel);
		fDetailTable = makeDetailTable(fDetailSorter, fDetailModel);
		fDetailViewport = new JScrollPane(fDetailTable);
		fDetailViewport.setVisible(false);
		// The detail table gets its detail colors now, so it looks right before any setEnabled
		// call.
		setToEnabledDetailTableColors(fDetailTable);
		body.add(fDetailViewport);

		add(body, BorderLayout.CENTER);

		// Only the upper table reacts to clicks; the detail table gets no mouse handler.
		addFrontendTableClickHandler(fContentTable, fContentSorter, fContentModel);
	}

	@Override
	public void setContent(ILocationMapModelEntity elem)
	{
		super.setContent(elem);

		// Entities other than Agent only update the title; the tables keep their previous rows.
		if(elem instanceof Agent)
		{
			Agent agent = (Agent)elem;
			Frontend[] frontends = agent.getFrontends();

			fContentModel.clear();
			fContentModel.addDetails(frontends);

			// The lower pane is hidden because its rows belonged to a frontend of the previously
			// shown content.
			fDetailViewport.setVisible(false);

			// Selecting that row fires the upper table's listener, which calls setDetail and shows
			// the lower pane again.
			selectCurrentFrontend(fController.getItemParser().getFrontendName());
		}
	}

	@Override
	protected void setDetail(ILocationMapModelEntity elem)
	{
		super.setDetail(elem);

		// Rows that are not frontends leave the detail table unchanged.
		if(!(elem instanceof Frontend))
		{
			return;
		}

		Frontend frontend = (Frontend)elem;

		Backend backends[] = frontend.getBackends();

		Messages.getString("LocMapContentPanel.AgentContentPanel.ComponentHealthMetricName",  frontend.getName());

		fDetailModel.clear();

		//-- The selected frontend heads the detail model, followed by its backends.
		fDetailModel.addDetails(new Frontend[]{frontend});

		// Backends are appended after the frontend row, though the detail sorter's order on column
		// 0 decides where each row is shown.
		fDetailModel.addDetails(backends);

		if (!fDetailViewport.isVisible())
		{
			fDetailViewport.setVisible(true);
		}
	}

	@Override
	public void setEnabled(boolean enable)
	{
		super.setEnabled(enable);

		// Enabling only restores colors; the cleared models stay empty until setContent or
		// setDetail fills them again.
		if (enable)
		{
			setToEnabledTableColors(fContentTable);
			setToEnabledDetailTableColors(fDetailTable);
		}
		else
		{
			fContentModel.clear();
			fDetailModel.clear();
			setToDisabledTableColors(fContentTable);
			setToDisabledTableColors(fDetailTable);
		}
	}

	/**
	 * The named frontend's model index is turned into a view row through the sorter; for example,
	 * a frontend at model row 2 sorted to the top gives row 0. A negative view row skips
	 * selection, and the selection is applied later on the event thread, where it fires the
	 * listener that loads the details.
	 */
	private void selectCurrentFrontend(final String currentFrontend)
	{
		if (currentFrontend != null)
		{
			final int row = fContentSorter.viewIndex(fContentModel.findIndexOf(currentFrontend));
			if (row >= 0)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						fContentTable.setRowSelectionInterval(row, row);
					}
				});
			}
		}
	}
}
