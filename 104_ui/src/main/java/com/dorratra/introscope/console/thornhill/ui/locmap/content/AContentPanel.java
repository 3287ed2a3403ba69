/*
 * Abstract Swing panel base for the location map's content views. The constructor takes the data
 * model, known-agent table and Catalyst query executor from the controller, and puts a title label
 * at the top of a BorderLayout, leaving the center for subclasses. Factory methods build lists and
 * sorted tables with shared renderers, sizes and single selection, and route content selections
 * into the overridable setDetail methods. Color helpers restyle lists and tables from UIManager
 * keys to look enabled or disabled. addVirtualHost and addDatabase check names on the caller's
 * thread, then run overridable hooks on the Swing event thread, while mouse handlers turn clicks
 * into popup menus and jump actions.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.content;

import com.dorratra.apm.catalyst.common.ComputerSystem;
import com.dorratra.apm.catalyst.common.Database;
import com.dorratra.apm.catalyst.common.VirtualSystem;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.locmap.AlertType;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapContext;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapController;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapDataModel;
import com.dorratra.introscope.console.thornhill.ui.locmap.catalyst.CatalystQueryExecutor;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.AgedModelEntity;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.HostName;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.ILocationMapModelEntity;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.VirtualHost;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.swing.table.TooltipSavyJTable;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

public abstract class AContentPanel extends JPanel
{
	private static final long serialVersionUID = -8339923890670305866L;

	public enum DisplayElementType
	{
		PHYSICAL_HOST,
		VIRTUAL_HOST,
		AGENT,
		DATABASE,
		FRONTEND,
		NONE;
	};

	/**
	 * Identifies a VirtualHost as viewed from the content panel
	 * perspective.
	 */
	protected static class ContentVirtualHost extends VirtualHost
	{
		/**
		 * Constructor for ContentVirtualHost.
		 *
		 * @param virtualHost The VirtualSystem this host represents
		 */
		public ContentVirtualHost(VirtualSystem virtualHost)
		{
			super(virtualHost);
		}
	}

	/**
	 * Entity that holds only a database name, built with false for the AgedModelEntity flag; it
	 * has no metric path, so getFullMetricPath returns null.
	 */
	protected static class ContentDatabase extends AgedModelEntity
	{
		private final String fDatabaseName;

		public ContentDatabase(String databaseName)
		{
			super(false);
			fDatabaseName = databaseName;
		}

		@Override
		public String getName()
		{
			return(fDatabaseName);
		}

		@Override
		public String getFullMetricPath()
		{
			return(null);
		}
	}

	/**
	 * Pixel width used as both the preferred and the minimum width of column 0 in both table
	 * factories, so sorting by status never squeezes that column away.
	 */
	private static final int kStatusColumnWidth = 50;
	private static final int kRowHeight = 20;

	/** Model consisting of items to be displayed at high level. */
	protected LocMapDataModel fDataModel;

	/** Table used to look up the agents known for a host */
	protected KnownAgentTable fKnownAgentTable;

	protected JLabel fContentTitleLabel;

	protected TypeViewerHelper fHelper;

	protected IModuleFeedbackChannel fLog;

	protected CatalystQueryExecutor fCatalystQueryExecutor;

		/**
		 * Kept so renderers, popup menus and click handlers can ask for the primary context, the
		 * item parser and the frontend checks.
		 */
		protected final LocMapController fController;


	/**
	 * Constructor for AContentPanel
	 *
	 * @param controller The LocMapController supplying the data model,
	 * known agent table and Catalyst query executor
	 * @param helper The TypeViewerHelper supplying the feedback channel
	 */
	public AContentPanel(LocMapController controller, TypeViewerHelper helper)
	{
		// The title label goes NORTH here; subclasses add their body to CENTER.
		super(new BorderLayout());

				fController = controller;
		fDataModel = controller.getDataModel();
		fKnownAgentTable = controller.getKnownAgentTable();
		fHelper = helper;
		fLog = helper.getFeedback();

		fCatalystQueryExecutor = controller.getCatalystQueryExecutor();

		fContentTitleLabel = new JLabel("");

		AccessibilityUtils.setWilyOnFocusBorder(fContentTitleLabel);
		fContentTitleLabel.setBorder(BorderFactory.createEmptyBorder(3,5,3,5));
		// A zero minimum size lets the layout shrink the label below its text width, so a long
		// title does not force a wide panel.
		fContentTitleLabel.setMinimumSize(new Dimension(0,0));

		add(fContentTitleLabel, BorderLayout.NORTH);
	}

	/**
	 * Sets the specified item as the detail item. Subclasses
	 * display the item's details.
	 *
	 * @param elem The entity whose details will be displayed.
	 */
	protected void setDetail(ILocationMapModelEntity elem)
	{
		// The base version only logs; subclasses override it and call super first, as
		// AgentContentPanel does for table selections.
		if (fLog.isDebugEnabled())
		{
			fLog.debug(String.format("setDetail(%s)", elem.getName()));
		}
	}

	/**
	 * Overload for list rows, reached from the selection listener that makeContentList installs.
	 */
	protected void setDetail(ContentRowType elem)
	{
		if (fLog.isDebugEnabled())
		{
			fLog.debug(String.format("setDetail(%s - %s)", elem.getType(), elem.getName()));
		}
	}

	public void setContent(ILocationMapModelEntity elem)
	{
		if(fLog.isDebugEnabled())
		{
			fLog.debug(String.format("setContent(%s)", elem.getClass().getSimpleName()));
		}

		// The title comes from a localized message that takes the entity's name as its argument.
		setContentTitle(Messages.getString("LocMapContentPanel.AContentPanel.ContentPanelTitle", elem.getName()));
	}

	public void setContentTitle(String title)
	{
		fContentTitleLabel.setText(title);
	}

	/**
	 * Builds a single-selection list whose selections are forwarded to setDetail(ContentRowType);
	 * the model must hold ContentRowType elements, because the selected value is cast to that
	 * type.
	 */
	protected JList makeContentList(ContentListModel model)
	{
		JList contentList = new JList(model);

		contentList.setMinimumSize(new Dimension(0, 0));

		contentList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			contentList.setCellRenderer(ContentRowType.contentRowTypeListRenderer);
			contentList.addListSelectionListener(new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent e)
				{
					// Ignoring adjusting events means a drag across rows produces a single
					// setDetail call once the selection settles, and clearing the selection
					// produces none.
					if (e.getValueIsAdjusting() == false)
					{
						JList source = (JList)e.getSource();

						if (source.isSelectionEmpty() == false)
						{
							ContentRowType row = (ContentRowType)source.getSelectedValue();
							setDetail(row);
						}
					}
				}
			});

		return(contentList);
	}

	/**
	 * Same look as makeContentList but with no selection listener, so picking a detail row
	 * triggers nothing.
	 */
	protected JList makeDetailList(ContentListModel model)
	{
		JList contentList = new JList(model);
			contentList.setMinimumSize(new Dimension(0, 0));
		contentList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			contentList.setCellRenderer(ContentRowType.contentRowTypeListRenderer);
			contentList.setRequestFocusEnabled(false);

		return(contentList);
	}

	/**
	 * Builds a display-only table over the sorter: the sorter gets the header so header clicks
	 * sort, alert columns use the AlertType comparator and icon, and row and column selection are
	 * both turned off.
	 */
	protected TooltipSavyJTable makeDetailTable(TableSorter_v2 sorter, DetailTableModel model)
	{
		TooltipSavyJTable table = new TooltipSavyJTable(sorter);
		table.setMinimumSize(new Dimension(0,0));
		sorter.setTableHeader(table.getTableHeader());
		sorter.setColumnComparator(Object.class, TableSorter_v2.COMPARABLE_COMAPRATOR);
		sorter.setColumnComparator(AlertType.class, AlertType.alertTypeComparator);
		// The initial sort is on column 0, the status column sized below.
		sorter.sortByColumn(0, false);

		table.setSelectionModel(sorter.getSortedSelectionModel());
		table.setDefaultRenderer(AlertType.class, AlertType.alertTypeIconRenderer);
		table.setDefaultRenderer(String.class, new DetailStringTableCellRenderer(fController, model, sorter));
		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

		TableColumn col = table.getColumnModel().getColumn(0);
		col.setPreferredWidth(kStatusColumnWidth);
		col.setMinWidth(kStatusColumnWidth);
		table.setRowHeight(kRowHeight);
		table.setPreferredScrollableViewportSize(new Dimension(160, 200));
		table.setRowSelectionAllowed(false);
		table.setColumnSelectionAllowed(false);
		table.setRequestFocusEnabled(false);

		return(table);
	}

	/**
	 * Builds a sortable table like makeDetailTable, but with single row selection that drives
	 * setDetail; the model's column 2 must hold the row's ILocationMapModelEntity.
	 */
	protected TooltipSavyJTable makeContentTable(TableSorter_v2 sorter, DetailTableModel model)
	{
		// Declared final so the anonymous selection listener below can reach it.
		final TooltipSavyJTable table = new TooltipSavyJTable(sorter);
		table.setMinimumSize(new Dimension(0, 0));
		sorter.setTableHeader(table.getTableHeader());
		sorter.setColumnComparator(Object.class, TableSorter_v2.COMPARABLE_COMAPRATOR);
		sorter.setColumnComparator(AlertType.class, AlertType.alertTypeComparator);
		sorter.sortByColumn(0, false);

		table.setSelectionModel(sorter.getSortedSelectionModel());

		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		table.setDefaultRenderer(AlertType.class, AlertType.alertTypeIconRenderer);
		table.setDefaultRenderer(String.class, new DetailStringTableCellRenderer(fController, model, sorter));

		TableColumn col = table.getColumnModel().getColumn(0);
		col.setPreferredWidth(kStatusColumnWidth);
		col.setMinWidth(kStatusColumnWidth);
		table.setRowHeight(kRowHeight);
		table.setPreferredScrollableViewportSize(new Dimension(160, 200));
		table.setRowSelectionAllowed(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// The listener is added after setSelectionModel so it attaches to the sorter's selection
		// model; added earlier, it would sit on the replaced default model and never fire.
		ListSelectionModel selection = table.getSelectionModel();
		selection.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if (!e.getValueIsAdjusting())
				{
					int row = table.getSelectedRow();
					// A row of -1 means the selection was cleared, which is ignored.
					if (row >= 0)
					{
						// The view row is mapped back to a model row before reading; for example,
						// if view row 0 shows model row 3, the entity is read from
						// model.getValueAt(3, 2).
						int unsortedRow = sorter.getSortIndex(row);
						ILocationMapModelEntity elem = (ILocationMapModelEntity)model.getValueAt(unsortedRow, 2);
						setDetail(elem);
					}
				}
			}
		});

		return(table);
	}

	/**
	 * Makes a list look disabled without calling setEnabled(false): the label background plus a
	 * disabled-looking foreground, with selection colors set to match so selected cells do not
	 * stand out.
	 */
	protected void setToDisabledListColors(JList list)
	{
		Color colorTableBackground = UIManager.getColor("Label.background");
		Color colorButtonDisabledForeground = UIManager.getColor("Button.disabledForeground");

		// Some look and feels define no Button.disabledForeground, so the label's disabled color
		// is used instead.
		if (colorButtonDisabledForeground == null)
		{
			colorButtonDisabledForeground = UIManager.getColor("Label.disabledForeground");
		}

		list.setSelectionBackground(colorTableBackground);
		list.setSelectionForeground(colorButtonDisabledForeground);
		list.setBackground(colorTableBackground);
		list.setForeground(colorButtonDisabledForeground);
		list.setRequestFocusEnabled(false);
	}

	/**
	 * Counterpart of setToDisabledListColors: it re-enables the list, forces single selection and
	 * restores the List.* colors.
	 */
	protected void setToEnabledListColors(JList list)
	{
		list.setEnabled(true);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setSelectionBackground(UIManager.getColor("List.selectionBackground"));
		list.setSelectionForeground(UIManager.getColor("List.selectionForeground"));
		list.setBackground(UIManager.getColor("List.background"));
		list.setForeground(UIManager.getColor("List.foreground"));
		list.setRequestFocusEnabled(true);
	}

	protected void setToEnabledDetailListColors(JList list)
	{
		//-- Table details always appear disabled
		list.setBackground(UIManager.getColor("Label.background"));
		list.setForeground(UIManager.getColor("Table.foreground"));
		// A selection background equal to the normal background keeps selected detail cells from
		// being highlighted.
		list.setSelectionBackground(UIManager.getColor("Label.background"));
		list.setSelectionForeground(UIManager.getColor("List.foreground"));
		list.setRequestFocusEnabled(false);
	}

	protected void setToDisabledTableColors(JTable table)
	{
		Color colorTableBackground = UIManager.getColor("Table.background");
		Color colorButtonDisabledForeground = UIManager.getColor("Button.disabledForeground");

		// Same fallback as for lists when Button.disabledForeground is missing.
		if (colorButtonDisabledForeground == null)
                {
                        colorButtonDisabledForeground = UIManager.getColor("Label.disabledForeground");
                }

		//-- Apply disabled colors without disabling the table itself
                table.setSelectionBackground(colorTableBackground);
                table.setSelectionForeground(colorButtonDisabledForeground);
                table.setBackground(colorTableBackground);
                table.setForeground(colorButtonDisabledForeground);
                table.getTableHeader().setForeground(colorButtonDisabledForeground);}

	/**
	 * Besides the Table.* colors, this also re-enables the header and turns row selection back on,
	 * so applying it to a table built by makeDetailTable makes that table selectable.
	 */
	protected void setToEnabledTableColors(JTable table)
	{
		table.setEnabled(true);
		table.getTableHeader().setEnabled(true);
		table.setRowSelectionAllowed(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setSelectionBackground(UIManager.getColor("Table.selectionBackground"));
		table.setSelectionForeground(UIManager.getColor("Table.selectionForeground"));
		table.setBackground(UIManager.getColor("Table.background"));
		table.setForeground(UIManager.getColor("Table.foreground"));
		table.getTableHeader().setForeground(UIManager.getColor("TableHeader.foreground"));
	}

	/**
	 * Normal rows keep the regular Table.* colors, but the selection background equals the table
	 * background and the selection foreground is the disabled color, so a selected row looks
	 * unselected; row selection itself is left as it was.
	 */
	protected void setToEnabledDetailTableColors(JTable table)
	{
		Color colorTableBackground = UIManager.getColor("Table.background");
		Color colorButtonDisabledForeground = UIManager.getColor("Button.disabledForeground");

		//-- Table details always appear disabled
		if (colorButtonDisabledForeground == null)
                {
                        colorButtonDisabledForeground = UIManager.getColor("Label.disabledForeground");
                }

		table.setSelectionBackground(colorTableBackground);
		table.setSelectionForeground(colorButtonDisabledForeground);
		table.setBackground(UIManager.getColor("Table.background"));
		table.setForeground(UIManager.getColor("Table.foreground"));
		table.getTableHeader().setForeground(UIManager.getColor("TableHeader.foreground"));
	}

	/**
	 * Adds a VirtualHost to this panel, making it available for display.
	 *
	 * @param host Host that will contain the new VirtualHost
	 * @param virtualHost The VirtualHost that will be added to the panel space.
	 */
	public final void addVirtualHost(final ComputerSystem host, final VirtualSystem virtualHost)
	{
		// Name checks run on the calling thread; the add itself is queued with invokeLater so
		// subclass hooks touch Swing components only on the event thread, and the caller returns
		// before the add happens.
		fDataModel.checkComputerSystemName(host);
		fDataModel.checkComputerSystemName(virtualHost);

		if(fLog.isDebugEnabled())
		{
			fLog.debug(String.format("addVirtualHost: Host = %s, Name = %s", host.getDnsName(), virtualHost.getDnsName()));
		}

		SwingUtilities.invokeLater(
			new Runnable()
			{
				public void run()
				{
					addVirtualHostInternal(host, virtualHost);
				}
			});
	}

	/**
	 * Hook for subclasses, always reached on the event thread through addVirtualHost; the base
	 * version only logs.
	 */
	protected void addVirtualHostInternal(ComputerSystem host, VirtualSystem virtualHost)
	{
		if (fLog.isDebugEnabled())
		{
			fLog.debug(String.format("addVirtualHostInternal(%s, %s)", host.getDnsName(), virtualHost.getDnsName()));
		}

	}

	/**
	 * Adds a Database to this panel, making it available for display.
	 *
	 * @param host Host that will contain the new Database
	 * @param database The Database that will be added to the panel space.
	 */
	public final void addDatabase(final ComputerSystem host, final Database database)
	{
		// Only the host's name is checked here; the database passes unchecked to the hook.
		fDataModel.checkComputerSystemName(host);

		if(fLog.isDebugEnabled())
		{
			fLog.debug(String.format("addDatabase: Host = %s, Name = %s", host.getDnsName(), getDatabaseLabel(database)));
		}

		SwingUtilities.invokeLater
		(new Runnable()
		{
			public void run()
			{
				addDatabaseInternal(host, database);
			}
		});
	}

	/**
	 * Hook for subclasses, run on the event thread through addDatabase; the base version only
	 * logs.
	 */
	protected void addDatabaseInternal(final ComputerSystem host, final Database database)
	{
		if (fLog.isDebugEnabled())
		{
			fLog.debug(String.format("addDatabaseInternal(%s, %s)", host.getDnsName(), getDatabaseLabel(database)));
		}
	}

	/**
	 * Returns an array of ContentAgent instances known
	 * for the host name of the specified ContentHost.
	 *
	 * @param cvh The ContentHost whose agents should be looked up.
	 *
	 * @return ContentAgent[] of agents known for the host.
	 */
	protected ContentAgent[] lookUpAgentsForContentVirtualHost(ContentHost cvh)
	{
		// Both lookups return whatever the known-agent table gives back for the host name, with no
		// copy or filtering.
		ContentAgent agents[] = fKnownAgentTable.getAgentsForHost(cvh.getHostName());

		return (agents);
	}

	/**
	 * Returns an array of ContentAgent objects associated with
	 * the specified HostName instance.
	 *
	 * @param hostName HostName identifying a host whose agents
	 * are known to KnownAgentTable.
	 *
	 * @return ContentAgent[] containing the identified host's agents
	 */
	protected ContentAgent[] lookUpAgentsForHost(HostName hostName)
	{
		ContentAgent agents[] = fKnownAgentTable.getAgentsForHost(hostName);

		return(agents);
	}

	/**
	 * One popup menu is built per table and reused for every click. A right click opens the agent
	 * content menu for the row under the pointer, and a left or middle double click runs the
	 * triage map action for the primary frontend or the jump action for any other row. Clicks
	 * below the last row give -1 and are ignored.
	 */
	public void addFrontendTableClickHandler(final TooltipSavyJTable  table, final TableSorter_v2 sorter, final DetailTableModel model)
	{
		final ContentPopupMenu popupMenu = new ContentPopupMenu(this, fController, fHelper);

		table.addMouseListener
		(
				new MouseAdapter()
				{
					@Override
					public void mouseClicked(MouseEvent me)
					{
						// The button is checked first, so a right double click only shows the
						// popup.
						if (me.getButton() == MouseEvent.BUTTON3)  //Right-click, bring popup
						{
							int selectedRow = table.rowAtPoint(me.getPoint());
							if (selectedRow < 0)
							{
								return;
							}
							// With a sorter, view row 1 might map to model row 4, and then
							// model.getRow(4) is used; without a sorter, view and model rows are
							// the same.
							int unsortedRow = (sorter != null) ? sorter.getSortIndex(selectedRow) : selectedRow;
							DetailRowType row = model.getRow(unsortedRow);
							boolean primaryFrontend = (fController.getPrimaryContext() == LocMapContext.FRONTEND
									&& fController.isFrontendPrimaryContext(row.getEntity()));
							// The jump target is set before the menu is fetched so its actions use
							// this row's metric path.
							popupMenu.setFrontendJumpTarget(row.getEntity().getFullMetricPath());
							JPopupMenu popup = popupMenu.getAgentContentMenu(primaryFrontend).getPopupMenu();
							popup.show(table, me.getX(), me.getY());
						}
						else if (me.getClickCount() == 2)
						{
							int selectedRow = table.rowAtPoint(me.getPoint());
							if (selectedRow < 0)
							{
								return;
							}
							int unsortedRow = (sorter != null) ? sorter.getSortIndex(selectedRow) : selectedRow;
							DetailRowType row = model.getRow(unsortedRow);
							if (fController.getPrimaryContext() == LocMapContext.FRONTEND && fController.isFrontendPrimaryContext(row.getEntity()))
							{
								popupMenu.executeFrontendTriageMapAction(row.getEntity().getFullMetricPath());
							}
							else
							{
								popupMenu.executeFrontendJumpAction(row.getEntity().getFullMetricPath());
							}
						}
					}
				}
		);

	}

	/**
	 * Only AGENT rows respond, and in AGENT context the agent already shown is excluded. A right
	 * click opens the host content menu aimed at the row's agent, and a left or middle double
	 * click runs the agent action directly.
	 */
	public void addAgentListClickHandler(final JList list, final ContentListModel model)
	{
		final ContentPopupMenu popupMenu = new ContentPopupMenu(this, fController, fHelper);

		list.addMouseListener
			(
				new MouseAdapter()
				{
					@Override
					public void mouseClicked(MouseEvent me)
					{
						if (me.getButton() == MouseEvent.BUTTON3)
						{//Right-click, bring popup
							// JList.locationToIndex returns the closest cell, so a click below the
							// last entry acts on the last one.
							int selectedRow = list.locationToIndex(me.getPoint());
							ContentRowType row = (ContentRowType)model.getElementAt(selectedRow);
							// Example: in AGENT context with the item parser naming agent X, row X
							// gets no menu but row Y does; in any other context every AGENT row
							// qualifies.
							if ((row.getType() == ContentRowType.ContentType.AGENT) &&
								(fController.getPrimaryContext() != LocMapContext.AGENT	||
											(fController.getPrimaryContext() == LocMapContext.AGENT && !row.getName().equals(fController.getItemParser().getAgentName()))))
								{
									popupMenu.setAgentJumpTarget(row.getEntity().getFullMetricPath());
									JPopupMenu popup = popupMenu.getHostContentMenu().getPopupMenu();
									popup.show(list, me.getX(), me.getY());
								}
						}
						else if (me.getClickCount() == 2)
						{
							int selectedRow = list.locationToIndex(me.getPoint());
							ContentRowType row = (ContentRowType)model.getElementAt(selectedRow);

							if ((row.getType() == ContentRowType.ContentType.AGENT) &&
								(fController.getPrimaryContext() != LocMapContext.AGENT	||
											(fController.getPrimaryContext() == LocMapContext.AGENT && !row.getName().equals(fController.getItemParser().getAgentName()))))
							{
								popupMenu.executeAgentAction(row.getEntity().getFullMetricPath());
							}
						}

					}
				}
			);
	}

	/**
	 * Returns the first non-null, non-empty value among the database name, instance name, device
	 * sys name and label; for example, an empty database name with instance name inst1 yields
	 * inst1. The label is returned even when it is null or empty.
	 */
	protected String getDatabaseLabel(final Database database)
	{
		String databaseName = database.getDatabaseName();
		if (databaseName == null || databaseName.isEmpty())
		{
			databaseName = database.getDBInstanceName();
		}
		if (databaseName == null || databaseName.isEmpty())
		{
			databaseName = database.getDeviceSysName();
		}
		if (databaseName == null || databaseName.isEmpty())
		{
			databaseName = database.getLabel();
		}
		return(databaseName);
	}
}
