/*
 * Measures socket reads by counting the bytes read as input bandwidth and registering the thread
 * as a concurrent reader while it reads. Monitoring is skipped entirely when no cache is bound or
 * the global overhead mode is one of two low modes. Each read also passes straight through if the
 * thread is already inside agent code. Otherwise, under the AgentShim thread-local flag, it
 * registers the reader and, on client connections, annotates the blame stack with this stream. It
 * then clears the flag, performs the real read, and records bandwidth and deregisters under the
 * flag again.
 */
package java.net;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;

import java.io.IOException;

public class ManagedSocketInputStreamHighPerformanceNew extends SocketInputStream {

	/**
	 * Bound to the socket in the constructor; a null cache means reads are never monitored.
	 */
	private final AgentSocketInputStream managedSocketInputStream = new AgentSocketInputStream();

	ManagedSocketInputStreamHighPerformanceNew(PlainSocketImpl impl) throws IOException {
		super(impl);

		managedSocketInputStream.setCache(impl.socket);
	}

	public int read() throws IOException {

		String methodName ="read()";

		// The overhead mode is read on every call, so a mode change takes effect on the next read.
		if (managedSocketInputStream.getCache() == null || checkWithOverheadMgr()) {
			return super.read();
		}

		Object tl = AgentShim.getAgentShimThreadLocal();

		// Reads issued from agent code are passed through so the agent never measures its own I/O.
		if (AgentShim.isThreadInAgentCode(tl)) {
			return super.read();
		}

		boolean addedToConcurrentReaders = false;

		try {
			AgentShim.setThreadInAgentCode(tl);

			addedToConcurrentReaders = managedSocketInputStream.addToConcurrentReaders(methodName);
			if (managedSocketInputStream.getCache().isClientConnection()) {
				// Passes this stream so the blame annotation can refer to the stream being read.
				managedSocketInputStream.annotateBlameStack(this);
				managedSocketInputStream.suggestStackTraceRecording();
			}
		} catch(ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			// Setup failures are reported and dropped so monitoring problems never stop the
			// application's read.
			try {
				AgentShim.handleError("Exception in preparing "+ methodName +" from High Performance socket input stream", t);
			} catch(ThreadDeath td) {
				throw td;
			} catch (Throwable e) {
			}
		} finally {
			AgentShim.clearThreadInAgentCode(tl);				
		}

		int byteRead;

		try {          
			byteRead =  super.read();

			// Re-entered only after the read returns, so a failing read records no bandwidth.
			AgentShim.setThreadInAgentCode(tl); 
			managedSocketInputStream.addToInputBandwidth(1);
		} catch(ThreadDeath td) {
			throw td;
		}
		finally {

			// Runs even when the read throws, keeping registrations and deregistrations paired and
			// leaving the flag cleared.
			managedSocketInputStream.removeFromConcurrentReaders(addedToConcurrentReaders, methodName);
			AgentShim.clearThreadInAgentCode(tl);
		}

		return byteRead;
	}

	public int read(byte[] b, int off, int length) throws IOException {

		String methodName = "read(byte[],int,int)";
		if (managedSocketInputStream.getCache() == null || checkWithOverheadMgr()){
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
				managedSocketInputStream.annotateBlameStack(this);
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

	/**
	 * @return true if the current overhead mode is either LOW_WITH_ONLY_FRONTEND_BACKEND or ABSOLUTE_LOW
	 */
	private boolean checkWithOverheadMgr() {

		// Both low modes turn monitoring off; for example, ABSOLUTE_LOW makes both read methods
		// call super directly.
		return  (OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND == OverheadAdministrator.getOverheadMode()
				|| OverheadMode.ABSOLUTE_LOW == OverheadAdministrator.getOverheadMode());
	}
}
