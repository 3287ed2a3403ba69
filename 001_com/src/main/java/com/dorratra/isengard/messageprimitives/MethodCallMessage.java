package com.dorratra.isengard.messageprimitives;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.postofficehub.link.v1.IsengardObjectInputStream;
import com.dorratra.isengard.postofficehub.link.v1.IsengardObjectOutputStream;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;

public class MethodCallMessage
    extends
		AMessage
{
    private static final long serialVersionUID = -7453473739997317730L;
    
    private Method 	fMethod; // null if the method no longer resolves on reading
    private int 	fInterfaceVersion; // for multiple interface versions
    private Object[]fParams;

	transient String	fMethodName;

    public MethodCallMessage() {}
    
    public MethodCallMessage(Method method, int interfaceVersion, Object[] params) {
        fMethod = method;
        fInterfaceVersion = interfaceVersion;
        fParams = params;
    }
    
    
    public String toString() {
        String p = "[";
        if (fParams != null) {
			for (int i = 0; i < fParams.length; i++) {
			    if (fParams[i] == null) {
			        p += "null";
			    }
			    else {
	        		p += (fParams[i].toString());
			    }
				if (i < fParams.length - 1) {
					p += (", ");
				}
			}
        }
		p += "]";
        
        return (getClass().getName()+": {"+(fMethod != null ? fMethod.getDeclaringClass().getName() + "." + fMethod.getName() : fMethodName)+", v"+fInterfaceVersion +", "+p+
        		", source: " + getSourceAddress() + ", remoteHost: " + getRemoteHost() + "}");
    }
    
    public void writeExternal(ObjectOutput output) throws IOException {
    	super.writeExternal(output);

    	IsengardObjectOutputStream out = (IsengardObjectOutputStream)output;

    	out.writeInt(fInterfaceVersion);
        out.writeMethod(fMethod);
        boolean hadCachedByteArray = out.isCached(byte[].class);
        Object params = getParamsForWriting(out, fParams);
		// drop the byte[] cache entry if it was only added while preparing the params
        if (!hadCachedByteArray && (params instanceof byte[]) && out.isCached(byte[].class)) {
        	out.removeCache(byte[].class);
        }
        out.writeObject(params);
    }
    
    /**
     * An overridable method that returns a new object that can be 'written' to
     * replace the item specified by 'params'. Subclasses like
     * {@link CompressedMethodCallMessage} will override this to perform any
     * preprocessing, such as compression.
     * 
     * @param out the stream the message is written to
     * @param params the method parameters
     * @return the method parameters, or an appropriate 'writable' object that
     *         will be used to replace params as the object to be written
     */
    protected Object getParamsForWriting(IsengardObjectOutputStream out, Object[] params) throws IOException {
        return params;
    }
    
    /**
     * An overridable method that is called on the result of
     * {@link #getParamsForWriting}.
     * 
     * @param in the stream the message is read from
     * @param newParams the new params, previously returned by getParamsForWriting()
     * @return deserialized params.
     */
    protected Object[] getParamsForReading(IsengardObjectInputStream in, Object newParams) throws IOException, ClassNotFoundException {
        return (Object[])newParams;
    }
    
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        IsengardObjectInputStream in = (IsengardObjectInputStream)input;

        // Try to read the method.  If it is no longer there, then clear the method
        // so the message only has the method name
    	try {
    		fInterfaceVersion = in.readInt();
    		fMethod = in.readMethod(fInterfaceVersion);
    		Assertion.wilyAssert(fMethod != null);
    	} catch (InterfaceVersionException e) {
    		fInterfaceVersion = e.getVersion();
    		fMethod = null;
    		fMethodName = e.getMethodName();
    	}
    	Object params = in.readObject();
    	fParams = getParamsForReading(in, params);
    }

    public Method getMethod() {
        return fMethod;
    }
    
    public Object[] getParams() {
        return fParams;
    }
    
    public int getInterfaceVersion() {
		return fInterfaceVersion;
	}

	public String getMethodName() {
    	return fMethod != null ? fMethod.getName() : fMethodName;
    }
}
