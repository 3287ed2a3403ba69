/*
 * Declares queries over Agent metric trees. One synchronous query returns IAgentMetricTreeItem
 * arrays for a specifier and a time range. The callback-based variants deliver their results to a
 * MetricPathNotification instead. The get methods are split between applications and business
 * processes, each fetching either all of them or one chosen by an IEnterpriseComponentSpecifier.
 */
package com.dorratra.introscope.spec.server.beans.appmap;

import com.dorratra.introscope.spec.server.beans.metricdata.MetricQueryException;
import com.dorratra.introscope.spec.server.beans.metricpath.MetricPathNotification;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;

/**
 * The IEnterpriseTreeManager provides access to Agent metric tree structures.
 */
public interface IEnterpriseTreeManager {
    /**
     * Synchronously returns the metric tree items matching the specifier
     * within the given time range.
     *
     * @param sessionToken
     * @param specifier enterprise component specifier to match
     */
    public IAgentMetricTreeItem[] executeSyncTreeQuery(SessionToken sessionToken,
                                                               IEnterpriseComponentSpecifier specifier,
                                                               long startTime,
                                                               long endTime)
                throws ConnectionException, IllegalSessionException, MetricQueryException;
    /**
     * Asynchronous form of executeSyncTreeQuery with the same specifier and time bounds; results
     * go to the callback instead of being returned, and EndpointNotFoundException may also be
     * thrown.
     */
    public void executeAsyncTreeQuery(SessionToken sessionToken,
    		IEnterpriseComponentSpecifier specifier,
            long startTime,
            long endTime,
            MetricPathNotification callback)
    throws ConnectionException, IllegalSessionException, EndpointNotFoundException, MetricQueryException;

	/**
	 * Unlike the tree queries above, this takes no specifier or time range, and the callback
	 * receives the results.
	 */
	void getApplicationsTree(SessionToken sessionToken, MetricPathNotification callback)
			throws ConnectionException, IllegalSessionException,
			EndpointNotFoundException, MetricQueryException;

	/**
	 * Narrows the applications tree to the component the specifier matches; specifiers from
	 * AEnterpriseComponentSpecifier.createApplicationSpecifier carry Type APPLICATION.
	 */
	void getAnApplicationTree(SessionToken sessionToken,
			IEnterpriseComponentSpecifier specifier, MetricPathNotification callback)
			throws ConnectionException, IllegalSessionException,
			EndpointNotFoundException, MetricQueryException;
	
	void getBusinessProcessesTree(SessionToken sessionToken, MetricPathNotification callback)
			throws ConnectionException, IllegalSessionException,
			EndpointNotFoundException, MetricQueryException;
			
	/**
	 * Business-process counterpart of getAnApplicationTree; createBizProcessSpecifier and
	 * createBizSegmentSpecifier produce specifiers with business Types.
	 */
	void getABusinessProcessTree(SessionToken sessionToken,
			IEnterpriseComponentSpecifier specifier, MetricPathNotification callback)
			throws ConnectionException, IllegalSessionException,
			EndpointNotFoundException, MetricQueryException;


	
}
