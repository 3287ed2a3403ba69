/*
 * Measures socket reads by counting the bytes read as input bandwidth and registering the thread
 * as a concurrent reader while it reads. Each read skips monitoring when no cache is set or the
 * thread is already inside agent code. Otherwise it raises the AgentShim thread-local flag,
 * registers the reader, and on client connections annotates the blame stack and suggests stack
 * trace recording. It then clears the flag, performs the real read, records the bandwidth and
 * deregisters.
 */
package java.net;

import com.dorratra.introscope.agent.AgentShim;

import java.io.IOException;

public final class ManagedSocketInputStreamHighPerformance extends SocketInputStream{

	/**
	 * Per-socket monitoring state, bound to the socket in the constructor; a null cache turns
	 * every read into plain pass-through.
	 */
	private final AgentSocketInputStream managedSocketInputStream = new AgentSocketInputStream();

	ManagedSocketInputStreamHighPerformance(PlainSocketImpl impl) throws IOException {
		super(impl);
				
		managedSocketInputStream.setCache(impl.socket);
	}

	public int read() throws IOException {
		
		String methodName ="read()";
		
		if (managedSocketInputStream.getCache() == null) {
			return super.read();
		}

		Object tl = AgentShim.getAgentShimThreadLocal();

		// A set flag means agent code itself is reading, so the read passes straight through and
		// is not counted.
		if (AgentShim.isThreadInAgentCode(tl)) {
			return super.read();
		}

		boolean addedToConcurrentReaders = false;

		try {
			// The flag stays set during the bookkeeping, so any socket reads it triggers take the
			// early return above.
			AgentShim.setThreadInAgentCode(tl);

			addedToConcurrentReaders = managedSocketInputStream.addToConcurrentReaders(methodName);
			if (managedSocketInputStream.getCache().isClientConnection()) {
				managedSocketInputStream.annotateBlameStack();
				managedSocketInputStream.suggestStackTraceRecording();
			}
		}
		finally {
			// Cleared before the real read so that read is not mistaken for agent code.
			AgentShim.clearThreadInAgentCode(tl);				
		}
		
		int byteRead;
		
		try {			
			byteRead =  super.read();
			
			// The flag is set again only after a read that returned; the finally block clears it
			// and deregisters the reader even when the read throws.
			AgentShim.setThreadInAgentCode(tl);	
			managedSocketInputStream.addToInputBandwidth(1);
		}
		catch(ThreadDeath td) {
			throw td;
		}
		finally {

			managedSocketInputStream.removeFromConcurrentReaders(addedToConcurrentReaders, methodName);
			AgentShim.clearThreadInAgentCode(tl);		
		}

		return byteRead;
	}

	public int read(byte[] b, int off, int length) throws IOException {

		String methodName = "read(byte[],int,int)";
		if (managedSocketInputStream.getCache() == null){
			return super.read(b, off, length);
		}

		Object tl = AgentShim.getAgentShimThreadLocal();

		if (AgentShim.isThreadInAgentCode(tl)) {
			return super.read(b, off, length);
		}

		boolean addedToConcurrentReaders = false;

		try {
			AgentShim.setThreadInAgentCode(tl);

			addedToConcurrentReaders = managedSocketInputStream.addToConcurrentReaders(methodName);
			if (managedSocketInputStream.getCache().isClientConnection()) {
				managedSocketInputStream.annotateBlameStack();
				managedSocketInputStream.suggestStackTraceRecording();
			}
		} catch(ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				AgentShim.handleError("Exception in preparing "+ methodName +" from High Performance socket input stream", t);
			} catch(ThreadDeath td) {
				throw td;
			} catch (Throwable e) {
			}
		} finally {
			AgentShim.clearThreadInAgentCode(tl);				
		}
		int numberOfBytesRead;
		try {
			numberOfBytesRead = super.read(b, off, length);			
			AgentShim.setThreadInAgentCode(tl);	
			managedSocketInputStream.addToInputBandwidth(numberOfBytesRead);
		} catch(ThreadDeath td) {
			throw td;
		} finally {
			managedSocketInputStream.removeFromConcurrentReaders(addedToConcurrentReaders, methodName);
			AgentShim.clearThreadInAgentCode(tl);		
		}
		return numberOfBytesRead;
	}
}
