package com.dorratra.introscope.ui.tomsawyer;

import com.dorratra.util.ALifeCycle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Process-wide registry of UI applications, keyed by name. Starting the platform checks the
 * license and then starts every registered application. The map is a plain HashMap with no
 * locking.
 */
public class TSUIPlatform extends ALifeCycle implements KTSUIConstants
{
	private HashMap<String, ATSUIApplication> fApplicationMap = new HashMap<String, ATSUIApplication>();
	private WilyTSLicensingManager fLicenseManager;
	
	public static TSUIPlatform sTSUIPlatform = null;
	
	/**
	 * Instances come only from getPlatform. The sample application is registered here but not
	 * started.
	 */
	private TSUIPlatform()
	{
		addTSUIApplication(SAMPLE_APP_NAME, new TSUIApplication());
	}
	
	/**
	 * Lazily creates the single instance. The inner check stops a thread that waited on the lock
	 * from building a second one.
	 */
	public static TSUIPlatform getPlatform()
    {
      if (sTSUIPlatform == null)
      {
        synchronized(TSUIPlatform.class)
        {
          if (sTSUIPlatform == null)
          {
        	  sTSUIPlatform= new TSUIPlatform();
          }
        }
      }
      return sTSUIPlatform;
    }
	
	/**
	 * Any failure, including a missing license, is rethrown as TSUIPlatformException with the
	 * cause's text appended.
	 */
	public void checkLicense() throws Exception
	{
		try
		{
			fLicenseManager = WilyTSLicensingManager.getTSLicensingManager();
		}
		catch(Exception e)
		{
			throw new TSUIPlatformException("Unable to initiate the tomsawyer license manager. Missing valid license..."+e);
		}
	}
	
	private void startTSUIApps(Set<String> names) throws Exception
	{
		// Stops at the first application that fails. Later names, in unspecified HashMap order,
		// are left unstarted.
		Iterator iter = names.iterator();
		while(iter.hasNext())
		{
			String name = (String)iter.next();
			startTSUIApplication(name);
		}
	}
	
	private void stopTSUIApps(Set<String> names) throws Exception
	{
		Iterator iter = names.iterator();
		while(iter.hasNext())
		{
			String name = (String)iter.next();
			stopTSUIApplication(name);
		}
	}

    /**
     * Add the TSUIApplication
     * @param theAppName the app name
     * @param theapplication the application
     */
	public void addTSUIApplication(String theAppName, ATSUIApplication theapplication)
	{
		// Replaces any application already under this name without stopping it.
		fApplicationMap.put(theAppName,theapplication);
	}
	
	/**
	 * add and start tsuiapplication 
	 * @param theAppName  the app name
	 * @param theapplication the application
	 * @throws Exception
	 */
	public void addAndStartTSUIApplication(String theAppName, ATSUIApplication theapplication) throws Exception
	{
		fApplicationMap.put(theAppName,theapplication);
		// The application is registered before starting, so it stays registered if the start
		// fails.
		startTSUIApplication(theAppName);
	}
	
	/**
	 * Start the ts application
	 * @param theAppName app name
	 * @throws Exception
	 */
	public void startTSUIApplication(String theAppName) throws Exception
	{
		ATSUIApplication tsuiApplication = getTSUIApplication(theAppName);
		// Starts only an application in state 3. An unknown name or any other state throws
		// IllegalStateException, not TSUIPlatformException.
		if ((tsuiApplication != null) && (tsuiApplication.getState() == 3))
		{
			try
			{
				tsuiApplication.start();
			}
			catch(Exception e)
			{
				throw new TSUIPlatformException("Unable to start the application '"+theAppName+"' properly "+e);
			}

		}
		else
		{
			throw new IllegalStateException();
		}
	}
	

	/**
	 * Stop and remove the ts application
	 * @param theAppName the app name
	 * @return the application
	 * @throws Exception
	 */
	public ATSUIApplication stopAndRemoveTSUIApplication(String theAppName) throws Exception
	{
		// The entry is removed only if the stop succeeds, since stopTSUIApplication throws
		// otherwise.
		stopTSUIApplication(theAppName);
		return fApplicationMap.remove(theAppName);
	}
	
	/**
	 * remove the ts application
	 * @param theAppName the app name
	 * @return the application
	 * @throws Exception
	 */
	public ATSUIApplication removeTSUIApplication(String theAppName) throws Exception
	{
		ATSUIApplication lApp = fApplicationMap.get(theAppName);
		if (lApp!=null)
		{
			// Removal is refused only while the application is running.
			if (!lApp.isRunning())
			{
				return fApplicationMap.remove(theAppName);
			}
			else
			{
				throw new TSUIPlatformException("Cannot remove running application "+theAppName);
			}
		}
		return null;
		
	}

	public void stopTSUIApplication(String theAppName) throws Exception
	{
		ATSUIApplication tsuiApplication = getTSUIApplication(theAppName);
		// Stops only an application in state 0. An unknown name or any other state throws
		// IllegalStateException.
		if ((tsuiApplication != null) && (tsuiApplication.getState() == 0))
		{
			try
			{
				tsuiApplication.stop();
			}
			catch(Exception e)
			{
				throw new TSUIPlatformException("Unable to stop the application '"+theAppName+"' properly "+e);
			}
		}
		else
		{
			throw new IllegalStateException();
		}
	}
	
	/**
	 * return the ts ui application
	 * @param theAppName the application name
	 * @return the application
	 */
	public ATSUIApplication getTSUIApplication(String theAppName) 
	{
		return fApplicationMap.get(theAppName);
	}
	
	protected void doStart() throws Exception 
	{
		
		try
		{
			checkLicense();
			// The key set is a live view, so changing the map during this loop makes the HashMap
			// iterator fail.
			startTSUIApps(fApplicationMap.keySet());
		}
		catch (Exception e)
		{
			throw new TSUIPlatformException("Failed to start the tomsawyer UI platform",e);
		}
	}	
	
	protected void doStop() throws Exception
	{
		// The first application not in state 0 aborts the remaining stops, and tearDown is then
		// skipped.
		stopTSUIApps(fApplicationMap.keySet());
		tearDown();
	}
	
	public void tearDown()
	{
		
	}
}
