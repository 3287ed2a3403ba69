/*
 * Gathers the services a type viewer needs and tracks the resources it creates so they can be
 * released together. The constructors wrap the given services in an
 * OverriddenUserInterfaceServices, build a CancelableExecutor over the console's executor, and set
 * up a feedback channel and a CloseableTracker. Callers register async result sets, query
 * notifications, closeables and figures while background work runs on the executor. reset closes
 * and releases them but leaves the helper usable; teardown also closes the tracker and executor,
 * and afterwards newly offered figures and result sets are closed at once instead of tracked.
 */
package com.dorratra.introscope.console.thornhill.ui.typeviewer.util;

import CH.ifa.draw.framework.Figure;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.prefs.PreferencesManager;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.OverriddenUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.metric.RegularExpressionBuilder;
import com.dorratra.introscope.spec.server.beans.event.IEventManager;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataManager;
import com.dorratra.introscope.spec.server.beans.metricgroup.IMetricGroupManager;
import com.dorratra.introscope.spec.server.beans.metricpath.IMetricPathManager;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.CancelableExecutor;
import com.dorratra.util.CloseableTracker;
import com.dorratra.util.ICloseable;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public final class TypeViewerHelper
{
	private final OverriddenUserInterfaceServices fUserInterfaceServices;
	private IModuleFeedbackChannel fFeedback;
	private final CloseableTracker fQueryTracker;
	private final List<Figure> fTrackedFigures;
	/**
	 * Set only as the last step of teardown; addTrackedFigure and addAsyncMetricDataResultSet read
	 * it to decide between tracking and closing immediately.
	 */
	private boolean fTorndown = false;
	private IGenericServices fGenericServices;
	private final CancelableExecutor fExecutor;

	
	public TypeViewerHelper(final IUserInterfaceServices userInterface, final ITypeViewer typeViewer)
	{
		this(userInterface, getFeedbackModuleNameFromClassname(typeViewer.getClass().getName()));
	}
	
	
	
	
	public TypeViewerHelper(final IUserInterfaceServices userInterface, final IGenericServices genericServices, final ITypeViewer typeViewer)
	{
		this(userInterface, genericServices, getFeedbackModuleNameFromClassname(typeViewer.getClass().getName()));
	}
	
	private static String getFeedbackModuleNameFromClassname(final String name)
	{
		// Keeps the simple class name and appends a suffix, e.g. "a.b.FooViewer" gives
		// "FooViewer.TypeViewer"; a name without a dot gives lastIndexOf -1, so the whole name is
		// kept.
		return name.substring(name.lastIndexOf('.') + 1) + ".TypeViewer";
	}
	
	public TypeViewerHelper(final IUserInterfaceServices userInterface, final String feedbackModuleName)
	{
		this(userInterface, userInterface.getGenericServices(), feedbackModuleName);
	}
	
	public TypeViewerHelper(final IUserInterfaceServices userInterface, final IGenericServices genericServices, final String feedbackModuleName)
	{
		// The wrapper, not the raw userInterface, is what getUserInterfaceServices hands out, and
		// reset and teardown reset or tear down this wrapper.
		fUserInterfaceServices = new OverriddenUserInterfaceServices(genericServices, userInterface);
		fExecutor = new CancelableExecutor(userInterface.getAllManagersHandle().getEventPumpManager().getConsole().getExecutor());
		fGenericServices = genericServices;
    	fQueryTracker = new CloseableTracker(genericServices.IGenericServices_getModuleFeedback());
    	fFeedback = new SimpleModuleFeedbackChannel(getGenericServices().IGenericServices_getModuleFeedback(), feedbackModuleName);
    	fTrackedFigures = new ArrayList<Figure>();
	}
	
	public final IUserInterfaceServices getUserInterfaceServices()
	{
		return fUserInterfaceServices;
	}
	
	public final PreferencesManager getPreferencesManager()
	{
		return fUserInterfaceServices.getAllManagersHandle().getPreferencesManager();
	}
	
    public final IStringLocalizer getStringLocalizer()
    {
    	return getGenericServices().IGenericServices_getStringLocalizer();
    }
    
    public final PostOffice getMainPostOffice()
    {
    	return fUserInterfaceServices.getMainPO();
    }
    
    public final IMetricDataManager getMetricDataManager() throws ConnectionException
	{
		// The service is looked up again from the main post office on every call rather than
		// cached; a ConnectionException goes to the caller.
		return MessageServiceFactory2.getServiceSafe(getMainPostOffice(), IMetricDataManager.class);
	}
    
	public final IMetricGroupManager getMetricGroupManager() throws ConnectionException
	{
		return MessageServiceFactory2.getServiceSafe(getMainPostOffice(), IMetricGroupManager.class);
	}

	public final IMetricPathManager getMetricPathManager() throws ConnectionException
	{
		return MessageServiceFactory2.getServiceSafe(getMainPostOffice(), IMetricPathManager.class);
	}
	
	public IEventManager getEventManager() throws ConnectionException
	{
		return MessageServiceFactory2.getServiceSafe(getMainPostOffice(), IEventManager.class);
	}
	
	public final SessionToken getSessionToken()
	{
		return fUserInterfaceServices.getCurrentSessionToken();
	}
	
	public final IModuleFeedbackChannel getFeedback()
	{
		return fFeedback;
	}
	
	/**
	 * After teardown the figures are released right away and false is returned, so the caller
	 * knows they were not kept. Otherwise they stay here until reset or teardown releases them.
	 * Sharing the instance lock with teardown means an addition either lands before teardown and
	 * gets released by it, or sees the flag already set.
	 */
	public synchronized boolean addTrackedFigure(final Figure...figures)
	{
		if (fTorndown)
		{
			for (final Figure figure : figures)
				figure.release();
		}
		else
		{
			for (final Figure figure : figures)
				fTrackedFigures.add(figure);
		}
		return ! fTorndown;
	}
	
	public IGenericServices getGenericServices()
	{
		return fGenericServices;
	}
	
	public String convertClearTextToRegex(String clearText)
	{
		return RegularExpressionBuilder.convertClearTextToRegExp(clearText);
	}
	
	public Icon getIconForItem(IThornhillItem item)
	{
		return getGenericServices().IGenericServices_getImageBroker().getImageIcon(item.getImageKey());
	}
	
	public boolean addQueryNotification(AQueryNotification notification)
	{
		return fQueryTracker.addCloseable(notification);
	}
	
	public boolean addCloseable(ICloseable closeable)
	{
		boolean success = false;
		synchronized (fQueryTracker)
		{
			success = fQueryTracker.addCloseable(closeable);
		}
		return success;
	}
	
	public boolean addAsyncMetricDataResultSet(AsyncMetricDataResultSet resultSet)
	{
		// After teardown the result set is closed at once and false is returned. Otherwise it is
		// tracked, so closeQueries, reset or teardown closes it.
		if (fTorndown)			
			resultSet.close();
		else
		{
			synchronized (fQueryTracker)
			{
				fQueryTracker.addCloseable(resultSet);
			}
		}
		return ! fTorndown;
	}
	
	public void closeQueries()
	{
		synchronized (fQueryTracker)
		{
			fQueryTracker.closeAll();
		}
	}

	/**
	 * Runs the task through the cancelable executor, so tasks still pending can be dropped by
	 * clearAsyncQueue; InterruptedException goes to the caller.
	 */
	public void executeAsync(final Runnable runnable) throws InterruptedException
	{
		synchronized (fExecutor)
		{
			fExecutor.execute(runnable);
		}
	}

	public void clearAsyncQueue()
	{
		synchronized (fExecutor)
		{
			fExecutor.cancelPendingRunnables();
		}
	}
	
	/**
	 * The flag is set only after every release step, and the method holds the instance lock
	 * throughout, so addTrackedFigure waits until teardown has finished. Pending runnables are
	 * cancelled after the executor is closed, then tracked figures are released and the wrapped
	 * services are torn down.
	 */
	public synchronized void teardown()
	{
		fQueryTracker.teardown();
		fExecutor.close();
		clearAsyncQueue();
		releaseFigures();
		fUserInterfaceServices.teardown();
		fTorndown = true;
	}
	
	private synchronized void releaseFigures()
	{
		for (final Figure figure : fTrackedFigures)
			figure.release();
		fTrackedFigures.clear();
	}

	/**
	 * Does the same cleanup as teardown without closing the tracker or executor and without
	 * setting the flag, so anything registered afterwards is still tracked.
	 */
	public void reset()
	{
		clearAsyncQueue();
		closeQueries();
		releaseFigures();
		fUserInterfaceServices.reset();
	}

	public ImageBroker getImageBroker()
	{
		return fUserInterfaceServices.getGenericServices().IGenericServices_getImageBroker();
	}

}
