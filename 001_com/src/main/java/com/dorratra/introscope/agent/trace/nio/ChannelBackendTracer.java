/*
 * Base backend tracer for nio channels. Each traced call that passes the overhead check, is not
 * socket-clamped and that the subclass deems required is recorded as a backend on the caller's
 * blame data. Subclasses supply the required test, component name, annotation title, and the
 * remote and local addresses. The agent, the component tracer, the transaction-trace reporting
 * switch and old-mode detection are resolved once, when the class loads. Old mode adds an extra
 * parameter and sets the thread's default backend; otherwise the endpoint goes to the default
 * backend blame-stack annotator and the invocation is linked to the current stack element.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.BlameStackAnnotationHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IBlameStackAnnotator;
import com.dorratra.introscope.agent.LazyMetricNameProvider;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.dns.IDnsService;
import com.dorratra.introscope.agent.probe.net.DefaultBackendFeatureFactory;
import com.dorratra.introscope.agent.trace.BackendTracer;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Backend tracer for the common nio Channel classes.
 *
 */
public abstract class ChannelBackendTracer extends BackendTracer implements LazyMetricNameProvider {
		
	private static final IAgent sAgent = findAgent();
    /**
     * Stays false when no agent was found; otherwise the property is read with true as its
     * default.
     */
    private static boolean shouldAnnotateTT = (sAgent == null) ? false : sAgent.IAgent_getIndexedProperties().getBooleanProperty( "introscope.agent.sockets.reportInTT", true);
	private static boolean runsOnOldConfig = false;
	private static final ComponentTracer sComponentTracer = (sAgent == null) ? null: sAgent.IAgent_getComponentTracer();
  
	static {
		// Static initializers run in textual order, so this block must stay after the
		// sComponentTracer declaration or it would read null.
		runsOnOldConfig = (sComponentTracer == null) ? false : sComponentTracer.isAgentOldMode();
	}


    /**
     * Returns null when no agent is available, after reporting through AgentShim.handleError.
     * ThreadDeath is rethrown, but any other Throwable from the handler is swallowed so that class
     * initialization still completes.
     */
    private static final IAgent findAgent() {
        try {
            return AgentShim.getAgent();
        }
        catch (AgentNotAvailableException anae) {
            try {
                AgentShim.handleError(
                        "Unable to gather socket data because the Agent is not available", 
                        anae);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable e) {
                // Keep Java from complaining about unguarded unknown exceptions
            }
            return null;
        }
    }

	public ChannelBackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
 
    protected abstract boolean isRequired(InvocationData data);

    /* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.BackendTracer#getComponentName(com.dorratra.introscope.agent.trace.InvocationData)
     */
    protected abstract String getComponentName(InvocationData data);

    protected abstract String getAnnotationTitle(InvocationData data);

    protected abstract InetSocketAddress getResourceAddress(InvocationData data);

	// end configuration hooks


	// start implementation of ITracer
    
    public final void ITracer_startTrace(int tracerIndex, InvocationData data) {
        // Overhead mgr : is shut off? return
        if (SocketAcceptMappingTracer.checkWithOverheadMgr()) {
            return;
        }

    	// A clamp manager sets this when the traced-socket table is full; such calls get no blame
    	// annotation.
    	if (data.isSocketClamped()) {
			return;
		}
        if (this.isRequired(data)) {
        	annotateBlameStack(data);
        }
    }


    
    public final void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        // do nothing
    }
    
	// end implementation of ITracer

   
    public static String getDnsHostName(InetAddress inIpAddress) {
		// Falls back to the numeric address text when the agent is unavailable or the DNS lookup
		// throws.
		String dnsName;
		try {
            IAgent agent = AgentShim.getAgent();
            IDnsService dnsService = agent.IAgent_getDnsService();
			dnsName = dnsService.getDnsHostNameByIPAddr(inIpAddress);
		} catch (AgentNotAvailableException ex) {
			dnsName = inIpAddress.getHostAddress();
		} catch (Exception ex) {
			dnsName =  inIpAddress.getHostAddress();			
		}
		return dnsName;
	}

    private void annotateBlameStack(InvocationData data) {
		// Old mode skips the annotation when reporting in transaction traces is off, or when the
		// thread's most recent blame frame already touched a backend, so that frame is not
		// attributed again.
		if ( runsOnOldConfig) {
			if (!shouldAnnotateTT || DefaultBackendFeatureFactory.getFeatureForCurrentThread()
					.backendWasTouchedInMostRecentBlameFrame()) {
				return;
			}

			String formattedName = formatParameterizedName(data);
			InetSocketAddress address = getResourceAddress(data);
			IBlameStack stack = data.getStack(sComponentTracer, false);
			sComponentTracer.addExtraParameter(stack, getAnnotationTitle(data), formattedName);
			String dnsName = getDnsHostName(address.getAddress());
			DefaultBackendFeatureFactory.getFeatureForCurrentThread().setDefaultBackend(
								formattedName, dnsName, address.getPort());
			return;
		}
		

		// New mode needs a current stack element, a cursor on it and a registered default
		// annotator; if any of them is missing, the annotation is silently skipped.
		IStackElement currentData = VirtualStack.peek();
		if (currentData == null) {
			return;
		}

		ITransactionElement currentCursor = currentData.getCursor();
		if (currentCursor == null) {
			return;
		}

		IBlameStackAnnotator defaultBlameStackAnnotator = BlameStackAnnotationHelper
				.getBlameStackAnnotator(BlameStackAnnotationHelper.kDefaultBackendBlameStackAnnotator);

		if (defaultBlameStackAnnotator == null) {
			return;
		}
		
        InetSocketAddress address = getResourceAddress (data);
        InetSocketAddress localSocketAddress = getLocalAddress(data);
        String localAddress = null;
        
        // The local address is optional and is passed as null when the subclass reports none.
        if (localSocketAddress != null) {
        	localAddress = localSocketAddress.getAddress().getHostAddress();
        }
		defaultBlameStackAnnotator.annotateBlameStack(formatParameterizedName(data), localAddress,
								address.getHostName(), address.getAddress().getHostAddress(), 
								address.getPort(), currentCursor, currentData, false);

		// Records on the invocation that a cursor was created and which stack element it belongs
		// under.
		data.setHasNewCursor();
		data.setParent(currentData);
	}

	/**
	 * The cast assumes the stack element is the InvocationData being traced; any other element
	 * type throws ClassCastException.
	 */
	public String getMetricName(IStackElement data) {
		return formatParameterizedName((InvocationData) data);
	}
	
    protected abstract InetSocketAddress getLocalAddress(InvocationData data);
	
}
