/*
 * Reads and writes cross-process correlation data through a trace class reached by reflection.
 * That class is supplied at construction, and its expected name is weblogic.trace.Trace. The trace
 * class and its reflection helper are static, so they are shared by all instances, and they are
 * set or cleared together. getCurrentCrossProcessData returns the agent's cached
 * SharedCrossProcessData in one of three ways: it reuses the cache if it already has a correlation
 * ID; otherwise it deserializes the bytes the trace reports and restarts the trace with them; with
 * no bytes, it creates a new correlation ID and begins a trace. incrementSeqId advances the
 * sequence ID and propagates the serialized cache, and teardown ends the trace.
 */
package com.dorratra.introscope.agent.transactiontrace.weblogic;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Platform helper for annotating cross-process data. This implementation is specific to Weblogic
 * and carries the serialized correlation data through the Weblogic trace class.
 */
public class WeblogicPlatformCrossProcessDataHelper implements IPlatformCrossProcessDataHelper {
	/**
	 * Hash of this class's name; compareTo subtracts it from the other object's hash code.
	 */
	public int hashcode = getClass().getName().hashCode();
	/**
	 * The Weblogic trace class, or null when it is not available.
	 */
	private static Class weblogicTraceClass = null;
	/**
	 * Built from weblogicTraceClass and null whenever building it failed.
	 */
	private static WeblogicTraceReflectionHelper helper = null;
	
	public static final String kWeblogicTraceClassName = "weblogic.trace.Trace";
	
	/**
	 * Construct a Weblogic specific implementation of a Cross process data helper
	 * @param traceClass, the class whose methods are like the ones invoked on the weblogic.trace.Trace class
	 */
	public WeblogicPlatformCrossProcessDataHelper(Class traceClass){
		setWeblogicTracerClass(traceClass);
	}
	
	/**
	 * The constant 0 is the value getCurrentCrossProcessData(boolean, ...) checks for, so that
	 * overload always delegates to the static lookup.
	 */
	public int isValidForPlatform(){
		return 0;
	}
	
	public static boolean isWeblogicAppServerContext(IModuleFeedbackChannel feedback)
	{
		// The result depends only on whether the last call to setWeblogicTracerClass managed to
		// build the helper.
		return weblogicTraceClass != null;
	}
	
	/**
	 * Set the class which is not specific to a Weblogic version which supports certain set of methods.
	 * A certain set of methods in this class are expected to be present in this class being set
	 * Refer to methods beginTrace, endTrace, propagateTrace, and currentTrace in WeblogicTraceReflectionHelper
	 * @param traceClass
	 */
	public static void setWeblogicTracerClass(Class traceClass){
		// The class is stored first and then the helper is built. Any exception, including a
		// missing method or a null class, resets both fields, so either both statics are set or
		// both are null.
		weblogicTraceClass = traceClass;
		try{
			helper = new WeblogicTraceReflectionHelper(traceClass);			
		}
		catch (Exception e){
			weblogicTraceClass = null;
			helper = null;
		}
	}
	
	public SharedCrossProcessData getCurrentCrossProcessData(boolean createIfNotExist, IModuleFeedbackChannel feedback){
		SharedCrossProcessData result = null; 
		if(isValidForPlatform() == 0){
		  // The static lookup this delegates to may itself create new correlation data when none
		  // arrived.
		  result = getCurrentCrossProcessData(feedback);
		} 
		return result;
	}
	private static void writeStream(ByteArrayOutputStream stream, SharedCrossProcessData  data) throws IOException{
		// A new ObjectOutputStream is created for each call, so every byte array carries its own
		// stream header and can be read on its own.
		ObjectOutputStream ostream = new ObjectOutputStream (stream);
 		ostream.writeObject(data.getOutgoingSerializableInstance());
	}
	
	/**
	 * Array names are reduced to their element type. "[Ljava.lang.String;" becomes
	 * "java.lang.String" and is allowed. "[[I" reduces to "I", which has length 1, so primitive
	 * arrays of any depth are allowed.
	 */
	private static boolean isAllowedClass(String name) {
		String n = name;
		while (n.startsWith("[")) n = n.substring(1);
		if (n.length() != name.length()) {
			if (n.length() == 1) return true;
			if (n.startsWith("L") && n.endsWith(";")) n = n.substring(1, n.length() - 1);
		}
		// Apart from primitive arrays, only names under the com.dorratra.introscope. prefix or one
		// of the listed java.lang and java.util types are accepted.
		return n.startsWith("com.dorratra.introscope.") || Arrays.asList(new String[] {"java.lang.String", "java.lang.Number",
			"java.lang.Integer", "java.lang.Long", "java.lang.Short", "java.lang.Byte", "java.lang.Boolean",
			"java.lang.Character", "java.lang.Double", "java.lang.Float", "java.lang.Enum", "java.util.HashMap", "java.util.ArrayList"}).contains(n);
	}
	
	private static SharedCrossProcessData.SerializableSharedCrossProcessData readStream(ByteArrayInputStream stream, IModuleFeedbackChannel feedback) throws AgentNotAvailableException, IOException{
		
		// resolveClass checks each class descriptor name before the class is loaded and throws an
		// InvalidClassException, which is an IOException, to the caller. Every dynamic proxy is
		// rejected.
		ObjectInputStream ostream = new ObjectInputStream (stream) {
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isAllowedClass(desc.getName()))
					throw new InvalidClassException(desc.getName(), "class not allowed in cross process data");
				return super.resolveClass(desc);
			}
			protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("proxy", "class not allowed in cross process data");
			}
		};
		SharedCrossProcessData.SerializableSharedCrossProcessData serObj=null;
		Object obj  = null;
	 	try {
			// A ClassNotFoundException leaves obj null, which is handled by the null branch below.
			obj = ostream.readObject();
	 		} catch (ClassNotFoundException e) {
	 		}
        if(obj != null ){
            // Any other deserialized type is ignored; the method returns null and the caller
            // treats this as no usable data.
            if (obj instanceof SharedCrossProcessData.SerializableSharedCrossProcessData){
				serObj = (SharedCrossProcessData.SerializableSharedCrossProcessData) obj;
				return serObj;
			}                
            else {
            	if (feedback.isDebugEnabled())
            		AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebLogiclatformCrossProcessDataHelper: received an older/incompatible cross process data on wire.Ignoring this data, creating new correlation data");            	
            } // end else            
        } // end if
        else{
        	if (feedback.isDebugEnabled())
        		AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebLogiclatformCrossProcessDataHelper: received null object on get from trace");
        } // end else        	        
        return null;
	}
		
	/**
	 * Get the current cross process data by getting the thread specific cross from app server 
	 * Can be null if not customizing for WebLogic
	 * @return a SharedCrossProcessData object
	 */
	public static SharedCrossProcessData getCurrentCrossProcessData(IModuleFeedbackChannel feedback){  
		
		SharedCrossProcessData result= null;
		if (weblogicTraceClass != null && helper != null) {
			try {
			    SharedCrossProcessData cache = AgentShim.getAgent().IAgent_getComponentTracer().getCrossProcessDataCache();
			    
			    if( cache == null ) {
			        AgentShim.getAgent().IAgent_getModuleFeedback().warn("SharedCrossProcessData instance in the cache was found to be null. Cross process correlation may not work correctly");
			        return result;
		        }
			    else {
					// A correlation ID already in the cache means this thread already has data, so
					// it is reused and marked as not the first in this process.
					if(cache.getCorrelationID() != null ) {
						if(feedback.isDebugEnabled())
						    feedback.debug("WeblogicPlatformCrossProcessDataHelper: getCurrentCrossProcessData returning existing cache");
						cache.setFirstInProcessFlag(false);
						result = cache;
						return result;
					}								
		        // These bytes come from the trace facility and are present when an upstream
		        // process propagated correlation data.
		        byte[] b = helper.currentTrace();
		        if( b != null && b.length > 0) {
					SharedCrossProcessData.SerializableSharedCrossProcessData serObj = readStream(new ByteArrayInputStream(b),feedback);
					if (serObj != null){
						// Only data that carries a correlation ID is merged into the cache;
						// without one, the cache is returned unchanged.
						if (serObj.getCorId() != null){
							cache.syncCache(serObj);
							if (feedback.isDebugEnabled()){						
								feedback.debug("WeblogicCrossProcessHelper:  Value of received propagationFlag "+ cache.getPropagationFlag());
								feedback.debug("WeblogicCrossProcessHelper:  Value of received Corid " + cache.getCorrelationID());              
								feedback.debug("WeblogicCrossProcessHelper:  Value of received SeqId "+ cache.getSeqID().getSequenceId());
							}
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							writeStream(stream, cache);
							// The merged cache is written back as a new trace so that later reads
							// see this process's state; the bytes beginTrace returns are
							// discarded.
							helper.beginTrace(stream.toByteArray());
		        		}
						result = cache;
					} else {
						if(feedback.isDebugEnabled())
							AgentShim.getAgent().IAgent_getModuleFeedback().debug("WeblogicPlatformCrossProcessData: SharedCrossProcessData instance was null. Cross process correlation may not work");
					} 
		        }
		        else {
		            // With no incoming bytes, this process starts a new correlation: a fresh GUID,
		            // a new sequence ID, a propagation flag of 0 and a component count of 0.
		            cache.setCorrelationID(GUIDGenerator.getInstance().generateKey(), true);
		            cache.createSeqID();
		            cache.setPropagationFlag(0);
		            cache.setComponentCount(0);
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					writeStream(stream, cache);
					helper.beginTrace(stream.toByteArray());                
					result = cache;
		        }   
			    } // inner else			
			} catch (NoSuchMethodException nsme) {
            	// result is assigned only after the last call that can throw, so every caught
            	// exception leads to a null return. An unavailable agent is caught silently and
            	// also returns null.
            	feedback.error(nsme);
				if (feedback.isDebugEnabled())
				    feedback.debug(nsme);
			} catch (InvocationTargetException ite) {
            	feedback.error(ite);
				if (feedback.isDebugEnabled())
				    feedback.debug(ite);
			} catch (IllegalAccessException iae) {
            	feedback.error(iae);
				if (feedback.isDebugEnabled())
				    feedback.debug(iae);
			} catch (IOException ioe) {
            	feedback.error("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				if (feedback.isDebugEnabled())
				    feedback.debug(ioe);
			} catch (ClassCastException cce)	{
			   	feedback.error(cce);				
				if (feedback.isDebugEnabled())
				    feedback.debug(cce);
			} catch(AgentNotAvailableException ane) { 
				//ignore
			}
        } // end if
        return result;
	}


    public void incrementAndPropagateSequenceId(IModuleFeedbackChannel feedback) {
        incrementSeqId(feedback);
    }
	public static void incrementSeqId(IModuleFeedbackChannel feedback){	    
        // Only the class is checked here, but setWeblogicTracerClass sets and clears the class and
        // the helper together.
        if(weblogicTraceClass != null) {
            try {
                SharedCrossProcessData cache = AgentShim.getAgent().IAgent_getComponentTracer().getCrossProcessDataCache();
                if( cache != null ) {
                    if(feedback.isDebugEnabled())
                        feedback.debug("WeblogicPlatformCrossProcessData: before incrementSeqId "+cache.getSeqID().getSequenceIdOutgoingFormat());                    
                    // The sequence ID is incremented before serializing, so the bytes that
                    // propagateTrace sends carry the new value.
                    cache.incrementSequenceId();
                    if(feedback.isDebugEnabled())
                        feedback.debug("WeblogicPlatformCrossProcessData: after incrementSeqId "+cache.getSeqID().getSequenceIdOutgoingFormat());                    
        			ByteArrayOutputStream stream = new ByteArrayOutputStream();
        			writeStream(stream, cache);
        			helper.propagateTrace(stream.toByteArray());
                }   
                else {
                    if(feedback.isDebugEnabled())
                        AgentShim.getAgent().IAgent_getModuleFeedback().debug("WeblogicPlatformCrossProcessData: SharedCrossProcessData instance was null. Cross process correlation may not work");
                }    
            }
            catch(IOException ioe) {
                feedback.error("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
                if (feedback.isDebugEnabled())
                    feedback.debug(ioe);
            } 
            catch (InvocationTargetException ite) {
                feedback.error("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
                if (feedback.isDebugEnabled())
                    feedback.debug(ite);
            } 
            catch (IllegalAccessException iae) {
                feedback.error("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
                if (feedback.isDebugEnabled())
                    feedback.debug(iae);
            }    
            catch(AgentNotAvailableException e) {
                //ignore
            }
        } // end if
	}
    
  
    public boolean initialize(IModuleFeedbackChannel feedback){
        // No setup is needed because the helper is prepared when the trace class is set.
        return true;
    }
    
    public void teardown(IModuleFeedbackChannel feedback){
        try{
            // The bytes endTrace returns are discarded.
            helper.endTrace();
            if (feedback.isDebugEnabled())
                feedback.debug("WweblogicPlatformHelper: teardown finished");
        } catch (InvocationTargetException ite) {
            feedback.error("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
			if (feedback.isDebugEnabled())
			    feedback.debug(ite);
        } catch (IllegalAccessException iae) {
            feedback.error("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
			if (feedback.isDebugEnabled())
			    feedback.debug(iae);
        }        
        return;
    }

    public int getPlatformType() {
        return 0;
    }

    public int compareTo(Object object) {
        // Objects are ordered by the difference between their hash codes and the hash of this
        // class name.
        return object.hashCode() - hashcode;
    }
	
	//------------------------------------------------------
	// Reflective helper class
	//------------------------------------------------------  
	/**
	 * Helper class that calls the methods on weblogic.trace.Trace class on a version of weblogic supported at the time of impl  
	 */
	private static class WeblogicTraceReflectionHelper { 
		/**
		 * The reference to the weblogic beginTrace(byte[]) static method. 
		 */
		private Method fBeginTrace;
		/**
		 * The reference to the weblogic endTrace() static method. 
		 */
		private Method fEndTrace;
		/**
		 * The reference to the weblogic propagateTrace(byte[]) static method. 
		 */
		private Method fPropagateTrace;
		/**
		 * The reference to the weblogic currentTrace() static method. 
		 */
		private Method fCurrentTrace;
		
		private static final String kBeginTrace = "beginTrace";
		private static final String kEndTrace = "endTrace";
		private static final String kPropagateTrace = "propagateTrace";
		private static final String kCurrentTrace = "currentTrace";
		/**
		* Signatures for the no-argument methods and for
		* beginTrace(byte[]) / propagateTrace(byte[])
		*/
		private static final Class[] kEmptySignature = new Class[0];
		/**
		 * The expected signatures are (byte[]) for beginTrace and propagateTrace and no parameters
		 * for endTrace and currentTrace.
		 */
		private static final Class[] kByteArraySignature = new Class[] {byte[].class};
		private static final Object[] kEmptyArgs = new Object[0];
		
		
		/**
		 * Constructor that serves to store the reference to the method objects.
		 * 
		 * @param traceClass - the trace class we need methods to get invoked on.
		 * @throws NoSuchMethodException - if the trace class lacks one of the methods.
		 */
		WeblogicTraceReflectionHelper(Class traceClass) throws NoSuchMethodException {
			// getDeclaredMethod finds only methods declared directly on traceClass, not inherited
			// ones, and a missing method aborts construction. Each method is later invoked with a
			// null receiver, which Method.invoke accepts only for static methods.
			fBeginTrace = traceClass.getDeclaredMethod(kBeginTrace,kByteArraySignature);
			fEndTrace   = traceClass.getDeclaredMethod(kEndTrace,kEmptySignature);
			fPropagateTrace = traceClass.getDeclaredMethod(kPropagateTrace,kByteArraySignature);
			fCurrentTrace = traceClass.getDeclaredMethod(kCurrentTrace, kEmptySignature);
		}
		

		byte[] beginTrace(byte[] traceArgs) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
			// The array is wrapped so that invoke passes it as the single parameter.
			Object[] args = new Object[] {traceArgs};
			return (byte[]) fBeginTrace.invoke(null, args);
		}

		byte[] endTrace() throws IllegalAccessException, InvocationTargetException {
			return (byte[]) fEndTrace.invoke(null, kEmptyArgs);
		}

		void propagateTrace(byte[] traceArgs) throws IllegalAccessException, InvocationTargetException {
			Object[] args = new Object[] {traceArgs};
			fPropagateTrace.invoke(null, args);
		}

		byte[] currentTrace() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
			// If the trace method returns something other than a byte array, the cast throws a
			// ClassCastException, which getCurrentCrossProcessData catches.
			return (byte[]) fCurrentTrace.invoke(null, kEmptyArgs);
		}

	}
}
