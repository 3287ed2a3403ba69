/*
 * Runs a background loop that asks every registered listener to refresh its model. It then asks
 * the deviation metric service how long to wait before the next refresh and sleeps for that long.
 * Listeners are called before the first wait, so the first refresh happens right after
 * startUpdaterTask. The loop ends when the wait is interrupted, when the service lookup or query
 * fails, or once teardown clears the running flag.
 */
package com.dorratra.introscope.soa.dependencymetrics.typeviewer;

import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.soa.dependencymetrics.typeviewer.properties.Messages;
import com.dorratra.introscope.soa.deviation.IDeviationMetric;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;

public class DependencyModelUpdater implements Runnable
{
	private ArrayList<IDependencyModelNotification> fListeners;

	private TypeViewerHelper fTVHelper;
	
	private IModuleFeedbackChannel fLogger;
	
	private DependencyMetricTVHelper fDependencyMetricTVHelper;
	
	/**
	 * Loop condition, set true at construction; cleared by teardown or by any failure inside run.
	 */
	private boolean fRunningStatus;
	
	/**
	 * Thread created by startUpdaterTask; teardown interrupts it to end a pending sleep.
	 */
	private Thread fUpdaterThread;
	
	public DependencyModelUpdater(DependencyMetricTVHelper aDependencyMetricTVHelper)
	{
		fDependencyMetricTVHelper = aDependencyMetricTVHelper; 
		fTVHelper = fDependencyMetricTVHelper.getTypeViewerHelper();
		fLogger = fTVHelper.getFeedback();
		fListeners = new ArrayList<IDependencyModelNotification>();
		fRunningStatus = true;
	}
	
	public void addListener(IDependencyModelNotification aNotificationListener)
	{
		fListeners.add(aNotificationListener);
	}
	
	public void startUpdaterTask()
	{
		Thread aTask = new Thread(this);
		fUpdaterThread = aTask;
		aTask.start();
	}
	
	public void run()
	{
		IDeviationMetric aMetric = null;
		while(fRunningStatus)
		{
			long aRefreshTime = 0;
			
			for (IDependencyModelNotification aListener : fListeners
					)
			{
				// Called on the updater thread, not the Swing thread, so each listener must hand
				// UI work off itself.
				aListener.updateModel();
			}
			
			try
			{
				aMetric = MessageServiceFactory2.getService(fTVHelper.getMainPostOffice(),
						IDeviationMetric.class);
				aRefreshTime = aMetric.millisecondsBeforeRefresh();

				fLogger.debug(Messages.getString("DependencyModelUpdater.ModeRefreshMsg_Log", String.valueOf(aRefreshTime)));
				
				try
				{
					// wait for the refresh interval reported by the service
					Thread.sleep(aRefreshTime);
				} catch (InterruptedException ie)
				{
					// An interrupt during the wait, such as from teardown, stops the loop instead
					// of polling again.
					fRunningStatus = false;
					fLogger.error(Messages.getString("DependencyModelUpdater.ThreadInterruptedError_Log"), ie);
				}

			} catch (ConnectionException e)
			{
				fRunningStatus = false;
				
				fLogger.error(Messages.getString("DependencyModelUpdater.EnterpriseManagerConnectError_Log"), e);
			} catch (ServiceException e)
			{
				fRunningStatus = false;
				fLogger.error(Messages.getString("DependencyModelUpdater.UnavailableServiceError_Log"), e);
			}
		}
	}
	
	public void teardown()
	{
		Thread aTask = fUpdaterThread;
		if (aTask != null)
		{
			aTask.interrupt();
		}
		fLogger.debug(Messages.getString("DependencyModelUpdater.ModelUpdateThreadStatus_Log"));
		// The flag is cleared too, so an interrupt that lands outside the sleep still ends the
		// loop at its next check.
		fRunningStatus = false;
	}

}
