package com.dorratra.introscope.agent.leakhunter;

import com.dorratra.introscope.agent.AgentShim;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A class that represents the stack trace leading up
 * to the creation of currently tracked object. Provides
 * an easy way to extract just the parts you need of the
 * stack trace, as well as the api to filter out useless
 * parts quickly.
 */
public class AllocationStackTrace extends Throwable
{
	private static final long serialVersionUID = -640250297807767508L;

	private static final String								 kAgentPackagePrefix = "com.dorratra.introscope.agent";
	private static final String								 kThrowableClassName = Throwable.class.getName();
	private static final String								 kUnknownMethodName="<unknown>";
	
	private StackFrame[]							fFrames;
	private String								  fStackTraceAsString;
	private String								  fAllocationMethod;
	
	/**
	 * A frame keeps the raw printed line and splits it into class, method, source file and line
	 * number only when one of them is first requested.
	 */
	private static final class StackFrame
	{
		private final String						fLine;
		private boolean									 fIsParsed;
		private String	 								fClassName;
		private String  								fMethodName;
		private String		  							fSourceFile;
		private int						  				fLineNumber;
		
		public StackFrame(String line)
		{
			fLine = line;
			fIsParsed = false;
		}
		
		/**
		 * The flag is re-checked under the lock, so concurrent readers parse a frame only once.
		 */
		private void parseIfNecessary()
		{
			if (!fIsParsed)
			{
				synchronized (this)
				{
					if (!fIsParsed)
					{
						parse();
					}
				}
			}
		}
		
		public String getLine()
		{
			return fLine;
		}
		
		public String getClassName()
		{
			parseIfNecessary();
			return fClassName;
		}
		public String getMethodName()
		{
			parseIfNecessary();
			return fMethodName;
		}
		public String getSourceFile()
		{
			parseIfNecessary();
			return fSourceFile;
		}
		
		public int getLineNumber()
		{
			parseIfNecessary();
			return fLineNumber;
		}

		private void parse()
		{
			// The flag is set before parsing, so a frame is never parsed twice. Parts that are not
			// found stay null, and the line number stays 0.
			fIsParsed = true;
			String			line;
			int				index, lindex;
			int				methodSeparatorIndex;
			
			line = fLine.trim();
			
			// The element might start with an 'at' identifier if it was derived from printStackTrace -
			// strip that off if necessary.
			if (line.startsWith("at"))
			{
				line = line.substring(2);
			}
			
			line = line.trim();
			
			// Get the package + class + method name.
			String source = "";
			index  = line.indexOf('(');
			lindex = line.indexOf(')');
			// Example: "at com.x.Y.m(Y.java:42)" gives source "Y.java:42", class "com.x.Y", method
			// "m", file "Y.java" and line 42. "(Native Method)" has no colon, so it becomes the
			// file name and the line stays 0.
			if (index != -1 && lindex != -1 && lindex > index)
			{
				source = line.substring(index + 1, lindex);
				line = line.substring(0, index);
			}
			
			// Parse out line
			methodSeparatorIndex = line.lastIndexOf('.');
			if (methodSeparatorIndex != -1)
			{
				fClassName = line.substring(0, methodSeparatorIndex);
				fMethodName = line.substring(methodSeparatorIndex + 1);
			}
			
			// Parse out the source
			index = source.indexOf(":");
			if (index != -1)
			{
				String lineNumberString = source.substring(index + 1);
				source = source.substring(0, index);
				try
				{
					fLineNumber = Integer.parseInt(lineNumberString);
				}
				catch (NumberFormatException nfe)
				{
				}
			}
			fSourceFile = source;
		}
	}
	
	/**
	 * Get current stack trace as a string. When called repeatedly, the same
	 * instance will be returned. Stack trace will not be regenerated. This
	 * function will never return null.
	 *
	 * @return A non-null stack trace as a single, multi-line string.
	 */
	public String getStackTraceAsString()
	{
		if(fStackTraceAsString == null)
		{
			// The string is built on first request and reused afterwards. cacheContents re-checks
			// under its lock, so parsing happens once.
			cacheContents();
		}
		return fStackTraceAsString;
	}
	
	public String getAllocationMethod()
	{
		if(fAllocationMethod == null)
		{
			// cacheContents always sets a non-null method, falling back to "<unknown>", so this
			// branch runs at most once.
			cacheContents();
		}
		return fAllocationMethod;
	}
	
	public int hashCode()
	{
		return getStackTraceAsString().hashCode();
	}
	
	public boolean equals(Object obj)
	{
		// Only the exact class matches, so subclass instances are never equal. Equality and the
		// hash both use the filtered trace string, so they agree.
		if(obj != null && obj.getClass() == AllocationStackTrace.class)
		{
			AllocationStackTrace trace = (AllocationStackTrace) obj;
			return getStackTraceAsString().equals(trace.getStackTraceAsString());
		}
		return false;
	}

	/**
	 * Parses the stack trace once and caches the frames, the
	 * string representation and the allocation method.
	 */
	private synchronized void cacheContents()
	{
		if(fStackTraceAsString == null)
		{
			// Frames must be parsed first, because both the string and the allocation method are
			// derived from fFrames.
			fFrames = parseStackTrace();
			
			fStackTraceAsString = buildStackTraceString();
			
			fAllocationMethod = parseStackTraceForAllocationMethod();
		}
	}
	
	private boolean isHiddenClass(String className)
	{
		// Throwable's own frames and everything under the agent package are hidden, so the trace
		// starts at application code.
		if(className.equals(kThrowableClassName))
			return true;
		if(!className.startsWith(kAgentPackagePrefix))
			return false;
		else
			return true;
	}
	/**
	 * Build up the string representing the stack trace leading up to the
	 * allocation. Frames of Throwable and of the agent's own classes are
	 * left out; frames whose class could not be parsed are kept.
	 *
	 * @return The non-null stack trace represented as a single string.
	 */
	private String buildStackTraceString() {
		boolean					firstFrame = true;
		StringBuilder buffer = new StringBuilder();
		
		for (int i = 0; i < fFrames.length; ++i)
		{
			String className = fFrames[i].getClassName();
			if(className == null || !isHiddenClass(className))
			{
				if (!firstFrame)
				{
					buffer.append("\n");
				}
				buffer.append(fFrames[i].getLine());
				firstFrame = false;
			}
		}
		
		return buffer.toString();
	}
	
	/**
	 * Find the method name of the first frame that does not belong to Throwable
	 * or to the agent's own classes.
	 *
	 * If no such frame is found, this method will return a value of <unknown>.
	 *
	 * @return The allocation method of the currently allocated reference.
	 */
	private String parseStackTraceForAllocationMethod()
	{
		for (int i = 0; i < fFrames.length; ++i)
		{
			String className = fFrames[i].getClassName();
			if(className != null && !isHiddenClass(className))
			{
				return fFrames[i].getMethodName();
			}
		}
		
		return kUnknownMethodName;
	}
	
	/**
	 * Gets the current stack trace represented as a String. Will never return null.
	 *
	 * @return The non-null current stack trace.
	 */
	String convertStackTraceToString()
	{
		StringWriter writer = new StringWriter();
		printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
	
	/**
	 * Parse this throwable's stack trace as printed by printStackTrace() into
	 * un-parsed stack frames, skipping the header line.
	 *
	 * @return An array of StackFrame objects, one per stack trace line.
	 */
	private StackFrame[] parseStackTrace()
	{
		LineNumberReader reader = new LineNumberReader(new StringReader(convertStackTraceToString()));
		String							line;
		List<StackFrame>				frames = new ArrayList<StackFrame>(20);
		
		// Read off the header, which is ignored in this function.
		try
		{
			// The first printed line is the Throwable's header, not a frame.
			line = reader.readLine();
			if (line != null)
			{
				// Read frame by frame - put an un-parsed stack frame instance into a frames list.
				while ((line = reader.readLine()) != null)
				{
					frames.add(new StackFrame(line));
				}
			}
		}
		catch (IOException ioe)
		{
			// If reading fails, the frames read so far are still returned.
			AgentShim.handleError("Error occurred while parsing allocation stack trace", ioe);
		}
		
		// Transform the Java collections list of frames into an array of StackFrame instances.
		StackFrame[] stackFrames = new StackFrame[frames.size()];
		frames.toArray(stackFrames);
		return stackFrames;
	}
}
