/*
 * Swing viewer that shows one thread dump for the selected agent. It has a header with Save,
 * Collect and Load buttons, a summary line, a filter row, a sortable thread table, and a lower
 * split that pairs a per-thread inspector with a 3D pie chart of thread states. displayItem
 * records the agent and reopens the latest dump named in a shared LRU cache keyed by agent name,
 * or "EnterpriseManager" for the custom metric agent. Collect and Load call the thread dump
 * service through executeAsync, then refresh the view through updateInfoPanel and write the dump's
 * file info back into that cache. initialize must run before any display call, because it builds
 * the table, sorter and buttons the other methods use. Failures become ThreadDumpError values
 * shown in an error dialog.
 */
package com.dorratra.introscope.threaddump.workstation;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewer;
import com.dorratra.introscope.console.thornhill.ui.util.HistoricalRangeTimeControl;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.AgentNotFoundException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.beans.agentservice.UnknownAgentException;
import com.dorratra.introscope.spec.server.beans.properties.IPropertyService;
import com.dorratra.introscope.spec.server.type.AgentItemType;
import com.dorratra.introscope.threaddump.common.IThreadDumpService;
import com.dorratra.introscope.threaddump.common.LRUCacheFactory;
import com.dorratra.introscope.threaddump.common.TDAgentException;
import com.dorratra.introscope.threaddump.common.TDFileInfo;
import com.dorratra.introscope.threaddump.common.ThreadDumpError;
import com.dorratra.introscope.threaddump.common.WilyThreadDump;
import com.dorratra.introscope.threaddump.common.WilyThreadInfo;
import com.dorratra.introscope.threaddump.common.WrapperWilyThreaddump;
import com.dorratra.introscope.threaddump.workstation.properties.Messages;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.SimpleFileFilter;
import com.dorratra.ui.action.ConfirmationAction;
import com.dorratra.ui.swing.ExtendedJSplitPane;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.ui.swing.filechooser.WilyFileChooser;
import com.dorratra.ui.swing.table.RowFilteringTableModel;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.swing.table.TooltipSavyJTable;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.adt.ConcurrentLRUAgingHashMap;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;

/**
 * Type viewer plugged in through ATypeViewer; all widget fields below are shared by the panel
 * builders, the listeners and the async collect and load tasks.
 */
public class ThreadDumpTypeViewer extends ATypeViewer implements
		KThornhillConsoleStringsKeys, KCoreCommonStringsKeys,
		KWilyUserInterfaceConstants {

	/**
	 * Root panel returned by getComponent; openThreadDump and showOpenError empty it and rebuild
	 * it through initialize.
	 */
	private final JPanel fComponent;

	/**
	 * Last dump wrapper fetched without an error flag; initialize resets it to null, and Save
	 * reports an empty dump while it is null.
	 */
	private WrapperWilyThreaddump fThreadDump;

	/**
	 * Unwrapped dump currently on screen, set only in updateInfoPanel and handed to each
	 * ThreadInspector built on row selection.
	 */
	private WilyThreadDump fTDObject;

	/**
	 * Agent chosen in displayItem; used for service calls, cache keys and export file names.
	 */
	private AgentName fSelectedAgent;

	private JLabel stateLabel;

	/**
	 * Bottom of the model chain fTableModel -> fRowFilteringModel -> fTableSorter -> table;
	 * replaced with an empty model whenever the view is rebuilt.
	 */
	private ThreadTableModel fTableModel;

	private TooltipSavyJTable table;

	/**
	 * Wraps fTableModel and hides rows rejected by the RowFilter built from the search field and
	 * combo box.
	 */
	private RowFilteringTableModel fRowFilteringModel;

	/**
	 * Sorts the filtered rows and supplies the table's selection models; created in
	 * getSearchPanel, which must run before getInspectorPanel.
	 */
	private TableSorter_v2 fTableSorter;

	private ExtendedJSplitPane splitPane;

	private HistoricalRangeTimeControl fStatusBar;

	private JButton fCollectDumpButton;

	private JButton fLoadDumpButton;

	private JButton fSaveDumpButton;

	private DefaultPieDataset fChartDataSet;

	private JFreeChart fChart;

	private ChartPanel fChartPanel;

	private JLabel fChartlabel;

	private JPanel fStatusChartPanel;

	private ExtendedJSplitPane internalSplitPane;

	private JLabel threadName;

	/**
	 * True when the item is a custom metric agent; its cache key then becomes "EnterpriseManager",
	 * and Collect and Load first check the EM enable property.
	 */
	private boolean fSelectedAgentIsEM;

	/**
	 * Passed to setTabOrder in the constructor to place this viewer among the other tabs.
	 */
	public static float kTabOrder = 200.0f;

	/**
	 * Serves both as the property name read for the cache size and as the name the cache is
	 * registered and looked up under.
	 */
	private static final String KLatestCacheKey = "introscope.workstation.threaddump.cache.size";
	/**
	 * Text areas handed to the Collect, Load and Save listeners; Collect and Load replace their
	 * own copy with a message area when the EM feature is disabled.
	 */
	private JTextArea fThreadDumpActionLabel;
	private JTextArea fThreadDumpLoadLabel;
	private JTextArea fThreadDumpSaveLabel;
	
	/**
	 * Sits between the sanitized agent name and the timestamp in names built by getFileName.
	 */
	final private String kFileStampSeperator = "_TD_";
	/**
	 * Upper bound for the configured cache size; larger values fall back to 25.
	 */
	private static final int Maxcache = 40;
	private IUserInterfaceServices uisServices;
	
	private IGenericServices genericServices;
	/**
	 * Localized state names used both as pie section keys and, in setColor, to choose each
	 * section's paint, so the two uses must stay identical.
	 */
	private static String sDeadlock = com.dorratra.introscope.threaddump.workstation.properties.Messages
    .getString("ThreadDumpTypeViewer.KChartDeadlocked");	
	private static String sRunning = com.dorratra.introscope.threaddump.workstation.properties.Messages
    .getString("ThreadDumpTypeViewer.KChartRunning");   
	private static String sBlocked = com.dorratra.introscope.threaddump.workstation.properties.Messages
    .getString("ThreadDumpTypeViewer.KChartBlocked");   
	private static String sWaiting = com.dorratra.introscope.threaddump.workstation.properties.Messages
    .getString("ThreadDumpTypeViewer.KChartWaiting");   
	

	/**
	 * Builds the widgets through the no-arg constructor, then stores the services used for
	 * dialogs, the main post office and the heartbeat.
	 */
	public ThreadDumpTypeViewer(IUserInterfaceServices uiServices,IGenericServices genericServices) {
		this();
		uisServices = uiServices;
		this.genericServices=genericServices;
	}
	
	/**
	 * Creates only the pieces that do not depend on layout; initialize adds the panels and must be
	 * called afterwards.
	 */
	public ThreadDumpTypeViewer() {
		fTableModel = new ThreadTableModel();
		fComponent = new JPanel();
		stateLabel = new JLabel(" ");
		splitPane = new ExtendedJSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setRelativeSize(0.5);
		setTabOrder(kTabOrder);
		fThreadDumpActionLabel = new JTextArea("");
		fThreadDumpLoadLabel = new JTextArea("");
		fThreadDumpSaveLabel = new JTextArea("");
		
	}

	/**
	 * Builds or rebuilds the whole layout. The search panel must be added before the inspector
	 * panel, because it creates the filtering model and sorter the table needs.
	 */
	public void initialize() {
		fThreadDump = null;

		fComponent.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		c.gridx = 0;
		// gridy -1 is GridBagConstraints.RELATIVE, so each add lands in the next row of column 0
		// and the panels stack top to bottom in call order.
		c.gridy = -1;
		c.weightx = 1.0;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;

		fComponent.add(new JSeparator(), c);
		fComponent.add(getHeaderPanel(), c);
		fComponent.add(new JSeparator(), c);
		fComponent.add(getInfoPanel(), c);
		fComponent.add(new JSeparator(), c);
		fComponent.add(getSearchPanel(), c);

		// Only the inspector split gets vertical weight, so it takes all extra height while the
		// header, info and search rows keep their preferred heights.
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		fComponent.add(getInspectorPanel(), c);
		c.weighty = 0.0;
	}

	/**
	 * Asks for a save target and forces the .tda suffix, for example "dump" becomes "dump.tda"
	 * while "Old.TDA" is kept because the check ignores case; returns null when the dialog is
	 * cancelled.
	 */
	private File getExportFile() {
		String fileExtension = ".tda";
		JFileChooser chooser = new WilyFileChooser();
		chooser.setFileFilter(new SimpleFileFilter(fileExtension, "tda"));
		int result = chooser.showSaveDialog(fComponent);
		if (result == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			if (!file.getName().toLowerCase().endsWith(fileExtension)) {
				file = new File(file.getAbsolutePath() + fileExtension);
			}
			return file;
		}
		return null;
	}

	/**
	 * Single-cell panel holding stateLabel, which updateInfoPanel fills with the thread count
	 * summary.
	 */
	private JComponent getInfoPanel() {
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.5;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(4, 0, 4, 0);

		JPanel infoPanel = new JPanel(layout);

		infoPanel.add(stateLabel, c);
		return infoPanel;
	}

	/**
	 * Returns the shared LRU cache, creating it on first use. Creation reads the size property,
	 * registers a cache under KLatestCacheKey and looks it up again by type. Every caller here
	 * passes KLatestCacheKey, so both names match. A ConnectionException while getting the
	 * property service only prints a stack trace, and the method returns null, which each caller
	 * checks.
	 */
	private ConcurrentLRUAgingHashMap getThreadDumpCache(String type) {

		ConcurrentLRUAgingHashMap cache = LRUCacheFactory.getInstance()
				.getLRUCache(type);

		if (cache == null) {
			IPropertyService propService;

			try {
				propService = MessageServiceFactory2
						.getServiceSafe(uisServices.getMainPO(),
								IPropertyService.class);
				// Default size when the property is missing, not a number or not positive, for
				// example "abc" or "0" both leave 25.
				int Maxsize = 25;
				String configuredSize = propService.getProperty(KLatestCacheKey);
				if (configuredSize != null) {
					try {
						int parsedSize = Integer.parseInt(configuredSize.trim());
						if (parsedSize > 0) {
							Maxsize = parsedSize;
						}
					} catch (NumberFormatException invalidSize) {
						// keep the default size
					}
				}
				
				// Sizes above Maxcache are reset, for example "30" keeps 30 but "50" becomes 25
				// with a warning.
				if (Maxsize > Maxcache) {
					Maxsize = 25;
					getTypeViewerHelper()
							.getFeedback()
							.warn("Setting the Workstation InMemory Cache size to default:25");
				}

				// The heartbeat and feedback objects go to the factory with the size, so aging and
				// cache messages run through this viewer's services.
				LRUCacheFactory.getInstance().registerCache(KLatestCacheKey,
						Maxsize, genericServices.IGenericServices_getHeartbeat(),
						getTypeViewerHelper().getFeedback());
				cache = LRUCacheFactory.getInstance().getLRUCache(type);
					
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
		}

		return cache;

	}

	/**
	 * Builds the pale yellow header: a title label in column 0, then Save, Collect and Load in
	 * columns 1 to 3. All three listeners get the same confirmation strings, but only Collect's
	 * ConfirmationAction passes them on; the Load and Save constructors do not keep them.
	 */
	private JComponent getHeaderPanel() {

		JComponent panelOne = new JPanel();
		panelOne.setOpaque(true);
		panelOne.setBackground(new Color(255, 255, 225));
				
		// Holds the dump title with its formatted timestamp, set in updateInfoPanel.
		threadName = new JLabel();
		GridBagLayout topLayout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		panelOne.setLayout(topLayout);

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 0;
		c.insets = new Insets(5, 3, 5, 3); // top, left, bottom, right

		panelOne.add(threadName, c);
		fCollectDumpButton = new JButton(Messages
				.getString("ThreadDumpTypeViewer.KCollectButtonLabel"));

		
		String message = Messages.getString("ThreadDumpTypeViewer.KConfirmationDialogMsgKey");
		String title = Messages.getString("ThreadDumpTypeViewer.KConfirmationDialogTitleKey");
		String yes = Messages.getString("ThreadDumpTypeViewer.kConfirmYes");
		String no = Messages.getString("ThreadDumpTypeViewer.kConfirmNo");
		// The second option, "no", is passed as the initial choice, so the confirmation dialog
		// defaults to declining.
		String[] options = {yes,no };
		fCollectDumpButton
				.addActionListener(new DoThreadDumpActionListener(
						fThreadDumpActionLabel,getGenericServices(),panelOne, message, title,JOptionPane.OK_CANCEL_OPTION, null, options, options[1]));
		// Buttons get no horizontal weight, so the title label in column 0 absorbs the spare
		// width.
		c.weightx = 0;
		c.gridx = 1;
		fSaveDumpButton = new JButton(Messages
							.getString("ThreadDumpTypeViewer.kSaveButtonLabel"));
		fSaveDumpButton
		.addActionListener(new SaveThreadDumpActionListener(fThreadDumpSaveLabel, genericServices,panelOne, message, title,JOptionPane.OK_CANCEL_OPTION, null, options, options[1]));
		panelOne.add(fSaveDumpButton,c);
		c.gridx = 2;
		panelOne.add(fCollectDumpButton, c);	
		c.gridx = 3;
		fLoadDumpButton = new JButton(Messages.getString("ThreadDumpTypeViewer.kLoadButtonLabel"));
		fLoadDumpButton.addActionListener(new LoadThreadDumpActionListener(fThreadDumpLoadLabel, genericServices,panelOne, message, title,JOptionPane.OK_CANCEL_OPTION, null, options, options[1]));
		panelOne.add(fLoadDumpButton,c);
		return panelOne;
	}

	/**
	 * Builds the table over the sorter and a vertical split with the table on top. Below it sits a
	 * horizontal split with the inspector on the left and the chart on the right. It depends on
	 * fTableSorter already existing.
	 */
	private JComponent getInspectorPanel() {
		table = new TooltipSavyJTable(fTableSorter, new ThreadColumnModel());
		table.setSelectionModel(fTableSorter.getSortedSelectionModel());
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		fTableSorter.setTableHeader(table.getTableHeader());
		// Listening on the unsorted selection model means every sort order yields a row index that
		// getThreadInfoForRow can map through the filter.
		ListSelectionModel lsm = fTableSorter.getUnsortedSelectionModel();

		lsm.addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {
				// Ignores intermediate events while the user drags a selection, so the inspector
				// is rebuilt once per final selection.
				if (e.getValueIsAdjusting()) {
					return;
				}

				WilyThreadInfo thread = null;
				int selectedRows[] = fTableSorter.getSelectedRows();
				if (selectedRows.length > 0) {
					thread = getThreadInfoForRow(selectedRows[0]);
				}
				setSelectedThread(thread);
			}
		});

		splitPane.setTopComponent(new JScrollPane(table));
		internalSplitPane = new ExtendedJSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		splitPane.setBottomComponent(internalSplitPane);

		internalSplitPane.setRelativeSize(0.5);
		internalSplitPane.setResizeWeight(0.5);

		// Empty placeholder until a row is selected; updateInfoPanel puts back a fresh one
		// whenever a new dump is shown.
		internalSplitPane.setLeftComponent(new JTextArea(10, 10));
		internalSplitPane.setRightComponent(getGraphPanel());
		return splitPane;

	}

	/**
	 * Builds the chart panel: a 3D pie over fChartDataSet with no title, legend or URLs and with
	 * tooltips on. The chart is driven entirely by the dataset that updateInfoPanel refills.
	 */
	private JComponent getGraphPanel() {

		BorderLayout layout = new BorderLayout();
		fStatusChartPanel = new JPanel(layout);
		fStatusChartPanel.setBounds(0, 0, 10, 10);

		fChartDataSet = new DefaultPieDataset();
		fChart = ChartFactory.createPieChart3D(null, fChartDataSet, false,
				true, false);
		// ChartPanel flags, in order: properties off, save on, print on, zoom off, tooltips on.
		fChartPanel = new ChartPanel(fChart, false, true, true, false, true);
		fChartlabel = new JLabel(com.dorratra.ui.vpat.Messages
				.getString("ThreadDumpTypeViewer.kChartLabel"));
		fChartPanel.getAccessibleContext().setAccessibleName("");
		AccessibilityUtils.showStandardToolTip(fChartPanel);
		fChartPanel.getAccessibleContext().setAccessibleName("");
		AccessibilityUtils.setWilyOnFocusBorder(fChartPanel);
		// Ctrl+F11 opens the chart's popup menu from the keyboard
		fChartPanel.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_F11 && e.isControlDown()) {
					// Fakes a right-button release at the panel's centre, for example x 10 and
					// width 200 give 110, so ChartPanel opens the same popup a mouse click would.
					int x = fChartPanel.getX() + fChartPanel.getWidth() / 2;
					int y = fChartPanel.getY() + fChartPanel.getHeight() / 2;
					MouseEvent me = new MouseEvent(fChartPanel,
							MouseEvent.MOUSE_RELEASED, e.getWhen(),
							InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true);
					fChartPanel.mouseReleased(me);
				}
			}
		});
		fStatusChartPanel.add(fChartlabel, "North");
		fStatusChartPanel.add(fChartPanel);
		fStatusChartPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

		fChart.setAntiAlias(true);

		PiePlot plot = (PiePlot) fChart.getPlot();
		// Tooltip shows section key, count without decimals and share with two decimals, for
		// example 12 of 30 charted threads reads as "(12, 40.00%)".
		PieToolTipGenerator generator = new StandardPieToolTipGenerator(
				"{0}: ({1}, {2})", new DecimalFormat("0"),
				new DecimalFormat("0.00%"));
		plot.setToolTipGenerator(generator);
		return fStatusChartPanel;
	}

	/**
	 * Paints each dataset key that equals one of the four state names with its fixed
	 * ThreadStateColors color. Because updateInfoPanel leaves zero-count states out, only present
	 * states are painted, and any other key keeps the plot's default paint.
	 */
	private void setColor(DefaultPieDataset dataset) {
		List<Comparable> keys = dataset.getKeys();
		PiePlot plot = (PiePlot) fChart.getPlot();
		for (int i = 0; i < keys.size(); i++) {
			Comparable temp = keys.get(i);
			if (temp.compareTo(sDeadlock) == 0) {
				plot.setSectionPaint(temp, ThreadStateColors.kDeadlocked);
			}

			if (temp.compareTo(sBlocked) == 0) {
				plot.setSectionPaint(temp, ThreadStateColors.kBlocked);
			}

			if (temp.compareTo(sRunning) == 0) {
				plot.setSectionPaint(temp, ThreadStateColors.kRunning);
			}

			if (temp.compareTo(sWaiting) == 0) {
				plot.setSectionPaint(temp, ThreadStateColors.kWaiting);
			}
		}

	}

	/**
	 * Builds the filter row and the filtering and sorting models. Each key release in the text
	 * field and each combo box action calls filterStateChanged, which re-applies the RowFilter.
	 * The RowFilter reads both controls, so the table updates as the user types.
	 */
	private JComponent getSearchPanel() {
		/* Filter panel */
		JPanel searchPanel = new JPanel(new BorderLayout());
		AccessibilityUtils.setWilyOnFocusBorder(searchPanel);
		searchPanel.getAccessibleContext().setAccessibleName("");
		
		fRowFilteringModel = new RowFilteringTableModel();
		// The filtering model starts on the empty table model; updateInfoPanel reattaches it after
		// loading new data.
		fRowFilteringModel.setModel(fTableModel);

		fTableSorter = new TableSorter_v2(fRowFilteringModel);
		searchPanel.add(new JLabel(Messages
				.getString("ThreadDumpTypeViewer.ksearchLabel")),
				BorderLayout.WEST);

		JTextField filterField = new JTextField();
		searchPanel.add(filterField, BorderLayout.CENTER);
		
		filterField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent evt) {
				fRowFilteringModel.filterStateChanged();
			}
		});

		FilterComboBox filterPopup = new FilterComboBox();
		searchPanel.add(filterPopup, BorderLayout.EAST);
		filterPopup.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				fRowFilteringModel.filterStateChanged();
				setSelectedThread(null);
			}
		});
		fRowFilteringModel.setFilter(new RowFilter(filterField, filterPopup));

		searchPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

		return searchPanel;
	}

	/**
	 * Must run on the event thread, as the assertion checks. Shows a modal error dialog, then
	 * re-enables Collect, which the collect action disabled while its request was pending.
	 */
	private void updateErrorPanel(ThreadDumpError error) {
		SwingAssertion.assertSwingSafe();
		WilyJDialog.showMessageDialog(getGenericServices(), fComponent, error.getLocalizedMessage(), getTypeViewerHelper()
				.getStringLocalizer().IStringLocalizer_getLocalizedString(
						"Error_Dialog_Title"), JOptionPane.ERROR_MESSAGE);
		fCollectDumpButton.setEnabled(true);
		return;
	}

	/**
	 * Used from background tasks so the dialog and button change happen on the event thread.
	 */
	private void updateErrorPanelLater(final ThreadDumpError error) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateErrorPanel(error);
			}
		});
	}

	/**
	 * Clears the view to an empty model before reporting, so a failed open never leaves an older
	 * dump on screen. The wrapper must hold a ThreadDumpError, or the cast fails.
	 */
	private void showOpenError(WrapperWilyThreaddump errorTD) {
		fComponent.removeAll();
		fTableModel = new ThreadTableModel();
		initialize();
		stateLabel.setText("");
		updateErrorPanel((ThreadDumpError) errorTD.getWilyThreadDump());
	}

	/**
	 * Shows fThreadDump, which must be non-null and free of errors. It sets the title and summary,
	 * reattaches the model chain so the table sees new rows, and rebuilds the pie.
	 */
	private void updateInfoPanel() {

		fTDObject = (WilyThreadDump) fThreadDump.getWilyThreadDump();
		DateFormat format = DateFormat.getDateTimeInstance();
		String agentName = fThreadDump.getAgentName();

		if (fSelectedAgentIsEM) {
			agentName = Messages.getString("ThreadDumpTypeViewer.EM");
		}
		String title = Messages.getString("ThreadDumpTypeViewer.kTitle",
				format.format(new Date(fThreadDump.getTimestamp())));

		threadName.setText(title);
		threadName.setToolTipText(title);

		String label = Messages.getString("ThreadDumpTypeViewer.kSummary",
				Integer.valueOf(fTDObject.getTotalThreadCount()), Integer
						.valueOf(fTDObject.getWaitingThreadCount()), Integer
						.valueOf(fTDObject.getBlockedThreadCount()), Integer
						.valueOf(fTDObject.getRunningThreadCount()));
		stateLabel.setText(label);
		// The filtering model and sorter are re-pointed in order, because each wraps the one below
		// it.
		fTableModel.setThreadModel(fTDObject);
		fRowFilteringModel.setModel(fTableModel);
		fTableSorter.setTableModel(fRowFilteringModel);

		table.setModel(fTableSorter);

		// Zero counts are skipped so the pie has no empty sections.
		fChartDataSet.clear();
		if (fTDObject.getDeadlockedThreadCount() != 0) {
			fChartDataSet.setValue(sDeadlock, fTDObject
					.getDeadlockedThreadCount());
		}

		if (fTDObject.getBlockedThreadCount() != 0) {
			// Blocked is charted without its deadlocked share, for example 5 blocked with 2
			// deadlocked give a Blocked section of 3 and a Deadlocked section of 2.
			fChartDataSet
					.setValue(sBlocked, fTDObject.getBlockedThreadCount()
							- fTDObject.getDeadlockedThreadCount());
		}
		if (fTDObject.getRunningThreadCount() != 0) {
			fChartDataSet.setValue(sRunning, fTDObject
					.getRunningThreadCount());
		}
		if (fTDObject.getWaitingThreadCount() != 0) {
			fChartDataSet.setValue(sWaiting, fTDObject
					.getWaitingThreadCount());
		}

		setColor(fChartDataSet);

		fCollectDumpButton.setEnabled(true);
		// Drops any inspector left from the previous dump, since its thread belongs to old data.
		internalSplitPane.setLeftComponent(new JTextArea(10, 10));

	}

	/**
	 * Looks the service up through the main post office on every call; callers here invoke it
	 * repeatedly rather than keeping the result.
	 */
	public IThreadDumpService getThreadDumpService() throws ConnectionException, UnexpectedExceptionError, ServiceException {

		return MessageServiceFactory.getService(
				(getTypeViewerHelper().getMainPostOffice()),
				IThreadDumpService.class);
	}
	
	/**
	 * For a historical range it only shows an information dialog, then still opens the latest
	 * cached live dump. The item is cast to ThornhillAgent, which isSupported only lets through
	 * for agent item types.
	 */
	public void displayItem(IThornhillItem item,
			HistoricalQueryRange historicalRange) throws ConnectionException {

		if (!historicalRange.isLive()) {
			WilyJDialog.showMessageDialog(getGenericServices(), fComponent, Messages
					.getString("ThreadDumpTypeViewer.HistoricalChooser"),
					Messages.getString("TDFileNameChooser.Dialogtitle"),
					JOptionPane.INFORMATION_MESSAGE);
		}

		fSelectedAgentIsEM = ((ThornhillAgent) item).isCustomMetricAgent();
		fSelectedAgent = ((ThornhillAgent) item).getAgentName();
		openThreadDump();
		fCollectDumpButton.setEnabled(true);

	}

	/**
	 * Accepts agent items only, and rejects them when the EM enable check or the support check on
	 * the service returns false. If either check throws, the error is reported and the item is
	 * still accepted.
	 */
	public boolean isSupported(IThornhillItem item) {

		if ((item.getType() instanceof AgentItemType)) {
			try {
				 
				AgentName agentName=((ThornhillAgent)item).getAgentName();						
				if(!(getThreadDumpService().checkEMThreadDumpEnableProperty(getTypeViewerHelper().getSessionToken(),agentName) && getThreadDumpService()
						.isThreadDumpSupported(agentName))){
					return false;
				}		
			} catch (Exception e) {
				getTypeViewerHelper().getFeedback().error(e);
			} 
			return true;
		}

		return false;
	}
	
	/**
	 * Builds a cache file name from the agent's process URL, with '|', '.' and spaces turned into
	 * '_'. For example, "Host|Proc|My agent.1" at time 1234 becomes
	 * "Host_Proc_My_agent_1_TD_1234".
	 */
	private String getFileName(long time) {
		
		String agentName=fSelectedAgent.getProcessURLWithoutDomain();
		agentName=agentName.replace('|','_');
		if(agentName.contains(".")){
			agentName = agentName.replace('.','_');
		}
		if(agentName.contains(" ")){
			agentName = agentName.replace(' ','_');
		}
		StringBuilder fileName = new StringBuilder(agentName);
		fileName.append(kFileStampSeperator).append(time);
		return fileName.toString();
	}

	/**
	 * Reopens the cached dump for the selected agent. A missing cache entry rebuilds an empty
	 * view. A hit is fetched by its TDFileInfo: success shows it and re-puts the entry, and an
	 * error-flagged result drops the entry and shows the error. A null result changes nothing, and
	 * exceptions are mapped to ThreadDumpError statuses.
	 */
	private void openThreadDump() {

		WrapperWilyThreaddump resultTD = null;
		String agentName = fSelectedAgent.getProcessURLWithoutDomain();
		if (fSelectedAgentIsEM) {
			agentName = "EnterpriseManager";
		}
		Object timeobj = null;
		ConcurrentLRUAgingHashMap wscache = getThreadDumpCache(KLatestCacheKey);
		
		
		if (wscache != null) {
			timeobj = wscache.getUsed(agentName);			
		}
		
		// No entry, or no cache because it could not be created, means nothing to show, so the
		// panel is rebuilt empty.
		if (timeobj == null) {//Latest item is not available.
			
			fComponent.removeAll();
			fTableModel = new ThreadTableModel();				
			initialize();
			stateLabel.setText("");	
			return;				
		}
		
		try {
			TDFileInfo fileInfo = (TDFileInfo) timeobj;
			resultTD = getThreadDumpService().getThreadDump(
					getTypeViewerHelper().getSessionToken(),
					fileInfo, fSelectedAgent);

			if (resultTD != null) {
				if (resultTD.getErrorFlag() == false) {
					fThreadDump = resultTD;
					String name = null;					
					if (fSelectedAgentIsEM) {
						name = "EnterpriseManager";
					} else {
						name = fThreadDump.getAgentName();
					}
					updateInfoPanel();
					// Putting the entry again records it as most recently used and stores a name
					// derived from the dump's own timestamp.
					wscache.putUsed(name, new TDFileInfo(getFileName(fThreadDump.getTimestamp()),
									fThreadDump.getFColHostName(),
									fThreadDump.getFColPort(),
									fThreadDump.getFColId(),
									fThreadDump.isFCollectorInfo()));

				} else {
					// Dropping the entry stops the next displayItem from retrying a dump that just
					// failed to open.
					wscache.remove(fSelectedAgent.getProcessURLWithoutDomain());
					showOpenError(resultTD);
				}
			}
		}catch (ConnectionException e) {
			// Each exception becomes a ThreadDumpError whose status names the failure, so
			// showOpenError can treat all three alike.
			resultTD = WrapperWilyThreaddump.createAnErrorTD(new ThreadDumpError(e.getLocalizedMessage(), e, ThreadDumpError.Status.ConnectionExceptionErrorStatus));
			showOpenError(resultTD);
		} catch (UnexpectedExceptionError e) {
			resultTD = WrapperWilyThreaddump.createAnErrorTD(new ThreadDumpError(e.getLocalizedMessage(), e, ThreadDumpError.Status.OperationNotAvailable));
			showOpenError(resultTD);
		} catch (ServiceException e) {
			resultTD = WrapperWilyThreaddump.createAnErrorTD(new ThreadDumpError(e.getLocalizedMessage(), e, ThreadDumpError.Status.ServiceNotAvailable));
			showOpenError(resultTD);
		}
	}


	public Component getComponent() {
		return fComponent;
	}

	public String getName() {
		return Messages.getString("ThreadDumpTypeViewer.Name");
	}

	/**
	 * The row is an index into the filtered model, and getUnderlyingRow converts it to the full
	 * model. For example, if the filter keeps full rows 3 and 7, row 1 maps to thread row 7.
	 */
	public WilyThreadInfo getThreadInfoForRow(int row) {
		return fTableModel.getThreadInfoForRow(fRowFilteringModel
				.getUnderlyingRow(row));
	}

	/**
	 * Replaces the inspector with one for the given thread in fTDObject; a null thread leaves the
	 * current inspector in place.
	 */
	private void setSelectedThread(WilyThreadInfo thread) {

		if (thread == null) {
			return;
		}

		ThreadInspector inspector = new ThreadInspector(fTDObject, thread);
		internalSplitPane.setLeftComponent(inspector);
		// Forces the split pane to refresh after the left component is swapped.
		splitPane.updateUI();

	}

	/**
	 * Collect action. For an EM agent whose enable property is off, it resets the viewer and shows
	 * a feature-disabled message instead. Service lookup failures go to the error dialog.
	 * Otherwise it asks for confirmation and starts an async collection.
	 */
	private class DoThreadDumpActionListener extends ConfirmationAction {
		
		private JTextArea label;

		DoThreadDumpActionListener(JTextArea label, IGenericServices genericServices,JComponent panelOne,	String message, String title, int type,
				Icon icon, String[] options, String initialOption) {
			super(genericServices,panelOne, message, title, type, icon, options, initialOption);
			
			this.label = label;
		}
		
		public void doTriggerAction(ActionEvent e) {
			try {
				if(fSelectedAgentIsEM && !(getThreadDumpService().checkEMThreadDumpEnableProperty(getTypeViewerHelper().getSessionToken(),fSelectedAgent))) {
					// Qualified call so the outer viewer's reset runs, not a member of the action.
					ThreadDumpTypeViewer.this.reset();
					label =new JTextArea(Messages.getString("ThreadDumpTypeViewer.ThreadDumpFeatureDisable"));
					label.setMaximumSize(label.getMinimumSize());
					label.setLineWrap(true);
					label.setWrapStyleWord(true);
					label.setEditable(false);
					fComponent.add(label, BorderLayout.CENTER);
					return;
				}
			} catch (ConnectionException ex) {
				ThreadDumpError edump = new ThreadDumpError(ex.getLocalizedMessage(),ex,ThreadDumpError.Status.ConnectionExceptionErrorStatus);
				updateErrorPanel(edump);
				return;
				
			} catch (UnexpectedExceptionError ex) {
				ThreadDumpError edump = new ThreadDumpError(ex.getLocalizedMessage(),ex,ThreadDumpError.Status.OperationNotAvailable);
				updateErrorPanel(edump);
				return;
			} catch (ServiceException ex) {
				ThreadDumpError edump = new ThreadDumpError(ex.getLocalizedMessage(),ex,ThreadDumpError.Status.ServiceNotAvailable);
				updateErrorPanel(edump);
				return;
			} 
			if(super.promptUserForConfirmation()) {
				collectNewThreadDump(fSelectedAgent);
				// Disabled after the async task starts; updateInfoPanel or updateErrorPanel
				// re-enables it once a result or failure arrives.
				fCollectDumpButton.setEnabled(false);
			}
			
		}
	}
	
	/**
	 * Load action: the same EM enable guard and failure handling as Collect, but with no
	 * confirmation before listing stored dumps.
	 */
	private class LoadThreadDumpActionListener implements ActionListener {
		
		private JTextArea label;
		
		LoadThreadDumpActionListener(JTextArea loadLabel,IGenericServices genericServices,JComponent panelOne,	String message, String title, int infoMessage,
				Icon icon, String[] options, String initialOption) {
			label = loadLabel;
		}
		
		public void actionPerformed(ActionEvent e) {
			try {
				if(fSelectedAgentIsEM && !(getThreadDumpService().checkEMThreadDumpEnableProperty(getTypeViewerHelper().getSessionToken(),fSelectedAgent))) {
					reset();
					label =new JTextArea(Messages.getString("ThreadDumpTypeViewer.ThreadDumpFeatureDisable"));
					label.setMaximumSize(label.getMinimumSize());
					label.setLineWrap(true);
					label.setWrapStyleWord(true);
					label.setEditable(false);
					fComponent.add(label, BorderLayout.CENTER);
					return;
				}
			} catch (ConnectionException ex) {
				ThreadDumpError edump = new ThreadDumpError(ex.getLocalizedMessage(),ex,ThreadDumpError.Status.ConnectionExceptionErrorStatus);
				updateErrorPanel(edump);
				return;
				
			} catch (UnexpectedExceptionError ex) {
				ThreadDumpError edump = new ThreadDumpError(ex.getLocalizedMessage(),ex,ThreadDumpError.Status.OperationNotAvailable);
				updateErrorPanel(edump);
				return;
			} catch (ServiceException ex) {
				ThreadDumpError edump = new ThreadDumpError(ex.getLocalizedMessage(),ex,ThreadDumpError.Status.ServiceNotAvailable);
				updateErrorPanel(edump);
				return;
			} 

			loadNewThreadDump(fSelectedAgent);		
			
		}
	}
	/**
	 * Save action. With no dump it shows an error. A dump carrying an error flag is ignored.
	 * Otherwise it writes the dump's toString text to a chosen .tda file, and a cancelled chooser
	 * writes nothing.
	 */
	public class SaveThreadDumpActionListener implements ActionListener {
				
		public SaveThreadDumpActionListener(JTextArea saveLabel,IGenericServices genericServices,JComponent panelOne,	String message, String title, int warningMessage,
				Object icon, String[] options, String initialOption) {
			
		}
				
		public void actionPerformed(ActionEvent e) {
			
			if (fThreadDump == null ) {
				SwingAssertion.assertSwingSafe();
				WilyJDialog.showMessageDialog(getGenericServices(),fComponent, Messages.getString("ThreadDumpTypeViewer.EmptyThreadDump"), getTypeViewerHelper().getStringLocalizer().IStringLocalizer_getLocalizedString("Error_Dialog_Title"),
				JOptionPane.ERROR_MESSAGE);
				fCollectDumpButton.setEnabled(true);
				return;
			} else {
				if (!(fThreadDump.getErrorFlag())) {
					WilyThreadDump temp = (WilyThreadDump)fThreadDump.getWilyThreadDump();
					File file = getExportFile();
					
					if (file != null) {
						FileOutputStream fop = null;
						try {
							// Creates or truncates the chosen file before anything is written.
							fop = new FileOutputStream(file);
							if(file != null && file.exists()) {
								// get the content in bytes
								String text = temp.toString();							    
								// getBytes without a charset encodes with the platform default
								// charset.
								byte[] contentInBytes = text.getBytes();
	
								fop.write(contentInBytes);
								
							}													
						} catch (FileNotFoundException notFound) {
							updateErrorPanel(new ThreadDumpError(notFound));
						} catch (IOException writeError) {
							updateErrorPanel(new ThreadDumpError(writeError));
						} finally {
							// Flush and close run in finally, so the stream is released even after
							// a write error; a close failure is shown like any other.
							if (fop != null) {
								try {
									fop.flush();
									fop.close();
								} catch (IOException closeError){
									updateErrorPanel(new ThreadDumpError(closeError));
								}
							}
						}					
					}

				}
			}
		}
	}
	/**
	 * Asks the service for a new dump labelled "manual" with the logged-in user's name on the
	 * helper's async executor, then applies the result on the event thread. On success it stores
	 * the dump, records it in the cache and shows it only if it still matches the selected agent.
	 * Error-flagged or null results go to the error dialog.
	 */
	public void collectNewThreadDump(
			final AgentName selectedAgent) {
		try {
			getTypeViewerHelper().executeAsync(new Runnable() {
				
				public void run() {
					try {
						String userName=getTypeViewerHelper().getUserInterfaceServices().getAllManagersHandle().getNexusManager().getLoginSession().getLoggedInThornhillUser().getUserName();
						final WrapperWilyThreaddump td = getThreadDumpService().getThreadDump(getTypeViewerHelper().getSessionToken(),
								selectedAgent,"manual",userName);
						// Everything that touches fields and widgets is posted to the event
						// thread, because the fetch runs on a background thread.
						SwingUtilities.invokeLater(new Runnable() {
						public void run() {
						if(td != null) {	
							if (td.getErrorFlag() == false) {
								fThreadDump = td;
								// The cache is keyed like openThreadDump's lookup, so the next
								// displayItem for this agent reopens this dump.
								ConcurrentLRUAgingHashMap wscache = getThreadDumpCache(KLatestCacheKey);
								if (wscache != null) {
									String agentName = null;
									if (fSelectedAgentIsEM) {
										agentName = "EnterpriseManager";
									} else {
										agentName = fThreadDump.getAgentName();
									}

									wscache.putUsed(agentName,
											new TDFileInfo(getFileName(fThreadDump.getTimestamp()),
													fThreadDump.getFColHostName(),
													fThreadDump.getFColPort(), fThreadDump
															.getFColId(), fThreadDump
															.isFCollectorInfo()));
								}
								
								// check the agent names and then go ahead
								try {
									
									// The view is refreshed only for the selected agent's process
									// URL or the EM name, so switching agents while a collection
									// runs does not paint the wrong agent's data.
									if(fThreadDump.getAgentName().toString().equals(fSelectedAgent.getProcessURLWithoutDomain())|| fThreadDump.getAgentName().equals("EnterpriseManager")) {
										updateInfoPanel();
									}
								} catch (Exception e) {
									getTypeViewerHelper().getFeedback().error(e);						
								}
							} 
							else {
								ThreadDumpError te = (ThreadDumpError) td.getWilyThreadDump();
								updateErrorPanel(te);
							}
						} else {
							
							// A null wrapper is reported as a NULL-status error rather than
							// silently ignored.
							ThreadDumpError edump = new ThreadDumpError(Messages.getString("ThreadDumpTypeViewer.nullTD"), ThreadDumpError.Status.NULL);
							updateErrorPanel(edump);
						}
						}
						});
						
					
					} 
					catch (ConnectionException e) {
						// Each failure is turned into a status-specific ThreadDumpError and posted
						// to the event thread, which also re-enables Collect.
						ThreadDumpError edump = new ThreadDumpError(e.getMessage(), e.getCause(),ThreadDumpError.Status.ConnectionExceptionErrorStatus);
						updateErrorPanelLater(edump);
					} catch (ServiceException e) {
						ThreadDumpError edump = new ThreadDumpError(e.getMessage(), e.getCause(),ThreadDumpError.Status.ServiceNotAvailable);
						updateErrorPanelLater(edump);
					}catch (TDAgentException e) {
						// The agent-side exception already carries its ThreadDumpError, so it is
						// shown as is.
						updateErrorPanelLater(e.getAgentError());
					} catch (AgentNotFoundException e) {
						ThreadDumpError edump = new ThreadDumpError(e.getMessage(), e.getCause(),ThreadDumpError.Status.AgentNotConnected);
						updateErrorPanelLater(edump);
					} catch (UnexpectedExceptionError e) {
						ThreadDumpError edump = new ThreadDumpError(e.getMessage(), e.getCause(),ThreadDumpError.Status.GENERICERROR);
						updateErrorPanelLater(edump);
					} catch (UnsupportedOperationException e) {
						ThreadDumpError edump = new ThreadDumpError(e.getMessage(), e.getCause(),ThreadDumpError.Status.GENERICERROR);
						updateErrorPanelLater(edump);
					} catch (ServerNotAvailableException e) {
						ThreadDumpError edump = new ThreadDumpError(e.getMessage(), e.getCause(),ThreadDumpError.Status.ConnectionExceptionErrorStatus);
						updateErrorPanelLater(edump);
					} catch (UnknownAgentException e) {
						ThreadDumpError edump = new ThreadDumpError(e.getMessage(), e.getCause(),ThreadDumpError.Status.ConnectionExceptionErrorStatus);
						updateErrorPanelLater(edump);
					}
				}
			});
		}
		catch (InterruptedException interrupted) {
			getTypeViewerHelper().getFeedback().error(interrupted);
		}
	}

	/**
	 * Asks the service for the stored dumps of the selected agent, lets the user pick one in
	 * TDFileNameChooser and fetches it. On success it caches and shows it as Collect does. Any
	 * exception inside the task is reported through feedback.
	 */
	public void loadNewThreadDump(
			final AgentName selectedAgent) {
		try {
			getTypeViewerHelper().executeAsync(new Runnable() {
				
				public void run() {
					try {
						
						TDFileInfo filenames[] = getThreadDumpService().getFileNamesofAgent(getTypeViewerHelper().getSessionToken(),fSelectedAgent);						

						if(filenames != null) {	
							TDFileNameChooser fnamechooser = new TDFileNameChooser( getTypeViewerHelper().getGenericServices(), fComponent,filenames);
												
							fnamechooser.pack();
							fnamechooser.show();
							// Nothing is fetched unless the chooser reports the user accepted a
							// choice.
							boolean cancelled = !fnamechooser.accepted();
							if (!cancelled) {
								try {
									TDFileInfo filename = fnamechooser.getChosenFile();
									if (filename != null) {
										WrapperWilyThreaddump td = getThreadDumpService().getThreadDump(getTypeViewerHelper().getSessionToken(),
												filename,fSelectedAgent);
										if (td != null ) {
											if (td.getErrorFlag() == false) {
												fThreadDump = td;
												ConcurrentLRUAgingHashMap wscache = getThreadDumpCache(KLatestCacheKey);
												if (wscache != null) {
		
													String agentName = null;					
													if (fSelectedAgentIsEM) {
														agentName = "EnterpriseManager";
													} else {
														agentName = fThreadDump.getAgentName();
													}
													wscache.putUsed(
																	agentName,
																	new TDFileInfo(getFileName(fThreadDump.getTimestamp()),
																			fThreadDump.getFColHostName(),
																			fThreadDump.getFColPort(),
																			fThreadDump.getFColId(),
																			fThreadDump.isFCollectorInfo()));
													
													// check the agent names and then go ahead
													try {
														// Compared with the cache key just built, so an EM
														// dump shows only when its agent name equals
														// "EnterpriseManager".
														if (fThreadDump.getAgentName().toString().equals(agentName)) {
															updateInfoPanel();
														}
													} catch (Exception e) {
														getTypeViewerHelper().getFeedback().error(e);
													}
												}
											} else {
												ThreadDumpError te = (ThreadDumpError) td.getWilyThreadDump();
												
												updateErrorPanel(te);
											}											
										} else {
											
											ThreadDumpError edump = new ThreadDumpError(Messages.getString("ThreadDumpTypeViewer.nullTDloaded"), ThreadDumpError.Status.NULL);
											updateErrorPanel(edump);
										}
									}
								} catch (Exception e) {
									getTypeViewerHelper().getFeedback().error(e);
								}
							}
						} else {
							
							// A null file list is reported with the same message as a null loaded
							// dump.
							ThreadDumpError edump = new ThreadDumpError(Messages.getString("ThreadDumpTypeViewer.nullTDloaded"), ThreadDumpError.Status.NULL);
							updateErrorPanel(edump);
						}
						
					}  catch(Exception e) {
						getTypeViewerHelper().getFeedback().error(e);
					}
				}
					
			});
		}
		catch (InterruptedException interrupted) {
			getTypeViewerHelper().getFeedback().error(interrupted);
		}	
	}
}
