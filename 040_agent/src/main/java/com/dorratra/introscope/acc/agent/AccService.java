/*
 * Turns agent controller registration on and off from four hot configuration properties, and runs
 * registration as a task on the agent's common heartbeat. IAgentService_startService builds the
 * enabled, port, heartbeat and internal poll properties and adds them to the configuration
 * manager. Setting the enabled property to true starts a RegisterAgentWithController with the
 * current port and heartbeat values at a 15000 ms poll, and setting it to false stops it.
 * fAgentController and fBehavior hold the running controller and its heartbeat registration, and
 * the poller methods that change them are synchronized on this object. The port and heartbeat
 * properties push new values to a controller that is running, and a changed poll interval restarts
 * the controller.
 */
package com.dorratra.introscope.acc.agent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;

import java.util.Map;

public class AccService implements IAgentService {

  /**
   * Keys that the four configuration property classes below look up.
   */
  public final static String kACCMonitorEnabledKey = "introscope.agent.acc.enable";
  public final static String kACCMonitorPortKey = "introscope.agent.acc.port";
  public final static String kACCMonitorHeartBeat = "introscope.agent.acc.heartbeat";
  public final static String kACCMonitorInternalPoll = "introscope.agent.acc.poll";
  
  /**
   * Defaults: port 51914, poll interval 5 * 60 * 1000 = 300000 ms for the internal poll property,
   * and heartbeat 24 * 60 = 1440, which is passed unchanged to the controller's setHeartBeat.
   */
  public final static int kDefaultPort = 51914;
  public final static int kDefaultPollInterval = 5 * 60 * 1000; 
  public final static int kDefaultHeartBeat = 24*60;
 
  /**
   * Module under which every feedback message from this service is logged.
   */
  private final static Module kACCMonitorServiceModule = new Module("AccAgentService");
  
  /**
   * Set by IAgentService_startService or setAgent; it supplies feedback, the configuration manager
   * and the common heartbeat.
   */
  private IAgent fAgent;
  
  /**
   * Hot boolean property, default false, that starts or stops registration when it receives a new
   * value.
   */
  final class ACCMonitorEnabledConfigurationProperty extends BooleanConfigurationProperty {
    volatile boolean value;
    private IAgent fAgent;
    
    ACCMonitorEnabledConfigurationProperty(IAgent agent) {
      super(
            kACCMonitorEnabledKey,
            /*default value*/ Boolean.FALSE, 
            agent.IAgent_getModuleFeedback(), 
            kACCMonitorServiceModule, 
            agent.IAgent_getStringLocalizer());
      this.fAgent = agent;
    }
   
    /**
     * The start interval here is fixed and is not taken from the internal poll property, so
     * hasPollingRateResetToNormal stays false until the period is moved to that value. Enabling
     * while a controller exists changes nothing.
     */
    public void set (Object newValue) {
      value = (Boolean)newValue;
      if (value) {
    	  //turn registration on
    	  AccService.this.startRegistrationPoller(15000); //poll every 15 seconds
      } else {
    	  //turn registration off
    	  AccService.this.stopRegistrationPoller();
      }
    }
    
   public final boolean isEnabled() {
     return value;
   }
  }
  
  private static volatile ACCMonitorEnabledConfigurationProperty fACCMonitorEnabledConfigurationProperty;
  
  /**
   * Port property, default 51914; its value is read when a controller is built and is also pushed
   * to a controller that is already running.
   */
  final class ACCMonitorPortKeyProperty extends PositiveIntegerConfigurationProperty {
    volatile int value;
    
    ACCMonitorPortKeyProperty(IAgent agent) {
      super(
          kACCMonitorPortKey,
          /*default value*/ kDefaultPort,
          agent.IAgent_getModuleFeedback(), 
          kACCMonitorServiceModule, 
          agent.IAgent_getStringLocalizer());
      // Takes the value the base class settled on, so value is valid before any set call;
      // fAgentController is normally still null here.
      value = ((Integer)this.getValue()).intValue();
      if(AccService.this.fAgentController != null) {
        AccService.this.fAgentController.setPort(value);
      }
    }
   
    public void set (Object newValue) {
      value = ((Integer)newValue).intValue();
      if(AccService.this.fAgentController != null) {
        AccService.this.fAgentController.setPort(value);
      }
    }
    
  }
  
  private static volatile ACCMonitorPortKeyProperty fACCMonitorPortKeyProperty;
  
  /**
   * Heartbeat property, default 1440, handled like the port but through setHeartBeat.
   */
  final class ACCMonitorHeartBeatProperty extends PositiveIntegerConfigurationProperty {
    volatile int value;
    
    ACCMonitorHeartBeatProperty(IAgent agent) {
      super(
          kACCMonitorHeartBeat ,
          /*default value*/ kDefaultHeartBeat,
          agent.IAgent_getModuleFeedback(), 
          kACCMonitorServiceModule, 
          agent.IAgent_getStringLocalizer());
      value = ((Integer)this.getValue()).intValue();
      if(AccService.this.fAgentController != null) {
        AccService.this.fAgentController.setHeartBeat(value);
      }
    }
   
    public void set (Object newValue) {
      value = ((Integer)newValue).intValue();
      if(AccService.this.fAgentController != null) {
        AccService.this.fAgentController.setHeartBeat(value);
      }
    }
    
  }
  
  private static volatile ACCMonitorHeartBeatProperty  fACCMonitorHeartBeatProperty;
  
  /**
   * Poll interval property, default 300000 ms; a changed value restarts a running poller with the
   * new period.
   */
  final class ACCMonitorInternalPollProperty extends PositiveIntegerConfigurationProperty {
    volatile int value;
    
    ACCMonitorInternalPollProperty(IAgent agent) {
      super(
          kACCMonitorInternalPoll,
          /*default value*/ kDefaultPollInterval,
          agent.IAgent_getModuleFeedback(), 
          kACCMonitorServiceModule, 
          agent.IAgent_getStringLocalizer());
      value = ((Integer)this.getValue()).intValue();
    }
   
    public void set (Object newValue) {
      final int newiValue = ((Integer)newValue).intValue();
      
      AccService.this.fAgent.IAgent_getModuleFeedback().debug(kACCMonitorServiceModule, "Internal poll interval is "+newiValue);
                                                            
      if(AccService.this.fAgentController != null) {
        // value still holds the old interval until the assignment below, so this compares the old
        // interval with the new one. For example, running at 300000 with a new value of 60000:
        // stop closes and clears the controller, then startRegistrationPoller(60000) builds a new
        // one. With registration off, only the value is stored, and a later enable still starts at
        // 15000.
        if( value != newiValue) {
          AccService.this.stopRegistrationPoller();
          AccService.this.startRegistrationPoller(newiValue);
        }
      }
      value = newiValue;
    }
    
  }
  
  private static volatile ACCMonitorInternalPollProperty  fACCMonitorInternalPollProperty;
  
  
  /*
   * Returns the Agent Controller monitor service protocol version.
   */
  public int IAgentService_getServiceVersion() {
    return 2;
  }
  
  
  /**
   * All four properties are built before any is added to the manager, so whenever the enabled
   * property starts the poller, the port and heartbeat properties it reads already exist.
   */
  public void IAgentService_startService( final IAgent agent, final Map map) {
    fAgent = agent;
    fACCMonitorEnabledConfigurationProperty = new ACCMonitorEnabledConfigurationProperty(agent);
    fACCMonitorPortKeyProperty = new ACCMonitorPortKeyProperty(agent);
    fACCMonitorHeartBeatProperty = new ACCMonitorHeartBeatProperty(agent);
    fACCMonitorInternalPollProperty = new ACCMonitorInternalPollProperty(agent);
    final ConfigurationManager cm = agent.IAgent_getConfigurationManager();
    if(cm != null) {
      cm.add(fACCMonitorEnabledConfigurationProperty, true);
      cm.add(fACCMonitorPortKeyProperty, true);
      cm.add(fACCMonitorHeartBeatProperty, true);
      cm.add(fACCMonitorInternalPollProperty, true);      
    } else {
      fAgent.IAgent_getModuleFeedback().warn(kACCMonitorServiceModule, "Agent Controller Registation properties could not be initialized because the configuration manager was not found");
    }
  }
  
  /**
   * This setter and the ones below replace the fields directly, bypassing startService and the
   * configuration manager.
   */
  protected void setACCMonitorPortKeyProperty(ACCMonitorPortKeyProperty x) {
    fACCMonitorPortKeyProperty = x;
  }
  
  protected void setAgent(IAgent agent) {
    fAgent = agent;
  }
  
  protected void setACCMonitorHeartBeatProperty(ACCMonitorHeartBeatProperty x) {
    fACCMonitorHeartBeatProperty = x;
  }
  
  protected void setAgentController(RegisterAgentWithController x) {
    this.fAgentController = x;
  }
  
  protected void setACCMonitorInternalPollProperty(ACCMonitorInternalPollProperty x) {
    fACCMonitorInternalPollProperty = x;
  }
  
  
  private volatile RegisterAgentWithController fAgentController;
  private volatile IRegisteredBehavior fBehavior;
  
  protected synchronized IRegisteredBehavior getBehaviour() {
    return fBehavior;
  }
  
  
  /**
   * Does nothing when no controller runs. It closes the controller before the heartbeat task and
   * clears fAgentController, so a later startRegistrationPoller builds a new controller instead of
   * returning early.
   */
  protected synchronized void stopRegistrationPoller() {
    if (fAgentController != null) {
    	fAgentController.close();
      synchronized (this) {
        if(fBehavior != null) {
          fBehavior.close();
          fAgent.IAgent_getModuleFeedback().info(kACCMonitorServiceModule, "Turned off agent controller registration");
          fBehavior = null;
        }
      	fAgentController = null;
      }
    }
  }
  
/**
 * Restarts the registration heartbeat with the configured internal poll interval.
 */
@Deprecated
protected synchronized void scheduleNow() {
	
	// Acts only when a task exists; the old task is closed before the same controller is added
	// again, so the controller is not left registered twice.
	if(fBehavior != null) {
        fBehavior.close();
        fBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(fAgentController, "RegisterAgentWithController Bean",
            true, fACCMonitorInternalPollProperty.value, true);	
        fAgent.IAgent_getModuleFeedback().debug(kACCMonitorServiceModule, "ACC heartbeat restarted. Period " + fACCMonitorInternalPollProperty.value);
      }
      
}
  
  /**
   * Schedules a separate heartbeat task that, when it runs, sets the registration task's period to
   * the internal poll value, for example from the initial 15000 ms to the default 300000 ms. After
   * a stop, fBehavior is null and the task does nothing.
   */
  protected synchronized void resetRegistrationPoller() {
    fAgent.IAgent_getCommonHeartbeat().addBehavior(new ITimestampedRunnable() {
          public void ITimestampedRunnable_execute(long nowInMillis) {
              if (fBehavior!=null) {
                // The debug line appears only when the period actually differs; the period is set
                // either way.
                if (fBehavior.IRegisteredBehavior_getPeriod()!=fACCMonitorInternalPollProperty.value) {
                  fAgent.IAgent_getModuleFeedback().debug(kACCMonitorServiceModule, "ACC heartbeat changed to "  + fACCMonitorInternalPollProperty.value);
                }
                fBehavior.IRegisteredBehavior_setPeriod(fACCMonitorInternalPollProperty.value);
              }
              
          }
        }, "ResetRegistrationPoller Bean",
        true, fACCMonitorInternalPollProperty.value, false, 1);
  }
  
  /**
   * Returns without change when a controller already exists, so a running poller keeps its
   * interval; callers stop first, as the internal poll property does. The heartbeat handle is kept
   * in fBehavior for later closing and period changes.
   */
  protected synchronized void startRegistrationPoller(int interval) {

	  if (fAgentController	== null) {	// registration poller not running

		  fAgentController = new RegisterAgentWithController(fAgent,
	    							this,
	    							fACCMonitorPortKeyProperty.value,
	    							fACCMonitorHeartBeatProperty.value
	    						);      
		  fBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(fAgentController, "RegisterAgentWithController Bean",
	                                                                 true, interval, true);
		  fAgent.IAgent_getModuleFeedback().info(
	    								kACCMonitorServiceModule, "Agent controller registration started with poll interval "+interval+"ms");
    }
  }

	/**
	 * Example: just after enabling, the period is 15000 and the default poll value is 300000, so
	 * this is false until the period is reset; with no task it is also false.
	 */
	boolean hasPollingRateResetToNormal() {
		return (fBehavior != null) && (fBehavior.IRegisteredBehavior_getPeriod() == fACCMonitorInternalPollProperty.value);
	}

  
}
