/*
 * Exposes EJB API calls to callers that hold only Object references: each getter casts its
 * argument to the matching javax.ejb type and returns that accessor's result, and each is* method
 * is an instanceof test. Getters return null on null input and on any exception, so neither a
 * wrong-typed argument nor a failing container call propagates. The home, metadata and
 * remote-interface getters can be chained: home, then getEJBMetaData, then
 * getRemoteInterfaceClass.
 */
package com.dorratra.introscope.agent.servlethelper;

import com.dorratra.introscope.agent.trace.ejb.IEjbHelper;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.EntityContext;
import javax.ejb.MessageDrivenContext;
import javax.ejb.SessionContext;

public class EJBHelper implements IEjbHelper
{

	public Object getEJBMetaData(Object ejbHomeObject)
	{
		// A wrong type fails the cast with ClassCastException inside this try, so it is reported
		// as null, just like a null argument or a RemoteException from the home.
		try
		{
			EJBHome ejbHome = (EJBHome) ejbHomeObject;
			// Casting null succeeds, so this check is what keeps a null home from reaching the
			// call below.
			if (ejbHome == null)
			{
				return null;
			}
			return ejbHome.getEJBMetaData();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public Class getRemoteInterfaceClass(Object metaDataObject)
	{
		try
		{
			EJBMetaData metaData = (EJBMetaData) metaDataObject;
			if (metaData == null)
			{
				return null;
			}
			return metaData.getRemoteInterfaceClass();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public Object getEJBHomeFromEJBObject(Object ejbObjectValue)
	{
		try
		{
			EJBObject homeValue = (EJBObject) ejbObjectValue;
			if (homeValue == null)
			{
				return null;
			}
			return homeValue.getEJBHome();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public Object getEJBHomeFromEntityContext(Object contextObject)
	{
		try
		{
			// Entity and session contexts each get their own getter pair; passing a SessionContext
			// here fails the cast and yields null.
			EntityContext context = (EntityContext) contextObject;
			if (context == null)
			{
				return null;
			}
			return context.getEJBHome();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public Object getEJBObjectFromEntityContext(Object contextObject)
	{
		try
		{
			EntityContext context = (EntityContext) contextObject;
			if (context == null)
			{
				return null;
			}
			return context.getEJBObject();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public Object getEJBHomeFromSessionContext(Object contextObject)
	{
		try
		{
			SessionContext context = (SessionContext) contextObject;
			if (context == null)
			{
				return null;
			}
			return context.getEJBHome();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public Object getEJBObjectFromSessionContext(Object contextObject)
	{
		try
		{
			SessionContext context = (SessionContext) contextObject;
			if (context == null)
			{
				return null;
			}
			return context.getEJBObject();
		}
		catch (Exception e)
		{
			return null;
		}

	}

	/**
	 * Message-driven contexts get only a home getter here.
	 */
	public Object getEJBHomeFromMessageDrivenContext(Object contextObject)
	{
		try
		{
			MessageDrivenContext context = (MessageDrivenContext) contextObject;
			if (context == null)
			{
				return null;
			}
			return context.getEJBHome();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public boolean isSessionContext(Object context)
	{
		// Null is not an instance of any type, so null input returns false.
		if (context != null && context instanceof javax.ejb.SessionContext)
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	public boolean isEntityContext(Object context)
	{
		if (context != null && context instanceof javax.ejb.EntityContext)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean isMessageDrivenContext(Object context)
	{
		if (context != null && context instanceof javax.ejb.MessageDrivenContext)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean isEjbHome(Object invocationObject)
	{
		if (invocationObject != null && invocationObject instanceof javax.ejb.EJBHome)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean isEjbObject(Object invocationObject)
	{
		if (invocationObject != null && invocationObject instanceof javax.ejb.EJBObject)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

}
