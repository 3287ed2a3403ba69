/*
 * Measures socket writes by counting the bytes written as output bandwidth and registering the
 * thread as a concurrent writer while it writes. Each write passes straight through when no cache
 * is bound or when the AgentShim thread-local flag shows the thread is already in agent code.
 * Otherwise it raises the flag, registers the writer and, on client connections, annotates the
 * blame stack and suggests stack trace recording. Setup errors are reported and swallowed. The
 * flag is then cleared for the real write, raised again to record bandwidth, and cleared with the
 * deregistration in a finally block.
 */
package java.net;

import com.dorratra.introscope.agent.AgentShim;

import java.io.IOException;

public final class ManagedSocketOutputStreamHighPerformance extends SocketOutputStream {

	/**
	 * Per-socket monitoring state, bound to the socket in the constructor; a null cache makes
	 * writes plain pass-through.
	 */
	private final AgentSocketOutputStream agentSocketOutputStream = new AgentSocketOutputStream();

	ManagedSocketOutputStreamHighPerformance(PlainSocketImpl impl) throws IOException {
		super(impl);		
		
		agentSocketOutputStream.setCache(impl.socket);
	}

	public final void write(int b) throws IOException {

		String methodName = "write(int )";

		if(agentSocketOutputStream.getCache() == null) {
			super.write(b);
			return;
		}

		Object tl = AgentShim.getAgentShimThreadLocal();

		// A set flag means the write comes from agent code, so it goes out unmeasured and avoids
		// recursion into this bookkeeping.
		if (AgentShim.isThreadInAgentCode(tl)) {
			super.write(b);
			return;
		}

		// Starts false so the finally block below is safe even if registration throws before
		// assigning it.
		boolean addedConcurrentWriter = false;

		try {
			// The flag covers the bookkeeping, so socket writes it triggers take the early return
			// above.
			AgentShim.setThreadInAgentCode(tl);

			addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters(methodName);

			if(agentSocketOutputStream.getCache().isClientConnection()){
				agentSocketOutputStream.annotateBlameStack();

				agentSocketOutputStream.suggestStackTraceRecording();				
			}
		}
		catch(ThreadDeath td) {
			throw td;
		}
		catch (Throwable t) {
			// Reporting failures are ignored too, so a broken agent never blocks the application's
			// write.
			try{
				AgentShim.handleError("Exception preparing write(int) in High Performance Output Stream ", t);
			}
			catch(ThreadDeath td) {
				throw td;
			}
			catch (Throwable e) {
			}
		}
		finally {
			// Cleared before the real write so it is treated as application I/O.
			AgentShim.clearThreadInAgentCode(tl);				
		}

		try {		
			super.write(b);

			// Set again only after a successful write; an exception skips the bandwidth update but
			// still reaches the finally block.
			AgentShim.setThreadInAgentCode(tl);
			agentSocketOutputStream.addToOutputBandwidth(1);

		}
		catch(ThreadDeath td) {
			throw td;
		}
		finally {
			// Always deregisters and always leaves the flag cleared, whatever the write did.
			agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, methodName);
			AgentShim.clearThreadInAgentCode(tl);		
		}

	}

	public final void write(byte[] b) throws IOException {
		String methodName = "write(byte )";

		if(agentSocketOutputStream.getCache() == null) {
			super.write(b);
			return;
		}

		Object tl = AgentShim.getAgentShimThreadLocal();

		if (AgentShim.isThreadInAgentCode(tl)) {
			super.write(b);
			return;
		}

		boolean addedConcurrentWriter = false;

		try {
			AgentShim.setThreadInAgentCode(tl);

			addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters(methodName);

			if(agentSocketOutputStream.getCache().isClientConnection()){
				agentSocketOutputStream.annotateBlameStack();

				agentSocketOutputStream.suggestStackTraceRecording();				
			}
		}
		catch(ThreadDeath td) {
			throw td;
		}
		catch (Throwable t) {
			try{
				AgentShim.handleError("Exception preparing write(byte[]) in High Performance Output Stream ", t);
			}
			catch(ThreadDeath td) {
				throw td;
			}
			catch (Throwable e) {
			}
		}
		finally {
			AgentShim.clearThreadInAgentCode(tl);				
		}

		try {
			super.write(b);

			AgentShim.setThreadInAgentCode(tl);	

			// b.length is only read when b is non-null.
			if (b != null) {
				agentSocketOutputStream.addToOutputBandwidth(b.length);
			}
		}
		catch(ThreadDeath td) {
			throw td;
		}
		finally {
			agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, methodName);
			AgentShim.clearThreadInAgentCode(tl);		
		}
	}

	public final void write(byte[] b, int off, int len)
	throws IOException
	{
		String methodName = "write(byte, int, int)";

		if(agentSocketOutputStream.getCache() == null) {
			super.write(b, off, len);
			return;
		}

		Object tl = AgentShim.getAgentShimThreadLocal();

		if (AgentShim.isThreadInAgentCode(tl)) {
			super.write(b, off, len);
			return;
		}

		boolean addedConcurrentWriter = false;

		try {
			AgentShim.setThreadInAgentCode(tl);

			addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters(methodName);

			if(agentSocketOutputStream.getCache().isClientConnection()){
				agentSocketOutputStream.annotateBlameStack();

				agentSocketOutputStream.suggestStackTraceRecording();				
			}
		}
		catch(ThreadDeath td) {
			throw td;
		}
		catch (Throwable t) {
			try{
				// Setup failures are reported with the method signature in the message and then
				// dropped.
				AgentShim.handleError("Exception preparing write(byte[],int,int) in High Performance Output Stream ", t);
			}
			catch(ThreadDeath td) {
				throw td;
			}
			catch (Throwable e) {
			}
		}
		finally {
			AgentShim.clearThreadInAgentCode(tl);				
		}

		try {
			super.write(b, off, len);	

			AgentShim.setThreadInAgentCode(tl);

			// Adds len as given; writing 16 bytes from offset 0 of a 64-byte array adds 16.
			agentSocketOutputStream.addToOutputBandwidth(len);
		}
		catch(ThreadDeath td) {
			throw td;
		}
		finally {
			agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, methodName);
			// Clearing here keeps a flag from staying set on this thread after the call returns or
			// throws.
			AgentShim.clearThreadInAgentCode(tl);		
		}
	}


}
