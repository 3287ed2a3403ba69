/*
 * Reaches the SocketImpl behind a Socket or ServerSocket through their non-public getImpl methods
 * and unwraps one level of java.net.DelegatingSocketImpl. SocketPojo then reads remote and local
 * address and port data from such an impl. Failures are passed to logDebugMessage and become null
 * results, except in SocketPojo's constructor, which rethrows. Also captures the current stack as
 * a string and asks the boundary detection admin's recorder whether to record a stack trace.
 */
package com.dorratra.introscope.agent.util;

import com.dorratra.introscope.agent.intelligent.detection.AutomaticBoundaryDetectionAdmin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketImpl;
import java.net.SocketOptions;

public class SocketUtils {

    /**
     * Returns null for null input, for an object that is neither Socket nor ServerSocket, when
     * getImpl returns null, or when any reflective step throws.
     */
    public static SocketImpl getSocketImpl(Object socket, boolean log) {
        if (socket == null) {
            return null;
        }
        SocketImpl retrunVal = null;
        try {
            if (socket instanceof Socket) {
                /** Get impl */
                Method _getImpl = Socket.class.getDeclaredMethod("getImpl", null);
                _getImpl.setAccessible(true);
                retrunVal = (SocketImpl) _getImpl.invoke(socket, null);
            } else if (socket instanceof ServerSocket) {
                /** Get impl */
                Method _getImpl = ServerSocket.class.getDeclaredMethod("getImpl", null);
                _getImpl.setAccessible(true);
                retrunVal = (SocketImpl) _getImpl.invoke(socket, null);
            }

            // Only the direct superclass is compared, so an impl two levels below
            // DelegatingSocketImpl is returned without unwrapping.
            if (retrunVal != null) {
                if (log) logDebugMessage("SocketImpl for socket ( " + socket + "," + socket.hashCode() + "):" + retrunVal + ", hash " + retrunVal.hashCode());

                /** If the impl is a DelegatingSocketImpl, unwrap it to get the delegate. */
                
                if(retrunVal.getClass().getSuperclass().getName().equals("java.net.DelegatingSocketImpl")) {
                    /** The method may not be present, so check that it exists */
                    Method _delegate = findMethod(retrunVal.getClass(), "delegate",false);
                    // findMethod climbs superclasses for a no-argument "delegate" of any access.
                    // When none is found the wrapper itself is returned.
                    if (_delegate != null) {
                       
                        _delegate.setAccessible(true);
                        retrunVal = (SocketImpl) _delegate.invoke(retrunVal, null);
                    }
                    // for debugging process
                    else {
                        if (log) logDebugMessage("@getSocketImpl Shoundnt have happened!!");
                    }

                    if (log) logDebugMessage("@getSocketImpl  got DelegatingSocketImpl: " + retrunVal.getClass().getName()
                    								+ "hash: " + retrunVal.hashCode() + " for socket " + socket + "(" + socket.hashCode() + ")");
                }
                else {
                    if (log) logDebugMessage("@getSocketImpl not a  DelegatingSocketImpl: " + retrunVal + " hash:  " + retrunVal.hashCode());
                }

                return retrunVal;

            }

            // Reached only when no impl was obtained. The exception exists to reach the shared
            // catch, which logs and returns null.
            throw new Exception("Unknown Socket Object");

        } catch (Exception e) {
        	logDebugMessage("Unable to get impl from Socket/ServerSocket obj " + e);
        }

        return null;
    }
    
    public static SocketImpl getDebugSocketImpl(Object socket) {
    	return getSocketImpl(socket, true);
    }

    public static SocketImpl getSocketImpl(Object socket) {
    	return getSocketImpl(socket, false);
    }
    
	/**
	 * Walks from input up through its superclasses and returns the first declared no-argument
	 * method with this name, or null once the chain ends. A null parameter array is treated by
	 * getDeclaredMethod as no parameters.
	 */
	static Method findMethod(Class input, String methodName, boolean log ) {
		if(log) {
			logDebugMessage("@findMethod" );
		}
		Method returnValue = null;

		Class currentClass = input;
		while(returnValue == null && currentClass != null) {
			if(log) {
				logDebugMessage(" checking class " + currentClass + " for method " + methodName);
			}
			try {                 
				returnValue = currentClass.getDeclaredMethod(methodName, null);
			}
			catch(Exception e) {
				/** ignore */
			}
			currentClass = currentClass.getSuperclass();
		}

		return returnValue;
	}


    public static class SocketPojo{

        InetAddress _inetAddress;
        Integer _port;
        InetAddress _localAddress;
        Integer _localPort;

        /**
         * SocketImpl's address and port getters are protected, so they are called reflectively.
         * The local address comes from the SO_BINDADDR option. The values are captured once, so
         * later changes to the impl are not seen.
         */
        public SocketPojo(SocketImpl impl) throws Exception {
            try {
               Method _getInetAddress = SocketImpl.class.getDeclaredMethod("getInetAddress", null);
                _getInetAddress.setAccessible(true);
                _inetAddress = (InetAddress) _getInetAddress.invoke(impl, null);

                Method _getPort = SocketImpl.class.getDeclaredMethod("getPort", null);
                _getPort.setAccessible(true);
                _port = (Integer) _getPort.invoke(impl, null);

                Method _getLocalPort = SocketImpl.class.getDeclaredMethod("getLocalPort", null);
                _getLocalPort.setAccessible(true);
                _localPort = (Integer) _getLocalPort.invoke(impl, null);

                _localAddress = (InetAddress) impl.getOption(SocketOptions.SO_BINDADDR);
            }catch (Exception e){
            	logDebugMessage("Error creating SocketPojo " + e);
                throw e;
            }

        }

        public SocketAddress getRemoteSocketAddress() {
            // Built fresh on each call; getPort unboxes _port.
            return new InetSocketAddress(getInetAddress(), getPort());
        }

        public InetAddress getInetAddress() {
            return _inetAddress;
        }

        public int getPort() {
            return _port;
        }

        public int getLocalPort() {
            return _localPort;
        }

        public InetAddress getLocalAddress() {
            return _localAddress;
        }

        /**
         * Recursively climbs superclasses until it reaches java.net.SocketImpl, or returns null if
         * it reaches Object first. Each step is printed to standard output.
         */
        private Class getSocketImplLayer(Class<?> impl) {
            Class<?> returnClass = impl;
            System.out.println("getSocketImplLayer: returnClass: " + returnClass.getName() );
            /** If we got to the java.net.SocketImpl return it */
            if (returnClass.getName().equals("java.net.SocketImpl")) {
                return returnClass;
            }
            /** We got to the Object class, something isnt right,   */
            if (returnClass.getName().equals("java.lang.Object")) {
                return null;
            }

            return getSocketImplLayer(returnClass.getSuperclass());

        }

        @Override
        public String toString() {
            StringBuilder temp = new StringBuilder();
            temp.append(" Address: " + _inetAddress);
            temp.append(", port: " + _port);

            temp.append(", local Address: " + _localAddress);
            temp.append(", local port: " + _localPort);

            return temp.toString();
        }

    }
    
    public static void logDebugMessage(String message){
    }
    
    /**
     * Handles Socket only, with no ServerSocket support and no delegate unwrapping. Every failure
     * gives null silently.
     */
    public static SocketImpl getImplementationFromSocket(Object socket) {
        if (socket == null) {
            return null;
        }
        SocketImpl retrunVal = null;
        try {
            if (socket instanceof Socket) {
                /** Get impl */
                Method _getImpl = Socket.class.getDeclaredMethod("getImpl", null);
                _getImpl.setAccessible(true);
                retrunVal = (SocketImpl) _getImpl.invoke(socket, null);
            }
        } catch (Exception e) {
            /** ignore */
        }
        return retrunVal;
    }
    
    public static String getStackString()
    {
    	try
    	{
    		StringWriter stacktrace = new StringWriter();
    		// A new Throwable's trace begins at this method, so its first frame is getStackString
    		// itself.
    		new Throwable().printStackTrace( new PrintWriter( stacktrace ) );
    		return stacktrace.toString();
    	}
    	catch (Exception e)
		{
			// Returns the four-letter string "null", not a null reference.
			return "null";
		}
    }

	public final static boolean suggestStackTraceRecording() {
    	// Returns whatever record() on the admin singleton's stack trace recorder returns.
    	return AutomaticBoundaryDetectionAdmin.getInstance().getStrackTraceRecorder().record();
	}
}
