/*
 * Extends the thread snapshot with a correlation id, a component name and a timestamp, and can
 * shorten an overly long stack. Instances come from copying an existing snapshot, from the full
 * field list, or from a live Thread plus its frames, where ThreadDumpHelper turns the Thread's
 * state into the state string. Serialization writes the base fields first and the three new ones
 * after them.
 */
package com.dorratra.introscope.threaddump.common;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class WilyThreadInfoExtended extends WilyThreadInfo implements Externalizable
{
    private String fCorrelationId;

    private String fComponent;

    private long fTimestamp;

    public WilyThreadInfoExtended()
    {
        super();
    }
    
    /**
     * Copies the base fields except the trace id and the current flag. The stack array is shared
     * with the source, since getStackTrace returns the field itself.
     */
    public WilyThreadInfoExtended(WilyThreadInfo info)
    {
        super(info.getThreadID(), info.getThreadName(), info.getBlockedTime(), info.getBlockedCount(), info.getWaitedTime(),
                        info.getWaitedCount(), info.getLockName(), info.getLockOwnerName(), info.getLockOwnerID(), info.isInNative(),
                        info.isSuspended(), info.getThreadState(), info.getStackTrace(), info.isDeadlocked());
    }
    
    public WilyThreadInfoExtended(long pThreadID, String pThreadName, 
                                    long pBlockedTime, long pBlockedCount, 
                                    long pWaitedTime, long pWaitedCount, 
                                    String pLockName,   String pLockOwnerName, long pLockOwnerID,
                                    boolean pInNative,  boolean pSuspended, String pThreadState, 
                                    StackTraceElement[] pStackTrace, boolean pIsDeadlocked)
    {
        super(pThreadID, pThreadName, pBlockedTime,pBlockedCount, pWaitedTime,
                                    pWaitedCount,pLockName,   pLockOwnerName,pLockOwnerID,
                                    pInNative,pSuspended, pThreadState, 
                                    pStackTrace, pIsDeadlocked);
    }
    
    /**
     * Only state and stack are set here; thread ID, name and lock data keep their defaults.
     */
    public WilyThreadInfoExtended(Thread pThread,
    								StackTraceElement[] pStack)
    {
    	super(ThreadDumpHelper.getThreadState(pThread.getState()), pStack);
    }
    
    /**
     * Keeps the top and bottom frames and replaces the middle with one placeholder whose line
     * number holds the omitted count, so the result has exactly pMaxStackLength frames. Example:
     * 10 frames with a limit of 6 gives framesToRemove = 5, since one slot goes to the
     * placeholder, and firstFrameToRemove = 2. Frames 0-1 are kept, the placeholder counting 5
     * sits at index 2, and frames 7-9 fill indices 3-5.
     */
    public void enforceStackTraceLength(int pMaxStackLength)
    {
       //If the size of the stack is greater, replace the elements
       //in the middle of the stack with a single placeholder
       // element.
       int stackLength = getStackLen();
       StackTraceElement[] stackTrace = getStackTrace();
      
       if(stackLength <= pMaxStackLength)
          return;

      //calculate the number of frames to remove from the middle
      int framesToRemove = stackLength - pMaxStackLength + 1;
      //Ensure that the firstFrameToRemove is predictable
      //So, subtract the framestoRemove from stackLength and divide by 2
      int firstFrameToRemove = (stackLength - framesToRemove) / 2;
      
      //create the new stack
      StackTraceElement[] newStack = new StackTraceElement[pMaxStackLength];
      //Populate the new stack
      for(int i=0; i< firstFrameToRemove; ++i)
         newStack[i] = stackTrace[i];
      //add the placeholder element holding the omitted frame count
      newStack[firstFrameToRemove] = new StackTraceElement("Ommitted", "frames", "count", framesToRemove);

      //add the remaining elements to new stack
      for (int i = firstFrameToRemove+1; i < pMaxStackLength; i++)
         newStack[i] = stackTrace[i+framesToRemove-1];
      // A new array is installed rather than editing the old one, so a stack shared with the
      // source snapshot stays intact.
      setStackTrace(newStack);
   }

	public String getCorrelationId() {
		return fCorrelationId;
	}

	public void setCorrelationId(String pCorrelationId) {
		fCorrelationId = pCorrelationId;
	}

	public String getComponent() 
	{
	    return fComponent;
	}

	public void setComponent(String pComponent) 
	{
	    fComponent = pComponent;
	}

	public long getTimestamp() 
	{
	    return fTimestamp;
	}

	public void setTimestamp(long pTimestamp) 
	{
	    fTimestamp = pTimestamp;
	}

	public void readExternal(ObjectInput pStream) throws IOException, ClassNotFoundException
	{
	    // The base fields come first to match writeExternal, so the extra fields are read from the
	    // tail.
	    super.readExternal(pStream);
	    fCorrelationId = (String) pStream.readObject();
	    fComponent = (String) pStream.readObject();
	    fTimestamp = pStream.readLong();
	}

	public void writeExternal(ObjectOutput pStream) throws IOException
	{
	    super.writeExternal(pStream);
	    pStream.writeObject(fCorrelationId);
	    pStream.writeObject(fComponent);
	    pStream.writeLong(fTimestamp);
	}
   
}
