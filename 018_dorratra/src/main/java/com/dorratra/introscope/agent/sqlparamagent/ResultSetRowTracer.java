package com.dorratra.introscope.agent.sqlparamagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.sqlagent.ResultSetToSQLMappingTracer;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedMetricHolder;
import com.dorratra.introscope.agent.trace.cas.IUpdater;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.cas.UpdaterFactory;
import com.dorratra.introscope.agent.trace.hc2.ASingleMetricTracerFactory;
import com.dorratra.util.properties.AttributeListing;

import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This tracer records the number of rows in a result set to one or more
 * metrics. The ResultSet-row-counting is encapsulated inside
 * ResultSetRowCounter. Can be turned on and off via introscope property
 * 
 */
public class ResultSetRowTracer extends ASingleMetricTracerFactory {
	//constants
	private static final String kResultSetCreationRecord = "SQLResultSetCreationRecord";
	private static final IUpdater kUpdater = UpdaterFactory.getCombiningUpdater();
	public static final int kDefaultStringBufferSize = 200;
	
	//members
	private final SQLAgentConfiguration fConfiguration;
	private final BucketHolder bucketHolder;
	private final boolean isShutOff;
	
	public ResultSetRowTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters,probe,sampleTracedObject);
        this.fConfiguration = SQLAgentConfiguration.getInstance(agent);
		this.bucketHolder = BucketHolder.getInstance(this.fConfiguration);
		isShutOff = !fConfiguration.shouldCountRows();
	}

	public boolean ITracerFactory_isShutoff() {
		return isShutOff; 
	}

	public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kInstance;
	}

	protected IRepository getRepository(InvocationData data, ISharedMetricHolder metricHolder) {
		RepositoryFactory rf = new RepositoryFactory(this.getAgent().IAgent_getDataAccumulatorFactory(), this.fHighConcurrency);
		// Row counts are kept as an integer average per component name.
		return rf.safeGetIntegerAverageDataAccumulator(getComponentName(data), metricHolder);
	}
	
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// ignore if the tracedObject does not point to a real resultset
		ResultSet tracedObject = (ResultSet) data.getInvocationObject();
		ResultSetToSQLMappingTracer.ResultSetCreationRecord recordBean = ResultSetToSQLMappingTracer.getRecord(tracedObject);
		
		// Only result sets that have a creation record are traced. The record stored in data lets
		// finishTrace call the base finish only when the base start also ran.
		if (recordBean != null) {
			data.put(kResultSetCreationRecord, recordBean);
			//call ASingleMetricTracerFactory implementation
			super.ITracer_startTrace(tracerIndex, data);
		}
	}
	
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// ignore if the result set in this method had no entry in the bucket
		ResultSetToSQLMappingTracer.ResultSetCreationRecord recordBean = (ResultSetToSQLMappingTracer.ResultSetCreationRecord) data
				.get(kResultSetCreationRecord);
		
		// Keeps the base start and finish paired. Skipping this check would finish a trace that
		// was never started.
		if (recordBean != null) {
			//call ASingleMetricTracerFactory implementation
			super.ITracer_finishTrace(tracerIndex, data);
		}
	}

	@SuppressWarnings("unchecked")
	protected void doOnStartTrace(int tracerIndex, IStackElement data, ISingleMetricHolder mh) {}

	/**
	 * get the updater and update it for the given metric object
	 */
	protected void doOnEndTrace(int tracerIndex, IStackElement data, ISingleMetricHolder mh) {
		ResultSet tracedObject = (ResultSet) ((InvocationData) data).getInvocationObject();
		//get the value from the bucket
		AtomicInteger rowCountObj = bucketHolder.getAndRemoveFromResultSetBucket(tracedObject);
		
		//if the bucket did not contain the entry, it was already purged
		if (rowCountObj != null) {
			int rowCount = rowCountObj.get();
			mh.getRepository().update(kUpdater, rowCount, data.getWallClockStartTime(), data.hashCode());
		}
	}
}
