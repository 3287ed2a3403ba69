/*
 * Carries transaction-trace correlation data between processes on WebSphere by storing a
 * serializable object in the UserWorkArea found through JNDI, and calls that work area only
 * through reflection. isValidForPlatform caches in a static status whether the JNDI lookup
 * succeeds, and initialize, teardown and getCurrentCrossProcessData act only while that status is
 * 0. A thread-local PerThreadWorkAreas holds each thread's work area object and a nesting count,
 * so initialize and teardown calls must pair up: each initialize begins a named work area and
 * raises the count, and each teardown lowers it and runs remove and complete. On read, incoming
 * data is synced into the agent's cross-process cache or a new GUID is generated;
 * incrementAndPropagateSequenceId writes the updated cache back through set.
 */
package com.dorratra.introscope.agent.transactiontrace.websphere;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.naming.ConfigurationException;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Platform-specific cross-process correlation helper methods for WebSphere.
 */
public class WebSpherePlatformCrossProcessDataHelper implements IPlatformCrossProcessDataHelper
{
 
    /**
     * Lookups left before a warning is logged; reset to kCountdownInitialValue after a successful
     * lookup or after the warning.
     */
    private int checkCountdown;
    private static final int kCountdownInitialValue = 500; // lookup attempts before a warning is logged
    private IModuleFeedbackChannel feedback;
    /**
     * Hash of this class's name, computed once in the constructor and used only by compareTo.
     */
    private int hashcode;
    /**
     * Names of threads whose InitialContext lookup threw ConfigurationException; for these
     * isValidForPlatform returns the cached status at once and never retries JNDI. The set is
     * synchronized because several threads can add to it and read it.
     */
    private Set badThreads;
    
    // By default the WebSphere context status is unknown until a lookup succeeds.

    private static int inWASContextStatus = 2;// 0 for true, 1 for false, 2 for don't know yet
    /**
     * One reflection helper shared by all threads; it caches the Method objects resolved from the
     * first work area it finds.
     */
    private static WebSphereWorkAreaReflectionHelper sHelper = new WebSphereWorkAreaReflectionHelper();
    private static final String kWorkAreaName = "com.dorratra.introscope.transactiontrace.WorkAreaName";
    
    /**
     * Looked up both by isValidForPlatform, to decide validity, and by createNewWorkArea, to get
     * the object whose methods are invoked.
     */
    public static final String kWorkAreaJNDIName = "java:comp/websphere/UserWorkArea";
    
    // The work areas associated with this particular thread.
    // The work area service works by thread, so no synchronization is needed.
    private static ThreadLocal fWorkAreasThreadLocal = new ThreadLocal() {

      // On a thread's first get this gives it its own holder with a count of 0 and no work area.
      protected Object initialValue() {
          return new PerThreadWorkAreas();
      }

    };
    
    public WebSpherePlatformCrossProcessDataHelper(IModuleFeedbackChannel feedback) {
        this.feedback = feedback;
        this.checkCountdown = kCountdownInitialValue;
        this.badThreads = Collections.synchronizedSet(new HashSet());
        this.hashcode = this.getClass().getName().hashCode();
    }
    
    public int getPlatformType() {
       return 1;
    }
    
    /**
     * Checks whether this platform context is valid
     * @return int one of static status ids
     */    	
    public int isValidForPlatform() throws NameNotFoundException {
       // Threads are told apart by name, so two threads with the same name share one badThreads
       // entry.
       String thread = Thread.currentThread().getName();
       int proceed = inWASContextStatus;
       
       if (badThreads.contains(thread)) {
           return inWASContextStatus;
       }
       
       // JNDI is tried only while the status is unknown and attempts remain; once the status is 0,
       // every later call on any thread skips this block and returns 0. Example: with
       // checkCountdown at 1 the countdown drops to 0, the lookup fails, the warning is logged and
       // the countdown goes back to 500.
       if (proceed == 2 && this.checkCountdown > 0) {
           // still trying to determine WAS context status
           this.checkCountdown--;
            InitialContext context = null;
            
            try {
               context = new InitialContext();
                            
               Object workArea = context.lookup(kWorkAreaJNDIName);
               
               if (workArea != null) {
                   // Writing the static status here makes the result stick for all instances until
                   // setInWASContext clears it.
                   proceed = inWASContextStatus = 0;  // We are definitely in WAS context
                   this.checkCountdown = kCountdownInitialValue;
               }
            } catch(ConfigurationException ce) {
                // The thread is marked bad, and the status it returns keeps its earlier value,
                // normally 2.
                badThreads.add(thread);
            } catch(NameNotFoundException nnfe) {
                // Rethrown after the countdown has already been decremented; each caller catches
                // it, reports it on the agent feedback channel and skips its work-area step.
                throw nnfe;
            } catch(NamingException ne) {
               try {
                   // Any other naming failure is only reported; the status stays unknown, so later
                   // calls retry until the countdown runs out.
                   AgentShim.getAgent().IAgent_getModuleFeedback().error(ne);
               } catch (AgentNotAvailableException e) {
                   e.printStackTrace();
               }
            }
            
            if (this.checkCountdown <= 0)  {
            	feedback.warn("WebSphere cross-process support: Unable to access the UserWorkArea service for " + kCountdownInitialValue + " attempts.");
            	this.checkCountdown = kCountdownInitialValue;
            }
        }
      
      return proceed;
    }

    /**
     * Clears the cached status so the next isValidForPlatform call looks up JNDI again;
     * checkCountdown and badThreads are left as they are.
     */
    public static  void setInWASContext()
    {
    	inWASContextStatus = 2;
    }
    
    /**
     * Runs all necessary initialization for correlating the cross-process data on this particular thread.
     * @param feedback A report channel for errors - if debug feedback is enabled through the IModuleFeedbackChannel, this
     * will also be used for debugging activities.  The caller may use whatever feedback channel he/she deems appropriate.
     */
    public boolean initialize(IModuleFeedbackChannel feedback)
    {
        boolean result = false;
        
        try {
            if (isValidForPlatform() == 0)
            {
                // The first initialize on a thread looks up a work area and stores it with count
                // 1, while a nested initialize reuses the stored one and raises the count; two
                // nested calls give a count of 2, so two teardowns are needed before the reference
                // is cleared.
                PerThreadWorkAreas  workAreas = (PerThreadWorkAreas)fWorkAreasThreadLocal.get();
                
                Object workArea = workAreas.getWorkArea();
                if (workArea == null) {
                    // If the lookup yields null, setWorkArea still stores null and counts it, and
                    // sHelper.initialize is skipped, so the result stays false.
                    workArea = sHelper.createNewWorkArea();
                    workAreas.setWorkArea(workArea);
                } else {
                	workAreas.incrementWorkAreas();
                	if (feedback.isDebugEnabled())
                	{
                		feedback.debug("Added a new work area for this thread: " + Thread.currentThread() + ", total areas now: " + workAreas.numOfWorkAreas);
                	}
                }
                if (workArea != null) {
                    // Begins the named work area on the object just stored; the result is true
                    // only if that begin call succeeds.
                    result = sHelper.initialize(feedback);
                }
            }
        } catch (NameNotFoundException nnfe) {
            try {
                AgentShim.getAgent().IAgent_getModuleFeedback().error(nnfe);
            } catch (AgentNotAvailableException e) {
                e.printStackTrace();
            }
        } catch(Exception e) {
            // Other failures, such as NoSuchMethodException from resolving the work area methods,
            // are logged only at debug level, and false is returned.
            if (feedback.isDebugEnabled())
                feedback.debug(e);
        }
        
        return result;
    }
    
   /**
    * Returns the current thread's stored work area; this is null before any initialize and after
    * the count has dropped back to zero.
    */
   private static final Object getWorkAreaObject() {
      PerThreadWorkAreas workAreas = (PerThreadWorkAreas)fWorkAreasThreadLocal.get();
      
      return workAreas.getWorkArea();
   }
 
    /**
     * Performs necessary cleanup for correlating the cross-process data on this particular
     * thread.
     * @param feedback A report channel for errors - if debug feedback is enabled through the IModuleFeedbackChannel, this
     * will also be used for debugging activities.  The caller may use whatever feedback channel he/she deems appropriate.
     */
    public void teardown(IModuleFeedbackChannel feedback) {
        try {
            // Nothing is torn down, and the count is not lowered, unless the platform status is 0.
            if (isValidForPlatform() == 0)
                sHelper.teardown(feedback);
        } catch (NameNotFoundException nnfe) {
            try {
                AgentShim.getAgent().IAgent_getModuleFeedback().error(nnfe);
            } catch (AgentNotAvailableException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Retrieve the cross-process data for this transaction.
     * @param create Passed through to the work area helper.
     * @param feedback A report channel for errors - if debug feedback is enabled through the IModuleFeedbackChannel, this
     * will also be used for debugging activities.  The caller may use whatever feedback channel he/she deems appropriate.
     * @return Cross process correlation data of the current thread, or null if unavailable
     */
    
    public SharedCrossProcessData getCurrentCrossProcessData(boolean create, IModuleFeedbackChannel feedback) {
        SharedCrossProcessData result = null;
        
        try {
            // When the platform status is not 0, the result stays null and no cache is touched.
            if (isValidForPlatform() == 0) {
              result = sHelper.getCrossProcessObject(create, feedback);
            }
         } catch (NameNotFoundException nnfe) {
            try {
                AgentShim.getAgent().IAgent_getModuleFeedback().error(nnfe);
            } catch (AgentNotAvailableException e) {
                e.printStackTrace();
            }
         }
        
        return result;
    }

   /**
    * Returns the other object's hash minus this class-name hash, so the result is 0 exactly when
    * the two hashes are equal.
    */
   public int compareTo(Object obj) {
      return obj.hashCode() - this.hashcode;
   }

    /**
     * Increments the thread-specific cache's sequence ID and propagates it out to the work area.
     */
    public void incrementAndPropagateSequenceId(IModuleFeedbackChannel feedback) {
        SharedCrossProcessData cache = null;
        
        try {
            // The sequence id is raised on the tracer's per-thread cache and then written back to
            // the work area; if the agent is unavailable, both steps are skipped without any
            // report.
            cache = AgentShim.getAgent().IAgent_getComponentTracer().getCrossProcessDataCache();
            if (cache != null) 
                cache.incrementSequenceId(); 
            sHelper.setCrossProcessObject( cache, feedback );
        }catch (AgentNotAvailableException e) {
        }
    }
	
    /**
     * Calls get, set, begin, complete and remove on the work area by reflection, resolving the
     * Method objects from the runtime class of the object that JNDI returns.
     */
    private static class WebSphereWorkAreaReflectionHelper
    {
        private Method getMethod;
        private Method setMethod;
        private Method beginMethod;
        private Method completeMethod;
        private Method removeMethod;

        /**
         * Starts true and is set true again each time a work area is resolved; it is read only
         * through isValid.
         */
        private boolean valid = true;

        // WebSphere object and method names
        private static final String kGetMethodName = "get";
        /**
         * The signatures are get(String), set(String, Serializable), begin(String), complete() and
         * remove(String); begin and remove reuse the one-String array.
         */
        private static final Class[] kGetMethodSignature = new Class[] { String.class };

        private static final String kSetMethodName = "set";
        private static final Class[] kSetMethodSignature = new Class[] { String.class, Serializable.class };

        private static final String kBeginMethodName = "begin";
        private static final Class[] kBeginMethodSignature = kGetMethodSignature;

        private static final String kCompleteMethodName = "complete";
        private static final Class[] kCompleteMethodSignature = new Class[] {};

        private static final String kRemoveMethodName = "remove";
        private static final Class[] kRemoveMethodSignature = kGetMethodSignature;

        /**
         * Property key under which the cross-process data is stored in, and read from, the work
         * area.
         */
        private static final String kPropertyKey = "com.dorratra.introscope.spec.server.transactiontrace.websphere.WorkAreaPropertyKey";

        private boolean initialize(IModuleFeedbackChannel feedback)
        {
           boolean result = false;
          
           try
           {
              // Uses the work area stored for this thread; if the Method objects were never
              // resolved, the invoke throws, the catch below handles it and false is returned.
              Object workArea = WebSpherePlatformCrossProcessDataHelper.getWorkAreaObject();
              
              if (workArea != null)
              {
                  Object[] beginArgs = new Object[] { kWorkAreaName };
                  beginMethod.invoke(workArea, beginArgs);
                  
                  result = true;
              }
           } catch (Throwable t)
           {
              if (feedback.isDebugEnabled()) {
                  feedback.debug("WebspherePlatformCrossProcessDataHelper: initialize unable to access workArea "+t);
              }
           }
           
           return result;
        }
        
        private void teardown(IModuleFeedbackChannel feedback)
        {
            if ( feedback.isDebugEnabled() )
                feedback.debug("WebspherePlatformCrossProcessDataHelper: teardown actual tearing down started for thread: " + Thread.currentThread());  
            // The work area reference is captured before the count is lowered, so the last
            // teardown, which clears the stored reference, still runs remove and complete on the
            // captured object.
            PerThreadWorkAreas workAreas = ((PerThreadWorkAreas)fWorkAreasThreadLocal.get());            
            Object workArea = workAreas.getWorkArea();
            // decrement the workArea count; the thread's work area is released once the count reaches zero
            workAreas.decrementWorkAreas(); 
            if (workArea != null)
            {
            	    try {
                   // Remove and complete sit in separate try blocks, so a failed remove does not
                   // stop complete from ending the work area that the matching initialize began.
                   Object[] removeArgs = new Object[] { kPropertyKey };
                   removeMethod.invoke(workArea, removeArgs);
            	    } catch (Throwable t) {
                   if (feedback.isDebugEnabled()) {
                        feedback.debug("WebspherePlatformCrossProcessDataHelper: teardown unable to access workArea for remove" + t.getCause());
                    }
               }
            	    try {
                   Object[] completeArgs = new Object[] { };
                   completeMethod.invoke(workArea, completeArgs);
                   if ( feedback.isDebugEnabled() )
                       feedback.debug("WebspherePlatformCrossProcessDataHelper: teardown actual tearing down complete for thread: " + Thread.currentThread());
               } catch (Throwable t)
               {
                  if (feedback.isDebugEnabled()) {
                      feedback.debug("WebspherePlatformCrossProcessDataHelper: teardown unable to access workArea for complete" + t.getCause());
                  }
               }
            }
        }

        // Looks up the user work area via JNDI and resolves its reflective methods.
        private Object createNewWorkArea() throws NoSuchMethodException
        {
            Object result = null;
            InitialContext initialContext = null;

            try
            {
               // A NamingException is swallowed and null is returned, while NoSuchMethodException
               // from resolving the methods reaches the caller.
               initialContext = new InitialContext();
               
               result = initialContext.lookup(kWorkAreaJNDIName);
               
               if (result != null)
               {
                  Class userWorkAreaClass = result.getClass();
                  getMethodObjects(userWorkAreaClass);
                  this.valid = true;
               }
            } catch (NamingException ne)
            {
            }
            
            return result;
        }

       /**
        * Each Method is resolved once, through public getMethod, from the first class it is given;
        * later work areas reuse those Method objects even if their class differs.
        */
       private void getMethodObjects(Class workAreaClass) throws NoSuchMethodException
       {
          if (getMethod == null)
          {
             getMethod = workAreaClass.getMethod(kGetMethodName, kGetMethodSignature);
          }
          if (setMethod == null)
          {
             setMethod = workAreaClass.getMethod(kSetMethodName, kSetMethodSignature);
          }
          if (beginMethod == null)
          {
             beginMethod = workAreaClass.getMethod(kBeginMethodName, kBeginMethodSignature);
          }
          if (completeMethod == null)
          {
             completeMethod = workAreaClass.getMethod(kCompleteMethodName, kCompleteMethodSignature);
          }
          if (removeMethod == null)
          {
             removeMethod = workAreaClass.getMethod(kRemoveMethodName, kRemoveMethodSignature);
          }
       }
       

        SharedCrossProcessData getCrossProcessObject(boolean create, IModuleFeedbackChannel feedback)
        {
            SharedCrossProcessData result = null;
            
            try
            {
            	    // Without a per-thread cache, null is returned and the work area is not read.
            	    SharedCrossProcessData cache = AgentShim.getAgent().IAgent_getComponentTracer().getCrossProcessDataCache();
            	    if ( cache == null ) {
            	    		return result;
            	    }
            	    
            	    // check thread local to see if a GUID exists, if so, stick with it.
	            if (cache.getCorrelationID() == null) { 
               // Only when the cache has no correlation id yet is the incoming data read from the
               // work area; if this thread has no work area, null is returned.
               Object workArea = WebSpherePlatformCrossProcessDataHelper.getWorkAreaObject();
               if (workArea == null) {
            	   		return result;
               }
               Object[] args = new Object[] { kPropertyKey };
               Object obj = getMethod.invoke(workArea, args);
               
               SharedCrossProcessData.SerializableSharedCrossProcessData serObj = null;
               
               if (obj != null)
               {
                   // Any object of another type under the key is ignored, just like a missing
                   // value, and a new correlation id is created for it below.
                   if (obj instanceof SharedCrossProcessData.SerializableSharedCrossProcessData)
                   {
                       serObj = (SharedCrossProcessData.SerializableSharedCrossProcessData) obj; 
                   }
                   else
                   {
                       if (feedback.isDebugEnabled()) {
                           AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebspherePlatformCrossProcessDataHelper: received an older/incompatible cross process data on wire." +
                           "Ignoring this data, creating new correlation data");
                       }
                   }
               }
               else
               {
                   if (feedback.isDebugEnabled()) {
                       AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebspherePlatformCrossProcessDataHelper: received null object on get from workAarea");
                   }
               }
               
               if (serObj != null) 
               {
                   if (feedback.isDebugEnabled()) {
                       AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebspherePlatformCrossProcessDataHelper: syncing SharedCrossProcessData with data from workArea");
                   }
                   // Incoming data with a null correlation id is neither synced nor replaced, so
                   // the cache is returned still lacking a correlation id.
                   if (serObj.getCorId() != null)
                   {
                       if (feedback.isDebugEnabled()) {
                           AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebspherePlatformCrossProcessDataHelper: populating the cache with data from cross process workAarea");
                       }
                       cache.syncCache(serObj);
                   }
                   else
                       if (feedback.isDebugEnabled()) {
                           AgentShim.getAgent().IAgent_getModuleFeedback().debug("Incorrect/Blank correlation information was obtained from workAarea. Cross process correlation may not work correctly");
                       }
               }
               else
               {
                   if (feedback.isDebugEnabled()) {
                   		AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebspherePlatformCrossProcessDataHelper: populating the cache with created cross process data" );
                   } 
                   // No usable incoming data: a fresh GUID is set, a new sequence id is created,
                   // and the propagation flag and component count are set to 0.
                   cache.setCorrelationID(GUIDGenerator.getInstance().generateKey(), true );
                   cache.createSeqID();
                   cache.setPropagationFlag(0);
                   cache.setComponentCount(0);
               }
            	    }
               else {
                   if (feedback.isDebugEnabled()) {
                       AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebspherePlatformCrossProcessDataHelper: using existing cache");
                   }
            	    // A correlation id already in the cache wins over the work area, and the cache
            	    // is marked as not the first in this process.
            	    cache.setFirstInProcessFlag( false );
               }
               
               result = cache;
            }
            catch (ThreadDeath e)
            {
                // ThreadDeath is rethrown so that stopping a thread still works; every other
                // Throwable is only logged at debug level, and null is returned.
                throw e;
            }
            catch (Throwable t)
            {
               try
               {
                  if (feedback.isDebugEnabled())
                      feedback.debug("WebspherePlatformCrossProcessHelper: getCrossProcessObject work area service error " + t);
               } catch (ThreadDeath e)
               {
                  throw e;
               }
               catch (Throwable noase)
               {
               }
            }
            
            return result;
        }

        /**
         * Stores the outgoing serializable form of the data under kPropertyKey; returns false when
         * this thread has no work area or the call fails.
         */
        boolean setCrossProcessObject(SharedCrossProcessData data, IModuleFeedbackChannel feedback)
        {
            boolean result = false;
            
            try
            {
                Object workArea = WebSpherePlatformCrossProcessDataHelper.getWorkAreaObject();
                
                if (workArea != null)
                {
                    Object[] args = new Object[] { kPropertyKey, data.getOutgoingSerializableInstance() };
                    setMethod.invoke(workArea, args);
                    result = true;
                }
            }
            catch (ThreadDeath e)
            {
               throw e;
            } 
            catch (Throwable t)
            {
               try
               {
                  if (feedback.isDebugEnabled())
                      feedback.debug("WebspherePlatformCrossProcessHelper: setCrossProcessObject work area service error " + t.getCause());
               } catch (ThreadDeath e)
               {
                  throw e;
               }
               catch (Throwable noase)
               {
               }
            }
            
            return result;
        }

        /**
         * Runs remove and then complete like teardown, but leaves the per-thread count and stored
         * reference unchanged.
         */
        boolean removeCrossProcessObject(IModuleFeedbackChannel feedback)
        {
            boolean result = false;
            
            try
            {
                Object workArea = WebSpherePlatformCrossProcessDataHelper.getWorkAreaObject();

                if (workArea != null)
                {
                   Object[] removeArgs = new Object[] { kPropertyKey };
                   removeMethod.invoke(workArea, removeArgs);
                   Object[] completeArgs = new Object[] { };
                   completeMethod.invoke(workArea, completeArgs);
                   
                   result = true;
                }
            }
            catch (ThreadDeath e)
            {
                throw e;
            } 
            catch (Throwable t)
            {
               try
               {
                  if (feedback.isDebugEnabled())
                      feedback.debug("Unable to access the WebSphere work area service: " + t.toString());
               } catch (ThreadDeath e)
               {
                  throw e;
               }
               catch (Throwable noase)
               {
               }
            }
            
            return result;
        }

        boolean isValid()
        {
            return valid;
        }

    }
    
    /**
     * Holds one thread's work area object and the number of initialize calls not yet matched by
     * teardown; it is reached only through the thread-local, so only its own thread uses it.
     */
    private static final class PerThreadWorkAreas {
       private int numOfWorkAreas = 0;
       private Object workAreaObject = null;
       
       PerThreadWorkAreas() {
       }
       
       Object getWorkArea() {
          return workAreaObject;
       }
       
       void setWorkArea( Object wa ) {
          // An existing work area is replaced after a warning, and the count is raised anyway.
          if (workAreaObject != null) {
             try
             {
                AgentShim.getAgent().IAgent_getModuleFeedback().warn("setWorkArea(); no need to set new work area; " +
                         "work area is already present; numOfWorkAreas: " + numOfWorkAreas);
             } catch (AgentNotAvailableException e) {
                e.printStackTrace();
             }
          }
          workAreaObject = wa;
          incrementWorkAreas();
       }

       void incrementWorkAreas() {
          ++numOfWorkAreas;

          try
          {
             if (AgentShim.getAgent().IAgent_getModuleFeedback().isDebugEnabled()) {
                // The new count is written at warn level, but only when debug output is enabled.
                AgentShim.getAgent().IAgent_getModuleFeedback().warn("incrementWorkAreas() after: " + numOfWorkAreas);
             }
          } catch (AgentNotAvailableException e) {
             e.printStackTrace();
          }
       }

       void decrementWorkAreas() {
          // The count never goes below zero; when it reaches zero the reference is cleared so the
          // next initialize looks up a fresh work area. Example: count 1 becomes 0 and the object
          // is set to null, while a call at count 0 only logs a warning.
          if (numOfWorkAreas > 0) {
             --numOfWorkAreas;
             if (numOfWorkAreas == 0) {
                workAreaObject = null;

                try
                {
                   if (AgentShim.getAgent().IAgent_getModuleFeedback().isDebugEnabled()) {
                      AgentShim.getAgent().IAgent_getModuleFeedback().debug("decrementWorkAreas(): number of work areas has been made zero");
                   }
                } catch (AgentNotAvailableException e) {
                   e.printStackTrace();
                }
             }
          } else {
             try
             {
                AgentShim.getAgent().IAgent_getModuleFeedback().warn("decrementWorkAreas(): number of work areas are already zero");
             } catch (AgentNotAvailableException e) {
                e.printStackTrace();
             }
          }
          
          try
          {
             if (AgentShim.getAgent().IAgent_getModuleFeedback().isDebugEnabled()) {
                AgentShim.getAgent().IAgent_getModuleFeedback().debug("decrementWorkAreas() after: " + numOfWorkAreas);
             } 
          } catch (AgentNotAvailableException e) {
             e.printStackTrace();
          }
       }
    }
 
}
