package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

/**
 * Stack element with timing, probe details, an exception and transaction component data. The TCD
 * methods keep a local tree plus a cursor into it. The local subtree can be moved under the
 * parent's tree, and added children become the new cursor.
 */
public interface IIntelligentInstrumentationStackElement extends IStackElement {

	public boolean isInstrumentedByIntelligent();
	
	public long getEndTime();
	public long getStartTime();

	public Throwable getInvocationThrownException();
	
	public TransactionComponentData getTransactionComponentData();
	public void setTransactionComponentData(TransactionComponentData tcd);
	
	public long getDuration();
	public String getElementName();
	
	public ProbeInformation getProbeInfo();
	public ProbeInformation getOwnProbeInfo();
	
	public String getProbeMethodName();
	public String getProbeMethodScoreLevel();
	public String getProbeMethodDescriptor();
	public String getProbeClassName();
	public String getProbeSourceLine();
    
    public int getInvocationId();
    
    public int getStackElementId();
    
    public ITransactionElement getFirstTransactionElement();
    public ITransactionElement getLastTransactionElement();
    
	public boolean isFinished();
	public void setFinished(boolean finished);
	
	public int getElementIndex();
	
	// makes the tcdTree cursor point to an existing node
	public void reassignTcdCursor(TransactionComponentData newTCDCursor);
	
	// move the local tree-subtree below the parent TCD
	public void joinTCDSubTreeWithParent();
	
	// add the given node to the local TCD tree and sets the new cursor
	public void addTCDChild(TransactionComponentData tcd);
}
