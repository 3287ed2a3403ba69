package com.dorratra.introscope.agent.clamp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Generic Clamp abstract class.
 * Keeps a count of the metrics created for the agent and logs through the agent feedback channel.
 * Can be subclassed to obtain a user boolean clamp.
 */
public abstract class GenericClamp {

    /** agent to access feedback channel */
    protected IAgent agent;
    /** internal variable used to ensure a warning is only displayed once*/
    protected boolean hasWarned = false;
    /** feedback module used by clamp */
    protected Module module = new Module("Clamp");


    /** Variable used to track clamp utilization. */
    protected AtomicInteger metricCounter;

    /** Constructor for a GenericClamp.
     *
     * @param anAgent - clamps need access to the agent
     */
    public GenericClamp(IAgent anAgent) {
        this.metricCounter = new AtomicInteger();
        this.agent = anAgent;
    }

    /**
     * Increments the metricCounter (number of metrics created for the agent).
     */
    public void incrementMetricCounter() {

        // The increment and the read are separate calls, so under concurrent updates the traced
        // count can already include other threads' changes.
        metricCounter.incrementAndGet();
        log("metric count: " + metricCounter.get(), 't');
    }

    /**
     * Decrements the metricCounter (number of metrics created for the agent).
     */
    public void decrementMetricCounter() {

        // Nothing bounds the count below zero, so unbalanced decrements give a negative count.
        metricCounter.decrementAndGet();
        log("metric count: " + metricCounter.get(), 't');

    }

    /** Logs a message using the feedback channel using the proper level
     * Supports trace, debug, warning, error, and info; any other level is logged as info
     * @param msg to add to feedback
     * @param level of feedback
     */
    protected void log(String msg, char level) {

        // Only 'w', 'e', 't', 'i' and 'd' are recognised; any other character still logs, at info.
        // The counter methods pass 't', so count changes appear only when trace is enabled.
        switch(level) {
            case 'w':
                agent.IAgent_getModuleFeedback().warn(module, msg);
                break;
            case 'e':
                agent.IAgent_getModuleFeedback().error(module, msg);
                break;
            case 't':
                agent.IAgent_getModuleFeedback().trace(module, msg);
                break;

            case 'i':
                agent.IAgent_getModuleFeedback().info(module, msg);
                break;
            case 'd':
                agent.IAgent_getModuleFeedback().debug(module, msg);
                break;
            default:
                agent.IAgent_getModuleFeedback().info(module, msg);
                break;
        }
    }

    /** Determines if the clamp is hit.
     * @return boolean - true if the clamp is hit
     */
    protected abstract boolean isClampHit();

    /** Checks a clamp value.
     * @param warningPoint
     * @return - true if the value is valid
     */
    protected abstract boolean isClampValueValid(int warningPoint);

    /**
     * Called to initialize the clamp.
     */
    protected abstract void initializeClamp();

    /**
     * Prints the warning when clamp is hit.
     */
    protected abstract void printClampWarning();


}
