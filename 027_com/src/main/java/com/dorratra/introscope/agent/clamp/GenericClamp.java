/*
 * Base for clamps that track a metric count in an atomic counter and log through the agent's
 * module feedback under a "Clamp" module. Subclasses supply the checks for whether the clamp is
 * hit and whether a value is valid, plus initialisation and warning output.
 */
package com.dorratra.introscope.agent.clamp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class GenericClamp {

    protected AtomicInteger metricCounter;
    protected boolean hasWarned = false;
    protected IAgent agent;
    protected Module module;

    public GenericClamp(IAgent agent) {
        module = new Module("Clamp");
        metricCounter = new AtomicInteger();
        this.agent = agent;
    }

    protected abstract boolean isClampHit();

    protected abstract boolean isClampValueValid(int clampValue);

    protected abstract void initializeClamp();

    protected abstract void printClampWarning();

    public void incrementMetricCounter() {
        // The count is read again after the increment, so with concurrent callers the logged value
        // may already include other threads' changes.
        metricCounter.incrementAndGet();
        String msg = new StringBuilder().append("metric count: ").append(metricCounter.get()).toString();
        log(msg, 't');
    }

    public void decrementMetricCounter() {
        metricCounter.decrementAndGet();
        String msg = new StringBuilder().append("metric count: ").append(metricCounter.get()).toString();
        log(msg, 't');
    }

    /**
     * The tag picks the level: t trace, d debug, i info, w warn and e error. Any other character
     * falls back to info.
     */
    protected void log(String msg, char tag) {
        switch (tag) {
            case 't':
                agent.IAgent_getModuleFeedback().trace(module, msg);
                break;
            case 'd':
                agent.IAgent_getModuleFeedback().debug(module, msg);
                break;
            case 'i':
                agent.IAgent_getModuleFeedback().info(module, msg);
                break;
            case 'w':
                agent.IAgent_getModuleFeedback().warn(module, msg);
                break;
            case 'e':
                agent.IAgent_getModuleFeedback().error(module, msg);
                break;
            default:
                agent.IAgent_getModuleFeedback().info(module, msg);
                break;
        }
    }

}
