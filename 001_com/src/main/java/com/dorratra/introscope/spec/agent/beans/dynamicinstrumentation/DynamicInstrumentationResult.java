/*
 * Carries the outcome of one dynamic-instrumentation request: an int status plus an optional agent
 * name, exception, verbose cause, active flag, sorted code set, tracer collection, callback and
 * last-result flag. isError derives success or failure from the status and exception. Setters
 * return this so calls can chain, and importAll copies every field by reference; both the copy
 * constructor and clone use it. Instances and the nested class/method pairs cross the wire through
 * Externalizable, so each readExternal must read fields in exactly the order its writeExternal
 * writes them.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.util.HashCodeUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedSet;

/**
 * Status codes:
* <ul> 
 * <li> ok: 0..99
* <li> problem: 100 and above
 *  </ul>
 */

@SuppressWarnings( value = { "SE_COMPARATOR_SHOULD_BE_SERIALIZABLE" } )
public class DynamicInstrumentationResult implements Cloneable, Externalizable
{
	// Externalizable streams still carry this value, so changing it makes previously written
	// streams unreadable.
	private static final long	serialVersionUID	= 9L;

	// -------------------------------------------------------------------------
	// Status Codes
	// -------------------------------------------------------------------------
	public final static int	kUndefinedStatus	= -1;

	// Codes 0 through 99 count as success in isError, provided no exception is set.
	public final static int	kNormalStatus	= 0;
	// Status of the shared kNullObject below; at 1 it is in the success range, so isError returns
	// false for it.
	public final static int	kNullStatus	= 1; // Null Object Pattern
	// Normal Operation
	public final static int	kNormalNoopStatus	= 2; // The action requested has already been done: no operation is required

	// Errors
	public final static int	kGenericErrorStatus	= 100;
	public final static int	kConnectionExceptionErrorStatus	= 101;
	public final static int	kDatabaseNotAvailableErrorStatus	= 102;
	public final static int	kDatabaseSQLExceptionStatus	= 103;
	public final static int	kUnableToRedefineClassStatus	= 104;
	public final static int	kOperationNotAvailable	= 105;
	public final static int	kServiceNotAvailable	= 106;
	public final static int	kClassNotFound	= 107;
	public final static int	kInvalidName	= 108;
	public final static int	kAgentNotConnected	= 109;
	public final static int	kDynamicInstrNotActive	= 110;
	// Like every code from 100 upward, 111 makes isError return true, and the shared kAvailable
	// instance carries it.
	public final static int	kServiceAvailable	= 111;
	public final static int	kServiceDisabled	= 112;
	public final static int	kInvalideDynamicInstrumentation	= 113;
	public final static int	kInvalidArgument	= 114;
	public final static int	kAgentBusy	= 115;
	public final static int	kNotAuthorized	= 116;
	public final static int	kUnsupportedClassRedefinition	= 117;


	// Pairs a class name with a method signature; compareTo, equals and hashCode all work on just
	// these two strings.
	public static class SimpleClassMethodPair implements Externalizable, Comparable
	{
		private String className;
		private String methodSignature;

		/**
		 * Stores both arguments as given, null included; only compareTo guards against nulls.
		 */
		public SimpleClassMethodPair(String cName, String method)
		{
		  super();
			setClassName(cName);
			setMethodSignature(method);
		}

		public SimpleClassMethodPair()
		{
			// Empty strings rather than nulls. This public no-arg constructor is also what
			// Externalizable needs before readExternal overwrites both fields.
			this("","");
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			// Same order writeExternal uses: class name, then signature.
			this.className = (String)in.readObject();
			this.methodSignature = (String)in.readObject();
		}

		public void writeExternal(ObjectOutput out) throws IOException 
		{
			out.writeObject(this.className);
			out.writeObject(this.methodSignature);
		}
		
		public int compareTo(Object o)
		{
			int result = 0;

			if (o != null && o instanceof SimpleClassMethodPair)
			{
				SimpleClassMethodPair other = (SimpleClassMethodPair)o;

				try
				{
					// Compares other to this, the reverse of the usual direction: with this named
					// "A" and other "B", "B".compareTo("A") is positive, so "A" sorts after "B".
					result = other.getClassName().compareTo(this.getClassName());

					if (result == 0)
					{
						// The signature breaks a tie on class name, with the same reversed order.
						result = other.getMethodSignature().compareTo(this.getMethodSignature());
					}
				}
				catch (NullPointerException e)
				{
					// A null name or signature on either side makes the result 1.
					result = 1;
				}
			}

			// Stays 0 when o is null or not a pair.
			return result;
		}

		/**
		 * @param methodSignature the methodSignature to set
		 */
		public void setMethodSignature(String methodSignature)
		{
			this.methodSignature = methodSignature;
		}

		/**
		 * @return the methodSignature
		 */
		public String getMethodSignature()
		{
			return methodSignature;
		}

		/**
		 * @param className the className to set
		 */
		public void setClassName(String className)
		{
			this.className = className;
		}

		/**
		 * @return the className
		 */
		public String getClassName()
		{
			return className;
		}

		public boolean equals(Object o)
		{
			if (o == null || !(o instanceof SimpleClassMethodPair))
			{
				return false;
			}
			else
			{
				// Two pairs are equal when compareTo gives 0, that is when both class name and
				// signature match; a null field yields 1 there, so such a pair is not equal to
				// anything through this path.
				if (this.compareTo(o) == 0)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}

		/**
		 * Folds the same two fields equals compares, class name first, so equal pairs get equal
		 * hashes.
		 */
		public int hashCode()
		{
			int result = 0;

			result = HashCodeUtils.accumulateHashCode(result, className);
			result = HashCodeUtils.accumulateHashCode(result, methodSignature);

			return result;
		}

	}
	
	// Adds four flags to the pair; they travel in the serialized form but only three take part in
	// equals and hashCode.
	public static class ClassMethodPair extends SimpleClassMethodPair
	{
		private boolean isInstrumentable = false;
		private boolean isInstrumented = false;
		private boolean isInterface = false;
		private boolean isAbstractMethod = false;


		public ClassMethodPair(String cName, String method)
		{
			super(cName,method);
		}

		public ClassMethodPair()
		{
			super();
		}

		/**
		 * Pair fields first, then the four flags in the exact order writeExternal writes them;
		 * change the two methods together.
		 */
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			super.readExternal(in);
			this.isInstrumentable = in.readBoolean();
			this.isInstrumented = in.readBoolean();
			this.isInterface = in.readBoolean();
			this.isAbstractMethod = in.readBoolean();
		}

		public void writeExternal(ObjectOutput out) throws IOException 
		{
			super.writeExternal(out);
			out.writeBoolean(this.isInstrumentable);
			out.writeBoolean(this.isInstrumented);
			out.writeBoolean(this.isInterface);
			out.writeBoolean(this.isAbstractMethod);
		}
		
		public boolean isInstrumentable()
		{
			return isInstrumentable;
		}

		public void setInstrumentable(boolean instrumentable)
		{
			this.isInstrumentable = instrumentable;
		}

		public boolean isInstrumented()
		{
			return isInstrumented;
		}

		public void setInstrumented(boolean instrumented)
		{
			this.isInstrumented = instrumented;
		}

		public boolean isInterface()
		{
			return isInterface;
		}

		public void setInterface(boolean value)
		{
			this.isInterface = value;
		}

		public boolean isAbstractMethod()
		{
			return isAbstractMethod;
		}

		public void setAbstractMethod(boolean value)
		{
			this.isAbstractMethod = value;
		}

		public boolean equals(Object o)
		{
			if (o == null || !(o instanceof ClassMethodPair))
			{
				return false;
			}
			else
			{
				// Needs the compareTo match plus equal isInstrumentable, isInterface and
				// isInstrumented; isAbstractMethod is not compared.
				if (this.compareTo(o) == 0 && this.isInstrumentable == ((ClassMethodPair)o).isInstrumentable && this.isInterface == ((ClassMethodPair)o).isInterface && this.isInstrumented == ((ClassMethodPair)o).isInstrumented)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}

		public int hashCode()
		{
			// Starts from the pair's hash and adds the same three flags equals compares, leaving
			// isAbstractMethod out of both.
			int result = super.hashCode();

			result = HashCodeUtils.accumulateHashCode(result,isInstrumentable);
			result = HashCodeUtils.accumulateHashCode(result,isInstrumented);
			result = HashCodeUtils.accumulateHashCode(result,isInterface);

			return result;
		}
	}
	
	// -------------------------------------------------------------------------
	// Null Objects
	// -------------------------------------------------------------------------
	public static final DynamicInstrumentationResult kNullObject	      = new DynamicInstrumentationResult(DynamicInstrumentationResult.kNullStatus);
	public static final DynamicInstrumentationResult kNotImplemented	    = new DynamicInstrumentationResult(DynamicInstrumentationResult.kOperationNotAvailable);
	public static final DynamicInstrumentationResult kNotAvailable	      = new DynamicInstrumentationResult(DynamicInstrumentationResult.kServiceNotAvailable);
	public static final DynamicInstrumentationResult kAvailable	        = new DynamicInstrumentationResult(DynamicInstrumentationResult.kServiceAvailable);
	// This instance and the next two all hold status 106; this class does not override equals, so
	// they are distinct objects that compare unequal.
	public static final DynamicInstrumentationResult connectionNotAvailable	        = new DynamicInstrumentationResult(DynamicInstrumentationResult.kServiceNotAvailable);
	public static final DynamicInstrumentationResult serviceNotAvailable	        = new DynamicInstrumentationResult(DynamicInstrumentationResult.kServiceNotAvailable);

	public final static String kEmptyString	= "";
	public final static String[] kEmptyStringArray = new String[0];
	// One shared zero-capacity list.
	public final static Collection kEmptyCollection	= new ArrayList(0);

	// -------------------------------------------------------------------------
	// Instance Variables
	// -------------------------------------------------------------------------
	private int status = kUndefinedStatus;
	private String agentName;
	private Throwable exception;
	// Order of elements comes from the set's own comparator or natural ordering.
	private SortedSet codeCollection;
	private Collection availableTracers;
	private String causeVerbose;
	private Boolean isActive;
	// Every public constructor sets this to TRUE; setLastResult can replace it with FALSE or null.
	private Boolean isLastResult;
	private Callback fCallback;


	// Public no-arg constructor that Externalizable needs; readExternal then replaces every field.
	public DynamicInstrumentationResult()
	{
		this.setStatus(kUndefinedStatus);
		isLastResult = Boolean.TRUE;
	}
	
	public DynamicInstrumentationResult(int status)
	{
		this.setStatus(status);
		isLastResult = Boolean.TRUE;
	}
	
	// Unboxes status, so a null Integer throws NullPointerException.
	public DynamicInstrumentationResult(Integer status)
	{
		this.setStatus(status);
		isLastResult = Boolean.TRUE;
	}
	
	// Status 100 plus the throwable, so isError is true on both counts.
	public DynamicInstrumentationResult(Throwable t)
	{
		this(DynamicInstrumentationResult.kGenericErrorStatus);
		this.setException(t);
	}
  
  protected DynamicInstrumentationResult(DynamicInstrumentationResult result)
  {
    // Copies every field of result, which must not be null.
    importAll(result);
  }
  
  public static DynamicInstrumentationResult getInstanceFromResult(DynamicInstrumentationResult input) {
    return new DynamicInstrumentationResult(input);
  }
  
  // Copies references, not contents: afterwards both objects share the same code set, tracer
  // collection, callback and exception, so adding to getCodeCollection() on one shows up in the
  // other.
  public void importAll(DynamicInstrumentationResult result)
  {
    this.setStatus(result.getStatus());
    this.setAgentName(result.getAgentName());
    this.setException(result.getException());
    this.setVerboseCause(result.causeVerbose);
    this.setCodeCollection(result.codeCollection);
    this.setActive(result.isActive);
    this.setAvailableTracers(result.availableTracers);
    this.setCallback(result.fCallback);
    this.isLastResult = result.isLastResult;
  }
	
	/**
   * @return the agentName
   */
  private String getAgentName()
  {
    // Private, so outside this class the name is only visible through getErrorStatus.
    return agentName;
  }

  /**
	 * @return the status
	 */
	public int getStatus()
	{
		return this.status;
	}

	/**
	 * @param status the status to set
	 */
	public DynamicInstrumentationResult setStatus(int status)
	{
		// Any int is accepted; isError alone decides what the value means.
		this.status = status;
    return this;
	}
	
	/**
   * @param name the agentName to set
   */
  public DynamicInstrumentationResult setAgentName(String name)
  {
    this.agentName = name;
    return this;
  }
 
  /**
   * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    // Reads in the order writeExternal writes: int status, then eight objects ending with
    // isLastResult.
    status = in.readInt();
    agentName = (String)in.readObject();
    exception = (Throwable)in.readObject();
    causeVerbose = (String)in.readObject();
    isActive = (Boolean)in.readObject();
    codeCollection = (SortedSet)in.readObject();
    availableTracers = (Collection)in.readObject();
    fCallback = (Callback)in.readObject();
    isLastResult = (Boolean)in.readObject();
  }
  
  /**
   * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
   */
  public void writeExternal(ObjectOutput out) throws IOException
  {
    // Nulls are written as nulls by writeObject, so readExternal restores them as nulls.
    out.writeInt(status);
    out.writeObject(agentName);
    out.writeObject(exception);
    out.writeObject(causeVerbose);
    out.writeObject(isActive);
    out.writeObject(codeCollection);
    out.writeObject(availableTracers);
    out.writeObject(fCallback);
    out.writeObject(isLastResult);
  }

	public String getErrorStatus()
	{
		// With agentName and causeVerbose unset and status 104 this gives "Agent Name: null;
		// Status: 104, is Error true; null", since StringBuilder appends null as the text "null".
		return new StringBuilder("Agent Name: ").append(agentName).append("; Status: ").append(status).append(", is Error ").append(this.isError()).append("; ").append(causeVerbose).toString();
	}
	
	public DynamicInstrumentationResult setException(Throwable e)
	{
		this.exception = e;
		return this;
	}
	
	public Throwable getException()
	{
		return exception;
	}
	
	public boolean isError()
	{
		// Examples: status -1 gives true, 2 with no exception gives false, 0 with an exception set
		// gives true, 105 gives true.
		if (this.status < 0 || this.status >= 100 || this.exception != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public Object clone()
	{
		// Builds a plain DynamicInstrumentationResult through the copy constructor rather than
		// calling super.clone, so the copy holds only this class's fields and shares their
		// references.
		return new DynamicInstrumentationResult(this);
	}
	
	public DynamicInstrumentationResult setVerboseCause(String verboseCause)
	{
		this.causeVerbose = verboseCause;
    return this;
	}

	public DynamicInstrumentationResult setActive(Boolean b)
	{
		this.isActive = b;
    return this;
	}
  /**
   * @param set the codeCollection to set
   */
  public DynamicInstrumentationResult setCodeCollection(SortedSet set)
  {
    this.codeCollection = set;
    return this;
  }
  /**
   * @return the codeCollection
   */
  public SortedSet getCodeCollection()
  {
    return codeCollection;
  }

  /**
   * @param list the availableTracers to set
   */
  public DynamicInstrumentationResult setAvailableTracers(Collection list)
  {
    this.availableTracers = list;
    return this;
  }
  
  /**
   * @return the availableTracers
   */
  public Collection getAvailableTracers()
  {
    return availableTracers;
  }
  
  public DynamicInstrumentationResult setCallback(Callback notification)
  {
    this.fCallback = notification;
    return this;
  }
  
  public Callback getCallback()
  {
    return this.fCallback;
  }
  
  public Boolean isLastResult()
  {
    return this.isLastResult;
  }

  public void setLastResult(Boolean value)
  {
    this.isLastResult = value;
  }
}
