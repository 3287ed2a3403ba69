/*
 * Holds an application name, a servlet name and a root path, serialized as three UTF strings in
 * that order.
 */
package com.dorratra.introscope.spec.server.beans.application;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ServletInfo implements IConstructorExternalizable
{

	public ServletInfo( String appName, String servletName, String root)
	{
		// A null application name becomes an empty string. The other two values are stored as
		// given.
		fApplicationName = (appName == null ? "" : appName);
		fServletName = servletName;
		fRootPath = root;
	}

	public ServletInfo( ObjectInput in) throws IOException
	{
		// Reads in the same order that writeExternal writes, so the two must change together.
		fApplicationName = in.readUTF();
		fServletName = in.readUTF();
		fRootPath = in.readUTF();
	}

	public String getApplicationName()
	{
		return fApplicationName;
	}

	public String getRootPath()
	{
		return fRootPath;
	}

	public String getServletName()
	{
		return fServletName;
	}
	public String toString()
	{
		// For example, "shop", "cart" and "/app" give "shop|cart|/app".
		return fApplicationName+"|"+fServletName+"|"+fRootPath;
	}

    public void writeExternal(ObjectOutput out) throws IOException
    {
	    out.writeUTF(fApplicationName);
	    out.writeUTF(fServletName);
	    out.writeUTF(fRootPath);
    }
	private final String fApplicationName;
	private final String fServletName;
	private final String fRootPath;

}
