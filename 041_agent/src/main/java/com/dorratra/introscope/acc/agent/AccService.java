/*
 * Hooks four hot configuration properties into the agent's configuration manager and uses them to
 * start, stop and tune a periodic agent controller registration task on the agent's common
 * heartbeat. IAgentService_startService must run first: it stores the agent and creates the
 * properties, then adds them to the manager. Each property's set method applies a new value. The
 * enable property starts the poller or tears it down, port and heartbeat values are forwarded to a
 * running RegisterAgentWithController, and a changed poll interval restarts the poller.
 * fAgentController and fBehavior hold the running task and are null while registration is off.
 */
package com.dorratra.introscope.acc.agent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;

import java.util.Map;

/**
 * The class listens to the ACC configuration properties and registers the agent with the agent controller.
 * 1. introscope.agent.acc.enable, turns registration on and off
 * 2. introscope.agent.acc.port, the port passed to the agent controller registration.
 */
public class AccService implements IAgentService {
    /**
     * Property names that the four inner property classes pass to their superclass constructors.
     */
    public static final String kACCMonitorEnabledKey = "introscope.agent.acc.enable";
    public static final String kACCMonitorPortKey = "introscope.agent.acc.port";
    public static final String kACCMonitorHeartBeat= "introscope.agent.acc.heartbeat";
    public static final String kACCMonitorInternalPoll = "introscope.agent.acc.poll";

    /**
     * Module tag attached to every feedback message this service writes and handed to each
     * property.
     */
    private static final Module kACCMonitorServiceModule = new Module("AccAgentService");

    // default port number.
    public static final int kDefaultPort = 51914;
    /**
     * In milliseconds, matching the "ms" unit that startRegistrationPoller logs: 5 * 60 * 1000 =
     * 300000.
     */
    public static final int kDefaultPollInterval = 5 * 60 * 1000; // 5 minutes
    /**
     * Default for the heartbeat property, handed to RegisterAgentWithController when it is created
     * and again on each change.
     */
    public static final int kDefaultHeartBeat = 1440;

    private IAgent fAgent = null;
    /**
     * These are static, so all AccService instances share them and each startService call replaces
     * them; volatile makes a reference written on one thread visible to others.
     */
    private static volatile ACCMonitorEnabledConfigurationProperty fACCMonitorEnabledConfigurationProperty;
    private static volatile ACCMonitorPortKeyProperty fACCMonitorPortKeyProperty;
    private static volatile ACCMonitorHeartBeatProperty fACCMonitorHeartBeatProperty;
    private static volatile ACCMonitorInternalPollProperty fACCMonitorInternalPollProperty;

    // Registers the running agent with the agent controller
    private RegisterAgentWithController fAgentController = null;
    /**
     * Handle returned by the common heartbeat for the scheduled fAgentController; it is non-null
     * only while registration is running.
     */
    private IRegisteredBehavior fBehavior = null;

    /**
     * {@see com.dorratra.introscope.agent.service.IAgentService#IAgentService_getServiceVersion() }
     */
    public int IAgentService_getServiceVersion() {
        return 2;
    }

    /**
     * {@see com.dorratra.introscope.agent.service.IAgentService#IAgentService_startService(com.dorratra.introscope.agent.IAgent, java.util.Map) }
     */
    public void IAgentService_startService(IAgent agent, Map properties) {
        // The agent must be stored before the properties are created, because their set methods
        // and the poller methods read fAgent.
        fAgent = agent;
        // If new ACC related property, add here
        fACCMonitorEnabledConfigurationProperty = new ACCMonitorEnabledConfigurationProperty(agent);
        fACCMonitorPortKeyProperty = new ACCMonitorPortKeyProperty(agent);
        fACCMonitorHeartBeatProperty = new ACCMonitorHeartBeatProperty(agent);
        fACCMonitorInternalPollProperty = new ACCMonitorInternalPollProperty(agent);
        // Without a manager the properties keep their defaults and are never registered; only a
        // warning is logged.
        ConfigurationManager cm = agent.IAgent_getConfigurationManager();
        if (cm != null) {
            cm.add(fACCMonitorEnabledConfigurationProperty, true);
            cm.add(fACCMonitorPortKeyProperty, true);
            cm.add(fACCMonitorHeartBeatProperty, true);
            cm.add(fACCMonitorInternalPollProperty, true);
        } else {
            fAgent.IAgent_getModuleFeedback().warn(kACCMonitorServiceModule, "Agent Controller Registation properties could "
                                                   + "not be initialized because the configuration manager was not found");
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////////  protected methods ///////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    protected void setACCMonitorPortKeyProperty(ACCMonitorPortKeyProperty x) {
        fACCMonitorPortKeyProperty = x;
    }

    /**
     * These setters replace state directly, with no registration or logging, and the poller
     * methods use whatever was set last.
     */
    protected void setAgent(IAgent agent) {
        fAgent = agent;
    }

    protected void setACCMonitorHeartBeatProperty(ACCMonitorHeartBeatProperty x) {
        fACCMonitorHeartBeatProperty = x;
    }

    protected void setAgentController(RegisterAgentWithController x) {
        fAgentController = x;
    }

    protected void setACCMonitorInternalPollProperty(ACCMonitorInternalPollProperty x) {
        fACCMonitorInternalPollProperty = x;
    }

    /**
     * Synchronized so fBehavior is read under the same lock the start and stop methods hold.
     */
    protected synchronized IRegisteredBehavior getBehaviour() {
        return fBehavior;
    }

    /**
     * Shuts down the agent controller registration behavior
     */
    protected synchronized void stopRegistrationPoller() {
        // Does nothing when registration was never started or is already stopped, so repeated
        // disable calls are harmless.
        if (fAgentController != null) {
            // the fAgentController has been started
            fAgentController.close();
           // the controller has been turned off. Get rid of the behavior
            synchronized (this) {
                // The behavior is closed before both references are cleared, so the heartbeat
                // stops running the controller.
                if (fBehavior != null) {
                    fBehavior.close();
                    fAgent.IAgent_getModuleFeedback().info(kACCMonitorServiceModule, "Turned off agent controller registration");
                    fAgentController = null;
                    fBehavior = null;
                }
            }
            // Clears the controller even when no behavior was recorded, so the next start builds a
            // fresh one.
            fAgentController = null;
        }
    }

    /**
     * Turns the heartbeat off and on again with the new time
     */
    protected synchronized void scheduleNow() {
        // Only acts while a behavior exists: it closes it and registers fAgentController again
        // using the current poll value as the period.
        if (fBehavior != null) {
            fBehavior.close();
            fBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(
                            fAgentController,
                            "RegisterAgentWithController Bean", true,
                            fACCMonitorInternalPollProperty.value, true);
            fAgent.IAgent_getModuleFeedback().debug(kACCMonitorServiceModule, "ACC heartbeat restarted. Period " + fACCMonitorInternalPollProperty.value);
        }
    }

    /**
     * Applies the current internal poll interval to the running registration behavior
     */
    protected synchronized void resetRegistrationPoller() {
        // Requires a running behavior. It logs only when the period really differs, but always
        // writes the period.
        if (fBehavior.IRegisteredBehavior_getPeriod() != fACCMonitorInternalPollProperty.value) {
            fAgent.IAgent_getModuleFeedback().debug(kACCMonitorServiceModule, "ACC heartbeat changed to " + fACCMonitorInternalPollProperty.value);
        }
        fBehavior.IRegisteredBehavior_setPeriod(fACCMonitorInternalPollProperty.value);

    }

    /**
     * Starts the agent controller registration behavior
     */
    protected synchronized void startRegistrationPoller(int interval) {
        // Create a poller behavior that regularly runs the
        // agent controller registration

        if (fAgentController == null) {
            // Port and heartbeat are read from the properties at this moment; later changes reach
            // the controller through setPort and setHeartBeat. A call made while a controller
            // exists does nothing, so a new interval needs a stop first.
            fAgentController = new RegisterAgentWithController(fAgent, this, fACCMonitorPortKeyProperty.value, fACCMonitorHeartBeatProperty.value);
            fBehavior = fAgent.IAgent_getCommonHeartbeat().addBehavior(fAgentController, "RegisterAgentWithController Bean", true, interval, true);
            fAgent.IAgent_getModuleFeedback().info(kACCMonitorServiceModule, "Agent controller registration started with poll interval "
                                                   + interval + "ms");
        }
    }

    // class that handles ACC Property for ACC enablement
    final class ACCMonitorEnabledConfigurationProperty extends BooleanConfigurationProperty {

        /**
         * Keeps its own agent reference; set uses only the outer service methods.
         */
        private IAgent fAgent = null;
        volatile boolean value;

        ACCMonitorEnabledConfigurationProperty(IAgent agent) {
            // The default is FALSE, so registration stays off until the property is enabled.
            super(kACCMonitorEnabledKey, Boolean.FALSE, agent.IAgent_getModuleFeedback(), kACCMonitorServiceModule, agent.IAgent_getStringLocalizer());
            this.fAgent = agent;
        }

        public void set(Object o) {
            // The cast expects a Boolean. For example, true starts the poller and false calls
            // stopRegistrationPoller.
            value = ((Boolean)o).booleanValue();

            if (value) {
                // A fixed 15000 ms period, not the poll property value; only a later poll change
                // that differs from the stored value restarts the poller with that interval.
                startRegistrationPoller(15000);
            } else {
                stopRegistrationPoller();
            }
        }


        public final boolean isEnabled() {
            return value;
        }
    }

    // class that handles ACC Port number property
    final class ACCMonitorPortKeyProperty extends PositiveIntegerConfigurationProperty {
        /**
         * The field initializer gives kDefaultPort until set runs; the superclass default is held
         * separately.
         */
        volatile int value = kDefaultPort;

        ACCMonitorPortKeyProperty(IAgent agent) {
            super(kACCMonitorPortKey, kDefaultPort,
                    agent.IAgent_getModuleFeedback(), kACCMonitorServiceModule,
                    agent.IAgent_getStringLocalizer());
            // Fires only if a controller already exists when this object is built, such as when
            // startService runs again while registration is on.
            if (fAgentController != null) {
                fAgentController.setPort(value);
            }
        }

        public void set(Object o) {
            value = ((Integer)o).intValue();
            if (fAgentController != null) {
                fAgentController.setPort(value);
            }
        }
    }

    /**
     * Handles the registration "heartbeat".
     * This is an integer that describes how often registration information is sent.
     */
    final class ACCMonitorHeartBeatProperty extends PositiveIntegerConfigurationProperty {
        /**
         * Holds kDefaultHeartBeat until set first runs.
         */
        volatile int value = kDefaultHeartBeat;

        ACCMonitorHeartBeatProperty(IAgent agent) {
            super(kACCMonitorHeartBeat, kDefaultHeartBeat,
                    agent.IAgent_getModuleFeedback(), kACCMonitorServiceModule,
                    agent.IAgent_getStringLocalizer());

            // Forwards the value only if a controller already exists at construction time.
            if (fAgentController != null) {
                fAgentController.setHeartBeat(value);
            }
        }

        public void set(Object o) {
            value = ((Integer)o).intValue();
            // pass on heart beat to agent controller if started
            if (fAgentController != null) {
                fAgentController.setHeartBeat(value);
            }
        }
    }

    // class that handles the internal poller configuration properties
    final class ACCMonitorInternalPollProperty extends PositiveIntegerConfigurationProperty {
        /**
         * The period used by scheduleNow and resetRegistrationPoller, and the value compared
         * against in set.
         */
        volatile int value = kDefaultPollInterval;

        ACCMonitorInternalPollProperty(IAgent agent) {
            super(kACCMonitorInternalPoll, kDefaultPollInterval,
                    agent.IAgent_getModuleFeedback(), kACCMonitorServiceModule,
                    agent.IAgent_getStringLocalizer());
        }

        public void set(Object o) {
            int newiValue = ((Integer)o).intValue();
            // fAgent here is the outer service's field, so startService must already have stored
            // the agent.
            fAgent.IAgent_getModuleFeedback().debug(kACCMonitorServiceModule, "Internal poll interval is " + newiValue);
            // check if it is a change
            if (fAgentController != null && this.value != newiValue) {
                // stop current scheduler and start another with the new interval
                stopRegistrationPoller();
                startRegistrationPoller(newiValue);
            }
            // Assigned after the restart, so the comparison above still sees the old value.
            this.value = newiValue;
        }
    }
}
