package com.dorratra.introscope.spec.server.beans.application;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ServletInfo implements IConstructorExternalizable
{
	
	//////////////////////////////////////////////////////
	///NOTE:  If you add an instance variable, you must///
	///install it into the writeExternal() method /////// 
	///and into the constructor                  ///////
	//////////////////////////////////////////////////////
	private final String fApplicationName;
	private final String fServletName;
	private final String fRootPath;
	
	public ServletInfo(ObjectInput in) throws IOException
	{
		// Fields must be read in the same order writeExternal writes them: application name,
		// servlet name, root path.
		this.fApplicationName = in.readUTF();
		this.fServletName = in.readUTF();
		this.fRootPath = in.readUTF();
	}
	
	/**
	 * Create a new ServletInfo
	 * @param applicationName The name of the application
	 * @param servletName The name of the Servlet class
	 * @param rootPath The URL path that maps to the servlet
	 */
	public ServletInfo(String applicationName, String servletName, String rootPath)
	{
		// Only the application name is defaulted to empty. servletName and rootPath must be
		// non-null for writeExternal, since writeUTF rejects null.
		fApplicationName = applicationName == null ? "":applicationName;
		fServletName = servletName;
		fRootPath = rootPath;
	}
	/**
	 * The name of the application hosting this Servlet
	 * @return String The name of the application
	 */
	public String getApplicationName()
	{
		return fApplicationName;
	}
	/**
	 * The servlet 'web' path
	 * @return String
	 */
	public String getRootPath()
	{
		return fRootPath;
	}
	/**
	 * The name of the servlet
	 * @return String Class name of the servlet
	 */
	public String getServletName()
	{
		return fServletName;
	}
	@Override
	public String toString()
	{
		// For example, "shop", "CartServlet", "/cart" gives "shop|CartServlet|/cart".
		return fApplicationName + "|" + fServletName + "|" + fRootPath;
	}
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// Each writeUTF string is limited to 65535 bytes of encoded UTF-8.
		out.writeUTF(fApplicationName);
		out.writeUTF(fServletName);
		out.writeUTF(fRootPath);
	}
}
