/*
 * Keeps a registry of platform cross-process data helpers. When constructed, it hooks two
 * callbacks into SharedCrossProcessData: one fills outgoing parameters and the other removes a
 * parameter in post-cross-process cleanup. register and unregister change the set under the
 * instance lock. getValidEjbCrossProcessHelper copies the set under that lock and returns the
 * first helper whose isValidForPlatform reports 0.
 */
package com.dorratra.introscope.agent.transactiontrace;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.naming.NameNotFoundException;

public class CrossProcessDataHelper implements ICrossProcessDataManager
{
    /**
     * Created lazily by the first register call and null until then.
     */
    private Set<IPlatformCrossProcessDataHelper> helpers;
    /**
     * Volatile so the lookup can skip locking when nothing was ever registered. It is set by
     * register and never cleared, so after every helper is unregistered the lookup iterates an
     * empty copy and returns null.
     */
    private volatile boolean hasAnyHelpers = false;

    private static final CrossProcessDataHelper instance = new CrossProcessDataHelper();

    public CrossProcessDataHelper()
    {
        SharedCrossProcessData.addCrossProcessDataCallback(new SharedCrossProcessData.ICrossProcessDataCallBack()
        {
            @Override
            public void prepareOptionalParameters(SharedCrossProcessData data)
            {
                // A call that is not a cross-thread hop stamps the current time. A cross-thread
                // hop instead forwards the caller's incoming timestamp, if there is one, so the
                // original caller's time is kept across threads.
                if (!data.isCrossThreadId())
                {
                    Long currentTime =System.currentTimeMillis();
                    data.addParamOut("CallerTimestamp", currentTime.toString());
                }
                else
                {
                    String callerTime = data.getStringParamIn("CallerTimestamp");
                    if (callerTime != null)
                    {
                        data.addParamOut("CallerTimestamp", callerTime);
                    }
                }
                
                // An incoming x-apm-bt value is copied unchanged to the outgoing parameters.
                String header = data.getStringParamIn("x-apm-bt");
                if (header != null)
                {
                	 data.addParamOut("x-apm-bt", header);
                }
                
            }
        });
        
        SharedCrossProcessData.addPostCrossProcessCallback(new SharedCrossProcessData.IPostCrossProcessCallBack()
		{
			
			@Override
			public void postCrossProcessCleanup(SharedCrossProcessData data)
			{
				// Removes NBThreadTxn from the outgoing parameters once the cross-process step has
				// finished.
				data.removeParamOut("NBThreadTxn");
			}
		});
    }

    public static CrossProcessDataHelper getInstance()
    {
        return instance;
    }

    public IPlatformCrossProcessDataHelper getValidEjbCrossProcessHelper() throws NameNotFoundException
    {
        Set<IPlatformCrossProcessDataHelper> copyOfHelpers = null;
        if (hasAnyHelpers)
        {             
            synchronized (this)
            {
                if (hasAnyHelpers)
                {
                    // Copying under the lock lets the platform checks below run without holding
                    // it, and a concurrent register or unregister cannot disturb the iteration.
                    // HashSet order is not defined, so if several helpers report 0, which one is
                    // returned is not fixed.
                    copyOfHelpers = new HashSet<IPlatformCrossProcessDataHelper>(helpers); 
                }
            }
            boolean breakLoop = false;
            Iterator it = copyOfHelpers.iterator();
            while (it.hasNext() && !breakLoop)
            {
                IPlatformCrossProcessDataHelper helper = (IPlatformCrossProcessDataHelper)it.next();
                int validStatus = helper.isValidForPlatform();
                if (validStatus == 0)
                {
                    return helper;
                }

            }
        }
        return null;    // no valid helper found
    }

    @Override
    public synchronized void register(IPlatformCrossProcessDataHelper helper)
    {
        if (helpers == null)
        {
            helpers = new HashSet<IPlatformCrossProcessDataHelper>();
        }
        helpers.add(helper);
        hasAnyHelpers = true;
    }

    @Override
    public synchronized void unregister(IPlatformCrossProcessDataHelper helper)
    {
        if (helpers != null)
        {
            helpers.remove(helper);
        }
    }
    
    
    
}
