/*
 * Carries one transaction trace search: which agents to look at, a trace filter, a duration and
 * whether full traces are returned, plus a limit handed to the AEventQuery base. Fields are set
 * once in the constructor and have no setters. The object is written and read explicitly field by
 * field, with the base state always first.
 */
package com.dorratra.introscope.spec.server.beans.transactiontrace;

import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.event.AEventQuery;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A bean used for searching for transaction traces across multiple 
 * EMs and agents.
 */
public class TransactionTraceCriteria extends AEventQuery {
	
	/**
	 * Changing this value makes streams written by the earlier class fail to read.
	 */
	private static final long serialVersionUID = -3518290156150237028L;
	
	private IAgentNameSpecifierIgnoringDomain fAgentsSpecifier;
	
    private ITransactionTraceFilter fTraceFilter;
	private long fDuration;
	private boolean fReturnFullTraces;

	/**
	 * Leaves every field null, zero or false until readExternal fills them in.
	 */
	@Deprecated
	public TransactionTraceCriteria()
	{
		
	}
	
    public TransactionTraceCriteria(IAgentNameSpecifierIgnoringDomain agentsSpecifier, ITransactionTraceFilter filter, long duration, int limit, boolean returnFullTraces)
    {
        // The limit goes only to AEventQuery, along with a fixed false, and is not kept in this
        // class.
        super(false, limit);
        fAgentsSpecifier = agentsSpecifier;
        fTraceFilter = filter;
        fDuration = duration;
        fReturnFullTraces = returnFullTraces;
    }
	
	
	public IAgentNameSpecifierIgnoringDomain getAgentsSpecifier() {
		return fAgentsSpecifier;
	}


	public ITransactionTraceFilter getTraceFilter() {
		return fTraceFilter;
	}
	
	public long getDuration(){
		return fDuration;
	}


	public boolean isReturnFullTraces() {
		return fReturnFullTraces;
	}
	
    /**
     * Base state goes first, then agent specifier, filter, duration and the full-trace flag.
     * readExternal depends on this exact order.
     */
    public void writeExternal(ObjectOutput oo) throws IOException {
    	super.writeExternal(oo);
    	oo.writeObject(fAgentsSpecifier);
        oo.writeObject(fTraceFilter);
        oo.writeLong(fDuration);
    	oo.writeBoolean(fReturnFullTraces);
    }

    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
    	super.readExternal(oi);
    	fAgentsSpecifier = (IAgentNameSpecifierIgnoringDomain) oi.readObject();
    	fTraceFilter = (ITransactionTraceFilter) oi.readObject();
    	fDuration = oi.readLong();
    	fReturnFullTraces = oi.readBoolean();
    }
	 
	
	
}
