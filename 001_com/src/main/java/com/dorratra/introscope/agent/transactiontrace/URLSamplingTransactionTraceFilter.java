/*
 * Decides per request whether a transaction trace is collected, keeping at most one collected
 * trace per normalized URL in each sampling period. When randomization is on, a request is first
 * gated by a 1-in-10 random draw. URLs already collected are recorded in 16 static hash sets,
 * picked by the low bits of the URL's hash code and each locked on its own. A shared
 * heartbeat-driven cleaner empties every set once per period. shouldCollect stores its answer in a
 * thread-local flag that passesFilter reads later, so it must run first on the same thread; a
 * configuration listener reapplies the enable flag and period at runtime.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class URLSamplingTransactionTraceFilter extends ASamplingFilter
{
    /**
     * Derived from the seconds property times 1000, so the default of 3600 s gives 3,600,000 ms.
     */
    private long fSamplingPeriodInMillis;
    private final IModuleFeedbackChannel fFeedback;
    private final IStringLocalizer fLocalizer;
    /**
     * When true, shouldCollect lets a request through only if its random draw from 0 to 9 equals
     * 3, which is about one request in ten.
     */
    private boolean fUseRandomization;
    private boolean fSamplingEnabled;
    
    private final Random random = new Random();

    /**
     * Holds the answer from the most recent shouldCollect call on each thread; it starts FALSE, so
     * a thread that never called shouldCollect fails passesFilter.
     */
    private ThreadLocal fCollect = new ThreadLocal()
    {
       public Object initialValue() 
       {
          return Boolean.FALSE;
       } 
    };
    
    /**
     * Static and shared by every instance, so all filters in the JVM share one record of which
     * URLs were collected this period.
     */
    private static Set[] urlSet = new Set[16];
    
    private static final int kUrlSetListSize = 16; 
    /**
     * The size minus one works as a mask only because 16 is a power of two; a negative hash such
     * as -7 still maps into range, since -7 & 15 = 9.
     */
    private static final int kUrlSetListBitField = 15; 
    static
    {
        for (int i = 0; i < kUrlSetListSize; i++) {
            urlSet[i] = new HashSet();
        }
    }
    
    /**
     * One cleaner serves all instances; initialize creates it, disabling sets it to null, and
     * every access that changes it holds the class monitor.
     */
    private static URLMapCleaner fURLMapCleaner;

    public static final int kDefaultSamplingPeriodInSeconds = 3600;
    private IAgent fAgent;
	private IConfigurationListener fChangeListener;

    /**
     * The enable flag is always read, but the period and randomization settings are read only when
     * sampling is enabled; the listener then keeps them up to date.
     */
    public URLSamplingTransactionTraceFilter(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IAgent agent)
    {
        fFeedback = feedback;
        fLocalizer = localizer;
        fAgent = agent;
        IndexedProperties indexedProperties = agent.IAgent_getIndexedProperties();
        fSamplingEnabled = indexedProperties.safeGetBooleanProperty("introscope.agent.transactiontracer.sampling.enabled", true, fFeedback, fLocalizer);

        if(fSamplingEnabled)
            initialize(indexedProperties);
        
        fChangeListener = new IConfigurationListener() {
			public void onChange(IndexedProperties props) {
				// The enable check runs first, so re-enabling calls initialize and stores the new
				// period; the period check that follows then finds no difference and logs nothing.
				checkForSamplingEnablingChanges(props);
				checkForSamplingPeriodChanges(props);
			}    	
        };
        
        fAgent.addConfigurationListener(fChangeListener);
    }

    /**
     * Acts only when the flag actually flips. Enabling rereads all settings and creates the
     * cleaner if it is missing; disabling drops the shared reference to the cleaner.
     */
    private void checkForSamplingEnablingChanges(IndexedProperties props)
    {
    	boolean samplingEnabled = props.safeGetBooleanProperty("introscope.agent.transactiontracer.sampling.enabled", true, fFeedback, fLocalizer);
        if(samplingEnabled != fSamplingEnabled)
        {
        	fSamplingEnabled = samplingEnabled;
        	if(fSamplingEnabled)
        	{
        		initialize(props);
        		fAgent.IAgent_getModuleFeedback().info("Url Sampling has been enabled");
        	}
        	else
        	{
                synchronized(getClass())
                {
                    fURLMapCleaner = null;   	
                }
        		fAgent.IAgent_getModuleFeedback().info("Url Sampling has been disabled");
        	}
        }
    }
    
    private void checkForSamplingPeriodChanges(IndexedProperties props)
    {
    	// The property is in seconds and is multiplied by 1000, so a value of 60 becomes 60,000
    	// ms.
    	long newSamplingPeriod = props.safeGetPositiveIntProperty(
    			"introscope.agent.transactiontracer.sampling.periodinseconds", kDefaultSamplingPeriodInSeconds, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getStringLocalizer()) * 1000;
    	if(fSamplingPeriodInMillis != newSamplingPeriod)
    	{
        	fSamplingPeriodInMillis = newSamplingPeriod;
            synchronized(getClass())
            {
            	// The cleaner is null while sampling is disabled, so in that case only the field
            	// is updated and nothing is rescheduled.
            	if(fURLMapCleaner != null)
            	{
            		fURLMapCleaner.fBehavior.IRegisteredBehavior_setPeriod(fSamplingPeriodInMillis);
            	}
            }
    		fAgent.IAgent_getModuleFeedback().info("Url Sampling period has been updated to " + fSamplingPeriodInMillis);
    	}
    }
    private void initialize(IndexedProperties indexedProperties)
    {
        fUseRandomization = indexedProperties.safeGetBooleanProperty("introscope.agent.transactiontracer.sampling.randomize", true, fFeedback, fLocalizer);
        
        fSamplingPeriodInMillis = indexedProperties.safeGetPositiveIntProperty("introscope.agent.transactiontracer.sampling.periodinseconds", kDefaultSamplingPeriodInSeconds,
                                                                               fFeedback, fLocalizer) * 1000;
        
        synchronized(getClass())
        {
            // Only the first enabled instance creates the cleaner; later instances reuse it with
            // the period it already has.
            if(fURLMapCleaner == null)
                fURLMapCleaner = new URLMapCleaner(fAgent, fSamplingPeriodInMillis);
        }
	}

    private int getIndex(Object obj)
    {
		int index = 0;
		// A null key always falls into bucket 0.
		if (obj != null) {
			index = obj.hashCode() & kUrlSetListBitField;
		}
		return index;
	}

    private Set getURLSet(Object obj)
    {
        return urlSet[getIndex(obj)];
    }

   
    public int ITransactionTraceFilter_getFilterType()
    {
        return -1;
    }

    public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer)
    {
        return null; // TODO -- internationalize me
    }

    public void ITransactionTraceFilter_write(DataOutput output) throws IOException
    {
        // Don't do anything for now
    }

    public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData component)
    {
       // The answer depends on the last shouldCollect call made on the current thread, not on the
       // component passed in.
       return fSamplingEnabled && ((Boolean) fCollect.get()).booleanValue();
    }
    
    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer)
    {
        return null;  // TODO -- internationalize me
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale loc)
    {
        return null;  // TODO -- internationalize me
    }

    public boolean isHeadFilter()
    {
        return true;
    }

    /**
     * Example with randomization on: a draw of 3 and a first-seen "/a" adds "/a" and returns true;
     * a later draw of 3 in the same period finds "/a" and returns false. If sampling is disabled,
     * the method returns without touching the thread-local flag, but passesFilter also checks the
     * enable flag.
     */
    public boolean shouldCollect(Map parameters)
    {
       if(!fSamplingEnabled)
           return false;
       
       String URLName = (String) parameters.get("Normalized URL");
       if ( URLName == null )
       {
          fCollect.set(Boolean.FALSE);
          return false;
       }
       
       // The number is drawn even when randomization is off; in that case it is simply ignored.
       int rand = random.nextInt(10);
       if(fUseRandomization && rand != 3)
       {
          fCollect.set(Boolean.FALSE);
          return false;
       }

       
       Set vector = getURLSet(URLName);

       // have to synchronize on the vector (not URLName) since we are
       // changing the vector in addition to calling methods on it; if
       // we don't, then the clear() thread and this method could be run
       // at the same time (a global variable concurrency problem)
       synchronized(vector)
       {
           // Doing the check and the add under one lock means two threads cannot both collect the
           // same URL in one period.
           if ( vector.contains(URLName) )
           {
              fCollect.set(Boolean.FALSE);
              return false;
           }
           
           vector.add(URLName);
           fCollect.set(Boolean.TRUE);
           return true;
       }
    }
    
    /**
     * The URLMapCleaner class contains a Runnable object to execute the tasks required to clear out the URL hashmap.
     */
    private static class URLMapCleaner implements ITimestampedRunnable 
    {
        /**
         * This is the heartbeat registration handle; it is public so the outer class can change
         * its period directly.
         */
        public IRegisteredBehavior fBehavior;
        private IAgent fAgent;

        public URLMapCleaner(IAgent agent, long samplingPeriod)
        {
        	fAgent = agent;
			fBehavior = agent.IAgent_getCommonHeartbeat().addBehavior(this, "URLMapCleaner", true, samplingPeriod, true);
		}
        
        /**
         * Replaces the registration by removing the old behavior and adding a new one with the new
         * period.
         */
        public void setNewSamplingPeriod(long samplingPeriod) {
        	fAgent.IAgent_getCommonHeartbeat().removeBehavior(fBehavior);
			fBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(this, "URLMapCleaner", true, samplingPeriod, true);
		}
        
        
        
        /**
         * Buckets are cleared one after another, each under its own lock, so a URL in a bucket
         * that was already cleared can be recorded again while later buckets still hold old
         * entries.
         */
        public void ITimestampedRunnable_execute(long beganMillis)
        {
            // Clear out the map
            int i = 0;
            while (i < urlSet.length)
            {
                synchronized(urlSet[i])
                {
                    urlSet[i].clear();
                    i++;
                }
            }
        }

    }
    
    /**
     * Does nothing when there is no cleaner. It reschedules by re-registering the cleaner and
     * leaves fSamplingPeriodInMillis unchanged.
     */
    public void setDefaultSamplingPeriod(long samplingPeriodInMillis)
    {
    	if(fURLMapCleaner != null)
    		fURLMapCleaner.setNewSamplingPeriod(samplingPeriodInMillis);
    }
    
    /**
     * Removing one URL lets that URL be collected again before the next periodic clear; the call
     * does nothing while sampling is disabled.
     */
    public void clearSingleEntry(String URLName )
    {
       if ( fSamplingEnabled )
       {
          Set localUrlSet = getURLSet(URLName);
          synchronized (localUrlSet)
          {
           localUrlSet.remove(URLName);
          }
       }
    }
    
    public void debug_clearAll()
    {
        int i = 0;
        while (i < urlSet.length)
        {
            synchronized(urlSet[i])
            {
                urlSet[i].clear();
                i++;
            }
        }
    }
    
    public void debug_setRandomization(boolean b)
    {
    	// This value holds until the next initialize call reads the property again.
    	fUseRandomization = b;
    }
}
