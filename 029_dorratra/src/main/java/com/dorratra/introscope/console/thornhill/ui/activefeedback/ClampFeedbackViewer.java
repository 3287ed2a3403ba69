/*
 * Shows a tab listing the clamps currently active on a chosen collector in a sortable grid, with
 * the selected row's help text in a panel below it. After initialize looks up the event monitor
 * service, the map selection listener subscribes again on each collector change. The notification
 * handler then rebuilds the grid on the Swing event thread, keeping the previous selection where
 * it can. A double click opens a details dialog for a composite clamp, which receives that clamp's
 * later updates while it is shown, or else jumps to the clamp's metric. initUI runs in the
 * constructor, but initialize must run before any selection change, because the tracker and the
 * selection listener are created there.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.apm.em.monitor.isengard.IEventMonitorService;
import com.dorratra.apm.em.monitor.isengard.notification.AsyncNotificationCallback;
import com.dorratra.apm.em.monitor.isengard.notification.EventsClearNotification;
import com.dorratra.apm.em.monitor.isengard.notification.IClampMonitorNotificationCallbackHandler;
import com.dorratra.apm.monitor.CollectorInfo;
import com.dorratra.apm.monitor.IClampEvent;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.ICollectorModel;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.service.interfaces.IMapSelectionListener;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.MetricPathNotFoundException;
import com.dorratra.introscope.spec.server.beans.session.IllegalActivityException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyMultiLineLabel;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.ui.swing.grid.Grid;
import com.dorratra.ui.swing.grid.GridColumnFormatter;
import com.dorratra.ui.swing.grid.GridColumnSpecification;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.util.CloseableTracker;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ClampFeedbackViewer extends AFeedbackViewer
{
	// This classes Display list
	private java.util.List<ClampData>			fActiveClampList;

	// Grid to display active clamps
	private Grid<ClampData>						fActiveClampGrid;

	// top list listener
	private IMapSelectionListener				fSelectionListener;

	// help information
	private WilyMultiLineLabel					fDescriptionLabel;
	private JPanel fHelpPanel;

	/**
	 * Kept in a field so the update handler can detach it while the grid is reloaded and attach it
	 * again afterwards.
	 */
	private ListSelectionListener			fListSelectionListener;
	private Grid<ClampData>					fAffectedComponentGrid;
	/**
	 * Row captured by the last double click; openSubComponentDialog reads it and casts it to
	 * CompositeClampData, and that call is only reached when the cast holds.
	 */
	private ClampData fSelectedClamp;
	private Component fParentComponent;
	/**
	 * Holds at most one listener: only openSubComponentDialog fills it, clearing it before adding
	 * the dialog and again once show returns.
	 */
	private List<IClampsUpdateListener> fClampUpdateListener = new ArrayList<IClampsUpdateListener>();
	/**
	 * Collects the callback of each successful subscription so the next selection change can close
	 * them all before subscribing again; created in initialize, so it is null before that and
	 * after tearDown.
	 */
	private CloseableTracker						fClampQueryTracker;
	/**
	 * Both notification handlers synchronize on this object while they read and rewrite
	 * fActiveClampList and the grid.
	 */
	private Object	fLock ;

	/**
	 *	Constructor
	 */
	public ClampFeedbackViewer()
	{
		super();

		fActiveClampList = new ArrayList<ClampData>();
		fLock = new Object();
		
		// Builds the grid and panels at once; the services are supplied later by initialize.
		initUI();

	}// end constructor

	@Override
	public IMapSelectionListener getMapSelectionListener()
	{
		return fSelectionListener;

	}// end getMapSelectionListener()


	@Override
	public String getName()
	{
		return(Messages.getString("ClampFeedbackViewer.ClampTab"));
	}// end getName()

	/**
	 *	Called by Thornhill to initialize this classes internal reference to
	 *	generic services
	 *
	 *	@param	genericServices		service interface
	 */
	@Override
	public void initialize(IGenericServices genericServices,FeedbackUserInterface feedbackUI)
	{
		super.initialize(genericServices,feedbackUI);
		fClampQueryTracker =  new CloseableTracker(genericServices.IGenericServices_getModuleFeedback());
		// create internal selection listener
		IEventMonitorService service = null;
		try {
			// If the lookup throws, the failure is logged and service stays null, yet a selection
			// listener is still built with it below, so the listener exists whenever initialize
			// has returned.
			service = MessageServiceFactory2.getService(fFeedbackUserInterface.getThornhillUserInterface().getMainPO(), IEventMonitorService.class);
		} catch (ConnectionException exc) {
			fGenericServices.IGenericServices_getModuleFeedback().info(Messages.getString("ClampFeedbackViewer.ServiceNotFound"));
			fGenericServices.IGenericServices_getModuleFeedback().debug(exc);
		} catch (ServiceException exc) {
			fGenericServices.IGenericServices_getModuleFeedback().info(Messages.getString("ClampFeedbackViewer.ServiceNotFound"));
			fGenericServices.IGenericServices_getModuleFeedback().debug(exc);
		}
		
		fSelectionListener = new SelectionListener(service);

	}// initialize()

	@Override
	public void tearDown()
	{
		fActiveClampList = null;
		fActiveClampGrid = null;
		fSelectionListener = null;
		fDescriptionLabel = null;
		fHelpPanel = null;
		fListSelectionListener = null;
		// Must run after initialize, since the tracker is created there; it is torn down before
		// its reference is dropped.
		fClampQueryTracker.teardown();
		fClampQueryTracker=null;
		
	}// tearDown()

	/**
	 *	Init the GUI
	 */
	protected void initUI()
	{
		setLayout(new BorderLayout());

		// create a formater to handle the time.
		GridColumnFormatter timeFormatter = new GridColumnFormatter()
		{
			// The pattern gives the hour without a leading zero, then minutes and seconds, then
			// month, day and two-digit year; a null cell value renders as an empty string.
			DateFormat formatter = new SimpleDateFormat("H:mm:ss MM/dd/yy");

			public Object format(Object value)
			{
				if(value == null) return("");

				return(formatter.format((Date)value));
			}// end format()
		};

		//
		//	grid columns
		//
		GridColumnSpecification c1 = new GridColumnSpecification(
				Messages.getString("ClampFeedbackViewer.Clamp"), "getClampName", false, null, GridColumnSpecification.HorizontalAlignment.LEFT,225);
		
		GridColumnSpecification c2 = new GridColumnSpecification(
				Messages.getString("ClampFeedbackViewer.ComponentName"), "getComponentName", false, null, GridColumnSpecification.HorizontalAlignment.LEFT,80);

		GridColumnSpecification c4 = new GridColumnSpecification(
				Messages.getString("ClampFeedbackViewer.Threshold"), "getThreshold", false, null, GridColumnSpecification.HorizontalAlignment.RIGHT,30);
		
		GridColumnSpecification c5 = new GridColumnSpecification(
				Messages.getString("ClampFeedbackViewer.CurrentValue"), "getCurrentValue", "getCurrentValueTooltip", false, null, GridColumnSpecification.HorizontalAlignment.RIGHT,40);
		
		GridColumnSpecification c6 = new GridColumnSpecification(
				Messages.getString("ClampFeedbackViewer.LatestClampedTime"), "getLatestClampedTime", false, timeFormatter, GridColumnSpecification.HorizontalAlignment.LEFT,60);


		// Column indices follow this array, so the index 4 used by the default sort below is the
		// latest-clamped-time column.
		GridColumnSpecification[] colSpecs = {c1, c2, c4,c5,c6};

		// Each column reads a ClampData through the getter named in its spec; after creation the
		// grid gets single selection and sorts on column 4.
		fActiveClampGrid = new Grid<ClampData>("", colSpecs, true);
		add(fActiveClampGrid, BorderLayout.CENTER);

		// single selection & set the default sort
		fActiveClampGrid.setSelectionMode(0);
		((TableSorter_v2)fActiveClampGrid.getTable().getModel()).sortByColumn(4,false);
		
		JPanel optionPanel = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		optionPanel.setLayout(gbl);
		
		JRadioButton activeClamps = new JRadioButton(Messages.getString("ClampFeedbackViewer.ActiveClamp"));
		activeClamps.setSelected(true);
		
		JRadioButton ClampProperties = new JRadioButton(Messages.getString("ClampFeedbackViewer.ClampProperties"));
		ClampProperties.setEnabled(false);
		
		GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0);
		
		JButton button = new JButton(new HelpAction(Messages.getString("ClampFeedbackViewer.QuestionMark")));
		
		add(optionPanel, BorderLayout.NORTH);
		
		
		fHelpPanel = new JPanel();
		fHelpPanel.setLayout(new BorderLayout());
		
		fDescriptionLabel = new WilyMultiLineLabel();
		fHelpPanel.add(fDescriptionLabel, BorderLayout.CENTER);

		Font labelFont = new Font("SansSerif",  Font.PLAIN, 12);
		fDescriptionLabel.setFont(labelFont);
		fDescriptionLabel.setText(Messages.getString("ClampFeedbackViewer.InitialHelpMessage"));
		fDescriptionLabel.setPreferredSize(new Dimension(40, 20));
		fDescriptionLabel.setLineWrap(true);
		fDescriptionLabel.setFocusable(true);
		
		// In the SOUTH slot of a BorderLayout only the preferred height counts, so the help panel
		// stays about 20 pixels tall and long help text wraps inside it.
		fHelpPanel.setPreferredSize(new Dimension(40, 20));
		add(fHelpPanel, BorderLayout.SOUTH);

		
		/*
		 * Attach selection listener
		 */
		fListSelectionListener = new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				ClampData clampData = fActiveClampGrid.getSelectedItem();
				// Empty text is shown when nothing is selected or the row has no help text;
				// otherwise the trimmed help text is shown.
				if (clampData != null && clampData.getLocalizedHelpText() != null) {
					fDescriptionLabel.setText(clampData.getLocalizedHelpText().trim());
				} else {
					fDescriptionLabel.setText("");
				}
			}
		};
		fActiveClampGrid.addListSelectionListener(fListSelectionListener);
		
		getAccessibleContext().setAccessibleName(Messages.getString("ClampFeedbackViewer.TitleName"));
		
		/*
		 * Add mouse listener for double click
		 */
		fActiveClampGrid.addMouseListener(new ClampTabMouseListener());

	}// end initUI()

	/**
	 *	Internal class that handles the Selection Change
	 */
	
	@SuppressWarnings("unchecked")
	private class SelectionListener implements IMapSelectionListener 
	{
		private ICollectorModel					fCurrentSelectedModel = null;
		private IEventMonitorService fEventMonitorService;
		private EventMonitorClientServiceUtil serviceUtil;
		
		public SelectionListener(IEventMonitorService eventMonitorService) 
		{
			fEventMonitorService = eventMonitorService;
			// The helper receives the service as it is, including null when the lookup in
			// initialize failed.
			serviceUtil = new EventMonitorClientServiceUtil(fEventMonitorService,fFeedbackUserInterface);
			
		}
		@Override
		public void noticeSelectionChange(CollectorInfo collectorModel)
		{
			// Order matters: earlier subscriptions are closed and the grid emptied before the new
			// subscription, so callbacks for the previous collector stop feeding a list that now
			// belongs to another.
			fClampQueryTracker.closeAll();
			fActiveClampList.clear();
			fActiveClampGrid.setData(fActiveClampList);
			
			/*
			 * Create a notification handler and async callback
			 */
			IClampMonitorNotificationCallbackHandler handler = 
												new ClampNotificationHandler();
			
			// Each selection change gets a fresh handler and callback bound to the main PO.
			AsyncNotificationCallback<IClampMonitorNotificationCallbackHandler> callback = 
					new AsyncNotificationCallback<IClampMonitorNotificationCallbackHandler>(
						fFeedbackUserInterface.getThornhillUserInterface().getMainPO(),
							IClampMonitorNotificationCallbackHandler.class, handler);
			try {
				// The callback is tracked only if subscribing succeeds; on any of the three caught
				// failures the stack trace is printed and the grid stays empty.
				serviceUtil.subscribeToActiveClamps(callback, collectorModel);
				fClampQueryTracker.addCloseable(callback);
			} catch (ConnectionException e) {
				e.printStackTrace();
			} catch (IllegalSessionException e) {
				e.printStackTrace();
			} catch (IllegalActivityException e) {
				e.printStackTrace();
			}
		}
	}// end class SelectionListener
	
	/*
	 * This inner class hadles the clamps notification for updatation.
	 */
	private class ClampNotificationHandler implements 
								IClampMonitorNotificationCallbackHandler{

		@SuppressWarnings("unused")
		public void handleActiveClamps(Collection<? extends IClampEvent> activeClamps) throws ConnectionException {
			
		// The rebuild is posted with invokeLater, so every list and grid change runs on the Swing
		// event thread, whichever thread delivers the notification.
		Runnable updateClamps = new Runnable() 
			{
					@Override
					public void run() {
					
		
						synchronized (fLock) 
						{
							// The row selected before the update is handed to processClampData
							// together with the current list and the incoming events;
							// getSelectedClampData is then read as the clamp to reselect.
							ClampData cData = fActiveClampGrid.getSelectedItem();
							
							
							// selectedIndex stays 0 when there is no clamp to reselect, so model
							// row 0 is selected after the reload; viewIndex -1 means the row must
							// still be mapped through the sorter.
							int selectedIndex = 0;
							int viewIndex = -1;
							
							ClampDataUtil clampUtil =new ClampDataUtil();
							
							
							
							List<ClampData> cDataList = clampUtil.processClampData(fActiveClampList, activeClamps, cData);
							
							
							ClampData selectedClampData = clampUtil.getSelectedClampData();
							
							// Listeners are only notified when one is registered, which happens
							// while a composite clamp's dialog is open.
							if(!fClampUpdateListener.isEmpty())
							{
								ClampData [] updatedClamps = null;
								// A composite selection is sent as its member clamps, a plain
								// selection as a one-element array, and no selection as null.
								if(selectedClampData != null && selectedClampData instanceof CompositeClampData)
								{
									updatedClamps = ((CompositeClampData)selectedClampData).getClampDataList().toArray(new ClampData[0]);
								}
								else if(selectedClampData != null )
								{
									updatedClamps = new ClampData [] {selectedClampData};
								}
								else
								{
									updatedClamps = null;
								}
								
								for(IClampsUpdateListener listener : fClampUpdateListener )
								{
									// A null array goes to every listener; otherwise only a
									// listener whose clamp name and base component name both match
									// the selected clamp, ignoring case, receives the update.
									if((updatedClamps == null) || ((listener.getClampName().equalsIgnoreCase(selectedClampData.getClampName())) && 
										(listener.getBaseComponentName().equalsIgnoreCase(selectedClampData.getComponentName()))))
									{
										listener.activeClampsUpdated(updatedClamps);
									}
								}
							}
							
							// The help-text listener is detached while the list is cleared and
							// refilled, so selection events raised by the reload do not reach it;
							// the help text is reset to empty instead.
							fActiveClampGrid.removeListSelectionListener(fListSelectionListener);
							fActiveClampList.clear();
							fDescriptionLabel.setText("");
							fActiveClampList.addAll(cDataList);
							if(selectedClampData != null)
							{
								// Example: a clamp to reselect that is missing from a new list of
								// three rows gives -1, so model row 0 and view row 0 are chosen;
								// with an empty list the index stays -1 and nothing is selected.
								selectedIndex = fActiveClampList.indexOf(selectedClampData) ;
								if(selectedIndex == -1 && fActiveClampList.size() > 0)
								{
									selectedIndex = 0;
									viewIndex = 0;
								}
							}
							fActiveClampGrid.setData(fActiveClampList);
							
							fActiveClampGrid.addListSelectionListener(fListSelectionListener);
							if (selectedIndex != -1)
							{
								try
								{
									// viewIndex 0 means view row 0 was already chosen; otherwise
									// the model index is mapped through the sorter, so model row 2
									// shown first after sorting gives view row 0. Any exception
									// from this mapping falls back to view row 0.
									if(viewIndex != 0)
										viewIndex = ((TableSorter_v2)fActiveClampGrid.getTable().getModel()).viewIndex(selectedIndex); //Sometimes table is null
								}
								catch(Exception e)
								{
									viewIndex = 0;
								}
								fActiveClampGrid.getTable().setSelectedRow(viewIndex);
							}
										
						}
	
					}// end run()
			};
			SwingUtilities.invokeLater(updateClamps);
		}

		public void closing() throws ConnectionException {
			
		}

		public void handleClearNotification(EventsClearNotification<IClampEvent> clearNotification) 
		{
			// The collector is read before posting so the runnable captures it as a final local.
			final CollectorInfo collectorInfo =  clearNotification.getCollector(); 
			SwingUtilities.invokeLater(new Runnable()
			{
			@Override
			public void run()
			{
			synchronized (fLock)
			{
			List<ClampData> clampsToBeCleared = new ArrayList<ClampData>();
			// Clamps are matched to the cleared collector by comparing each component name with
			// the collector's string form, ignoring case; matches are gathered first and removed
			// afterwards, so the list is not changed while it is iterated.
			for(ClampData clampData : fActiveClampList)
			{
				String compName = clampData.getComponentName();
				if(compName.equalsIgnoreCase(collectorInfo.toString()))
				{
					clampsToBeCleared.add(clampData);
				}
			}
			
			fActiveClampList.removeAll(clampsToBeCleared);
			fActiveClampGrid.setData(fActiveClampList);
			
			int selectedIndex = 0;
			int viewIndex = -1;
			ClampDataUtil clampUtil = new ClampDataUtil();
			ClampData selectedClampData = clampUtil.getSelectedClampData();
			if(selectedClampData != null)
			{
				selectedIndex = fActiveClampList.indexOf(selectedClampData) ;
				if(selectedIndex == -1 && fActiveClampList.size() > 0)
				{
					selectedIndex = 0;
					viewIndex = 0;
				}
			}
			try
			{
				if ((selectedIndex !=-1 ) && ( viewIndex != 0))
				{
					viewIndex = ((TableSorter_v2)fActiveClampGrid.getTable().getModel()).viewIndex(selectedIndex);
				}
			}
			catch(Exception e)
			{
				viewIndex = 0;
			}	
									
			}
			}
			});
		}
	}

	@Override
	public void setSelectedEM(CollectorInfo colInfo) {
		// The given colInfo is not used: current subscriptions are closed, the grid is emptied and
		// a new subscription is made with a null collector.
		fSelectionListener.noticeSelectionChange(null);
	}
	
	
	private class HelpAction extends AOneWayExtendedAction
	{
		public HelpAction(String name)
		{
			super(name);
		}
		
		protected void doTriggerAction(ActionEvent actionEvent)
				throws ExtendedActionException
		{
		}

	}
	/**
	 * Mouse adapter for double clicks on a clamp item in the grid: shows the
	 * sub-components of a composite clamp, otherwise jumps to the metric.
	 */
	private class ClampTabMouseListener extends MouseAdapter
	{
		
		@Override
		public void mouseClicked(MouseEvent e)
		{
			// Only double clicks act; the selected row is stored first because
			// openSubComponentDialog reads it from the field.
			if(e.getClickCount() == 2)
			{
				ClampData data = fActiveClampGrid.getSelectedItem();
				fSelectedClamp = data;
				if(data == null)
					return;
				if(data instanceof CompositeClampData)
				{
					openSubComponentDialog();
				}
				else
				{
					try
					{
						// Any exception from the jump, including the declared lookup exceptions,
						// is logged at debug level and reported to the user in an error dialog.
						jumpToMetric(data); 
					}
					catch(Exception exception)
					{
						fGenericServices.IGenericServices_getModuleFeedback().debug(Messages.getString("ClampFeedbackViewer.MetricPathErrorLog") + exception.getMessage());
						showErrorMessage(Messages.getString("ClampFeedbackViewer.MetricPathError"));
					}
				}
			}
		}
	}/**
	 * This method would show the subComponent dialog
	 */
	private void openSubComponentDialog()
	{
		
		// The owning frame is looked up on each call and kept in fParentComponent, which
		// showErrorMessage also overwrites.
		fParentComponent = WilyUIUtilities.getOwningFrameForComponent(this);
		
		ViewClampDetailsDialog dlg = new ViewClampDetailsDialog(fFeedbackUserInterface,fParentComponent,((CompositeClampData)fSelectedClamp).getClampDataList());
		
		// The dialog is the only update listener until show returns, so handleActiveClamps can
		// push fresh data for this composite clamp to it; the list is cleared afterwards.
		fClampUpdateListener.clear();
		fClampUpdateListener.add(dlg);
		dlg.show();
		fClampUpdateListener.clear();
		
	}
	private void jumpToMetric(ClampData data) throws MetricPathNotFoundException,BadlyFormedNameException, ConstructNotFoundException, MetricNotFoundException
	{
		ClampDataUtil util =  new ClampDataUtil();
		// The four checked exceptions of the util call pass up to the mouse listener, which turns
		// them into an error dialog.
		util.jumpToMetric(data, fFeedbackUserInterface.getThornhillUserInterface());
		
	}
	private void showErrorMessage(String message)
	{
		String title = Messages.getString("ClampFeedbackViewer.DialogName");
		// A single OK button, which is also the default option, is shown with the standard error
		// icon.
		String [] options = new String [] {Messages.getString("ClampFeedbackViewer.OK")};
		fParentComponent = WilyUIUtilities.getOwningFrameForComponent(this);
		WilyJDialog.showOptionDialog(fFeedbackUserInterface.getGenericServices(), 
				fParentComponent,message,
				title, 
				-1, 
				0  ,WilyUIUtilities.getStandardErrorIcon(), 
				options, Messages.getString("ClampFeedbackViewer.OK"), 
				1);
	}
} // end class ClampFeedbackViewer
