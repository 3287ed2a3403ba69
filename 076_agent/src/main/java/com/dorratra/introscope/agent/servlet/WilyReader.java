package com.dorratra.introscope.agent.servlet;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class WilyReader {

	/**
	 * Pays attention to the streams that wrap the request streams. If a request stream was stored, it substitutes the original stream with
	 * a readable one ({@link BufferedReader} or a servlet input stream over the stored bytes)
	 */
	public static Object substituteResult(Object invocation, Object result) {
		
		// subs starts as the untouched result, so every early return below hands the caller's own
		// object back unchanged.
		Object subs = result;
		
		// Looks if one of the StackTraceElements contains the storeStream method.
		// If that is the case we are currently reading the servlet request stream
		// then we cannot substitute the result of the calling method.
		// The substitutions hides the original stream and invalidates the execution
		if (containsStoreStream()) 
		{
			return subs;
		}
		
		
		try
		{
			// The stored body is cast to byte[] in both branches below, so it must be a byte array
			// or null. A ClassCastException is not caught here.
			Object temp = ServletHelperFactory.getServletHelper(invocation, invocation.getClass().getClassLoader(),
							AgentShim.getAgent().IAgent_getModuleFeedback()).getStoredRequestStream(invocation);

			//if this is being called on a request.getReader() the result will already be a BufferedReader
			if (null != temp)//stream or reader was stored
			{
				try
				{	
					if (result instanceof BufferedReader)
					{
						// Decodes with the request's character encoding, or the platform default
						// charset when the request declares none.
						Reader r = new InputStreamReader(new ByteArrayInputStream((byte[]) temp), getRequestCharset(invocation));
						subs = new BufferedReader(r);
					}
					else if (result instanceof InputStream)
					{
						String s = result.getClass().getName();
						// Matched by class name rather than instanceof. A result that is already
						// the wrapper is returned as is, so it is never wrapped twice.
						if (!s.equals("com.dorratra.introscope.agent.servlet.WilyServletInputStream") && !s.equals("com.dorratra.introscope.agent.servlet.WilyJakartaServletInputStream"))//substitute the wrapper stream
						{
							try
							{	
								subs = ServletHelperFactory.getServletHelper(invocation, invocation.getClass().getClassLoader(),
										AgentShim.getAgent().IAgent_getModuleFeedback()).getServletInputStream(result, (byte[]) temp);
							}
							catch (IOException e)
							{
								try
								{
									AgentShim.getAgent().IAgent_getModuleFeedback().error(
										"Error in substitute result for wily reader: " + e.getMessage());
									AgentShim.getAgent().IAgent_getModuleFeedback().debug(
											"Error in substitute result for wily reader", e);	
								}
								catch (AgentNotAvailableException ef)
								{
									// no agent to log to; the original result is kept
								}
								// subs still holds the original result at this point, because the
								// assignment above did not complete.
								return subs;
							}//ends inner catch
						}//ends if servlet wrapper stream found
					}//ends else if instance of InputStream
				}//ends try
				catch (AgentNotAvailableException e)
				{
					return subs;
				}
			}//ends if request stream found
		}//ends try
		catch(AgentNotAvailableException e)
		{
			return subs;
		}//ends catch
		return subs;
	}//ends method substitute result

	private static Charset getRequestCharset(Object request)
	{
		try
		{
			Object enc = request.getClass().getMethod("getCharacterEncoding").invoke(request);
			if (enc instanceof String)
				return Charset.forName((String) enc);
		}
		catch (Exception e)
		{
			// fall back to the platform default charset
		}
		return Charset.defaultCharset();
	}

	/**
	 * Checks if any frame on the current stack is a call to storeStream().
	 * It is used to check if there is a recursive call to the stream. 
	 * If the recursive call were substituted, the code that reads the
	 * substituted stream would execute the method that is already executing.
	 * In order to avoid these recursive calls, we have to check the stack
	 * context where we are going to store the stream
	 */
	private static boolean containsStoreStream()
	{
		StackTraceElement []trace = Thread.currentThread().getStackTrace();
		for (int i = 0; i < trace.length; i++) 
		{
			// Any frame whose method name contains "storeStream", on any class, suppresses
			// substitution.
			if (trace[i].getMethodName().indexOf("storeStream") >= 0)
			{
				return true;
			}
		}
		return false;
	}
}//ends class
