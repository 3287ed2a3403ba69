/*
 * Detects WebSphere by looking up the UserWorkArea through JNDI and, when it is found, reads and
 * writes the agent's cross-process correlation data in that work area by reflection. The outer
 * class gates each operation on isValidForPlatform, which keeps a successful lookup in a static
 * status and warns after every 500 failed attempts. A single static nested helper resolves the
 * work area's get, set, begin, complete and remove methods and invokes them on a work area object
 * held per thread in a ThreadLocal. initialize looks that object up and begins a named area,
 * getCurrentCrossProcessData fills the agent's cache from it, incrementAndPropagateSequenceId
 * writes the cache back, and teardown removes the property, completes the area and clears the
 * thread's entry.
 */
package com.dorratra.introscope.agent.transactiontrace.websphere;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.naming.ConfigurationException;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class WebSpherePlatformCrossProcessDataHelper implements IPlatformCrossProcessDataHelper {

   /**
    * Lookups left before the failure warning; decremented on each lookup attempt while WebSphere
    * is unconfirmed, and reset to 500 on success or after the warning.
    */
   private int checkCountdown;

   private static final int kCountdownInitialValue = 500;

   private IModuleFeedbackChannel feedback;

   /**
    * Hash of this class's name, used by compareTo in place of the object's own hash code.
    */
   private int hashcode;

   /**
    * Names of threads whose JNDI lookup failed with ConfigurationException; such a thread skips
    * further lookups. It is keyed by name, so a later thread with the same name is skipped too.
    */
   private Set badThreads;

   /**
    * 2 means WebSphere is not yet confirmed and 0 means a UserWorkArea lookup succeeded. It is
    * static, so one success counts for every instance and thread, and nothing here sets it back to
    * 2.
    */
   private static int inWASContextStatus = 2;

   /**
    * Shared by all threads; its Method fields are filled lazily the first time getWorkArea finds a
    * work area.
    */
   private static WebSphereWorkAreaReflectionHelper sHelper = new WebSphereWorkAreaReflectionHelper();

   /**
    * Name passed to begin when a thread's work area is started.
    */
   private static final String kWorkAreaName = "com.dorratra.introscope.transactiontrace.WorkAreaName";

   public static final String kWorkAreaJNDIName = "java:comp/websphere/UserWorkArea";

   // This holds the JNDI lookup for the WorkArea object 
   private static ThreadLocal fWorkAreaObject = new ThreadLocal();

   private static IModuleFeedbackChannel feedbackChannel;

   public WebSpherePlatformCrossProcessDataHelper(IModuleFeedbackChannel feedback) {
      super();
      this.feedback = feedback;
      this.checkCountdown = kCountdownInitialValue;
      // Synchronized because threads add their names and check membership concurrently.
      this.badThreads = Collections.synchronizedSet(new HashSet());
      hashcode = getClass().getName().hashCode();
   }

   /**
    * If this method returns a non-zero value, the current platform is known to
    * not support the services being provided by the class implementing this
    * interface and the class should not be used.
    */
   public int isValidForPlatform() throws NameNotFoundException {
      // Threads are tracked by name, not by Thread object.
      String threadName = Thread.currentThread().getName();
      int result = inWASContextStatus;

      // If this exception thrower does not pass this test for this thread,
      // return a no-go
      if (badThreads.contains(threadName))
         return inWASContextStatus;

      // The lookup runs only while the status is unconfirmed; after a success every call returns 0
      // without touching JNDI.
      if ((result == 2) && (checkCountdown > 0)) {
         checkCountdown--;

         // Use a direct JNDI look up to find to see if we're actually running on WebSphere
         InitialContext jndi = null;
         try {
            jndi = new InitialContext();
            Object workAreaObj = jndi.lookup(kWorkAreaJNDIName);
            if (workAreaObj != null) {
               inWASContextStatus = 0;
               result = inWASContextStatus;
               checkCountdown = kCountdownInitialValue;
            }
         } catch (javax.naming.ConfigurationException ce) { // Not running in WAS environment.
            // Only this exception marks the thread; later calls from it return at once without
            // another lookup.
            badThreads.add(threadName);
         }
         catch (NameNotFoundException nnfe) {
        	 // Rethrown so callers log it through the agent; this catch must come before
        	 // NamingException because NameNotFoundException is a subclass of it.
        	 throw nnfe;
         }
         catch (NamingException ne) { // Not running in WAS environment.
             // Other naming failures are logged but leave the thread eligible for another lookup
             // on its next call.
             try {
				AgentShim.getAgent().IAgent_getModuleFeedback().error(ne);
			} catch (AgentNotAvailableException e) { //do not expect to ever get this exception.
				e.printStackTrace();
			}

         }
         // Example: after 500 unconfirmed lookups the countdown reaches 0, one warning is logged
         // and the count restarts at 500, so lookups never stop.
         if (checkCountdown <= 0) {
            this.feedback.warn("WebSphere cross-process support: Unable to access the UserWorkArea service for " + kCountdownInitialValue + " attempts.");
            checkCountdown = kCountdownInitialValue;
         }
      }

      return result;
   }

   /**
    * Each thread is initialized on its initial entry into the receiver via 1 of
    * n possible mechanisms. This method provides a hook in which Platform
    * specific initialization code can be implemented.
    * 
    * @return true if the thread initialization succeeded, false if it did not
    */
   public boolean initialize(IModuleFeedbackChannel feedback) {
      boolean result = false;

      try {
         // Any non-zero status leaves result false without touching the work area.
         if (isValidForPlatform() == 0) {
            Object obj = fWorkAreaObject.get();
            // probably covered or not necessary, but fast.
            if (obj == null) {
               // getWorkArea also resolves the reflected methods, so this must run before the
               // helper invokes any of them.
               obj = sHelper.getWorkArea();
               fWorkAreaObject.set(obj);
            }
            if (obj != null) {
               // Begins the named work area on this thread; true only if that invocation
               // succeeded.
               result = sHelper.initialize(feedback);
            }
         }
      }
      catch (NameNotFoundException e) {
    	  try {
			AgentShim.getAgent().IAgent_getModuleFeedback().error(e);
	  	  } catch (AgentNotAvailableException e2) {
	  		e2.printStackTrace();
	  	  }
      }
      catch (Exception e) {
         if (feedback.isDebugEnabled())
            feedback.debug(e);
      }

      return result;
   }

   /**
    * This method is called when the thread leaves the entry placed into the
    * Cache by the receiver (this is persumed to be a web trace)
    */
   public void teardown(IModuleFeedbackChannel feedback) {
	 try{
      if (isValidForPlatform() == 0) {
         // Removes the stored property and completes the area before the thread's entry is
         // dropped.
         sHelper.teardown(feedback);
         // Clearing the entry makes the next initialize on this thread repeat the JNDI lookup.
         fWorkAreaObject.set(null);
      }
	 }
	 catch (NameNotFoundException e2) {
 		 try {
 			AgentShim.getAgent().IAgent_getModuleFeedback().error(e2);
 		 } catch (AgentNotAvailableException e) {
 			e.printStackTrace();
 		 }
 	 }
   }

   /*
    * This method is used to get the cross-process information from WebSphere.
    * It returns null if the platform is not valid or no cache is available,
    * otherwise it returns the populated cross-process data cache.
    * 
    * @see com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper#getCurrentCrossProcessData(boolean, IModuleFeedbackChannel)
    */
   public SharedCrossProcessData getCurrentCrossProcessData(boolean create, IModuleFeedbackChannel feedback) {
      SharedCrossProcessData result = null;

	try {
     // Returns null on a non-WebSphere platform or when the lookup throws NameNotFoundException.
     if (isValidForPlatform() == 0) {
        result = sHelper.getCrossProcessObject(create, feedback);
     }
	}
	catch (NameNotFoundException e) {
 		try {
 			AgentShim.getAgent().IAgent_getModuleFeedback().error(e);
	 	  } catch (AgentNotAvailableException e2) {
	 		e2.printStackTrace();
	 	  }
	}
      return result;
   }

   public int compareTo(Object other) {
      // Positive when the other object's hash code exceeds this class name's hash, e.g. 10 against
      // 4 gives 6.
      return other.hashCode() - this.hashcode;
   }

   // This is not well-formed!!! It needs to take into consideration duplicate
   // keys and be thread safe!!! XXX
   private static class WebSphereWorkAreaReflectionHelper {

      /**
       * Resolved from the runtime class of the JNDI object, so this code needs no compile-time
       * WebSphere types.
       */
      private Method getMethod;

      private Method setMethod;

      private Method beginMethod;

      private Method completeMethod;

      private Method removeMethod;

      private boolean valid = true;

      private static final String kGetMethodName = "get";

      /**
       * classForName turns a missing class into NoClassDefFoundError while this class is
       * initialized.
       */
      private static final Class[] kGetMethodSignature = { classForName("java.lang.String") };

      private static final String kSetMethodName = "set";

      private static final Class[] kSetMethodSignature = { classForName("java.lang.String"), classForName("java.io.Serializable") };

      private static final String kBeginMethodName = "begin";

      /**
       * begin and remove take one String argument, the same signature as get.
       */
      private static final Class[] kBeginMethodSignature = kGetMethodSignature;

      private static final String kCompleteMethodName = "complete";

      private static final Class[] kCompleteMethodSignature = new Class[0];

      private static final String kRemoveMethodName = "remove";

      private static final Class[] kRemoveMethodSignature = kGetMethodSignature;

      /**
       * Key under which the serialized correlation data is stored in, and read from, the work
       * area.
       */
      private static final String kPropertyKey = "com.dorratra.introscope.spec.server.transactiontrace.websphere.WorkAreaPropertyKey";

      WebSphereWorkAreaReflectionHelper() {
         super();
      }

      private boolean initialize(IModuleFeedbackChannel feedback) {
         boolean result = false;

         try {
            Object workAreaObj = fWorkAreaObject.get();

            if (workAreaObj != null) {
               Object[] beginArgs = { kWorkAreaName };
               // Requires getWorkArea to have resolved beginMethod earlier on some thread.
               beginMethod.invoke(workAreaObj, beginArgs);
               result = true;
            }
         }
         catch (Throwable t) {
            if (feedback.isDebugEnabled()) {
               feedback.debug("WebspherePlatformCrossProcessDataHelper: initialize unable to access workArea " + t);
            }
         }

         return result;
      }

      private void teardown(IModuleFeedbackChannel feedback) {
         try {
            Object workAreaObj = fWorkAreaObject.get();

            if (workAreaObj != null) {
               Object[] removeArgs = { kPropertyKey };
               // The property is removed before complete ends the area.
               removeMethod.invoke(workAreaObj, removeArgs);

               Object[] completeArgs = new Object[0];
               completeMethod.invoke(workAreaObj, completeArgs);
            }
         }
         catch (Throwable t) {
            if (feedback.isDebugEnabled()) {
               // For a failed reflective call the cause is the exception thrown inside the work
               // area method.
               feedback.debug("WebspherePlatformCrossProcessDataHelper: teardown unable to access workArea " + t.getCause());
            }
         }
      }

      /**
       * Returns null when the lookup finds nothing or throws a NamingException;
       * NoSuchMethodException from method resolution reaches the caller.
       */
      private Object getWorkArea() throws NoSuchMethodException {
         Object result = null;

         InitialContext jndi = null;
         try {
            // If we're here, then we assume that WebSphere is in play.
            jndi = new InitialContext();
            result = jndi.lookup(kWorkAreaJNDIName);

            if (result != null) {
               Class userWorkAreaClass = result.getClass();
               getMethodObjects(userWorkAreaClass);
               valid = true;
            }
         }
         catch (NamingException ne) {
            ; // Ignore.
         }

         return result;
      }

      private void getMethodObjects(Class workAreaClass) throws NoSuchMethodException {
         // Each Method is resolved once; later work area objects reuse the methods found on the
         // first class seen.
         if (getMethod == null) {
            getMethod = workAreaClass.getMethod(kGetMethodName, kGetMethodSignature);
         }

         if (setMethod == null) {
            setMethod = workAreaClass.getMethod(kSetMethodName, kSetMethodSignature);
         }

         if (beginMethod == null) {
            beginMethod = workAreaClass.getMethod(kBeginMethodName, kBeginMethodSignature);
         }
         if (completeMethod == null) {
            completeMethod = workAreaClass.getMethod(kCompleteMethodName, kCompleteMethodSignature);
         }

         if (removeMethod == null) {
            removeMethod = workAreaClass.getMethod(kRemoveMethodName, kRemoveMethodSignature);
         }

      }

      /**
       * Order of preference: correlation data already in the agent cache, then data another
       * process left in the work area, then a newly generated correlation ID and sequence.
       */
      SharedCrossProcessData getCrossProcessObject(boolean create, IModuleFeedbackChannel feedback) {
         SharedCrossProcessData result = null;
		 SharedCrossProcessData cache = null;
         try {
            // always populate the cache
			
			
			cache = AgentShim.getAgent().IAgent_getComponentTracer().getCrossProcessDataCache(); 
			
            // No agent cache means nothing can be filled, so null is returned.
            if(cache == null){
            	return result;
            }
            //if data already exists in cache, use it
            if(cache.getCorrelationID() != null)
            {
            	if(feedback.isDebugEnabled()) AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebspherePlatformCrossProcessDataHelper: using existing cache");
            	// Reused data is marked as not the first in this process.
            	cache.setFirstInProcessFlag(false);
            	return cache;
            }
            

            
            Object workAreaObj = fWorkAreaObject.get();

            if (workAreaObj == null)
               return result;

            Object[] args = { kPropertyKey };
            // Returns whatever the calling process stored under the property key, or null.
            Object obj = getMethod.invoke(workAreaObj, args);
            SharedCrossProcessData data = null;
            // if there is no object, just take the fast track
            SharedCrossProcessData.SerializableSharedCrossProcessData serObj = null;
            if (obj != null) {

               // this method needs to work correctly with partial data from
               // another process

               if (obj instanceof SharedCrossProcessData.SerializableSharedCrossProcessData) {
                  serObj = (SharedCrossProcessData.SerializableSharedCrossProcessData) obj;
               }
               else {
                  if (feedback.isDebugEnabled())
                     AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebspherePlatformCrossProcessDataHelper: received an older/incompatible cross process data on wire."
                                                                       + "Ignoring this data, creating new correlation data");
               }
            }
            else {
               if (feedback.isDebugEnabled())
                  AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebspherePlatformCrossProcessDataHelper: received null object on get from workAarea");
            }

            if (serObj != null) {
               data = new SharedCrossProcessData();
               data.syncCache(serObj);
               if(feedback.isDebugEnabled()) AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebspherePlatformCrossProcessDataHelper: syncing SharedCrossProcessData with data from workArea");
            }

            if (data != null) {
                if(feedback.isDebugEnabled()) AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebspherePlatformCrossProcessDataHelper: populating the cache with data from cross process workAarea");
                // populate the cache- the first time creation
               String corid = data.getCorrelationID();
               // Data without a correlation ID is only reported; the cache is then returned
               // without a correlation ID.
               if (corid != null) {
                  cache.setCorrelationID(corid);
                  SequenceId seq = data.getSeqID();
                  // The sequence is copied only when present; incoming data may be partial.
                  if (seq != null) {
                     String seqid = seq.getSequenceId();
                     cache.createSeqID(seqid);
                  }
                  cache.setPropagationFlag(data.getPropagationFlag());

                  cache.copyOptionalParamsIn(data);
               }
               else {
                  if (feedback.isDebugEnabled())
                     AgentShim.getAgent().IAgent_getModuleFeedback().debug("Incorrect/Blank correlation information was obtained from workAarea. "
                                                                       + "Cross process correlation may not work correctly");
               }

            }
            else {
                if(feedback.isDebugEnabled()) AgentShim.getAgent().IAgent_getModuleFeedback().debug("WebspherePlatformCrossProcessDataHelper: populating the cache with created cross process data");
                // create the cache data for the first time
                cache.setCorrelationID(GUIDGenerator.getInstance().generateKey(), true);
                cache.createSeqID();
                cache.setPropagationFlag(0);
            }
           return cache;
         } catch( ThreadDeath td) {
        	throw td;
         }catch (Throwable t) {
            try{
            	if (feedback.isDebugEnabled()) {
            		feedback.debug("WebspherePlatformCrossProcessHelper: getCrossProcessObject work area service error " + t);
            	}
            }catch (ThreadDeath td) {
            	throw td;
            } catch (Throwable t2) { }
         }

         return result;
      }

      boolean setCrossProcessObject(SharedCrossProcessData data, IModuleFeedbackChannel feedback) {
         boolean result = false;

         try {
            Object workAreaObj = fWorkAreaObject.get();

            if (workAreaObj != null) {
               // Stores the outgoing serializable form of the data, not the cache object itself.
               Object[] setArgs = { kPropertyKey, data.getOutgoingSerializableInstance() };
               setMethod.invoke(workAreaObj, setArgs);
               result = true;
            }
         }catch( ThreadDeath td) {
         	throw td;
         }
         catch (Throwable t) {
        	 try{
        		  if (feedback.isDebugEnabled()) {
        			  feedback.debug("WebspherePlatformCrossProcessHelper: setCrossProcessObject work area service error " + t.getCause());
        		  }
        	 }catch (ThreadDeath td) {
             	throw td;
        	 } catch (Throwable t2) { }
         }

         return result;
      }

      /**
       * Same remove-then-complete order as teardown, but reports whether both calls ran.
       */
      boolean removeCrossProcessObject(IModuleFeedbackChannel feedback) {
         boolean result = false;

         try {
            Object workAreaObj = fWorkAreaObject.get();

            if (workAreaObj != null) {
               Object[] removeArgs = { kPropertyKey };
               removeMethod.invoke(workAreaObj, removeArgs);

               Object[] completeArgs = new Object[0];
               completeMethod.invoke(workAreaObj, completeArgs);

               result = true;
            }
         }catch( ThreadDeath td) {
          	throw td;
         }
         catch (Throwable t) {
        	 try{
        		 if (feedback.isDebugEnabled()) {
        			 feedback.debug("Unable to access the WebSphere work area service: " + t.toString());
        		 }
        	 }catch (ThreadDeath td) {
              	throw td;
         	 } catch (Throwable t2) { }
         }

         return result;
      }

      /**
       * valid starts true and is only ever set to true here.
       */
      boolean isValid() {
         return valid;
      }

   }

   public void incrementAndPropagateSequenceId(
		IModuleFeedbackChannel feedback) {
	// Get the cache
	SharedCrossProcessData cache;
	try {
		// The agent cache is the same one getCrossProcessObject fills, so this assumes it has been
		// populated earlier in the thread.
		cache = AgentShim.getAgent().IAgent_getComponentTracer().getCrossProcessDataCache();

		if(cache != null){
			cache.incrementSequenceId();
		}
		// Runs even when the cache is null; the helper then fails inside its own catch, writes
		// nothing and returns false.
		sHelper.setCrossProcessObject(cache, feedback);
	} catch (AgentNotAvailableException e) {}
		

}

	public int getPlatformType() {
		return 1;
	}

   /**
    * Converts the checked ClassNotFoundException into NoClassDefFoundError with the original as
    * cause, so it can be called from static field initializers.
    */
   static Class classForName(String className) {
     try {
     	return Class.forName(className);
     } catch(ClassNotFoundException cnfe) {
       throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(cnfe); 
     } 
   }
}
