/*
 * Measures socket writes by counting the bytes written as output bandwidth and registering the
 * thread as a concurrent writer while it writes. Writes pass straight through when no cache is
 * bound or the global overhead mode is one of two low modes. Otherwise each write registers the
 * writer and, on client connections, annotates the blame stack with this stream and suggests stack
 * trace recording. It then performs the real write, adds the byte count on success, and
 * deregisters in a finally block whether or not the write threw.
 */
package java.net;

import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;

import java.io.IOException;

public final class ManagedSocketOutputStreamAPSIHighPerformanceNew extends SocketOutputStream {

	/**
	 * Bound to the socket in the constructor; getCache() returning null disables monitoring for
	 * all three writes.
	 */
	private final AgentSocketOutputStream agentSocketOutputStream = new AgentSocketOutputStream();

	ManagedSocketOutputStreamAPSIHighPerformanceNew(AbstractPlainSocketImpl impl) throws IOException {
		super(impl);
		agentSocketOutputStream.setCache(impl.socket);

	}

	public final void write(int b) throws IOException {

		String methodName = "write(int )";

		if (agentSocketOutputStream.getCache() == null || checkWithOverheadMgr()) {
			super.write(b);
			return;
		}

		// The returned flag goes back to removeFromConcurrentWriters in the finally block so
		// removal matches this registration.
		boolean addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters(methodName);


		if(agentSocketOutputStream.getCache().isClientConnection()){
			// Passes this stream so the annotation refers to the stream being written.
			agentSocketOutputStream.annotateBlameStack(this);
			agentSocketOutputStream.suggestStackTraceRecording();
		}

		try {
			super.write(b);
			// Counted only after the write returns, so an exception adds nothing.
			agentSocketOutputStream.addToOutputBandwidth(1);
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

		// Both low modes skip monitoring; the mode is rechecked on every write.
		return  (OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND == OverheadAdministrator.getOverheadMode()
				|| OverheadMode.ABSOLUTE_LOW == OverheadAdministrator.getOverheadMode());
	}

	public final void write(byte[] b) throws IOException {

		String methodName = "write(byte )";

		if (agentSocketOutputStream.getCache() == null || checkWithOverheadMgr()) {
			super.write(b);
			return;
		}

		boolean addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters(methodName);


		if(agentSocketOutputStream.getCache().isClientConnection()){
			agentSocketOutputStream.annotateBlameStack(this);

			agentSocketOutputStream.suggestStackTraceRecording();				
		}

		try {

			super.write(b);

			// Guarding on null keeps b.length from being read on a null array.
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

		String methodName = "write(byte , int , int )";

		if (agentSocketOutputStream.getCache() == null || checkWithOverheadMgr()) {
			super.write(b,off,len);
			return;
		}

		boolean addedConcurrentWriter = agentSocketOutputStream.addToConcurrentWriters(methodName);


		if(agentSocketOutputStream.getCache().isClientConnection()){
			agentSocketOutputStream.annotateBlameStack(this);

			agentSocketOutputStream.suggestStackTraceRecording();				
		}

		try {
			super.write(b, off, len);
			// len, not b.length, is counted; writing 4 bytes at offset 2 of an 8-byte array adds
			// 4.
			if(b != null){
				agentSocketOutputStream.addToOutputBandwidth(len);
			}
		}
		catch(ThreadDeath td) {
			throw td;
		}
		finally {
			// Always runs, so a failing write still deregisters the writer.
			agentSocketOutputStream.removeFromConcurrentWriters(addedConcurrentWriter, methodName);							
		}

	}

}
