/*
 * Base for socket metric name formatters. INameFormatter_format asks the subclass for the socket's
 * resource name and address and joins the resource name and metric name with calculateMetricName.
 * It then puts the host resolved by AddressHostNameHelper in place of the first {hostname} and the
 * remote port in place of the first {port}. Missing input or any error yields null, noted on the
 * agent's feedback channel. The substitution reuses a per-thread builder instead of allocating one
 * per call.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.net.InetSocketAddress;

public abstract class ASocketNameFormatter implements INameFormatter {
    /**
     * Immutable holder passed from getResourceAndAddress to the formatters. The remote address
     * supplies host and port; the local address is optional.
     */
    protected static final class ResourceAndAddress {

        public ResourceAndAddress(String resourceName,
                InetSocketAddress address) {
			// The two-argument form leaves the local address null.
			this(resourceName,null,address);
            
        }
        public ResourceAndAddress(String resourceName, InetSocketAddress localAddress, InetSocketAddress address) {
			super();
			this.resourceName = resourceName;
			this.address = address;
			this.localAddress=localAddress;
		}
        private final String resourceName;
        private final InetSocketAddress address;
		private final InetSocketAddress localAddress;
		
        public final String getResourceName() {
            return resourceName;
        }

        public final InetSocketAddress getAddress() {
            return address;
        }
        public final InetSocketAddress getLocalAddress(){
        	return localAddress;
        }
    }

    protected final IModuleFeedbackChannel fFeedback;

    protected final Module fModule = new Module("ASocketNameFormatter");

    private final IStringLocalizer fLocalizer;

    /**
     * Placeholders searched for in the template. They are char arrays to suit the builder's
     * indexOf, and their lengths give the span that gets replaced.
     */
    public final static char[] kHostNamePlaceHolder = "{hostname}".toCharArray();
    public final static char[] kPortPlaceHolder = "{port}".toCharArray();

    public ASocketNameFormatter(IAgent agent) {
        fFeedback = agent.IAgent_getModuleFeedback();
        fLocalizer = agent.IAgent_getStringLocalizer();
    }

    @Override
    public String INameFormatter_format(String name, InvocationData data) {
        String result = null;
        try {

            ResourceAndAddress socketInfo = getResourceAndAddress(data);
            // A null name or null socket info is not treated as an error: at most a debug line is
            // written, and null is returned.
            if(name == null || socketInfo == null){
                if (fFeedback.isDebugEnabled()) {
                    fFeedback.debug(fModule, "Name and/or SocketInfo null: name=" + name + ", socketInfo=" + socketInfo + ", invocation object=" + (data != null ? data.getInvocationObject().toString() : "null")); //$NON-NLS-2$ //$NON-NLS-3$
                }
            } else {
                String resourceName = socketInfo.getResourceName();
                InetSocketAddress address = socketInfo.getAddress();

                WilyStringBuilder bldr = NameFormatterBuilder.get();
                bldr.setString(calculateMetricName(resourceName, name));
                
                // For example, resource "Sockets|{hostname}|Port {port}", metric "Bytes Read" and
                // a peer db1 on port 5432 give the template "Sockets|{hostname}|Port {port}:Bytes
                // Read" and the result "Sockets|db1|Port 5432:Bytes Read". Only the first
                // occurrence of each placeholder is replaced.
                int i=bldr.indexOf(kHostNamePlaceHolder);
                if(i>=0){
                	bldr=bldr.replace(i,i+kHostNamePlaceHolder.length,AddressHostNameHelper.getHostName(address));
                }
                	
                i=bldr.indexOf(kPortPlaceHolder);
                if(i>=0){
                	bldr=bldr.replace(i,i+kPortPlaceHolder.length,Integer.toString(address.getPort()));
                }
                result = bldr.toString();
            }
        } catch (ThreadDeath td) {
            // ThreadDeath is rethrown so stopping the thread still works. Any other Throwable is
            // logged below and swallowed, leaving the result null rather than failing the traced
            // call; errors raised while logging are dropped.
            throw td;
        } catch (Throwable t) {
            try {
                fFeedback.error(fModule, "An error occurred formatting socket name."); //$NON-NLS-1$
                fFeedback.verbose(t);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t2) {
                // uh-oh, ignore
            }
        }
        return result;
    }

    /**
     * Returning null for an invocation without usable socket info makes formatting produce null.
     */
    protected abstract ResourceAndAddress getResourceAndAddress(InvocationData data);

    // in child classes we might want to override this method.
    protected String calculateMetricName(String resourceName, String metricName){
        // Plain concatenation with a colon. Any placeholders must already be inside the resource
        // name or the metric name.
        return resourceName + ":" + metricName; //$NON-NLS-1$
    }

    protected IModuleFeedbackChannel getFeedback(){
        return fFeedback;
    }
    /**
     * A ThreadLocal holding the StringBuilder instance which is used when formatting names 
     */
    protected static ThreadLocal<WilyStringBuilder> NameFormatterBuilder = new ThreadLocal<WilyStringBuilder>() {
        @Override
        protected WilyStringBuilder initialValue() {
            // Each thread lazily gets its own builder, so concurrent formatting never shares a
            // buffer. Callers reset its content with setString before use.
            return new WilyStringBuilder();
        }
    };
    public IStringLocalizer getFLocalizer() {
        return fLocalizer;
    }
}
