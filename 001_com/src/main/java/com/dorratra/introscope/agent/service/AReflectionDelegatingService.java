package com.dorratra.introscope.agent.service;

import com.dorratra.introscope.agent.IAgent;

import java.util.Map;

/**
 * Used when loading a service when the live code can be loaded reflectively but due to the lack of void public constructor cannot be started by the normal service mechanism. This class
 * delegates responsibility to a separate agent service that may be selected by the environment profile.
 */
public abstract class AReflectionDelegatingService extends ASimpleService {

    // reflective target service data
    private final String fDelegateServiceName;
    private final String fDelegateClassName;
    private final ClassLoader fDelegateClassLoader;

    /**
     * Constructor
     * 
     * @param delegateName
     *            {@link String} simple name of the service being delegated
     * @param delegateClassName
     *            {@link String} name of class implementing the service being delegated
     * @param delegateClassLoader
     *            ClassLoader to use when loading the delegate service
     */
    protected AReflectionDelegatingService(final String delegateName, final String delegateClassName, final ClassLoader delegateClassLoader) {

        // The delegator registers as, for example, "Foo Delegator", so its name is distinct from
        // the name "Foo" that the delegate is started under.
        super(delegateName + " Delegator");

        fDelegateServiceName = delegateName;
        fDelegateClassName = delegateClassName;
        fDelegateClassLoader = delegateClassLoader;
    }

    /**
     * @return the name of the delegate service
     */
    private final String getDelegateServiceName() {
        return fDelegateServiceName;
    }

    /**
     * @return the class name of the delegate service
     */
    private final String getDelegateServiceClassName() {
        return fDelegateClassName;
    }

    /**
     * @return the class loader to use for the delegate service
     */
    private final ClassLoader getDelegateServiceClassLoader() {
        return fDelegateClassLoader;
    }

    /**
     * Start the service. Overridden from the parent to delegate
     * 
     * @see ASimpleService#doStartService(IAgent, Map)
     */
    @Override
    protected final void doStartService(final IAgent agent, final Map parameters) {
        // When the probe returns false, this service counts as started, nothing is loaded, and
        // nothing is reported.
        if (environmentProbeAllowsDelegateLoad(agent)) {
            try {
                // The delegate is loaded and started synchronously on the calling thread and
                // receives this service's parameter map. A version mismatch is only logged inside
                // registerServiceSync and is not thrown, so the handler below is not called for
                // it.
                agent.IAgent_getServiceAdministrator().registerServiceSync(agent, getDelegateServiceName(), getDelegateServiceClassName(), getDelegateServiceClassLoader(), parameters);
            } catch (final Throwable t) {
                // This catches every Throwable, including class loading errors and a missing
                // public no-argument constructor. The failure goes to the subclass hook instead of
                // the caller.
                handleInvocationException(agent, t); // we don't want service failures to kill the agent
            }
        }
    }

    /**
     * @param agent
     *            the {@link IAgent} to probe
     * @return <code>true</code> if and only if the environment has been probed and is valid for delegating this service.
     */
    private final boolean environmentProbeAllowsDelegateLoad(final IAgent agent) {
        // This is the only point where subclasses decide whether loading is attempted.
        return doShouldAttemptDelegateLoad(agent);
    }

    /**
     * Receive the exception.
     * 
     * @param agent
     *            {@link IAgent} agent that received the exception
     * @param t
     *            {@link Throwable} exception to receive
     */
    private final void handleInvocationException(final IAgent agent, final Throwable t) {
        doHandleDelegateLoadException(agent, t);
    }

    /**
     * Report if the delegate service should be loaded
     * 
     * @param agent
     *            {@link IAgent} to probe
     * @return <code>true</code> if delegation should be attempted
     */
    protected abstract boolean doShouldAttemptDelegateLoad(final IAgent agent);

    /**
     * Handle an exception raised while loading the delegate service
     * 
     * @param agent
     *            {@link IAgent} that was loading the delegate
     * @param t
     *            {@link Throwable} to handle
     */
    protected abstract void doHandleDelegateLoadException(final IAgent agent, final Throwable t);

}
