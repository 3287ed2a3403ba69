/*
 * Models one call made over a socket as a leaf of a transaction tree: it never has children, so
 * child lookups yield null and touch() and end of transaction hand control back to the parent. The
 * short constructor gives it no blame parent, no-op repositories and no metrics. The long one
 * takes a blame parent, a frontend and repositories, putting no-op ones in place of any null, and
 * reports metrics. Endpoint data arrives later through setSocketInfo, and equals and hashCode read
 * those fields, so their results depend on whether and when that call has run.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.cas.ABlameMetricHolder;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IErrorSubscriber;
import com.dorratra.introscope.agent.trace.cas.IFaultSubscriber;
import com.dorratra.introscope.agent.trace.cas.IMetricHolder;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.IRepositorySustainabilityCallback;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;
import com.dorratra.introscope.agent.trace.cas.IStallSubscriber;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider;
import com.dorratra.introscope.agent.trace.cas.IUpdater;
import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.Iterator;
import java.util.Map;

/**
 * Each SocketTransactionElement represents BackEnd call
 * BackEnd call is a call inside executing method to remote resource or method,
 * that is performed over socket.
 *
 */
public class SocketTransactionElement implements IBlameTransactionElement, IMetricHolder {
    
    /**
     * No-op repository: get and every read return null, updates, offers and resets are ignored,
     * hasNotChanged is true and shouldBeHarvested is false, so it never asks to be harvested.
     */
    private static final class NullPerIntervalDataStructure implements IRepository {
        public ISharedElement get() {
            return null;
        }
        public void offer(ISharedElement offered) {
        }
        public ISharedElement read() {
            return null;
        }
        public void reset() {
        }
        public void update(IUpdater updater, long timestamp, long stopTime, long customValue) {
        }
        public boolean hasNotChanged() {
            return true;
        }
        public boolean shouldBeHarvested() {
            return false;
        }
        public void update(IUpdater updater, long timestamp, long stopTime, long customValue, int ageOfInstantiation) {
        }
        public ISharedElement read(ISharedElement target) {
            return null;
        }
        public ISharedElement read(IRepositorySustainabilityCallback callback) {
            return null;
        }
        public void update(IUpdater updater, long timestamp, long customValue, int ageOfInstantiation) {
        }
        
        public void cleanup(boolean hasJustBeenOfferedBack) {
        }
        
        public void setShutOff(boolean isShutOff) {
        }
        public boolean isShutOff() {
            return false;
        }
    }
    /**
     * Behaves the same as the per-interval no-op repository; it is a separate class only so the
     * timer slot has its own type.
     */
    private static final class NullTimerDataStructure implements IRepository {
        public ISharedElement get() {
            return null;
        }
        public void offer(ISharedElement offered) {
        }
        public ISharedElement read() {
            return null;
        }
        public void reset() {
        }
        public void update(IUpdater updater, long timestamp, long stopTime, long customValue) {
        }
        public boolean hasNotChanged() {
            return true;
        }
        public boolean shouldBeHarvested() {
            return false;
        }
        public void update(IUpdater updater, long timestamp, long stopTime, long customValue, int ageOfInstantiation) {
        }
        public ISharedElement read(ISharedElement target) {
            return null;
        }
        public ISharedElement read(IRepositorySustainabilityCallback callback) {
            return null;
        }
        public void update(IUpdater updater, long timestamp, long customValue, int ageOfInstantiation) {
        }
        
        public void cleanup(boolean hasJustBeenOfferedBack) {
        }
        
        public void setShutOff(boolean isShutOff) {
        }
        public boolean isShutOff() {
            return false;
        }
    }
    private static final class NullErrorDataStructure implements IRepository {
        public void offer(ISharedElement offered) {
        }
        public ISharedElement get() { return null; }
        public void update(IUpdater updater, long timestamp, long customValue, int ageOfInstantiation) {
        }
        public void update(IUpdater updater, long timestamp, long stopTime, long customValue) {
        }
        public ISharedElement read(ISharedElement target) {
            return null;
        }
        public ISharedElement read() { return null; }
        public ISharedElement read(IRepositorySustainabilityCallback callback) {
            return null;
        }
        
        public void reset() {
        }
        public void cleanup(boolean hasJustBeenOfferedBack) {
        }
        
        /**
         * Unlike the other two no-op repositories this one reports a change, while
         * shouldBeHarvested still stays false.
         */
        public boolean hasNotChanged() { return false; }
        public boolean shouldBeHarvested() { return false; }
        
        public void setShutOff(boolean isShutOff) {
        }
        public boolean isShutOff() {
            return false;
        }
    }
    /**
     * The component name as given; it feeds getComponentName, getResourceName and the description.
     */
    private final String socketName;
    /**
     * Index of the last ':' in the name, 0 for a null name and -1 when there is no colon;
     * getResourceName cuts at it only when it is above 0.
     */
    private final int fPosition;
    private final short fDepth;
    private final String description;
    /**
     * Null, and the port 0, until setSocketInfo runs; volatile so values written by one thread are
     * seen by readers on other threads.
     */
    private volatile String fHostAddress, fLocalAddress, fHostName;
    private volatile int fPort;
    private final ITransactionElement fParent;
    private final IBlameTransactionElement fBlameParent;
    private final IBlameTransactionElement fFrontend;
    /**
     * Fixed by the constructor used: false for the short one and true for the long one.
     */
    private final boolean fIsHasMetrics;
    private final IMetricHolder metricHolder;
    final IRepository fTimerDataStructure;
    final IRepository fPerIntervalDataStructure;
    final IRepository fErrorDataStructure;
    /**
     * Starts at -1, so the first needToSendAppMapAgain call with any other stamp returns true.
     */
    private volatile int fAppMapAgingStamp = -1;
    
    /**
     * The parent is only an ITransactionElement here, so the blame parent stays null and
     * getStartTraceBlamePoint and hasBackendInStack give null and false.
     */
    public SocketTransactionElement(String componentName, ITransactionElement parent) {
        socketName = componentName;
        fParent = parent;
        fBlameParent = null;
        
        fHostAddress = null;
        fLocalAddress = null;
        fHostName = null;
        fPort = 0;
        fFrontend = null;
        
        fTimerDataStructure = new NullTimerDataStructure();
        fPerIntervalDataStructure = new NullPerIntervalDataStructure();
        fErrorDataStructure = new NullErrorDataStructure();

        metricHolder = new ABlameMetricHolder(null);
        fIsHasMetrics = false;
        
        fPosition = componentName == null? 0: componentName.lastIndexOf(":");
        // Must come after fParent is assigned, since the depth is computed once from the parent
        // and then never changes.
        fDepth = WilyTransactionStructure.getDepth(fParent);
        description = evaluateDescription(componentName);
    }

    /**
     * The same parent is stored both as plain parent and as blame parent, so blame lookups walk up
     * through it.
     */
    public SocketTransactionElement(String socketName, IBlameTransactionElement parent, IBlameTransactionElement frontEnd, Map agentMetrics, IRepository perTracerDataStructure, IRepository perIntervalDataStructure, IRepository errorDataStructure) {
        this.socketName = socketName;
        fParent = parent;
        fBlameParent = parent;
        
        fHostAddress = null;
        fLocalAddress = null;
        fHostName = null;
        fPort = 0;
        fFrontend = frontEnd;
        
        // Any null repository is replaced by its no-op counterpart, so the repository getters
        // never return null.
        fTimerDataStructure = perTracerDataStructure == null? new NullTimerDataStructure(): perTracerDataStructure;
        fPerIntervalDataStructure = perIntervalDataStructure == null? new NullPerIntervalDataStructure(): perIntervalDataStructure;
        fErrorDataStructure = errorDataStructure == null? new NullErrorDataStructure(): errorDataStructure;
        
        metricHolder = new ABlameMetricHolder(agentMetrics);
        fIsHasMetrics = true;
        
        fPosition = socketName == null? 0: socketName.lastIndexOf(":");
        fDepth = WilyTransactionStructure.getDepth(fParent);
        description = evaluateDescription(socketName);
    }
    
    /**
     * Each field is written on its own, so a reader on another thread may see some new and some
     * old values while this runs.
     */
    public void setSocketInfo(String hostAddress, String hostName, String localAddress, int port) {
        fHostAddress = hostAddress;
        fLocalAddress = localAddress;
        fHostName = hostName;
        fPort = port;
    }
    public String getHostAddress() {
        return fHostAddress;
    }
    public String getLocalAddress() {
        return fLocalAddress;
    }
    public String getHostName() {
        return fHostName;
    }
    public int getPort() {
        return fPort;
    }
    
    /**
     * @see IBlameTransactionElement#getPreviousBlamePoint()
     */
    public IBlameTransactionElement getPreviousBlamePoint() {
        return fFrontend;
    }
    /**
     * @see IBlameTransactionElement#getStartTraceBlamePoint()
     */
    public IBlameTransactionElement getStartTraceBlamePoint() {
        // Delegates up the blame chain to find where the trace started; null without a blame
        // parent.
        return fBlameParent != null? fBlameParent.getStartTraceBlamePoint(): null;
    }
    /**
     * @see IBlameTransactionElement#isBackend()
     */
    public boolean isBackend() {
        return true;
    }
    /**
     * @see IBlameTransactionElement#isFrontend()
     */
    public boolean isFrontend() {
        return false;
    }
    /**
     * @see ITransactionElement#countChildren()
     */
    public int countChildren() {
        return 0;
    }
    /**
     * @see ITransactionElement#getParent()
     */
    public ITransactionElement getParent() {
        return fParent;
    }
    /**
     * @see ITransactionElement#goToChild(java.lang.Object, ITransactionElementProvider)
     */
    public ITransactionElement goToChild(Object keyToNextStep, ITransactionElementProvider elementProvider) {
        // A leaf: every child lookup yields null, whatever the key or provider.
        return null;
    }
    /**
     * @see ITransactionElement#goToChild(java.lang.Object, com.dorratra.introscope.agent.trace.IStackElement, ITransactionElementProvider)
     */
    public ITransactionElement goToChild(Object keyToNextStep, IStackElement currentData, ITransactionElementProvider elementProvider) {
        return null;
    }
    /**
     * @see ITransactionElement#goToChildEndTransaction(java.lang.Object, int, com.dorratra.introscope.agent.trace.IStackElement, ITransactionElementProvider)
     */
    public ITransactionElement goToChildEndTransaction(Object keyToNextStep, int indexInTransaction, IStackElement currentData, ITransactionElementProvider elementProvider) {
        return null;
    }
    /**
     * @see ITransactionElement#goToChildStartTransaction(java.lang.Object, int, com.dorratra.introscope.agent.trace.IStackElement, ITransactionElementProvider)
     */
    public ITransactionElement goToChildStartTransaction(Object keyToNextStep, int indexInTransaction, IStackElement currentData, ITransactionElementProvider elementProvider) {
        return null;
    }
    /**
     * @see ITransactionElement#hasChildren()
     */
    public boolean hasChildren() {
        return false;
    }
    /**
     * @see ITransactionElement#isLastInTransaction()
     */
    public boolean isLastInTransaction() {
        return false;
    }
    /**
     * @see ITransactionElement#iterateChildren()
     */
    public Iterator iterateChildren() {
        // Returns null rather than an empty iterator, so callers have to check for null or call
        // hasChildren first.
        return null;
    }
    /**
     * @see ITransactionElement#terminateTransaction(java.lang.String)
     */
    public void terminateTransaction(String filtered) {
    }
    /**
     * @see IMetricHolder#addMetric(AgentMetric[], IRepository)
     */
    public void addMetric(AgentMetric[] className, IRepository dataStructure) {
        // Both addMetric overloads and getMetrics only forward to the metric holder built in the
        // constructor.
        metricHolder.addMetric(className, dataStructure);
    }
    /**
     * @see IMetricHolder#addMetric(AgentMetric, IRepository)
     */
    public void addMetric(AgentMetric className, IRepository dataStructure) {
        metricHolder.addMetric(className, dataStructure);
    }
    /**
     * @see IMetricHolder#getMetrics()
     */
    public Iterator getMetrics() {
        return metricHolder.getMetrics();
    }

    public IRepository getPerIntervalRepository() {
        return fPerIntervalDataStructure;
    }

    public IRepository getTimerRepository() {
        return fTimerDataStructure;
    }

    public IRepository getErrorRepository() {
        return fErrorDataStructure;
    }

    public String getSocketDescription() {
        return description;
    }
    /**
     * Does not return anything, never
     * 
     * @see com.dorratra.introscope.agent.trace.IStackElement#getErrorSubscriber()
     */
    public IErrorSubscriber getErrorSubscriber() {
        return null;
    }
    /**
     * Does not return anything, never
     * 
     * @see com.dorratra.introscope.agent.trace.IStackElement#getStallSubscriber()
     */
    public IStallSubscriber getStallSubscriber() {
        return null;
    }
    /**
     * Does not return anything, never
     * 
     * @see com.dorratra.introscope.agent.trace.IStackElement#getFaultSubscriber()
     */
    public IFaultSubscriber getFaultSubscriber() {
        return null;
    }
    /**
     * It should never refer to the token
     * 
     * @see com.dorratra.introscope.agent.trace.IStackElement#touch(long)
     */
    public ITransactionElement touch(long token) {
        // Ignores the token and stays on this element, whereas touch() with no argument moves to
        // the parent.
        return this;
    }
    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#touch()
     */
    public ITransactionElement touch() {
        return getParent();
    }
    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#markReadTime(long)
     */
    public void markReadTime(long now) {
    }
    /**
     * Always reports a touch.
     * 
     * @see com.dorratra.introscope.agent.trace.IStackElement#wasTouchedSinceLastReadTime()
     */
    public boolean wasTouchedSinceLastReadTime() {
        return true;
    }
    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#getNextOnEndTransaction()
     */
    public ITransactionElement getNextOnEndTransaction() {
        return getParent();
    }
    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#getFilterEnablerBit()
     */
    public long getFilterEnablerBit() {
        return 0;
    }
    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#lastTouched()
     */
    public long lastTouched() {
        // Has no timestamp of its own and takes the parent's, so a null parent makes this call
        // fail.
        return fParent.lastTouched();
    }
    public void notifyPublished() {
    }

    /**
     * Compares port, addresses and host name; the addresses only
     * fail the comparison when both the host and the local address differ.
     * @param o - object to compare
     * @return boolean true if the object and this are equals 
     */
    public boolean equals(Object o) {
    	if (this == o) return true;
    	if (o == null || getClass() != o.getClass()) return false;
    	SocketTransactionElement that = (SocketTransactionElement) o;
    	// Ports must match first; for example, two elements on ports 80 and 81 differ at once,
    	// whatever their addresses.
    	if (fPort != that.fPort) return false;

    	boolean hostAddressMatchFailed = fHostAddress != null ? !fHostAddress.equals(that.fHostAddress) : 
                                                                that.fHostAddress != null;
    	boolean localAddressMatchFailed = fLocalAddress != null ? !fLocalAddress.equals(that.fLocalAddress) : 
                                                                that.fLocalAddress != null;
    	// Rejects only when both addresses differ. For example, host addresses A and B with the
    	// same local address L pass this step, and the host name then decides.
    	if (hostAddressMatchFailed && localAddressMatchFailed) return false;
    	return fHostName != null ? fHostName.equals(that.fHostName) : that.fHostName == null;
    }

    /**
     * Hash code calculation
     * @return hash code
     */
    public int hashCode() {
    	// Addresses are left out because equals tolerates one of them differing.
    	int result = fHostName != null ? fHostName.hashCode() : 0;
    	// With a null host name and port 8080 the hash is 31 * 0 + 8080 = 8080.
    	result = 31 * result + fPort;
    	return result;
    }

    /**
     * @see ITransactionElement#notifyRemoved()
     */
    public void notifyRemoved() {
    }
    
    /**
     * @see ITransactionElement#hasBackendInStack()
     */
    public boolean hasBackendInStack() {
    		// False when there is no blame parent; otherwise the blame parent gives the answer.
    		return fBlameParent != null?fBlameParent.hasBackendInStack():false;
    }
    /**
     * @see com.dorratra.introscope.agent.trace.IStackElement#getComponentName()
     */
    public String getComponentName() {
        return socketName;
    }

    public boolean hasMetrics() {
        return fIsHasMetrics;
    }

    /**
     * @see ITransactionElement#isNotValid()
     */
    public boolean isNotValid() {
        // Validity follows the parent.
        return getParent().isNotValid();
    }
    /**
     * @see ITransactionElement#getResourceName()
     */
    public String getResourceName() {
        // For "x|y:z" the last colon is at index 3, so the result is "x|y". A name with no colon,
        // or with its last colon at index 0, comes back whole.
        return socketName != null && fPosition > 0? socketName.substring(0, fPosition): socketName;
    }
    /**
     * @see ITransactionElement#getDepth()
     */
    public short getDepth() {
        return fDepth;
    }
    /**
     * @see ITransactionElement#getAgentFeatureIndicant()
     */
    public int getAgentFeatureIndicant() {
        return 0;
    }
    /**
     * @see ITransactionElement#setAgentFeatureIndicant(int)
     */
    public void setAgentFeatureIndicant(int re_applied) {
    }
    /**
     * Leaves fAppMapAgingStamp untouched.
     */
    @Override
    public void resetAppMapStamp() {
    }

    /**
     * Returns true and stores the stamp when it differs from the stored one. The read and the
     * write are separate steps, so two threads passing the same new stamp at the same time can
     * both get true.
     */
    public boolean needToSendAppMapAgain(int agingStamp) {
        int prev = fAppMapAgingStamp;
        if (prev != agingStamp) {
            fAppMapAgingStamp = agingStamp;
            return true;
        }
        return false;
    }

    /**
     * @see ITransactionElement#isAutomaticEntryPoint()
     */
    public boolean isAutomaticEntryPoint() {
        return false;
    }
    /**
     * Keeps the text after the last '|': "a|b|c" gives "c", a name without '|' is kept whole, and
     * a null name gives "Not Available".
     */
    private static String evaluateDescription(String componentName) {
    		String rv;
        if(componentName != null) {
        		int index = componentName.lastIndexOf("|");
        		if (index != -1)  {
        			rv = componentName.substring(index + "|".length());
        		} else {
        			rv = componentName;
        		}
        } else {
           rv = "Not Available";
        }
        return rv;
    }
	
}
