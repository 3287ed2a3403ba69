package com.dorratra.introscope.threaddump.common;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A thread dump that failed: sent in place of a WilyThreadDump, inside a WrapperWilyThreaddump whose
 * error flag is set. It carries a message and a status; a cause only lends its text when no message
 * is given, and is not sent.
 */
public class ThreadDumpError extends IWilyThreadDump {

	/**
	 * Why no dump was made.
	 */
	public enum Status {
		ThreadDumpNotActive(1),
		SizeoFTDExceedMax(2),
		AgentBusy(3),
		AgentNotConnected(4),
		ConnectionExceptionErrorStatus(5),
		OperationNotAvailable(6),
		ServiceNotAvailable(7),
		NULL(8),
		GENERICERROR(9);

		private final int fCode;

		private Status(int code) {
			fCode = code;
		}

		public int getCode() {
			return fCode;
		}
	}

	private String fMessage;
	private Status fStatus;

	/**
	 * Public no-arg constructor required by Externalizable.
	 */
	public ThreadDumpError() {
	}

	public ThreadDumpError(String message, Status status) {
		this(message, null, status);
	}

	/**
	 * Without a message, the cause's toString() is the message, as for an exception built from a
	 * cause.
	 */
	public ThreadDumpError(String message, Throwable cause, Status status) {
		fMessage = (message == null && cause != null) ? cause.toString() : message;
		fStatus = status;
	}

	public ThreadDumpError(Throwable cause) {
		this(null, cause, Status.GENERICERROR);
	}

	public String getLocalizedMessage() {
		return fMessage;
	}

	public boolean getErrorFlag() {
		return true;
	}

	public String toString() {
		return fStatus + ": " + fMessage;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fMessage = (String) in.readObject();
		fStatus = (Status) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(fMessage);
		out.writeObject(fStatus);
	}
}
