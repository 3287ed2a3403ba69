/*
 * Runs a servlet-data action on an invocation's data, counts its failures and stops running it
 * after too many. executeSafe calls execute, and SafeGetServletWrappers.execute takes the first
 * invocation parameter as the request, builds request and servlet wrappers through the
 * ServletObjectFactory for that request's class loader, and passes them to doWithWrappers.
 * ServletParameterErrorCounterDelegate keeps the error count and shutoff flag in static fields, so
 * all its subclasses share one error budget.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.trace.InvocationData;

public class ServletInvocationDataHelper
{
	abstract public static class ServletParameterErrorCounterDelegate extends SafeGetServletWrappers
	{
		static private int sErrorCount = 0;
		static private boolean sHaveGivenUp = false;
		
		protected int getErrorCount()
		{ return sErrorCount; }
		
		protected int getMaxErrors()
		{ return 100; }
		
		protected void increaseErrorCount()
		{ sErrorCount++; }
		
		protected boolean isShutoff()
		{ return sHaveGivenUp; }
	
		protected void setShutoff()
		{ sHaveGivenUp = true; }
		
		protected void resetErrorCount()
		{ sErrorCount = 0; }
	}
	
	abstract public static class SafeExecuteOnInvocationDataWithThrottling
	{
		abstract protected int getErrorCount();
		abstract protected void increaseErrorCount();
		abstract protected int getMaxErrors();
		abstract protected boolean isShutoff();
		abstract protected void setShutoff();
		
		abstract protected boolean execute(InvocationData data) throws Throwable;
		abstract protected void onMaxErrorLimitReached();
		abstract protected void onError(Throwable error);
			
		public boolean executeSafe(InvocationData data)
		{
			if (! isShutoff())
			{
				try
				{
					return execute(data);
				}
				catch (ThreadDeath td)
				{
					// ThreadDeath is rethrown rather than counted as an error, so stopping the
					// thread still works.
					throw td;
				}
				catch (Throwable t)
				{
					try
					{
						onError(t);
					}
					catch (ThreadDeath td)
					{
						throw td;
					}
					catch (Throwable e)
					{
						// don't let an error on the onError callback mess things up
					}

					increaseErrorCount();
					// The comparison is strict: with a limit of 100, the flag is set only when the
					// count reaches 101. After that, every call goes to onMaxErrorLimitReached
					// instead of execute.
					if (getMaxErrors() < getErrorCount())
						setShutoff();
						
					return false;
				}
			}
			else
			{
				onMaxErrorLimitReached();
				return false;
			}
		}
	}
	
	abstract static class SafeGetServletWrappers extends SafeExecuteOnInvocationDataWithThrottling
	{
		abstract protected boolean doWithWrappers(InvocationData data,
			RequestWrapper aRequestWrapper, ServletWrapper aServletWrapper) throws Throwable;
		
		protected Object getRequestFromData(InvocationData data)
		{
			return data.getInvocationParameterAsObject(0);
		}
		
		public boolean execute(InvocationData data) throws Throwable
		{
			// With no parameters or a null first parameter, this returns false, and no error is
			// counted.
			if (data.getInvocationParameterCount() > 0)
			{
				Object request = getRequestFromData(data);
				if (request != null)
				{
					ServletObjectFactory objectFactory = ServletObjectFactory.getServletObjectFactory(request);
					RequestWrapper requestWrapper = objectFactory.getRequestWrapper(request);
					ServletWrapper servletWrapper = objectFactory.getServletWrapper(data.getInvocationObject());
					return doWithWrappers(data, requestWrapper, servletWrapper);
				}
			}
			return false;
		}
	}
}
