/*
 * Builds a cross-thread correlation id in one of three ways: fresh, from another thread's
 * SharedCrossProcessData, or from an encoded string. It later turns its inherited cache into
 * outgoing data for the next handoff. Every constructor calls initializeAgent before touching the
 * cache. Both outgoing methods take the propagation flag from the component tracer, run
 * doPostCrossProcessCleanup and then increment the correlation count. When that count call returns
 * 0 the outgoing sequence id is advanced a level; otherwise the current one is passed on
 * unchanged.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.isengard.util.AgentSerializationUtils;

import java.io.IOException;
import java.util.HashMap;

public class ThreadCorrelationId extends ABaseCorrelationId
{

    public ThreadCorrelationId()
    {
        initializeAgent();
        this.initializeCache();
        this.cache.setIsCrossThreadId( true );
    }

    public ThreadCorrelationId(SharedCrossProcessData initialValue, boolean override)
    {
        initializeAgent();
        String correlationId = null;
        correlationId = initialValue.getCorrelationID();
        // Without a correlation id nothing else from initialValue is copied and the cache starts
        // fresh, and unlike the no-argument constructor this branch does not set the cross-thread
        // mark.
        if( correlationId == null )
        {
            this.initializeCache();
        }
        else
        {
            if( !override )
            {
                this.cache.setCorrelationID( correlationId );
            }
            else
            {
                this.cache.overrideCorrelationId( correlationId );
            }
            this.cache.setIsCrossThreadId( true );
            this.cache.setDependencyPropagationFlag( initialValue.getDependencyPropagationFlag() );
            // The sender's outgoing caller node id and type become this side's incoming called-by
            // node, linking the two hops.
            this.cache.setIncomingCalledByNodeId( initialValue.getOutgoingCallerNodeId() );
            this.cache.setIncomingCalledByNodeType( initialValue.getOutgoingCallerNodeType() );
            this.cache.createSeqID( initialValue.getSeqID() );
            this.cache.setPropagationFlag( initialValue.getPropagationFlag() );
            this.cache.setIncomingPropagationFlag( initialValue.getPropagationFlag() );
            this.cache.copyOptionalParamsIn( initialValue );
        }
    }

    public ThreadCorrelationId(SharedCrossProcessData initialValue)
    {
        this( initialValue, false );
    }

    public ThreadCorrelationId(String initialValue)
    {
        this( initialValue, false );
    }
    public ThreadCorrelationId(String initialValue, boolean override)
    {
        initializeAgent();
        String optionalParam = null;
        // resolveFixedParams takes the fixed part of the string and returns the rest, which is
        // read as the optional parameters; a null rest leaves the optional params untouched.
        optionalParam = this.resolveFixedParams( initialValue, override );
        this.resolveOptionalParams( optionalParam );
    }

    public SharedCrossProcessData getOutgoingNonSerializedCrossProcessData()
    {
        SharedCrossProcessData outgoingCache = null;
        this.cache.setIsCrossThreadId( true );
        outgoingCache = this.cache.getOutgoingNonSerializedInstance();
        this.cache.doPostCrossProcessCleanup();
        // 1 when the current trace should be propagated, otherwise 0; written on the outgoing copy
        // here, whereas getOutgoingStringFromInstance writes it on the cache itself.
        outgoingCache.setPropagationFlag(
            this.componentTracer.shouldCurrentTraceBePropagated() ? 1 : 0 );
        int correlationCount = this.cache.incrementCorrelationCount();
        // On this first-handoff path an existing sequence id is passed on as
        // incrementOutgoingLevel() of it, and a missing one is replaced by a new id from
        // createSeqID().
        if( correlationCount == 0 )
        {

            SequenceId seqid = this.cache.getSeqID();
            if( seqid != null )
            {
                outgoingCache.createSeqID( seqid.incrementOutgoingLevel() );
            }
            else
            {
                outgoingCache.createSeqID();
            }
            outgoingCache.setOutgoingCallerNodeId(
                this.cache.getOutgoingCallerNodeId() );
            outgoingCache.setOutgoingCallerNodeType(
                this.cache.getOutgoingCallerNodeType() );
        }
        else
        {
            // Any later handoff passes the current sequence id as it is, with the same caller node
            // id and type.
            outgoingCache.createSeqID( this.cache.getSeqID() );
            outgoingCache.setOutgoingCallerNodeId(
                this.cache.getOutgoingCallerNodeId() );
            outgoingCache.setOutgoingCallerNodeType(
                this.cache.getOutgoingCallerNodeType() );
        }
        return outgoingCache;
    }

    public String getOutgoingStringFromInstance()
    {

        String result = null;
        String params = null;
        this.cache.setPropagationFlag(
            this.componentTracer.shouldCurrentTraceBePropagated() ? 1 : 0 );
        SharedCrossProcessData.SerializableSharedCrossProcessData serObj = this.cache.getOutgoingSerializableInstance();
        // The map is serialized only when non-empty; when it is empty or serialization throws
        // IOException, params stays null and the concatenation below writes the text null after
        // the comma.
        if( serObj.optionalParams.size() > 0 )
        {
            try
            {
                params = AgentSerializationUtils.serializableObjectToString(
                    serObj.optionalParams );
            }
            catch( IOException e )
            {
            }
        }
        this.cache.doPostCrossProcessCleanup();
        int correlationCount = this.cache.incrementCorrelationCount();
        if( correlationCount == 0 )
        {
            result = getOutGoingFixedParams() + "," + params;
        }
        else
        {
            result = getCurrentOutGoingFixedParams() + "," + params;
        }
        return result;
    }

    @Override
    protected void resolveOptionalParams( String optionalParams )
    {
        HashMap params = null;

        // A null string leaves the cache unchanged. Any failure, including a ClassCastException
        // when the decoded object is not a HashMap, is logged and leaves params null, so nothing
        // is copied in.
        if( optionalParams != null )
        {
            try
            {
                params = (HashMap) AgentSerializationUtils.getSerializableObjectFromString(
                    optionalParams );
            }
            catch( IOException e )
            {
                this.getAgentLogger().error( kModule, e.getMessage(), e );

            }
            catch( ClassNotFoundException e )
            {
                this.getAgentLogger().error( kModule, e.getMessage(), e );
            }
            catch( Exception e )
            {
                this.getAgentLogger().error( kModule,
                    "Exception while resolving optional parameters", e );
            }
            if( params != null )
            {
                this.cache.copyOptionalParamsIn( params );
            }
        }
    }

}
