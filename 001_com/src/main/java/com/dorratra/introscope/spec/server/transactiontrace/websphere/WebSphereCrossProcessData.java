/*
 * Keeps a correlation ID, a sequence number and a reporting mark for the current thread in the
 * WebSphere UserWorkArea, which is looked up through JNDI and called only through reflection. The
 * factories read or create a CrossProcessObject in the work area and copy its fields into a new
 * instance. Increment, decrement and mark write a new CrossProcessObject built from the data
 * passed in. Of this instance's fields, only mark changes one, the local flag. A decrement below
 * zero removes the stored entry and completes the work area. All instances share one static
 * helper, which caches the reflected Method objects after the first successful lookup.
 */
package com.dorratra.introscope.spec.server.transactiontrace.websphere;

import com.dorratra.introscope.spec.server.transactiontrace.ACrossProcessData;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.introscope.spec.server.transactiontrace.ICrossProcessData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Cross-process data for the current execution thread, kept in the WebSphere Work Area Service.
 */
public class WebSphereCrossProcessData extends ACrossProcessData implements ICrossProcessData {

    /**
     * Shared by every instance and static method; it holds the cached Method objects, so their
     * lookup happens once per loaded class rather than once per call.
     */
    private static WebSphereWorkAreaReflectionHelper sHelper = new WebSphereWorkAreaReflectionHelper();
    /**
     * Name passed to begin() when a work area is opened; the stored object itself lives under the
     * helper's kPropertyKey.
     */
    private static final String kWorkAreaName = "com.dorratra.introscope.transactiontrace.WorkAreaName";

    private String correlationID;
    private int sequenceNo;
    private boolean markedForReporting = false;
    
    /**
     * Copies the stored object's fields, so later writes to the work area do not show up in this
     * instance.
     */
    private WebSphereCrossProcessData(CrossProcessObject cpObj) {
        this.correlationID = cpObj.guid;
        this.sequenceNo = cpObj.seqNo;
        this.markedForReporting = cpObj.isMarked;
    }
    
    /**
     * Returns null when the work area cannot be reached, or when nothing is stored and create is
     * false; with create true and nothing stored, the helper begins a work area and stores a fresh
     * GUID with sequence 0, unmarked.
     */
    public static WebSphereCrossProcessData getCurrentCrossProcessData(boolean create, IModuleFeedbackChannel feedback) {
    	WebSphereCrossProcessData result = null;
    	CrossProcessObject obj = sHelper.getCrossProcessObject(create, feedback);
    	if (obj != null) {
    		result = new WebSphereCrossProcessData(obj);
    	}
		return result;
    }

    /**
     * Always stores a new GUID at sequence 0, unmarked, even if data is already stored; returns
     * null if the helper reports the store failed.
     */
    public static  WebSphereCrossProcessData createCrossProcessData(IModuleFeedbackChannel feedback) {
    	WebSphereCrossProcessData result = null;
    	CrossProcessObject obj = new CrossProcessObject(GUIDGenerator.getInstance().generateKey(), 0, false);
    	if (sHelper.setCrossProcessObject(obj, feedback)) {
            result = new WebSphereCrossProcessData(obj);
    	}
		return result;
    }

    public String getCorrelationID() {
        return this.correlationID;
    }

    public int getSequence() {
        return this.sequenceNo;
    }

    /**
     * Stores the passed data's sequence plus one under the same correlation ID and mark, e.g. seq
     * 2 becomes 3; the helper's boolean result is ignored and this instance's sequenceNo is not
     * changed.
     */
    public void incrementCrossProcessData(ICrossProcessData currentData, IModuleFeedbackChannel feedback) {
    	CrossProcessObject newObj = new CrossProcessObject(
    			currentData.getCorrelationID(), 
    			currentData.getSequence()+1, 
    			currentData.isMarkedForSympatheticCrossJVMTracing()); 
    	sHelper.setCrossProcessObject(newObj, feedback);
    }

    /**
     * Example: seq 3 stores 2, while seq 0 yields -1, which removes the entry and calls complete()
     * instead of storing a negative number.
     */
    public void decrementCrossProcessData(ICrossProcessData currentData, IModuleFeedbackChannel feedback) {
	    	CrossProcessObject newObj = new CrossProcessObject(
	    			currentData.getCorrelationID(), 
	    			currentData.getSequence() - 1, 
	    			currentData.isMarkedForSympatheticCrossJVMTracing()); 
	    	if (newObj.seqNo < 0) {
	    		sHelper.removeCrossProcessObject(feedback);
	    	}
	    	else {
	        	sHelper.setCrossProcessObject(newObj, feedback);
	    	}
    }

    public boolean isMarkedForSympatheticCrossJVMTracing() {
    	return markedForReporting;
    }

    /**
     * Stores the same ID and sequence with the mark set, then sets the local flag whatever the
     * helper returned.
     */
    public void markForSympatheticCrossJVMTracing(ICrossProcessData currentData, IModuleFeedbackChannel feedback) {
    	CrossProcessObject newObj = new CrossProcessObject(
    			currentData.getCorrelationID(), 
    			currentData.getSequence(), 
    			true); 
    	sHelper.setCrossProcessObject(newObj, feedback);
        markedForReporting = true;
    }

    /**
     * Numeric form of the mark: 1 when marked, 0 otherwise.
     */
    public int getReportingMark() {
        return markedForReporting ? 1 : 0;
    }

    public String toString() {
        return "[" + WebSphereCrossProcessData.class.getSimpleName() + ": corID=" +
            getCorrelationID() + ", seq=" + getSequence() + "]";
    }

    /**
     * Wraps the work area object found in JNDI, whose methods are reached only through
     * java.lang.reflect.
     */
    private static class WebSphereWorkAreaReflectionHelper {
    	private Method getMethod;
        private Method setMethod;
        private Method beginMethod;
        private Method completeMethod;
        private Method removeMethod;
        private boolean valid = true;
        
        private static final String kGetMethodName = "get";
        /**
         * Each signature must match a public method on the work area's runtime class;
         * Class.getMethod throws NoSuchMethodException otherwise, and callers catch it as a
         * Throwable and log it at debug level.
         */
        private static final Class[] kGetMethodSignature = {String.class}; 
        
        private static final String kSetMethodName = "set";
        private static final Class[] kSetMethodSignature = {String.class, Serializable.class}; 
        
        private static final String kBeginMethodName = "begin";
        private static final Class[] kBeginMethodSignature = kGetMethodSignature; 
        
        private static final String kCompleteMethodName = "complete";
        private static final Class[] kCompleteMethodSignature = {}; 
        
        private static final String kRemoveMethodName = "remove";
        private static final Class[] kRemoveMethodSignature = kGetMethodSignature; 

        private static final String kPropertyKey = "com.dorratra.introscope.spec.server.transactiontrace.websphere.WorkAreaPropertyKey";

        WebSphereWorkAreaReflectionHelper() {
        }
        
		/**
		 * Does a fresh InitialContext lookup on every call; a NamingException yields null, so
		 * callers skip all work, while a NoSuchMethodException from resolving methods propagates
		 * to the caller's catch.
		 */
		private Object getWorkArea() throws NoSuchMethodException {
			Object result = null;
			InitialContext jndi = null;
			try {
				jndi = new InitialContext();
				result = jndi.lookup("java:comp/websphere/UserWorkArea");
				if (result != null) {
		        	Class userWorkAreaClass = result.getClass();
		        	getMethodObjects(userWorkAreaClass);
		        	valid = true;
				}
			} catch (NamingException e) {}
			return result;
		}
        
        /**
         * Resolves each Method only while its field is null, so after the first full success no
         * lookups are repeated; the methods are taken from the first class seen.
         */
        private void getMethodObjects(Class workAreaClass) throws NoSuchMethodException {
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
         * Reads the object stored under kPropertyKey; a failed call or a failed cast ends in the
         * catch below and returns null.
         */
        CrossProcessObject getCrossProcessObject(boolean create, IModuleFeedbackChannel feedback) {
        	CrossProcessObject result = null;
        	try {
            	Object workAreaObj = getWorkArea();
            	if (workAreaObj != null) {
            		Object[] args = {kPropertyKey};
					result = (CrossProcessObject)getMethod.invoke(workAreaObj, args);
					if ((result == null) && create) {
						Object[] beginArgs = {kWorkAreaName};
					    // begin() must precede set() here so a work area is open for the new
					    // value.
					    beginMethod.invoke(workAreaObj, beginArgs);
						result = new CrossProcessObject(GUIDGenerator.getInstance().generateKey(), 0, false);
						Object[] setArgs = {kPropertyKey, result};
						setMethod.invoke(workAreaObj, setArgs);
					}
        		}
        	} catch (ThreadDeath td) {
                throw td;
            } catch (Throwable  t) {
                // A failure inside the feedback channel is swallowed as well, so the method still
                // returns its result.
                try {
                    if (feedback.isDebugEnabled()) {
                        feedback.debug("Unable to access the WebSphere work area service: " + t.toString());
                    }
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable t2) {
                }
            }
        	return result;
        }

        /**
         * A store opens a work area with begin() only when nothing is stored yet, or when the stored
         * data came with a work area from another process, which only its originator may change;
         * then puts cpData under kPropertyKey; returns false on any failure.
         */
        boolean setCrossProcessObject(CrossProcessObject cpData, IModuleFeedbackChannel feedback) {
        	boolean result = false;
        	try {
            	Object workAreaObj = getWorkArea();
            	if (workAreaObj != null) {
        			Object[] getArgs = {kPropertyKey};
          			Object[] setArgs = {kPropertyKey, cpData};
        			if (getMethod.invoke(workAreaObj, getArgs) != null) {
        				try {
        					setMethod.invoke(workAreaObj, setArgs);
        					return true;
        				} catch (InvocationTargetException e) {
        					// NotOriginator: the work area was imported
        				}
        			}
        			// Reached when nothing is stored yet or when set() failed on an imported work
        			// area; begin() opens one this process may write to.
        			Object[] beginArgs = {kWorkAreaName};
        		    beginMethod.invoke(workAreaObj, beginArgs);
					setMethod.invoke(workAreaObj, setArgs);
			        result = true;
        		}
        	} catch (ThreadDeath td) {
                throw td;
            } catch (Throwable  t) {
                try {
                    if (feedback.isDebugEnabled()) {
                        feedback.debug("Unable to access the WebSphere work area service: " + t.toString());
                    }
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable t2) {
                }
            }
        	return result;
        }

        /**
         * Removes the stored entry, then calls complete() to close the work area; returns true
         * only if both reflective calls succeed.
         */
        boolean removeCrossProcessObject(IModuleFeedbackChannel feedback) {
        	boolean result = false;
        	try {
            	Object workAreaObj = getWorkArea();
            	if (workAreaObj != null) {
                    Object[] removeArgs = new Object[]{kPropertyKey};
          			removeMethod.invoke(workAreaObj, removeArgs);
          			Object[] completeArgs = new Object[0];
          		    completeMethod.invoke(workAreaObj, completeArgs);
        			result = true;
        		}
        	} catch (ThreadDeath td) {
                throw td;
            } catch (Throwable  t) {
                try {
                    if (feedback.isDebugEnabled()) {
                        feedback.debug("Unable to access the WebSphere work area service: " + t.toString());
                    }
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable t2) {
                }
            }
        	return result;
        }

        boolean isValid() {
        	return valid;
        }
    }

    /**
     * Value kept in the work area; it must be Serializable to match set's signature, and the outer
     * class reads its package-private fields directly.
     */
    private static class CrossProcessObject implements Serializable {

        int seqNo;
        String guid;
        boolean isMarked;

        /**
         * A fixed serialVersionUID lets a stream written by another process, with this same class,
         * deserialize.
         */
        private static final long serialVersionUID = 6362926373496594148l;
        
        CrossProcessObject(String corrID, int sequenceNo, boolean mark) {
            this.guid = corrID;
            this.seqNo = sequenceNo;
            isMarked = mark;
        }
        
        public String toString() {
            return "[" + CrossProcessObject.class.getSimpleName() + ": corID=" +
                this.guid + ", seq=" + this.seqNo + "]";
    	}
    }
}
