/*
 * Holds a transaction component whose times are in microseconds and also serves them in
 * milliseconds and nanoseconds. Each populating constructor passes the raw values to the
 * superclass and then precomputes the converted duration and start time, setting a state flag for
 * each. The getters recompute from the superclass only when a flag is still false, which is the
 * case after the no-arg constructor, as used by readInternal. Populated instances are built
 * through the public static factories, because the matching constructors are private. readInternal
 * rebuilds a whole tree from a stream and makes every child an enhanced instance too.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import java.io.DataInput;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class TransactionComponentDataEnhanced extends TransactionComponentData
{
	private long fDurationMilliSecs;
	private boolean fDurationMilliSecsState;
	private long fDurationMicroSecs;
	private boolean fDurationMicroSecsState;
	private long fDurationNanoSecs;
	private boolean fDurationNanoSecsState;
	private long fStartTimeMilliSecs;
	private boolean fStartTimeMilliSecsState;
	private long fStartTimeMicroSecs;
	private boolean fStartTimeMicroSecsState;
	private long fStartTimeNanoSecs;
	private boolean fStartTimeNanoSecsState;

	private static final long serialVersionUID= 8887871890146845996L;


	/**
	 * Integer division truncates, so a duration of 2,500,999 µs becomes 2,500 ms and 2,500,999,000
	 * ns, and 999 µs becomes 0 ms. Multiplying by 1000 overflows a long for values above about
	 * 9.2e15 µs.
	 */
	private void initialize(long duration, long startTime)
	{
		// duration and startTime passed in MicroSecs
		// precompute the values converted to millis and nano secs

		fDurationMilliSecs= duration / 1000;
		fDurationMilliSecsState= true;
		fStartTimeMilliSecs= startTime / 1000;
		fStartTimeMilliSecsState= true;
		fDurationNanoSecs= duration * 1000;
		fDurationNanoSecsState= true;
		fStartTimeNanoSecs= startTime * 1000;
		fStartTimeNanoSecsState= true;
	}

	public TransactionComponentDataEnhanced()
	{
		super();
	}

	public static TransactionComponentData createMicroSecTransactionComponentData(String resource, long startTime, long duration)
	{
		return new TransactionComponentDataEnhanced(resource, startTime, duration);
	}

	private TransactionComponentDataEnhanced(String resource, long startTime, long duration)
	{
		super(resource, startTime, duration, kNoParameters, kNoCalledComponents);
		initialize(duration, startTime);
	}

	public static TransactionComponentData createMicroSecTransactionComponentData(String resource, long startTime, long duration, Map parameters)
	{
		return new TransactionComponentDataEnhanced(resource, startTime, duration, parameters);
	}

	private TransactionComponentDataEnhanced(String resource, long startTime, long duration, Map parameters)
	{
		super(resource, startTime, duration, parameters, kNoCalledComponents);
		initialize(duration, startTime);
	}

	public static TransactionComponentData createMicroSecTransactionComponentData(String resource, long startTime, long duration, HashMap parameters)
	{
		return new TransactionComponentDataEnhanced(resource, startTime, duration, parameters);
	}

	private TransactionComponentDataEnhanced(String resource, long startTime, long duration, HashMap parameters) 
	{
		super(resource, startTime, duration, parameters, kNoCalledComponents);
		initialize(duration, startTime);
	}

	public static TransactionComponentDataEnhanced createMicroSecTransactionComponentData(String resource, long startTime, long duration, TransactionComponentDataEnhanced[] calledComponents)
	{
		return new TransactionComponentDataEnhanced(resource, startTime, duration, calledComponents);
	}

	private TransactionComponentDataEnhanced(String resource, long startTime, long duration, TransactionComponentDataEnhanced[] calledComponents)
	{
		super(resource, startTime, duration, kNoParameters, calledComponents);
		initialize(duration, startTime);
	}

	public static TransactionComponentDataEnhanced createMicroSecTransactionComponentData(String resource, long startTime, long duration, Map parameters, TransactionComponentDataEnhanced[] calledComponents)
	{
		return new TransactionComponentDataEnhanced(resource, startTime, duration, parameters, calledComponents);
	}

	private TransactionComponentDataEnhanced(String resource, long startTime, long duration, Map parameters, TransactionComponentDataEnhanced[] calledComponents)
	{
		// This overload passes a fixed 5000 where the overload below passes the caller's
		// magnitude.
		super(resource, 5000, startTime, duration, parameters, calledComponents);
		initialize(duration, startTime);
	}

	public static TransactionComponentDataEnhanced createMicroSecTransactionComponentData(String resource, int magnitude, long startTime, long duration, Map parameters, TransactionComponentDataEnhanced[] calledComponents)
	{
		return new TransactionComponentDataEnhanced(resource, magnitude, startTime, duration, parameters, calledComponents);
	}

	private TransactionComponentDataEnhanced(String resource, int magnitude, long startTime, long duration, Map parameters, TransactionComponentDataEnhanced[] calledComponents)
	{
		super(resource, magnitude, startTime, duration, parameters, calledComponents);
		initialize(duration, startTime);
	}

	public long getDurationInMicroSecs()
	{
		// The microsecond getters return the superclass values unchanged, because the stored times
		// are already microseconds.
		return getDuration();
	}
	public long getNetDurationInMicroSecs()
	{
		return getNetDuration();
	}
	public long getStartTimeInMicroSecs()
	{
		return getStartTime();
	}

	public long getDurationInMilliSecs()
	{
		// The flag is false only on an instance that did not run initialize, so the first call
		// derives the value from getDuration and caches it.
		if (!fDurationMilliSecsState)
		{
			fDurationMilliSecs= getDuration() / 1000;
			fDurationMilliSecsState= true;
		}
		return fDurationMilliSecs;
	}

	public long getNetDurationInMilliSecs()
	{
		// The net duration is never cached and is divided on every call.
		return getNetDuration() / 1000;
	}


	public long getStartTimeInMilliSecs()
	{
		if (!fStartTimeMilliSecsState)
		{
			fStartTimeMilliSecs= getStartTime() / 1000;
			fStartTimeMilliSecsState= true;
		}
		return fStartTimeMilliSecs;
	}

	public long getDurationInNanoSecs()
	{
		if (!fDurationNanoSecsState)
		{
			fDurationNanoSecs= getDuration() * 1000;
			fDurationNanoSecsState= true;
		}
		return fDurationNanoSecs;
	}

	public long getStartTimeInNanoSecs()
	{
		if (!fStartTimeNanoSecsState)
		{
			fStartTimeNanoSecs= getStartTime() * 1000;
			fStartTimeNanoSecsState= true;
		}
		return fStartTimeNanoSecs;
	}

	public long getNetDurationInNanoSecs()
	{
		return getNetDuration() * 1000;
	}

	public boolean equals(Object o)
	{
		// Only instances of this class or its subclasses can be equal to this object; the rest of
		// the comparison is left to super.equals.
		if (o instanceof TransactionComponentDataEnhanced)
		{
			return super.equals(o);
		}
		else
		{
			return false;
		}
	}

	/*
	  Reads the pre-order stream written by writeInternal, walking the component tree without
	  recursion, using an explicit stack and creating an enhanced child for each called component slot.
	*/
	protected void readInternal(DataInput in) throws IOException
	{
		// The stack holds two kinds of entry: a component whose own data is next in the stream,
		// and a TTCalledComponentData cursor over that component's children array. A cursor is
		// pushed back below its new child, so the child's whole subtree is read before the next
		// sibling. Trace for a root with children A (no children) and B: read root and push its
		// cursor; the cursor creates A; read A and push its cursor; A's cursor finds index 0 is
		// not below 0 and drops; the root cursor creates B; after B, the root cursor reaches index
		// 2, drops out, and the stack empties.
		LinkedList stack = new LinkedList();

		stack.addLast(this);
		do
		{
			Object top = stack.removeLast();

			if( top instanceof TTCalledComponentData )
			{
				TTCalledComponentData children = (TTCalledComponentData) top;
				int index = children.fNextIndex++;
				TransactionComponentData[] calledComponents = children.fCalledComponents;
				// When the index reaches the array length the cursor is not pushed again, which
				// ends that component's children.
				if( index < calledComponents.length )
				{
					TransactionComponentDataEnhanced child = new TransactionComponentDataEnhanced();
					calledComponents[index] = child;
					stack.addLast(children);
					stack.addLast(child);
				}
			} 
			else if( top instanceof TransactionComponentDataEnhanced )
			{	
				TransactionComponentDataEnhanced enhanced = (TransactionComponentDataEnhanced) top;
				
				TTCalledComponentData children = new TTCalledComponentData();
				// realizeSelf must read this node from the stream before getCalledComponentCount
				// sizes the children array on the next line.
				realizeSelf(enhanced, in);
				children.fCalledComponents = new TransactionComponentDataEnhanced[enhanced.getCalledComponentCount()];
				// The empty array is attached now, and cursor entries fill its slots in place, so
				// the parent sees every child once the loop ends.
				enhanced.setSubNodes(children.fCalledComponents);
				stack.addLast(children);
			}
		
		}
		  while( !stack.isEmpty() );
	}
}
