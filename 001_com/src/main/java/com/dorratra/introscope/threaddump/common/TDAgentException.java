package com.dorratra.introscope.threaddump.common;

import com.dorratra.introscope.common15.properties.Messages;
import com.dorratra.introscope.threaddump.common.ThreadDumpError.Status;

public class TDAgentException extends Exception {
	private static final long serialVersionUID = -266616465617808680L;
	private Status type;
    private Object[] args;

	/**
     * Constructs an exception with a detail message and a throwable that caused this
     * exception to be thrown.
     * @param message A message describing the exception.
     * @param throwable The cause of the exception.
     */
    public TDAgentException (String message, Throwable throwable) {
            super (message, throwable);
    }

    /**
     * Constructs an exception with a detail message.
     * @param message A message describing the exception.
     */
    public TDAgentException (String message) {
            super (message);
    }
    /**
     * Carries a status so getAgentError can map it.
     */
    public TDAgentException(Status status, String message) {
    	super(message);
    	type=status;
    }
    
    /**
     * Message stays null; args is copied, and a null array throws NullPointerException.
     */
    public TDAgentException(Status status, Object[] args) {
    	type=status;
    	this.args = new Object[args.length]; 
    	System.arraycopy(args, 0, this.args, 0, args.length); 
    }

	public void setType(Status st) {
		type=st;
	}
	public Status getType() {
		return type;
		
	}

	/**
	 * Requires type to be set. SizeoFTDExceedMax needs at least two args, which ThreadDumpHelper
	 * supplies as total size and limit. Any other status returns null.
	 */
	public ThreadDumpError getAgentError() {
		if(type.getCode()==Status.ThreadDumpNotActive.getCode()){
			ThreadDumpError e = new ThreadDumpError(Messages.getString("ThreadDumpImpl.TDAgentNotSupporeted"),Status.ThreadDumpNotActive);//$NON-NLS-1$
			return e;
		}
		if(type.getCode()==Status.SizeoFTDExceedMax.getCode()){
			ThreadDumpError e = new ThreadDumpError(Messages.getString("ThreadDumpHelper.MaxThreadSizeExceeded", args[0],args[1]),Status.SizeoFTDExceedMax);//$NON-NLS-1$
			return e;
		}
		if(type.getCode()==Status.AgentBusy.getCode()){
			ThreadDumpError e = new ThreadDumpError(Messages.getString("ThreadDumpImpl.AgentBusy"),Status.AgentBusy);//$NON-NLS-1$
			return e;
		}
		return null;
	}
}
