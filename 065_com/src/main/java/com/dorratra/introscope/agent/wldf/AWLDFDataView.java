/*
 * Base for views that track one attribute of one MBean on a given MBeanServer and feed it into an
 * accumulator supplied by a subclass. The constructor records the source. IWLDFDataView_update
 * screens each incoming value and hands non-null ones to doUpdate. IWLDFDataView_destroy drops the
 * source references before letting the subclass release its own resources through doDestroy.
 */
package com.dorratra.introscope.agent.wldf;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public abstract class AWLDFDataView implements IWLDFDataView {
	private   ObjectName fSourceObjectName;
	private   MBeanServer fServer;
	private   String fSourceAttribute;
	
	private   IAgent     fAgent;
	static final int kMaxAllowableExceptionCount = 2;
		
	protected AWLDFDataView(IAgent agent, ObjectName on, MBeanServer server, String attributeName) {
		fAgent = agent;
		fSourceAttribute = attributeName;
		fServer          = server;
		fSourceObjectName = on;
	}
	
	protected ObjectName getSourceObjectName() {
		return fSourceObjectName;
	}
	
	protected MBeanServer getSourceServer() {
		return fServer;
	}
	
	protected String getSourceAttribute() {
		return fSourceAttribute;
	}
	
	protected IAgent getAgent() {
		return fAgent;
	}
	
	/**
	 * After this call the source getters and getFSourceAttribute return null.
	 */
	public final void IWLDFDataView_destroy() {
		//set important fields to null to aid in gc analysis, then delegate to subclass
		fSourceAttribute = null;
		fServer = null;
		fSourceObjectName = null;
		doDestroy();		
	}

	/**
	 * Returns true without recording anything when the agent has shut off this view's metric, and
	 * false for a null value. It returns true for any other value, even if doUpdate chooses to
	 * ignore it.
	 */
	public boolean IWLDFDataView_update(Object objectValue) throws WLDFDataUnavailableException {
		boolean debugEnabled    = getAgent().IAgent_getModuleFeedback().isDebugEnabled();
		boolean updateWasGood   = false;
		
		if (fAgent.IAgent_isMetricShutOff(getAccumulator().IDataAccumulator_getMetric())) {
			return true;
		}
		
		if (debugEnabled) {
			getAgent().IAgent_getModuleFeedback().debug(
			    "AWLDFDataView: "                   //$NON-NLS-1$
			    + "updating data view for MBeanServer -->" //$NON-NLS-1$
			    + getSourceServer()
			    + "<-- and ON -->"                         //$NON-NLS-1$
			    + getSourceObjectName()
			    + "<-- and Attr -->"                       //$NON-NLS-1$
			    + getSourceAttribute()
			    + "<-- with value -->"
			    + objectValue
			    + "<--");
		}

		if (objectValue != null) {
			doUpdate(objectValue);
		}

		if (objectValue != null) {
			updateWasGood = true;
		}

				
		return updateWasGood;
	}	
	
	/**
	 * Gives subclasses a way to undo the work of the constructor
	 */
	protected abstract void doDestroy();
	
	protected abstract IDataAccumulator getAccumulator();

	protected abstract void doUpdate(Object value);
	

	public String getFSourceAttribute() {
		return fSourceAttribute;
	}
}
