/*
 * Holds one thread's snapshot for a thread dump: its identity, lock and contention data, state
 * name and stack frames, plus a transaction trace id that is set after construction. The full
 * constructor fills every field except that id. The two-argument constructor sets only state and
 * stack, leaving numbers at zero, strings null and flags false. Query methods classify the thread
 * from its state string or its top frames, and statesAreEqual compares two snapshots. The
 * Externalizable pair moves the fields in one fixed order, and toString renders dump-style text
 * with a cap on printed frames.
 */
package com.dorratra.introscope.threaddump.common;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class WilyThreadInfo implements Externalizable
{
  private static final long serialVersionUID = 0L;

  /**
   * These are the state strings that isBlocked, isRunning and isWaiting compare against. They
   * equal the names of the Thread.State constants, so a state taken from those names matches here.
   */
  public static final String kNewState = "NEW";
  public static final String kRunnableState = "RUNNABLE";
  public static final String kBlockedState = "BLOCKED";
  public static final String kWaitingState = "WAITING";
  public static final String kTimedWaitingState = "TIMED_WAITING";
  public static final String kTerminatedState = "TERMINATED";

  private long fThreadID;
  private String fThreadName;
  private long fBlockedTime;
  private long fBlockedCount;
  private long fWaitedTime;
  private long fWaitedCount;
  private String fLockName;
  private String fLockOwnerName;
  private long fLockOwnerID;
  private boolean fInNative;
  private boolean fSuspended;
  private String fThreadState;
  private StackTraceElement[] fStackTrace;
  private boolean fIsDeadlocked;
  private String fTrxTraceId;
  /**
   * This is the most frames toString prints; any deeper frames collapse into a single ellipsis
   * line.
   */
  private static final int MAX_FRAMES = 1000;
  // set per instance: only this thread is printed as current
  private boolean isCurrent = false;
  
  public void setCurrent(boolean pIsCurrent)
  {
	isCurrent = pIsCurrent;
  }


  public WilyThreadInfo()
  {
    // for deserialization only!
  }

  public WilyThreadInfo(long pThreadID, String pThreadName, long pBlockedTime, long pBlockedCount, long pWaitedTime,
                        long pWaitedCount, String pLockName, String pLockOwnerName, long pLockOwnerID,
                        boolean pInNative, boolean pSuspended, String pThreadState, StackTraceElement[] pStackTrace,
                        boolean pIsDeadlocked)
  {
    fThreadID = pThreadID;
    fThreadName = pThreadName;
    fBlockedTime = pBlockedTime;
    fBlockedCount = pBlockedCount;
    fWaitedTime = pWaitedTime;
    fWaitedCount = pWaitedCount;
    fLockName = pLockName;
    fLockOwnerName = pLockOwnerName;
    fLockOwnerID = pLockOwnerID;
    fInNative = pInNative;
    fSuspended = pSuspended;
    fStackTrace = pStackTrace;
    fIsDeadlocked = pIsDeadlocked;
    fThreadState = pThreadState;
  }

  /**
   * This form is for when only state and stack are known. The thread ID stays 0 and the name stays
   * null, so toString prints "null" for the name.
   */
  public WilyThreadInfo(String pState, StackTraceElement[] pStack)
  {
    fThreadState = pState;
    fStackTrace = pStack;
  }

  private String ensureNonNull(String pString)
  {
    if (pString == null)
    {
      return "";
    }
    return pString;
  }

  public long getBlockedCount()
  {
    return fBlockedCount;
  }

  public long getBlockedTime()
  {
    return fBlockedTime;
  }

  public long getThreadID()
  {
    return fThreadID;
  }

  public boolean isInNative()
  {
    return fInNative;
  }

  public String getLockName()
  {
    return fLockName;
  }

  public String getLockOwnerName()
  {
    return fLockOwnerName;
  }

  public long getLockOwnerID()
  {
    return fLockOwnerID;
  }

  public StackTraceElement[] getStackTrace()
  {
    return fStackTrace;
	
  }

  public void setStackTrace(StackTraceElement[] pStack)
  {
    fStackTrace = pStack;
  }


  public int getStackLen()
  {
    return fStackTrace.length;
  }

  public boolean isSuspended()
  {
    return fSuspended;
  }

  public String getThreadName()
  {
    return fThreadName;
  }

  public String getThreadState()
  {
    return fThreadState;
  }

  public long getWaitedCount()
  {
    return fWaitedCount;
  }

  public long getWaitedTime()
  {
    return fWaitedTime;
  }

  public boolean isDeadlocked()
  {
    return fIsDeadlocked;
  }

  /**
   * Scans from the top frame at index 0 and returns the first frame that is not Object.wait, so a
   * waiting thread reports the code that called wait. If every frame is Object.wait, the deepest
   * frame is returned, and an empty stack gives null. Example: frames [Object.wait, Foo.run,
   * Bar.main] return Foo.run.
   */
  public StackTraceElement getTopOfStackBelowObjectWait()
  {
    for (int i = 0; i < fStackTrace.length; i++)
    {
      StackTraceElement elem = fStackTrace[i];
      if (elem.getClassName().equals("java.lang.Object") && elem.getMethodName().equals("wait"))
      {
        continue;
      }
      else
      {
        return elem;
      }
    }
    if (fStackTrace.length > 0)
    {
      return fStackTrace[fStackTrace.length - 1];
    }
    return null;
  }

  /**
   * This and the other state tests need a non-null state and compare exact strings, so any other
   * spelling counts as none of them.
   */
  public boolean isBlocked()
  {
    return fThreadState.equals(kBlockedState);
  }

  public boolean isRunning()
  {
    return fThreadState.equals(kRunnableState);
  }

  public boolean isWaiting()
  {
    if (fThreadState.equals(kTimedWaitingState) || fThreadState.equals(kWaitingState))
    {
      return true;
    }
    return false;
  }

  public String getTrxTraceId()
  {
    return fTrxTraceId;
  }

  public void setTrxTraceId(String pTrxTraceId)
  {
    fTrxTraceId = pTrxTraceId;
  }

  /**
   * Tests with this thread's top of stack is in a socket.  Uses heuristics.
   */
  public boolean isInSockets()
  {
    if (fStackTrace.length == 0)
    {
      return false;
    }
    // Only the top frame is examined; a socket class deeper in the stack does not count.
    String topOfStackClass = fStackTrace[0].getClassName();
    if (topOfStackClass.equals("java.net.PlainSocketImpl") ||
        topOfStackClass.equals("java.net.PlainDatagramSocketImpl") ||
        topOfStackClass.equals("java.net.SocketInputStream") ||
        topOfStackClass.equals("java.net.SocketOutputStream") ||
        false)
    {
      return true;
    }
    return false;
  }

  /**
   * Tests whether this thread has the same thread state as another one.  To test if this object is
   * "equal" to one from a later or earlier point in time, you must use code like:
   * <p>
   * <pre>
   * WilyThreadInfo threadTime1, threadTime2;
   * boolean theyAreEqual =
   *   threadTime1.getThreadID() == threadTime2.getThreadID() &&
   *   threadTime1.statesAreEqual(threadTime2);
   * </pre>
   *
   * But be warned that when you collect a series of thread dumps, many things can appear as though
   * the state has changed, just because the stack has changed, but as a practical matter, when it
   * comes to problem determination using thread dumps, it is more efficient to not be too rigorous
   * about testing this.
   */
  public boolean statesAreEqual(WilyThreadInfo pInfo)
  {
    // Compares thread ID, stack length, names, flags and state, and ignores blocked and waited
    // times and counts, the lock owner ID and the trace id. Two snapshots that differ only in
    // those counters are therefore equal, while snapshots of different threads are never equal.
    if (fThreadID != pInfo.fThreadID
        || fStackTrace.length != pInfo.fStackTrace.length
        || !eq(fThreadName, pInfo.fThreadName)
        || !eq(fLockName, pInfo.fLockName)
        || !eq(fLockOwnerName, pInfo.fLockOwnerName)
        || fInNative != pInfo.fInNative
        || fSuspended != pInfo.fSuspended
        || !eq(fThreadState, pInfo.fThreadState)
        || fIsDeadlocked != pInfo.fIsDeadlocked)
    {
      return false;
    }
    // The lengths already match, so indexing pInfo's stack stays in range; frames are compared
    // pairwise with StackTraceElement.equals.
    for (int i = 0; i < fStackTrace.length; i++)
    {
      if (!eq(fStackTrace[i], pInfo.fStackTrace[i]))
      {
        return false;
      }
    }
    return true;
  }

  private boolean eq(Object pObj1, Object pObj2)
  {
    // Null-safe equality: two nulls are equal, and a null against a non-null is not.
    if (pObj1 == pObj2 || (pObj1 != null && pObj1.equals(pObj2)))
    {
      return true;
    }
    return false;
  }

  //------------------------------------------------------------------------------

  public void readExternal(ObjectInput pStream)
      throws IOException, ClassNotFoundException
  {
    // Reads must mirror writeExternal field for field, since changing one order without the other
    // misreads every later field. Subclasses append their own fields after these.
    fThreadID = pStream.readLong();
    fThreadName = (String) pStream.readObject();
    fBlockedTime = pStream.readLong();
    fBlockedCount = pStream.readLong();
    fWaitedTime = pStream.readLong();
    fWaitedCount = pStream.readLong();
    fLockName = (String) pStream.readObject();
    fLockOwnerName = (String) pStream.readObject();
    fLockOwnerID = pStream.readLong();
    fInNative = pStream.readBoolean();
    fSuspended = pStream.readBoolean();
    fStackTrace = (StackTraceElement[]) pStream.readObject();
    fIsDeadlocked = pStream.readBoolean();
    fThreadState = (String) pStream.readObject();
    fTrxTraceId = (String) pStream.readObject();
  }

  public void writeExternal(ObjectOutput pStream)
      throws IOException
  {
    // This field order is the wire format shared with readExternal. The isCurrent flag is not
    // written, so a deserialized copy starts as not current.
    pStream.writeLong(fThreadID);
    pStream.writeObject(fThreadName);
    pStream.writeLong(fBlockedTime);
    pStream.writeLong(fBlockedCount);
    pStream.writeLong(fWaitedTime);
    pStream.writeLong(fWaitedCount);
    pStream.writeObject(fLockName);
    pStream.writeObject(fLockOwnerName);
    pStream.writeLong(fLockOwnerID);
    pStream.writeBoolean(fInNative);
    pStream.writeBoolean(fSuspended);
    pStream.writeObject(fStackTrace);
    pStream.writeBoolean(fIsDeadlocked);
    pStream.writeObject(fThreadState);
    pStream.writeObject(fTrxTraceId);
  }

  public String toString()
  {
	  // The header line holds the quoted name, the Id and the state, then optional lock, owner,
	  // suspended, native and current markers. For example: "main" Id=1 RUNNABLE, followed by one
	  // tab-indented "at" line per frame.
	  StringBuilder sb = new StringBuilder(
		        "\"" + getThreadName() + "\"" + " Id=" + getThreadID() + " " + getThreadState());
    if (getLockName() != null)
    {
    	sb.append(" on " + getLockName());
    }
    if (getLockOwnerName() != null)
    {
    	sb.append(" owned by \"" + getLockOwnerName() + "\"" +
                " Id=" + getLockOwnerID());
    }
    if (isSuspended())
    {
    	sb.append(" (suspended)");
    }
    if (isInNative())
    {
    	sb.append(" (in native)");
    }
    if(isCurrent)
   {
    	sb.append("*current thread*");
   }
    sb.append('\n');
    int i = 0;
    // i outlives the loop so the check below can tell whether frames were cut. With 1500 frames,
    // 1000 are printed and then one ellipsis line.
    for (; i < getStackLen() && i < MAX_FRAMES; i++)
    {
      StackTraceElement ste = getStackTrace()[i];
      sb.append("\tat " + ste.toString());
      sb.append('\n');
    }
    
    if (i < getStackLen()) {
        sb.append("\t" + "...");
        sb.append('\n');
    }
    // Each entry ends with a blank line, so entries appended one after another stay separated.
    sb.append('\n');
    return sb.toString();
  }
  }
