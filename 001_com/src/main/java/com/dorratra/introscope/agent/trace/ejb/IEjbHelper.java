package com.dorratra.introscope.agent.trace.ejb;

/**
 * Calls the EJB API for the tracers on objects of an application's class loader; the
 * EjbHelperFactory loads one implementation per class loader, so the agent itself needs no EJB
 * classes. Each getter gives null, and each test false, for an object of another type.
 */
public interface IEjbHelper
{
	public Object getEJBMetaData(Object ejbHomeObject);

	public Class getRemoteInterfaceClass(Object metaDataObject);

	public Object getEJBHomeFromEJBObject(Object ejbObjectValue);

	public Object getEJBHomeFromEntityContext(Object contextObject);

	public Object getEJBObjectFromEntityContext(Object contextObject);

	public Object getEJBHomeFromSessionContext(Object contextObject);

	public Object getEJBObjectFromSessionContext(Object contextObject);

	public Object getEJBHomeFromMessageDrivenContext(Object contextObject);

	public boolean isSessionContext(Object context);

	public boolean isEntityContext(Object context);

	public boolean isMessageDrivenContext(Object context);

	public boolean isEjbHome(Object invocationObject);

	public boolean isEjbObject(Object invocationObject);
}
