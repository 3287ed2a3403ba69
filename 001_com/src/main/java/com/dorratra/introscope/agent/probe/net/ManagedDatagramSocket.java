/*
 * Stands in for DatagramSocket and meters UDP traffic. After each successful send or receive, the
 * packet length goes into one of two shared rate accumulators, tagged with the current blame stack
 * snapshot, but only while that metric is not shut off. The accumulators are static and created
 * lazily from every constructor through double-checked locking on a private lock object, so a
 * failed creation is retried at the next construction. All metering work is wrapped so that
 * failures go to AgentShim.handleError and never reach the socket caller, except ThreadDeath,
 * which is always rethrown.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * Replacement for java.net.DatagramSocket used to gather UDP bandwidth data.
 * @see {@link java.net.DatagramSocket}
 * @see {@link com.dorratra.introscope.agent.AgentShim}
 */
public class ManagedDatagramSocket extends DatagramSocket
{
    /**
     * Private monitor that guards the lazy creation of the accumulators.
     */
    private static final ManagedDatagramSocketLock sLock = new ManagedDatagramSocketLock();

    /**
     * Volatile so the double-checked creation in com_dorratra_initialize publishes fully built
     * accumulators.
     */
    private static volatile IIntegerRateDataAccumulator sUDPInputBandwidth = null;
    private static volatile IIntegerRateDataAccumulator sUDPOutputBandwidth = null;
    /**
     * Agent looked up once, when the class loads; it is null if the agent was unavailable then,
     * and it is never looked up again.
     */
    private static final IAgent sAgent = findAgent();
    
 // Constructors

    public ManagedDatagramSocket() throws SocketException
    {
        super();
        	// Setup errors are swallowed so that metering can never stop a socket from being
        	// created; super has already built the socket at this point.
        	try {
            	com_dorratra_initialize();
            } catch (ThreadDeath td) {
            	throw td;
            } catch (Throwable e) {
            }
    }

    public ManagedDatagramSocket(int port) throws SocketException
    {    	
         super(port);
         	try {
             	com_dorratra_initialize();
             } catch (ThreadDeath td) {
             	throw td;
             } catch (Throwable e) {
             }
    }

    public ManagedDatagramSocket(int port, InetAddress laddr) throws SocketException
    {
        super(port, laddr);
        try {
        	com_dorratra_initialize();
        } catch (ThreadDeath td) {
        	throw td;
        } catch (Throwable e) {
        }
    }

    protected ManagedDatagramSocket(DatagramSocketImpl impl) throws SocketException
    {
        super(impl);
        try {
        	com_dorratra_initialize();
        } catch (ThreadDeath td) {
        	throw td;
        } catch (Throwable e) {
        }
    }

	public ManagedDatagramSocket(SocketAddress addr) throws SocketException {
		super(addr);
	    try {
        	com_dorratra_initialize();
        } catch (ThreadDeath td) {
        	throw td;
        } catch (Throwable e) {
        }
	}
   
    /**
     * Lazily creates the shared bandwidth accumulators. Call this method from each constructor.
     */
    private final void com_dorratra_initialize()
    {
		 try {
	     // The unlocked check skips the lock once the accumulator exists; the second check under
	     // the lock stops two constructing threads from both creating it. Each accumulator is
	     // checked on its own, so one can exist while the other is still null.
	     if (sUDPInputBandwidth == null)
	     {
             synchronized (com_dorratra_getManagedDatagramSocketLock()) {
                 // check again now that the lock is held
                 if (sUDPInputBandwidth == null) {
                     final DataAccumulatorFactory dataAccumulatorFactory =
                             AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
                     sUDPInputBandwidth =
                             dataAccumulatorFactory.safeGetIntegerRateDataAccumulator("UDP:Input Bandwidth (Bytes Per Second)");
                 }
             }
	     }
	     
	     if (sUDPOutputBandwidth == null){
             synchronized (com_dorratra_getManagedDatagramSocketLock()) {
                 // check again now that the lock is held
                 if (sUDPOutputBandwidth == null){
                     final DataAccumulatorFactory dataAccumulatorFactory =
                             AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
                     sUDPOutputBandwidth =
                             dataAccumulatorFactory.safeGetIntegerRateDataAccumulator("UDP:Output Bandwidth (Bytes Per Second)");
                 }
             }
	     }
		 } catch (ThreadDeath td) {
			 throw td;
		 } catch (Throwable t) {
			 // A failure such as an unavailable agent leaves the fields null; send and receive
			 // then skip metering until a later constructor succeeds.
			 try {
				 AgentShim.handleError("Exception initializing datagram socket", t);
			 } catch (ThreadDeath td) {
			 throw td;
		 } catch (Throwable e) {
		 }
		 }
      
    }

    private static final ManagedDatagramSocketLock com_dorratra_getManagedDatagramSocketLock() {
		return sLock;
	}

/* --------------------------------------------------------------------------------
 * Hooked methods
 * -------------------------------------------------------------------------------- */
	 
    /**
     * Intercepts UDP send calls to increment output bandwidth.
     */
    public void send(DatagramPacket p) throws IOException {
	    // The real send runs first, so a send that throws is never counted; the packet's length is
	    // the byte count added.
	    super.send(p);
       try {
	        if (p != null && sUDPOutputBandwidth != null && com_dorratra_shouldMeter(sUDPOutputBandwidth)) {
	            sUDPOutputBandwidth.IIntegerRateDataAccumulator_addBatchIncidents(p.getLength(), com_dorratra_getBlameStackSnapshot());
	        } 
       } catch (ThreadDeath td) {
	       	throw td;
       } catch (Throwable t) {
       	try {
       		AgentShim.handleError("Exception recording datagram send", t);
       	} catch (ThreadDeath td) {
        	throw td;
       } catch (Throwable e) {
       }
       }
	}

    /**
     * Intercepts UDP receive calls to increment input bandwidth.
     */
    public void receive(DatagramPacket p) throws IOException {
        // After a successful receive, the packet's length is the number of bytes received, and
        // that is the amount added.
        super.receive(p);
       	try {
            if (p != null && sUDPInputBandwidth != null && com_dorratra_shouldMeter(sUDPInputBandwidth)) {
                sUDPInputBandwidth.IIntegerRateDataAccumulator_addBatchIncidents(p.getLength(), com_dorratra_getBlameStackSnapshot());
            }
       } catch (ThreadDeath td) {
       	throw td;
       } catch (Throwable t) {
       		try {
       			AgentShim.handleError("Exception recording datagram receive", t);
       		} catch (ThreadDeath td) {
	        	throw td;
	       } catch (Throwable e) {
	       }
       }
	}

 
	
    /**
     * Falls back to the empty snapshot when there is no component tracer or the agent is
     * unavailable. An error thrown by handleError here reaches the catch in send or receive.
     */
    private final BlameStackSnapshot com_dorratra_getBlameStackSnapshot()
    {
        try {
            final ComponentTracer componentTracer = AgentShim.getAgent().IAgent_getComponentTracer();
            if (componentTracer != null)
            {
                return componentTracer.getSnapshot(ComponentTracer.kNoComponent);
            }
        }
        catch (final AgentNotAvailableException anae)
        {
            AgentShim.handleError("Unable to access component tracer", anae);
        }
        return BlameStackSnapshot.kEmptyBlameStackSnapshot;
    }

    /**
     * Determine whether data should be accumulated for a DataAccumulator metric.
     *
     * @param accumulator the accumulator to check
     *
     * @return true if the data accumulator's metric has not been shut off
     */
    private final boolean com_dorratra_shouldMeter(final IDataAccumulator accumulator)
    {
       // Not wrapped itself, so an exception from the metric lookup or the shutoff check lands in
       // the catch of send or receive, and that packet is not counted. The check runs on every
       // packet rather than being cached.
       boolean shouldMeter = false;

//       Get the metric and have the shutoff manager determine if the metric is off.
           final AgentMetric metric = accumulator.IDataAccumulator_getMetric();

           shouldMeter = !AgentShim.getAgentShim().IAgentShim_isMetricShutOff(metric);

        return shouldMeter;
    }
    
    /**
     * Url and ip aren't available at this point
     */
    public final boolean suggestStackTraceRecording()
    {
    	// Returns false without an agent or trace recorder; otherwise the recorder decides.
    	if (sAgent != null && sAgent.getBoundaryDetectionTraceRecorder() != null)
    		return sAgent.getBoundaryDetectionTraceRecorder().record();
    	return false;
    }

    private static final IAgent findAgent()
    {
        try
        {
            return AgentShim.getAgent();
        }
        catch (AgentNotAvailableException anae)
        {
        	 try {
                 AgentShim.handleError("Unable to gather datagram socket data because the Agent is not available", anae);
             } catch (ThreadDeath td) {
                 throw td;
             } catch (Throwable e) {
             }
            // Returning null instead of throwing keeps class initialization from failing when the
            // agent is missing.
            return null;
        }
    }
    
    /**
     * Empty class used only as a lock object.
     */
    static class ManagedDatagramSocketLock{};
}
