/*
 * Static entry points that instrumented code calls, each forwarding its arguments to the agent
 * held in kAgent. Every entry point catches any Throwable except ThreadDeath, prints its stack
 * trace, and returns a fallback instead of letting the failure reach the caller. The fallback is a
 * shared no-op tracer for the tracer loaders, the original result for substitution, and null for
 * class transformation. While kAgent is unset, the call on it throws NullPointerException, which
 * takes the same fallback path.
 */
package agent.main;

import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;

public class AgentShim {
    
    /**
     * No-op implementation of both tracer interfaces, returned when the agent cannot supply a
     * tracer, so the caller still gets a non-null object whose calls do nothing.
     */
    private static class DesperationTracer 
        implements IParameterizedMethodTracer, IMethodTracer {
    
        public void IMethodTracer_finishTrace() {}
        public void IMethodTracer_setInvocationObject( Object invocationObject ) {}
        public void IMethodTracer_startTrace() {}
        public void IParameterizedMethodTracer_setParameter( int parameterNumber, byte parameterValue ) {}
        public void IParameterizedMethodTracer_setParameter( int parameterNumber, char parameterValue ) {}
        public void IParameterizedMethodTracer_setParameter( int parameterNumber, double parameterValue ) {}
        public void IParameterizedMethodTracer_setParameter( int parameterNumber, float parameterValue ) {}
        public void IParameterizedMethodTracer_setParameter( int parameterNumber, int parameterValue ) {}
        public void IParameterizedMethodTracer_setParameter( int parameterNumber, long parameterValue ) {}
        public void IParameterizedMethodTracer_setParameter( int parameterNumber, short parameterValue ) {}
        public void IParameterizedMethodTracer_setParameter( int parameterNumber, boolean parameterValue ) {}
        public void IParameterizedMethodTracer_setParameter( int parameterNumber, Object parameterValue ) {}
        public void IParameterizedMethodTracer_setReturnValue( byte returnValue ) {}
        public void IParameterizedMethodTracer_setReturnValue( char returnValue ) {}
        public void IParameterizedMethodTracer_setReturnValue( double returnValue ) {}
        public void IParameterizedMethodTracer_setReturnValue( float returnValue ) {}
        public void IParameterizedMethodTracer_setReturnValue( int returnValue ) {}
        public void IParameterizedMethodTracer_setReturnValue( long returnValue ) {}
        public void IParameterizedMethodTracer_setReturnValue( short returnValue ) {}
        public void IParameterizedMethodTracer_setReturnValue( boolean returnValue ) {}
        public void IParameterizedMethodTracer_setReturnValue( Object returnValue ) {}
        public void IParameterizedMethodTracer_setThrownException( Object thrownException ) {}
        /**
         * The only member that returns a value; reporting false means no stubbing is requested,
         * and every other method body is empty.
         */
        public boolean IMethodTracer_shouldStub() { return false; }
        public void IMethodTracer_setShouldStub( boolean shouldStub ) {}
        public void IMethodTracer_setReentrancyOverwrite( boolean reentrancyOverwrite ) {}
        
    }
    
    /**
     * Holds no state, so this one instance serves as the fallback for every caller and thread.
     */
    private static final DesperationTracer kDesperationTracer = new DesperationTracer();
    
    /**
     * Volatile so an agent assigned on one thread is seen by the probe threads that read it;
     * nothing in this class assigns it.
     */
    public static volatile  IAgent kAgent;

    /**
     *  Only prints a notice; the main class name is not used.
     *  
     *  @param pMainClassName the main class name
     */
    public static final void ProbeBuilderEntryPoint_initializeAgentShim( String pMainClassName ) {


        System.out.println( "ProbeBuilderEntryPoint_initializeAgentShim" );


    }

    /**
     *  No longer supported; only prints a notice.
     */
    public static final void ProbeBuilderEntryPoint_traceThrownException( Throwable pThrownException,
            						 String pClassName,
            						 String pMethodName) {
        System.out.println("ProbeBuilderEntryPoint_traceThrownException no longer supported");
    }

    /**
     *  No longer supported; only prints a notice.
     */
    public static final void ProbeBuilderEntryPoint_traceCaughtException( Throwable pThrownException,
            							   String pClassName,
            							   String pMethodName) {
        System.out.println("ProbeBuilderEntryPoint_traceCaughtException no longer supported");
    }
    
    
    /**
     * Passes all six arguments to the agent unchanged and in the same order.
     */
    public static final IMethodTracer ProbeBuilderEntryPoint_loadTracer(
	    				int pProbeHashCode,
               		        	String pProbeClassName,
	                       		String pProbeMethodName,
	                       		String pProbeMethodDescriptor,
	                       		Object pTracedObject,
	                       		String pMatchedIntroscopePointCut) {
        try {
            	return kAgent.IAgent_loadTracer( pProbeHashCode,
            			 		 pProbeClassName,
                               		 	 pProbeMethodName,
                               		 	 pProbeMethodDescriptor,
                               		 	 pTracedObject,
                                                 pMatchedIntroscopePointCut ); 
        }
        catch( ThreadDeath td ) {
            // ThreadDeath is a Throwable, so it must be caught and rethrown before the general
            // handler below; otherwise a thread being stopped would be swallowed here.
            throw td;
        }
        catch( Throwable t ) {
            try {
                // Printing is wrapped in its own try because printing the stack trace can itself
                // throw, and that must not escape either.
                t.printStackTrace();
            }
            catch( ThreadDeath td ) {
                throw td;
            }
            catch( Throwable ignored ) {
                // Ignored: nothing but ThreadDeath may leave this entry point.
            }
            // A failed lookup still gives the probe a usable tracer rather than null or an
            // exception.
            return kDesperationTracer;
        }
    }
    
    
    /**
     * Same guard and fallback as the plain tracer loader; the one fallback instance fits both
     * return types because it implements both interfaces.
     */
    public static final IParameterizedMethodTracer ProbeBuilderEntryPoint_loadParameterizedTracer(
	    				 int pProbeHashCode,
	               		         String pProbeClassName,
		                         String pProbeMethodName,
		                         String pProbeMethodDescriptor,
		                         Object pTracedObject,
                                         String pMatchedIntroscopePointCut ) {
        try {
            	return kAgent.IAgent_loadParameterizedTracer( pProbeHashCode,
	            			 		      pProbeClassName,
	        		              		      pProbeMethodName,
	        		              		      pProbeMethodDescriptor,
	        		              		      pTracedObject,
	        		                 	      pMatchedIntroscopePointCut ); 
        }
        catch( ThreadDeath td ) {
            throw td;
        }
        catch( Throwable t ) {
            try {
                t.printStackTrace();
            }
            catch( ThreadDeath td ) {
                throw td;
            }
            catch( Throwable ignored ) {
                // Ignored: nothing but ThreadDeath may leave this entry point.
            }
            return kDesperationTracer;
        }
    }
    
    public static final void ProbeBuilderEntryPoint_noticeEvent( Object pEventSpecificReference,
            				 		         String pProbeClassName,
            				 			 String pProbeMethodName,
            				 			 String pProbeMethodDescriptor,
            				 			 String pEventNoticingClass,
            				 			 String pEventName,
            				 			 String pEventSpecificData,
            				 			 String pSubgroupName ) {
        try {
            // The argument order differs from this method's parameters: the event reference,
            // received first, goes to the agent sixth, between the event name and the event data.
            kAgent.IAgent_noticeEvent( pProbeClassName,
	                         	       pProbeMethodName,
	                         	       pProbeMethodDescriptor,  
	                         	       pEventNoticingClass,
	                         	       pEventName,
	                         	       pEventSpecificReference,
	                         	       pEventSpecificData,
	                         	       pSubgroupName );     
        }
        catch( ThreadDeath td ) {
            throw td;
        }
        catch( Throwable t ) {
            try {
                t.printStackTrace();
            }
            catch( ThreadDeath td ) {
                throw td;
            }
            catch( Throwable ignored ) {
                // Ignored: nothing but ThreadDeath may leave this entry point.
            }
        }
    }
    
    public static final Object ProbeBuilderEntryPoint_substituteResult(
        	    Object pOrigResult, 
        	    Object pThis, 
        	    String pClassName ) {
        // Preset to the original so any failure in the agent returns the caller's value unchanged.
        Object result = pOrigResult;
        try {
            // The receiver is passed before the original result, the reverse of this method's
            // parameter order.
            result = kAgent.substituteResult( pThis, pOrigResult, pClassName );
        }
        catch( ThreadDeath td ) {
            throw td;
        }
        catch( Throwable t ) {
            try {
                t.printStackTrace();
            }
            catch( ThreadDeath td ) {
                throw td;
            }
            catch( Throwable ignored ) {
                // Ignored: nothing but ThreadDeath may leave this entry point.
            }
        }
        return result;
    }
    
    /**
     *  Hands the class bytes to the agent for transformation.
     *
     *  @param pClassLoaderIsAvailable      is class loader valid?
     *  @param pLoader                      the class loader
     *  @param pClassName                   the class name
     *  @param pClassBeingRedefined         the class
     *  @param pProtectionDomain            parameter
     *  @param pClassFileBytes              raw bytes
     */
    public static final byte[] ProbeBuilderEntryPoint_transformClass( boolean pClassLoaderIsAvailable,
                                                                      ClassLoader pLoader,
                                                                      String pClassName,
                                                                      Class pClassBeingRedefined,
                                                                      java.security.ProtectionDomain pProtectionDomain,
                                                                      byte[] pClassFileBytes ) {
        try {
            return kAgent.IAgent_transformClass( pClassLoaderIsAvailable,
            					 pLoader, 
            					 pClassName,
            					 pClassBeingRedefined,
            					 pProtectionDomain,
            					 pClassFileBytes );    
        }
        catch( ThreadDeath td ) {
            throw td;
        }
        catch( Throwable t ) {
            try {
                t.printStackTrace();
            }
            catch( ThreadDeath td ) {
                throw td;
            }
            catch( Throwable ignored ) {
                // Ignored: nothing but ThreadDeath may leave this entry point.
            }
            // On failure the caller gets null, not the bytes it passed in.
            return null;
        }
    }
 
    

}
