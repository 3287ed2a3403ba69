/*
 * Measures socket writes by counting the bytes written as output bandwidth and registering the
 * thread as a concurrent writer for the duration of the write. Monitoring is skipped when no cache
 * is bound or the overhead mode is one of two low modes. Otherwise each write registers the writer
 * and, on client connections, annotates the blame stack and suggests stack trace recording. It
 * then writes, adds the byte count, and deregisters in a finally block. None of these writes
 * consult the AgentShim thread-local flag.
 */
package java.net;

import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;

import java.io.IOException;

public final class ManagedSocketOutputStreamAPSIHighPerformance extends SocketOutputStream {

	/**
	 * Bound to the socket in the constructor; a null cache makes every write a plain pass-through.
	 */
	private final AgentSocketOutputStream agentSocketOutputStream = new AgentSocketOutputStream();

	ManagedSocketOutputStreamAPSIHighPerformance(AbstractPlainSocketImpl impl) throws IOException {
		super(impl);
		agentSocketOutputStream.setCache(impl.socket);

	}

	public final void write(int b) throws IOException {

		String methodName = "write(int )";

		if (agentSocketOutputStream.getCache() == null || checkWithOverheadMgr()) {
			super.write(b);
			return;
		}

		// The returned flag is handed back to removeFromConcurrentWriters so removal matches this
		// registration.
		boolean addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters(methodName);


		if(agentSocketOutputStream.getCache().isClientConnection()){
			agentSocketOutputStream.annotateBlameStack();
			agentSocketOutputStream.suggestStackTraceRecording();
		}

		try {
			super.write(b);
			// Reached only if the write returns, so a failed write adds no bandwidth.
			agentSocketOutputStream.addToOutputBandwidth(1);
		}
		catch(ThreadDeath td) {
			throw td;
		}
		finally {
			// Runs on success and failure alike, so the writer is always deregistered.
			agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, methodName);
		}

	}

	public final void write(byte[] b) throws IOException {

		String methodName = "write(byte )";

		if (agentSocketOutputStream.getCache() == null || checkWithOverheadMgr()) {
			super.write(b);
			return;
		}

		boolean addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters(methodName);


		if(agentSocketOutputStream.getCache().isClientConnection()){
			agentSocketOutputStream.annotateBlameStack();

			agentSocketOutputStream.suggestStackTraceRecording();				
		}

		try {

			super.write(b);

			// b.length is read only when b is non-null.
			if (b != null) {
				agentSocketOutputStream.addToOutputBandwidth(b.length);
			}
		}
		catch(ThreadDeath td) {
			throw td;
		}
		finally {
			agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, methodName);
		}

	}

	public final void write(byte[] b, int off, int len)
	throws IOException
	{

		String methodName = "write(byte, int, int)";

		if (agentSocketOutputStream.getCache() == null || checkWithOverheadMgr()) {
			super.write(b,off,len);
			return;
		}

		boolean addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters(methodName);


		if(agentSocketOutputStream.getCache().isClientConnection()){
			agentSocketOutputStream.annotateBlameStack();

			agentSocketOutputStream.suggestStackTraceRecording();				
		}
		
		try {
			super.write(b, off, len);
			// Counts len, not b.length; writing 10 bytes from offset 5 of a 100-byte array adds
			// 10.
			agentSocketOutputStream.addToOutputBandwidth(len);
		}
		catch(ThreadDeath td) {
			throw td;
		}
		finally {
			agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, methodName);							
		}

	}

	/**
	 * @return true if the current overhead mode is either LOW_WITH_ONLY_FRONTEND_BACKEND or ABSOLUTE_LOW
	 */
	private boolean checkWithOverheadMgr() {

		// True for either low mode, which makes every write method skip all monitoring.
		return  (OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND == OverheadAdministrator.getOverheadMode()
				|| OverheadMode.ABSOLUTE_LOW == OverheadAdministrator.getOverheadMode());
	}

}
