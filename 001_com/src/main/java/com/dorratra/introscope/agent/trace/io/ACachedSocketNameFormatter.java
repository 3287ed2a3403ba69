/*
 * Formats a socket metric name and reuses pieces already built for the same invocation.
 * ISocketNameFormatter_format first looks in the SocketFormatMetricsCache attached to the
 * InvocationData for a name stored at the requested metric position. On a miss it gets the socket
 * info from the subclass and attaches a cache if none exists. It then fills the {hostname} and
 * {port} placeholders in the subclass's template, hands the built string back through
 * updateCachedResource, and lets the subclass derive the final name from it.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.WilyStringBuilder;

import java.net.InetSocketAddress;

public abstract class ACachedSocketNameFormatter extends ASocketNameFormatter
                                                 implements ISocketNameFormatter{

	public ACachedSocketNameFormatter(IAgent agent) {
		super(agent);
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.io.ISocketNameFormatter#format(java.lang.String, com.dorratra.introscope.agent.trace.InvocationData, int)
	 */
	@Override
	public String ISocketNameFormatter_format(String name,
			InvocationData data, int socketMetricPosition) {
		// Stays null, and is returned as null, when the name or socket info is missing or when any
		// error is caught below.
		String result=null;
		
		try{
			// On a hit at socketMetricPosition, host lookup and placeholder substitution are
			// skipped entirely. The cache hangs off the InvocationData, so every call made with
			// the same data object shares it.
			result= existsCachedResource(socketMetricPosition, data);
			if(result==null){
				ResourceAndAddress socketInfo = getResourceAndAddress(data);
	            if(name == null || socketInfo == null){
	            	if (fFeedback.isDebugEnabled()) {
	            		fFeedback.debug(fModule, "Name and/or SocketInfo null: name=" + name + ", socketInfo=" + socketInfo+ ", invocation object=" + (data != null ? data.getInvocationObject().toString() : "null"));
	            	}
	            } else {
	            	// Creates the cache only on first use for this invocation, so later positions
	            	// reuse the host and addresses resolved here.
	            	initializeCachedResource(data,socketInfo);
	            	WilyStringBuilder bldr = buildMetric(name, socketInfo);
	            	
	            	String bldrString= bldr.toString();
	            	updateCachedResource(name,data, bldrString, socketMetricPosition);
	            	result=calculateMetricNameFromBuilderString( bldrString, name);
	            }
			}
            
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				fFeedback.error(fModule, "An error occurred formatting socket name.");  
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
	 * Null when no cache has been attached yet; otherwise whatever the cache holds for the
	 * position.
	 */
	private final String existsCachedResource(int position,InvocationData data) {
		SocketFormatMetricsCache cachedResource =(SocketFormatMetricsCache)data.getPartialSocketFormattedName();
		if(cachedResource!=null){
			return cachedResource.getFormattedMetrics(position);
		}
		return null;
	
	}

	protected abstract String calculateMetricNameFromBuilderString(String bldrString, String name);

	protected abstract void updateCachedResource(String name, InvocationData data, String bldrString, int socketMetricPosition);

	private void initializeCachedResource(InvocationData data, ResourceAndAddress socketInfo) {
		SocketFormatMetricsCache cachedResource =(SocketFormatMetricsCache)data.getPartialSocketFormattedName();
		if(cachedResource==null){
			InetSocketAddress address = socketInfo.getAddress();
			InetSocketAddress local= socketInfo.getLocalAddress();
			// Without a remote address no cache is created, so the next call misses again. The
			// local IP is stored only when a local address is known.
			if(address!=null){
				cachedResource=new SocketFormatMetricsCache(
						local==null?null	: local.getAddress().getHostAddress(),
						AddressHostNameHelper.getHostName(address), 
						address.getAddress().getHostAddress(), address.getPort());
				data.setPartialSocketFormattedName(cachedResource);
			}
		}
		
	}

	protected abstract String getFormattableMetric(String resourceName, String name);

	/**
	 * Does the same substitution as ASocketNameFormatter.INameFormatter_format but returns the
	 * builder itself. It may be the per-thread NameFormatterBuilder instance, so the caller turns
	 * it into a String before anything else formats on this thread.
	 */
	private final WilyStringBuilder buildMetric(String name,
			ResourceAndAddress socketInfo) {
		String resourceName = socketInfo.getResourceName();
		InetSocketAddress address = socketInfo.getAddress();
        WilyStringBuilder bldr = NameFormatterBuilder.get();
        bldr.setString(getFormattableMetric(resourceName, name));
        int i=bldr.indexOf(kHostNamePlaceHolder);
        if(i>=0){
        	bldr=bldr.replace(i,i+kHostNamePlaceHolder.length,AddressHostNameHelper.getHostName(address));
        }
        	
        i=bldr.indexOf(kPortPlaceHolder);
        if(i>=0){
        	bldr=bldr.replace(i,i+kPortPlaceHolder.length,Integer.toString(address.getPort()));
        }
		return bldr;
	}

}
