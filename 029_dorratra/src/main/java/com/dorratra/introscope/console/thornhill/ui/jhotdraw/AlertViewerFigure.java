/*
 * A drawing figure that shows an alert's current state in a traffic-light widget. Setting the
 * "DataProvider" attribute looks the alert up through the AlertManager. While the figure sits in a
 * container and has an alert, a query is posted to the console event pump, which submits an
 * asynchronous AlertDataQuery on the console executor. Results arrive in one shared
 * AlertDataNotification, which turns the returned values into an AlertState on the widget. Each
 * new query closes and replaces the stored result set, and a queued query runs only if its result
 * set is still the current one.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import CH.ifa.draw.framework.FigureChangeListener;
import CH.ifa.draw.standard.BoxHandleKit;

import com.dorratra.introscope.console.thornhill.manager.alert.AlertManager;
import com.dorratra.introscope.console.thornhill.manager.alert.ThornhillAlert;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.alert.AlertDataQuery;
import com.dorratra.introscope.spec.server.beans.metricdata.AMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.IDataBlob;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataIterator;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricQueryException;
import com.dorratra.introscope.spec.server.beans.metricdata.NormalizedQueryTime;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.id.AESEAlertID;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.type.AlertItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.SimpleAlertItemType;
import com.dorratra.introscope.spec.server.type.SummaryAlertItemType;
import com.dorratra.introscope.ui.IQueryingFigure;
import com.dorratra.introscope.ui.alert.AlertState;
import com.dorratra.introscope.ui.dataviewer.IDataViewingFigure;
import com.dorratra.introscope.ui.dataviewer.IHistoricalViewerFigure;
import com.dorratra.introscope.ui.dataviewer.KViewableMetricTypes;
import com.dorratra.introscope.ui.jhotdraw.IntroscopeComponentFigure;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.ui.jhotdraw.KFigureAttributeConstants;
import com.dorratra.ui.swing.LeftClickProgagatingPanel;
import com.dorratra.ui.widget.ATrafficLightWidget;
import com.dorratra.ui.widget.SingleLightWidget;
import com.dorratra.ui.widget.TrafficLightWidget;
import com.dorratra.util.event.EventMarker;
import com.dorratra.util.event.IEventMarkedRunnable;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ToolTipManager;

/**
 * AlertViewerFigure is a jhotdraw Figure that gets its data through an alert.
 */
public class AlertViewerFigure extends IntroscopeComponentFigure implements IDataViewingFigure, Cloneable, KFigureAttributeConstants, KViewableMetricTypes, KESEWidgetTypes, IQueryingFigure, IHistoricalViewerFigure {

	private static final long serialVersionUID = 3623977509291414698L;
	private Rectangle fDisplayBox;
    /**
     * Draws the state and supplies tool tip text. setTristateViewerType replaces it with a new
     * widget that keeps the old alert state, so other code should not keep its own reference to
     * it.
     */
    private ATrafficLightWidget fTrafficLight;
	private AlertManager fAlertManager;
	/**
	 * The alert being shown. When it is null no query runs and the widget shows a hole.
	 */
	private ThornhillAlert fAlert;
	/**
	 * The result set of the latest query. It is closed whenever a query starts or the alert or
	 * lens changes, and comparing against it lets a queued query see that it has been superseded.
	 */
	private AsyncMetricDataResultSet fAlertResultSet;
	/**
	 * One instance serves every query, so the state it records carries over between queries until
	 * startAlertMetricDataQuery resets it.
	 */
	private AlertDataNotification fAlertDataNotification;
	/**
	 * Set by addToContainer and cleared by tearDownAlertViewerFigure. Queries are started and
	 * executed only while it is true.
	 */
	private boolean fInContainer;
    /**
     * Holds 340 or 341, as accepted by setTristateViewerType: 340 pairs with TrafficLightWidget
     * and 341 with SingleLightWidget.
     */
    private Integer fTristateViewerType;
	private HistoricalQueryRange fHistoricalQueryRange;
	/**
	 * Passed into every AlertDataQuery. isNewLens compares against it to decide whether setAlert
	 * must restart the query.
	 */
	private IAgentNameSpecifierIgnoringDomain fAgentLens;
	/**
	 * Volatile so that a value written by the notification's queryComplete is visible to
	 * isQueryFinished callers on other threads.
	 */
	private volatile boolean fQueryFinished=false;
	  
    /**
     * Alert metrics are the only type this figure offers to view.
     */
    private Set<ViewableMetricType> fViewableMetricTypes = new HashSet<ViewableMetricType>((Collection) Arrays.asList(new ViewableMetricType[] {
    		ViewableMetricType.kAlertMetricType}));

	/**
     * Constructor used by prototype factory - not intended to be used by general code.
     */
	public AlertViewerFigure() {
	}

    /**
     * Constructs an alert viewer to be part of the given drawing.
     *
     * @param container the container this Figure will belong to.
     */
    public AlertViewerFigure(AlertManager alertManager, Container container) {
        super(container);

        // The inner component paints the widget and forwards invalidation to the figure. It is
        // non-opaque because the widget does all of the drawing.
        AlertComponent alertComponent = new AlertComponent();
	    alertComponent.setOpaque(false);
	    setComponent(alertComponent);

        fDisplayBox = new Rectangle();
        fTrafficLight = new TrafficLightWidget();
        fAlertManager = alertManager;

        // Created once and reused by every query this figure starts.
        fAlertDataNotification = new AlertDataNotification();

        // A new figure starts outside any container, so no query is issued until addToContainer is
        // called.
        fInContainer = false;
	    // Matches the TrafficLightWidget created above, the 340 branch of setTristateViewerType.
	    fTristateViewerType = new Integer(340);
    }
    
	/* ***************************************************** */
	/* * METHODS DEFINED BY IDataViewingFigure INTERFACE * * */
	/* ***************************************************** */
	public String IDataViewingFigure_getViewerType() {
		return "LiveAlert";
	}

	public String IDataViewingFigure_getViewerNameKey() {
		// Uses the current widget's tool tip as the name key. The widget is null only for a figure
		// built with the no-argument constructor, and then the constant key is returned.
		if (fTrafficLight != null){
			return fTrafficLight.getToolTipText();
		} else {
			return "TrafficLightWidgetNameKey";
		}
	}
	
	  /* ***************************************************** */
	  /* *  IDataViewingFigure interface methods ********** */
	  /* ***************************************************** */	
	  /* (non-Javadoc)
	   * @see com.dorratra.introscope.ui.dataviewer.IDataViewingFigure#canViewSingleMetric()
	   */
	  public boolean IDataViewingFigure_canViewSingleMetric() {
	    return false;
	  }

	  /* (non-Javadoc)
	   * @see com.dorratra.introscope.ui.dataviewer.IDataViewingFigure#canViewMultipleMetrics()
	   */
	  public boolean IDataViewingFigure_canViewMultipleMetrics() {
	    return false;
	  }

	  /* (non-Javadoc)
	   * @see com.dorratra.introscope.ui.dataviewer.IDataViewingFigure#canViewLiveData()
	   */
	  public boolean IDataViewingFigure_canViewLiveData() {
	    // Only live data and alerts are reported as viewable. Historical viewing reports false
	    // here even though a HistoricalQueryRange attribute changes the query.
	    return true;
	  }

	 public boolean IDataViewingFigure_canViewHistoricalData() {
	    return false;
	  }
	 
	  /* (non-Javadoc)
	   * @see com.dorratra.introscope.ui.dataviewer.IDataViewingFigure#canViewAlert()
	   */
	  public boolean IDataViewingFigure_canViewAlert() {
	    return true;
	  }

	  /* (non-Javadoc)
	   * @see com.dorratra.introscope.ui.dataviewer.IDataViewingFigure#alertMustAccompanyMetrics()
	   */
	  public boolean IDataViewingFigure_alertMustAccompanyMetrics() {
	    return false;
	  }

	  public boolean IDataViewingFigure_canViewMetricPath() {
	  	return false;
	  }
	  
	  /**
	   * Returns the field itself, so a caller that edits the set changes what this figure reports.
	   */
	  public Set<ViewableMetricType> getViewableMetricTypesSet() {
	  	return fViewableMetricTypes;
	  }	
	  
	/* **************************************** */
	/* * END IDataViewingFigure INTERFACE * * */
	/* **************************************** */	
/* *********************************************************** */
/* * Methods pertaining to representation in draw layer * * */
/* *********************************************************** */ 
    /**
     * Returns the handles used to manipulate the figure.
     */
    public Vector handles(){
        Vector handles = new Vector();
        // BoxHandleKit adds the standard resize handles around the display box. A new Vector is
        // built on every call.
        BoxHandleKit.addHandles(this, handles);
        return handles;
    }

	/* ********************************************************************************** */
	/* * END Methods pertaining to representation in draw layer * * */
	/* ******************************************************************* */

    /**
     * AlertComponent class
     * Internal component which paints the contents of the figure.
     * Figures aren't Components and thus cannot paint themselves.
     *
     */
    private class AlertComponent extends LeftClickProgagatingPanel {
		private static final long serialVersionUID = -7144634149436217325L;

		public AlertComponent() {
        	// A 1-pixel empty border around the panel.
        	setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			ToolTipManager toolTipManager = ToolTipManager.sharedInstance();
			// Registering with the shared ToolTipManager is what makes Swing call
			// getToolTipText(MouseEvent) below.
			toolTipManager.registerComponent(this);
	    }

    	/** @see java.awt.Container#invalidate() */
        public void invalidate() {
            super.invalidate();
            // Passes the panel's invalidation on to the figure, so the drawing also learns that
            // the figure's area needs repainting.
            AlertViewerFigure.this.invalidate();
        }
        
        public void paint(Graphics g) {
            Rectangle displayBox = AlertViewerFigure.this.displayBox();
            // The widget draws on a copy of the Graphics, sized to the figure's display box. The
            // copy is disposed afterwards so that changes the widget makes to it never reach g.
            Graphics scratchGraphics = g.create();
			
            fTrafficLight.draw(scratchGraphics, displayBox.getSize());
            
            scratchGraphics.dispose();
        }
        
		/** @see javax.swing.JComponent#getToolTipText(MouseEvent) */
		public String getToolTipText(MouseEvent event) {
			// Follows whichever widget is current, so the tip reflects the latest alert state.
			return fTrafficLight.getToolTipText();
		}

    }
    
	public boolean isQueryFinished() {
		// False from the start of each query until the notification's queryComplete runs.
		return fQueryFinished;
	}

	/** Set passed-in attribute. */
    public void setAttribute(String name, Object data){
		// Recognised names go to this figure's setters, and any other name goes to the superclass.
		// Only "DataProvider" and "TristateViewerType" can trigger a requery or a widget swap.
		if ( name.equals("DataProvider") )
			setDataProvider((MetricDataSource)data);
		else if ( name.equals("TristateViewerType") )
	        setTristateViewerType((Integer)data);
		else if ("HistoricalQueryRange".equals(name)) {
			setHistoricalQueryRange((HistoricalQueryRange)data);
		} else if ("AgentLensSpecifier".equals(name)) {
			// Only stores the lens. Unlike the DataProvider path, it does not restart a query.
			setAgentLens((IAgentNameSpecifierIgnoringDomain)data);
		} else
			super.setAttribute(name, data);
    }
	
	/**
	 * Does not requery by itself. setAlert calls it and then decides whether a query is needed.
	 */
	private void setAgentLens(IAgentNameSpecifierIgnoringDomain agentLens) {
		fAgentLens = agentLens;
	}

	/** Get passed-in attribute. */
	public Object getAttribute(String name) {
		if ( name.equals("DataProvider") ){
			// A fresh MetricDataSource is built from the current alert on each call.
			return getDataProvider();
		} else if ( name.equals("TristateViewerType") ){
			return fTristateViewerType;
	    } else if ( name.equals("ToolTipText") ) {
			// Without an alert, "ToolTipText" falls through to the superclass value.
			if (fAlert != null)
				return fAlert.getSimpleName();
		} else if ("HistoricalQueryRange".equals(name)) {
			return getHistoricalQueryRange();
		}
        return super.getAttribute(name);
    }

	public HistoricalQueryRange getHistoricalQueryRange() {
		return fHistoricalQueryRange;
	}

	/**
	 * Only stores the range. It takes effect when the next query starts.
	 */
	public void setHistoricalQueryRange(HistoricalQueryRange historicalQueryRange) {
		fHistoricalQueryRange = historicalQueryRange;
	}
    
    /* ************************************************* */
    /* * Methods pertaining to setting of metric data * */
    /* ************************************************* */	
	private void setDataProvider(MetricDataSource dataProvider) {

		// A missing provider, or one that holds no construct, leaves the current alert as it is.
		if (dataProvider == null || !dataProvider.containsConstruct()) {
			return;
		}
		
		ThornhillAlert newAlert;
		AESEConstructID constructID = dataProvider == null ? null : dataProvider.getContainedConstruct();
		
		// if the supplied constructID is for an alert, try to lookup the corresponding
		// alert...
		if (constructID != null && constructID.getItemType() instanceof AlertItemType) {
			// Only alert construct IDs are looked up. Any other construct sets the alert to null,
			// so setAlert switches the widget to a hole.
			newAlert = fAlertManager.lookupAlert((AESEAlertID)constructID);
		} else {
			newAlert = null;
		}	

		// The provider's agent lens travels with the alert, so a change of lens alone can also
		// restart the query.
		setAlert(newAlert, dataProvider.getAgentLens());
	}
    	
    	
	void setAlert(ThornhillAlert newAlert, IAgentNameSpecifierIgnoringDomain agentLens) {
	    // The alert is compared by reference and the lens through isNewLens. Setting the same
	    // alert with an equal lens again does nothing, so repeated attribute updates never
	    // requery.
	    if (fAlert != newAlert || isNewLens(agentLens)) {
		    // Releases the old alert's result set before the new alert is stored.
		    closeAlertResultSet();

			fAlert = newAlert;
		    setAgentLens(agentLens);
		    
	        // Queries only with an alert while in a container. In every other case the widget
	        // shows a hole.
	        if (fAlert != null && fInContainer)
		        startAlertMetricDataQueryAsync();
		    else
		    	fTrafficLight.setHole();
			    
	        // Notifies the figure's listeners so the drawing updates.
	        changed();
	    }
	}

    /* ********************************** */
    /* * Methods of IQueryingFigure * * */
    /* ***************************** */	
	public void refreshQuery() {
		// Posts a new query; the event-pump task does nothing if the alert is null by the time it
		// runs.
		startAlertMetricDataQueryAsync();
	}
	
    /**
     * Example: the same reference, including both null, gives false. A non-null lens is compared
     * with equals. A null lens while the stored one is non-null gives true.
     */
    private boolean isNewLens(IAgentNameSpecifierIgnoringDomain lens) {
		if (lens == fAgentLens) {
			return false;
		} else if (lens != null) {
			return !lens.equals(fAgentLens);
		} else {
			return true;
		}
	}

	private void closeAlertResultSet() {
		// Clearing the field makes repeated calls harmless.
		if (fAlertResultSet != null) {
		    fAlertResultSet.close();
		    fAlertResultSet = null;
		}
	}
	
	private void startAlertMetricDataQueryAsync() {
		// The alert is checked again when the task runs, because it may have been cleared after
		// the task was posted.
		fAlertManager.getConsole().getEventPumpManager().getEventPump().invokeLater(
			new IEventMarkedRunnable() {			
				public void IEventMarkedRunnable_run(EventMarker marker) {
					if (fAlert != null) {
						startAlertMetricDataQuery();						
					}
				}
			}
		);
	}
	
	
	private void	startAlertMetricDataQuery() {
		
	    // Resets state for a new query: the old result set is closed and the widget goes to state
	    // 0. The notification's recorded state is reset too, because its blob handler ignores new
	    // data once that state is non-zero.
	    closeAlertResultSet();
	    setViewerState(0);
	    fAlertDataNotification.fViewerState = 0;

	    fQueryFinished=false;

	    // With no range set, the query uses getIntoTheFutureWithLastHistory.
	    HistoricalQueryRange histQueryRange = getHistoricalQueryRange() == null ? HistoricalQueryRange.getIntoTheFutureWithLastHistory() : getHistoricalQueryRange();

		final AlertDataQuery dataQuery = new AlertDataQuery(fAlert.getAlertID(), histQueryRange, fAgentLens);
		
		// for historical queries, we want aggregated values for the entire time range
		if( !histQueryRange.isLive()) {
			// A non-live range asks for a single value aggregated over the whole range.
			dataQuery.setTimeAggregateAllResults(true);
		}
		fAlertResultSet = new AsyncMetricDataResultSet(getPostOffice(), fAlertDataNotification);
		// Captured in a final local so the executor task can later check that the field still
		// points to this same result set.
		final AsyncMetricDataResultSet alertResultSet = fAlertResultSet;
		Runnable runnable = new Runnable() {
			public void run() {
				// dump-out without executing query if the figure is no longer in a container
				// or its result set has been replaced in the meantime
				if (fInContainer && alertResultSet.equals(fAlertResultSet)) {
					try {
						// The session token comes from the nexus manager held by the metric
						// grouping manager.
						fAlertManager.getAlertDataManager().executeAsyncQuery(fAlertManager.getMetricGroupingManager().getNexusManager().getSessionToken(), dataQuery, alertResultSet);
					} catch (ConnectionException e) {
				// Every listed failure is only reported as verbose feedback, and the widget stays
				// in the state 0 set at the start of the query.
				getModuleFeedback().verbose(e);
			} catch (ServiceException e) {
				getModuleFeedback().verbose(e);
			} catch (ConstructNotFoundException e) {
				getModuleFeedback().verbose(e);
			} catch (MetricQueryException e) {
				getModuleFeedback().verbose(e);
			} catch (IllegalSessionException e) {
				getModuleFeedback().verbose(e);
			}
		}
	}
		};
		// The query itself is submitted from the console executor, not from inside the event-pump
		// task.
		fAlertManager.getConsole().getExecutor().execute(runnable);
	}
	
    private IModuleFeedbackChannel getModuleFeedback() {
        return fAlertManager.getModuleFeedback();
    }
    
    private PostOffice getPostOffice() {
      return fAlertManager.getMetricGroupingManager().getNexusManager().getMainPO();
    }
	private MetricDataSource getDataProvider() {
		if (fAlert == null) {
		    // Without an alert an empty provider is returned, so clone and getAttribute still get
		    // a value.
		    return MetricDataSource.createEmptyESEDataProvider();
	    } else {
	    	return new MetricDataSource(fAlert.getAlertID());
	    }
	}

	void setTristateViewerType(Integer viewerType) {
		// An equal value is ignored. 340 installs a TrafficLightWidget and 341 a
		// SingleLightWidget, each carrying over the current alert state. Any other value changes
		// neither the type nor the widget, but the figure is still invalidated and marked changed.
		if (!viewerType.equals(fTristateViewerType)) {
		   switch (viewerType .intValue()) {
		       case 340 :
		           fTristateViewerType = viewerType;
		           fTrafficLight = new TrafficLightWidget(fTrafficLight.getAlertState());
		           break;
		       case 341 :
		           fTristateViewerType = viewerType;
		           fTrafficLight = new SingleLightWidget(fTrafficLight.getAlertState());
		           break;
		      default:
		      	break;
		    }
			invalidate();
			changed();
		}
	}

	private void setViewerState(int currentState) {
		// The integer is wrapped in an AlertState. Invalidating afterwards lets the figure repaint
		// the new state.
		fTrafficLight.setAlertState(new AlertState(currentState));
	    invalidate();
	}

	/** @see com.dorratra.introscope.ui.jhotdraw.IntroscopeComponentFigure#addToContainer(FigureChangeListener) */
	public void addToContainer(FigureChangeListener c) {
		super.addToContainer(c);

        // Only the move from outside a container into one starts a query, so repeated calls do
        // nothing more.
        if ( !fInContainer ) {
        	fInContainer=true;
	        if (fAlert != null) {
		        closeAlertResultSet();
		        startAlertMetricDataQueryAsync();
	        }
	        else
		    	fTrafficLight.setHole();
		}
	}

	/** @see com.dorratra.introscope.ui.jhotdraw.IntroscopeComponentFigure#removeFromContainer(FigureChangeListener) */
	public void removeFromContainer(FigureChangeListener c) {
		super.removeFromContainer(c);
		// Shares the same teardown as teardownComponentFigure.
		tearDownAlertViewerFigure();
	}

	private void tearDownAlertViewerFigure() {
	    // Only the first call after addToContainer closes the result set; later calls do nothing.
	    if ( fInContainer ) {
        	fInContainer=false;
	    	closeAlertResultSet();
	    }
	}
	  
	/**
	* Clones the Figure.
	*/
	public Object clone(){
	  // don't cache fAlert, grab it from the DataProvider.
	  AlertViewerFigure myClone =  new AlertViewerFigure(fAlertManager, getContainer());
	  // The clone finds its alert again through its own DataProvider lookup. It starts with the
	  // default viewer type, no historical range and the lens of the new provider.
	  myClone.displayBox(displayBox());
	  myClone.setAttribute("DataProvider", this.getDataProvider());
	  return myClone;
	}
  
    protected void teardownComponentFigure() {
		// Stops this figure's query before the superclass tears down the component.
		tearDownAlertViewerFigure();
		super.teardownComponentFigure();
	}

	/**
     * Notification strategy for handling incoming data. 
     */ 
    private class AlertDataNotification extends AMetricDataNotification {
	    /**
	     * The state taken from blob data. startAlertMetricDataQuery resets it to 0 for each new
	     * query.
	     */
	    private int fViewerState;
	    /**
	     * Set by the NormalizedQueryTime callback. The blob iterator compares point timestamps
	     * against its end time.
	     */
	    NormalizedQueryTime fQueryTime;

		AlertDataNotification() {
			super();
	        fViewerState = 0;    
		}
	
		public void handleData(ITimeslicedResultSet[] incomingDataList) {
	        int viewerState = 0;
	        if (incomingDataList.length > 0) {
		        // Uses only the last result set and the first metric in it. The value is cast to
		        // int, so 2.7 becomes state 2. An empty list, no metrics or a null value gives
		        // state 0.
		        ITimeslicedResultSet incomingData = incomingDataList[incomingDataList.length - 1];
		        Metric[] mostRecentMetrics = incomingData.getMetricNames();
		        // only the first metric is used
		        if (mostRecentMetrics.length > 0) {
			        IMetricDataValue value = incomingData.getValue(mostRecentMetrics[0]);
			        if (value != null) {
				        double valueAsDouble = value.getValueAsDouble(0.0);
				        viewerState = (int)valueAsDouble;
			        }
		        }
	        }
	        setViewerState(viewerState);
		}	

		public void queryComplete() {
			// Marks the query as finished for isQueryFinished callers.
			fQueryFinished=true;
		}
		
		public void reportException(Exception e) {
			// Query errors are only reported as verbose feedback.
			getModuleFeedback().verbose(e);
		}


		/**
		 * Override the default implementation of this method to handle the new
		 * historical data API.
		 */
		public void handleData(Metric metric, IDataBlob incomingBlob) throws ConnectionException {
			// A null blob pushes the recorded state to the widget. This is the only place where
			// blob results become visible.
			if (incomingBlob == null) {
				setViewerState(fViewerState);
				return;
			}

			// A blob without data leaves the recorded state unchanged.
			if (!incomingBlob.hasData()) {
				return;
			}

			// Once a non-zero state has been recorded it is kept; otherwise take the
			// values that lie within the query window.
			if (fViewerState != 0)
				return;
			
			incomingBlob.iterateMetricData(new IMetricDataIterator() {
				// Each point with a timestamp at or before the window's end overwrites the state
				// with val3, so the last such point wins. Example: points at 100, 200 and 300 with
				// an end time of 250 leave the value of the point at 200.
				public void acceptData(int typeCookie, long periodInMillis, long timestampMillis, long val1, long val2, long val3, long val4) {
					if (fQueryTime.getEndTime() >= timestampMillis)
						fViewerState = (int)val3;
				}

				public void endData() {
					// Nothing to finish. The state is applied later, when a null blob arrives.
					;
				}
			});
		}

		/**
		 * Just remember the time.
		 */
		public void handleData(NormalizedQueryTime queryTime) throws ConnectionException {
			// Stores the query window for the blob iterator to use.
			fQueryTime = queryTime;
		}
	}				
	
	  public ItemType[] getSupportedItemTypes() {
		    // Both simple and summary alert items can be dropped onto this figure.
		    return new ItemType[] {SimpleAlertItemType.kSimpleAlertItemType, SummaryAlertItemType.kSummaryAlertItemType};
		  }

	public String getToolTipText(Locale locale) {
		if (fTrafficLight != null) {
			return fTrafficLight.getToolTipText(locale);
		} else {
			// An empty string means no tool tip text is shown.
			return ""; // so nothing will show up in the tool tip
		}
	}
}
