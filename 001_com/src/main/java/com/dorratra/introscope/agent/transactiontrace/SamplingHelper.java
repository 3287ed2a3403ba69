package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveLongConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

/**
 * Holds the transaction trace sampling configuration and the countdown that
 * limits the number of samples taken per interval.
 */
public class SamplingHelper {

  private static long fSamplingIntervalInSeconds;
  private static int fSamplesPerInterval;
  private static TimesliceCountdownBehavior fCountdownBehavior;
  private static IntervalHeartbeat fHeartbeat;
  private static IModuleFeedbackChannel fFeedback;
  private static IRegisteredBehavior fSamplingBehaviorNode;
  private static volatile boolean fSamplingBehaviorSetInAgentProfileProperties = false;
  private static volatile boolean fInitialize = false;
  private static volatile boolean fSamplingPropertyEnabled = true;
  
	private static IAgent fAgent;

  /**
   * Initializes the sampling properties once the agent is available.
   */
	public static void initIfNeccessary() {
	  
	  // The flag is set before the agent is fetched, so a repeated call during initialization
	  // returns at once. It is cleared again when the agent is not yet available, so a later call
	  // retries.
	  if ( fInitialize )
	  {
	    return;
	  }
	  else
	  {
	    fInitialize = true;
	  }
	  
	  try
	  {
	    fAgent = AgentShim.getAgent();
		  IModuleFeedbackChannel feedback = fAgent.IAgent_getModuleFeedback();
		  IStringLocalizer localizer = fAgent.IAgent_getStringLocalizer();
		  IndexedProperties indexedProperties = fAgent.IAgent_getIndexedProperties();
	    
		  fHeartbeat = fAgent.IAgent_getConfigHeartbeat();
		  fFeedback = feedback;
	    
		  ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();
		  if ( configManager != null )
		  {
		    // The two sampling values change only through these property set methods or the public
		    // update methods. If none of them has run, both values are still 0, and the checks
		    // below replace them with 1 and 120.
		    defineConfigurationProperties(configManager, fAgent.IAgent_getModule(), feedback, localizer );
		  }
		  else
		  {
		    feedback.warn("Sampling properties could not be initialized because the configuration manager was not found");
		  }

	    // Either key being present marks sampling as set in the agent properties, whatever its
	    // value.
	    if ( indexedProperties.getProperty("introscope.agent.transactiontracer.sampling.perinterval.count") != null ||
	         indexedProperties.getProperty("introscope.agent.transactiontracer.sampling.interval.seconds") != null )
	    {
	      fSamplingBehaviorSetInAgentProfileProperties = true;
	      fFeedback.info(localizer.IStringLocalizer_getFormattedLocalizedString(
	          "Agent_Transaction_Trace_Sampling_Interval_Set_Message", String.valueOf(fSamplingIntervalInSeconds)));
	      fFeedback.info(localizer.IStringLocalizer_getFormattedLocalizedString(
	          "Agent_Transaction_Trace_Samples_Per_Interval_Set_Message", String.valueOf(fSamplesPerInterval)));
	    }
	    else
	    {
	      fSamplingBehaviorSetInAgentProfileProperties = false;
	    }
	    
	    // some basic sanity checking
	    if ( fSamplesPerInterval <=0 )
	    {
	      fFeedback.warn("Bad value for introscope.agent.transactiontracer.sampling.perinterval.count, reverting to default");
	      // These fallbacks assign the fields directly and do not call createSamplingBehaviorNode,
	      // so they register no countdown by themselves.
	      fSamplesPerInterval = 1;
	    }
	    
	    if ( fSamplingIntervalInSeconds <= 0 )
	    {
	      fFeedback.warn("Bad value for introscope.agent.transactiontracer.sampling.interval.seconds, reverting to default");
	      fSamplingIntervalInSeconds = 60 * 2; // 120 seconds
	    }
	  }
	  catch ( AgentNotAvailableException e )
	  {
	    // agent not yet available properties are not initialized
	    fInitialize = false;
	  }
	}
	
	public static boolean isSamplingSetInAgentProperties() {
	  return fSamplingBehaviorSetInAgentProfileProperties;
	}
	
  /**
   * Defines the hot configuration properties for sampling.
   */
  private static void defineConfigurationProperties(ConfigurationManager configManager, Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer )
	{
	  // Both hot numeric properties ignore non-positive values. A positive value marks sampling as
	  // explicitly configured and rebuilds the countdown.
	  configManager.add( new PositiveIntegerConfigurationProperty( "introscope.agent.transactiontracer.sampling.perinterval.count",
	                                           new Integer( 1 ), "Hot_Property_Configuration_Property", feedback, 
	                                           module, localizer )
			{
				public void set( Object obj )
				{
					
				  int val = ((Integer) obj).intValue();
					// set property if it is valid
					if ( val > 0 )
			    {
			      fSamplingBehaviorSetInAgentProfileProperties = true;
		    		updateSamplesPerIntervalInternal( ((Integer) obj).intValue() );
			    }
				}
			} );

	  configManager.add( new PositiveLongConfigurationProperty( "introscope.agent.transactiontracer.sampling.interval.seconds",
	                                           new Long( 60*2 ), "Hot_Property_Configuration_Property", feedback, 
	                                           module, localizer ) // 120 seconds value
			{
				public void set( Object obj )
				{
			    long val = ((Long) obj).longValue();
			    if ( val > 0 )
			    {
			      fSamplingBehaviorSetInAgentProfileProperties = true;
		      	updateSamplingDurationInternal( val );
			    }
				}
			} );
	  
	  configManager.add( new BooleanConfigurationProperty( "introscope.agent.transactiontracer.sampling.enabled",
	                                           Boolean.TRUE, feedback, module, localizer )
	  {
	    public void set ( Object newValue )
	    {
	      // Disabling removes the countdown from the heartbeat. Re-enabling registers a countdown
	      // again if one had been created before.
	      fSamplingPropertyEnabled = ((Boolean) newValue).booleanValue();
	      if ( !fSamplingPropertyEnabled )
	      {
	        stopSampling();
	      }
	      else if ( fSamplingBehaviorNode == null && fCountdownBehavior != null )
	      {
	        createSamplingBehaviorNode();
	      }
	    }
	  } );
	}

  /**
   * Create the sampling countdown behavior and register it with the heartbeat,
   * if sampling is enabled.
   */
  private static void createSamplingBehaviorNode() {
      
    if ( isSamplingEnabled() && fHeartbeat != null )
    {
	    // A new countdown starts full, so changing either setting also grants a full batch of
	    // samples immediately.
	    fCountdownBehavior = new TimesliceCountdownBehavior( fSamplesPerInterval );
    	// The interval is converted to milliseconds for the heartbeat; 120 s becomes 120000 ms. On
    	// each tick the heartbeat restores the countdown.
    	fSamplingBehaviorNode = fHeartbeat.addBehavior( fCountdownBehavior, "TT Sampling Per Interval", true,
    			fSamplingIntervalInSeconds * 1000 , true);
    }
    
  }
  
  /**
   * @return the value of the introscope.agent.transactiontracer.sampling.enabled property
   */
  public static boolean isSamplingEnabled()
  {
    return fSamplingPropertyEnabled;
  }
  
  /**
   * Update the interval, and reset the sampling behaviors to the new interval (in seconds)
   * 
   * @param newDurationInSeconds
   */
  public static void updateSamplingDuration( long newDurationInSeconds )
  {
    initIfNeccessary();
    updateSamplingDurationInternal( newDurationInSeconds );
  }
  
  private static void updateSamplingDurationInternal( long newDurationInSeconds )
  {

	  Assertion.wilyAssert( newDurationInSeconds > 0 );
	  
	  if ( newDurationInSeconds > 0 )
	  {
	    // The old node is removed before the new one is added, so only one countdown is registered
	    // with the heartbeat.
	    if ( fSamplingBehaviorNode != null )
	    {
		    fHeartbeat.removeBehavior( fSamplingBehaviorNode );
	    }
	    fSamplingIntervalInSeconds = newDurationInSeconds;
	    createSamplingBehaviorNode();
	  }
  }
  
  /**
   * Removes the sampling behavior from the heartbeat.
   */
  public static void stopSampling()
  {
    if ( fSamplingBehaviorNode != null )
    {
      fHeartbeat.removeBehavior( fSamplingBehaviorNode );
      fSamplingBehaviorNode = null;
    }
  }
  
  /**
   * Update the samples per interval, and reset the behavior.
   * 
   * @param newSamplesPerInterval
   */
  public static void updateSamplesPerInterval( int newSamplesPerInterval )
  {
    initIfNeccessary();
    updateSamplesPerIntervalInternal( newSamplesPerInterval );
  }
  
  private static void updateSamplesPerIntervalInternal( int newSamplesPerInterval )
  {

	  Assertion.wilyAssert( newSamplesPerInterval > 0 );
	  
    if ( newSamplesPerInterval > 0 )
    {
	    if ( fSamplingBehaviorNode != null )
	    {
		    fHeartbeat.removeBehavior( fSamplingBehaviorNode );
	    }
	    fSamplesPerInterval = newSamplesPerInterval;
	    createSamplingBehaviorNode();
	  }
  }
  
  /**
   * This is called at the end of a trace to see if the trace should be reported
   * by the client.  This can be false for these reasons:
   *  1) Either the sampling countdown has decremented to 0
   *  2) The sampling property has been disabled by the agent profile property.
   *  3) No countdown behavior has been created yet.
   */
  public static boolean samplingCountdownNotExpired()
  {
    // Returns false until a countdown exists and for as long as sampling is disabled.
    if ( isSamplingEnabled() && fCountdownBehavior != null )
    {
      boolean exp = fCountdownBehavior.hasNotExpired();
    	
    	return exp;
    }
    
    return false;
  }
  	
  private final static class TimesliceCountdownBehavior implements ITimestampedRunnable
  {
    private volatile int fCountdown;
    private int fInitialCountdownValue;

    public TimesliceCountdownBehavior(int initialValue)
    {
      fInitialCountdownValue = initialValue;
      fCountdown = initialValue;
    }

    /**
     * Note that this method both queries the current status of the
     * countdown, and decrements it.
     * @return true if the countdown has not reached zero.
     */
    public boolean hasNotExpired()
    {
      // The value before the decrement decides the result. With an initial value of 3, the calls
      // return true, true, true and then false, and the counter keeps going below zero until the
      // next reset.
      int countdownVal = fCountdown--;

      if (countdownVal > 0)
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    public void ITimestampedRunnable_execute(long nowInMillis)
    {
      // Runs on each heartbeat tick and restores the full sample allowance for the new interval.
      fCountdown = fInitialCountdownValue;
    }
  } 	
  
}
