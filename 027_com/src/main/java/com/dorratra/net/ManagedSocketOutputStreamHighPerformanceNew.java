package com.dorratra.net;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;

import java.io.IOException;
import java.net.AbstractPlainSocketImpl;
import java.net.SocketOutputStream;

/**
 * Socket stream that counts concurrent writers and bytes sent through the agent helper. The agent
 * work is skipped when there is no cache, when the overhead mode is low, or when the thread is
 * already running agent code.
 */
public final class ManagedSocketOutputStreamHighPerformanceNew extends SocketOutputStream  {
	private final AgentSocketOutputStream agentSocketOutputStream = new AgentSocketOutputStream();

	public ManagedSocketOutputStreamHighPerformanceNew( AbstractPlainSocketImpl impl ) throws IOException {
		super( impl );
		agentSocketOutputStream.setCache( impl.socket );
	}

	/**
	 * True only for the two low overhead modes. In those modes every write goes straight to the
	 * plain socket write with no accounting.
	 */
	private boolean checkWithOverheadMgr() {
		if (OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND == OverheadAdministrator.getOverheadMode() || OverheadMode.ABSOLUTE_LOW == OverheadAdministrator.getOverheadMode()) {
			return true;
		}
		return false;
	}

	@Override
	public final void write(int b) throws IOException {
		// if we dont have a cache or overhead mgr is low, call super
	    if(agentSocketOutputStream.getCache() == null || checkWithOverheadMgr()){
	        super.write(b);
	        return;
	    }
	    // now we have a cache and the overhead is not low
	    Object tl = AgentShim.getAgentShimThreadLocal();
	    // if working within the agent, call super 
            if ( AgentShim.isThreadInAgentCode(tl) ) {
                super.write(b);
                return;
            }
        // agent work needed.
        boolean addedConcurrentWriter = false;
        try {
            // Marks the thread as being in agent code, so that any write made while the helper
            // runs takes the plain path above instead of recursing.
            AgentShim.setThreadInAgentCode( tl );
            // Just increment concurrent writers
            addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters( "write(int )" );
			if(agentSocketOutputStream.getCache().isClientConnection()){
				agentSocketOutputStream.annotateBlameStack( this );
	                        agentSocketOutputStream.suggestStackTraceRecording();
        		}
        	}
        	catch ( ThreadDeath td ) {
        		// ThreadDeath is rethrown so a thread stop is never swallowed. Any other failure
        		// is reported and the application's write still goes ahead.
        		throw td;
        	}
        	catch ( Throwable t ) {
        		try { AgentShim.handleError( "Exception preparing write(int) in High Performance Output Stream ", t ); }
        		catch ( ThreadDeath td ) { throw td; }
        		catch ( Throwable e ) {}  // caught and ignore errors from handleError
        	}	
        	finally {
        		// Cleared before the real write, so the thread is not marked as agent code while
        		// application data is sent.
        		AgentShim.clearThreadInAgentCode( tl );
        	}
        // at this point we possibly incremented a counter
        try {
            super.write(b);     // the real work
            // Only reached if the write returned normally, so a failed write adds no bandwidth.
            // The flag is set again so the accounting runs as agent code.
            AgentShim.setThreadInAgentCode( tl );
            agentSocketOutputStream.addToOutputBandwidth( 1);
        }
        catch ( ThreadDeath td ) {
        	throw td;
        }
        finally {  // remove from concurrent executors and clear thread from agent code
                // Runs even when the write throws. The flag says whether the earlier add took
                // effect, so a writer is never removed without having been added.
                agentSocketOutputStream.removeFromConcurrentWriters( addedConcurrentWriter, "write(int )" );
                
        		AgentShim.clearThreadInAgentCode( tl );
        }
    }

	@Override
	public final void write(byte[] b) throws IOException {
		// if we dont have a cache or overhead mgr is low, call super
		if(agentSocketOutputStream.getCache()==null || checkWithOverheadMgr()){
			super.write( b );
			return;
		}   
	    Object tl = AgentShim.getAgentShimThreadLocal();
    	// if working within the agent, call super 
		if ( AgentShim.isThreadInAgentCode(tl)) {
				super.write( b );
				return;
        }    		
		boolean addedConcurrentWriter = false;
		try {
            AgentShim.setThreadInAgentCode( tl );
			// just increment concurrent writers
            addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters( "write(byte )" );
            
			if(agentSocketOutputStream.getCache().isClientConnection()){
				agentSocketOutputStream.annotateBlameStack( this );
	                        agentSocketOutputStream.suggestStackTraceRecording();
        	}
	    }
	    catch ( ThreadDeath td ) {
				throw td;
	    }
	    catch ( Throwable t ) {
       		try { AgentShim.handleError( "Exception preparing write(byte[]) in High Performance Output Stream ", t ); }
       		catch ( ThreadDeath td ) { throw td; }
       		catch ( Throwable e ) {}  // caught and ignore errors from handleError
	    }	
	    finally {
						AgentShim.clearThreadInAgentCode( tl );
	    }
	    // at this point we possibly incremented some counter
	    try {
			super.write( b );		// the real work
            AgentShim.setThreadInAgentCode( tl );
            // Counts the whole array length.
            if ( b != null ) agentSocketOutputStream.addToOutputBandwidth( b.length );
		}
		catch ( ThreadDeath td ) {
				throw td;
		}
		finally {
            // remove from concurrent writers
            agentSocketOutputStream.removeFromConcurrentWriters( addedConcurrentWriter, "write(byte )" );

			AgentShim.clearThreadInAgentCode( tl );
		}
	}
    
	@Override
	public final void write(byte b[], int off, int len) throws IOException {
	    // if we dont have a cache or overhead mgr is low, call super
		if(agentSocketOutputStream.getCache() ==null || checkWithOverheadMgr()){
			super.write( b, off, len );
			return;
		} 
		Object tl = AgentShim.getAgentShimThreadLocal();
	    // if working within the agent, call super 
        if ( AgentShim.isThreadInAgentCode(tl)) {
            super.write( b, off, len );
            return;
        }
    	
        boolean addedConcurrentWriter = false;	    
    	    try {
				AgentShim.setThreadInAgentCode( tl );
				// just increment concurrent writers
	            addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters( "write(byte , int , int )" );
				if(agentSocketOutputStream.getCache().isClientConnection()){
					agentSocketOutputStream.annotateBlameStack( this );
	                                agentSocketOutputStream.suggestStackTraceRecording();
	        	}
	    	}
	    	catch ( ThreadDeath td ) {
				throw td;
	    	}
	    	catch ( Throwable t ) {
	       		try { AgentShim.handleError( "Exception preparing write(byte[],int,int) in High Performance Output Stream ", t ); }
	       		catch ( ThreadDeath td ) { throw td; }
	       		catch ( Throwable e ) {}  // caught and ignore errors from handleError
	    	}	
	    	finally {
				AgentShim.clearThreadInAgentCode( tl );
	    	}
		
	    // at this point I may or may not have incremented the counter.
    		try {
			super.write( b, off, len );		// the real work
	            AgentShim.setThreadInAgentCode( tl );
	            // Counts len, not the array length. For example, off 10 and len 5 on a 100-byte
	            // array adds 5.
	            if ( b != null ) agentSocketOutputStream.addToOutputBandwidth( len );
		}
		catch ( ThreadDeath td ) {
		    throw td;
		}
		finally {
            // remove from concurrent writers
            agentSocketOutputStream.removeFromConcurrentWriters( addedConcurrentWriter, "write(byte , int , int )" );

			AgentShim.clearThreadInAgentCode( tl );
		}
	}
}
