/*
 * Models one node of a transaction trace tree: a resource name, a start time and duration in one
 * of three units (milliseconds, microseconds or nanoseconds), string parameters, and an array of
 * child nodes. The unit is kept both in fDataCreationGranularity and as a string under
 * kDataCreationKey in the parameters. The time getters convert from that unit on each call.
 * Children live in fCalledComponents, whose first fCalledComponentsCount slots are live, so the
 * array may be longer than the count. Serialization, hashing, equality and tree walks all use
 * explicit stacks rather than recursion, so deep trees don't overflow the call stack.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.adt.CanonicalObjectPool;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TransactionComponentData implements Externalizable, IEventDataNode {
   private static final long serialVersionUID = 6882718901468459490L;

   /**
    * Shared empty child array. Nothing ever writes into it, because its length is zero, so
    * addSubNode can never take the store-in-place branch with it.
    */
   public static final TransactionComponentData[] kNoCalledComponents = new TransactionComponentData[0];

   /**
    * Immutable empty map. A node holding it throws UnsupportedOperationException from
    * setParameterValue or setDataCreationType.
    */
   public static final Map<String, String> kNoParameters = Collections.emptyMap();

   /**
    * Constructors map a null resource to "", but setResource stores whatever it is given.
    */
   private String fResource;

   /**
    * Stored in the node's own unit, per fDataCreationGranularity; use the InMillisecs, InMicrosecs
    * or InNanosecs getters to read it in a fixed unit.
    */
   private long fStartTime;
   
   private String fTimeZone;

   /**
    * Same unit as fStartTime. The magnitude-taking constructors never leave it negative, but
    * fixTimingData can shorten it.
    */
   private long fDuration; 

   /**
    * Always holds kDataCreationKey after construction, setParameters or setDataCreationType; may
    * be the shared immutable kNoParameters after ensureNonNullValues or a read.
    */
   private Map<String, String> fParameters;

   /**
    * Only indices below fCalledComponentsCount are live; slots past the count are spare capacity
    * left by addSubNode.
    */
   private TransactionComponentData[] fCalledComponents;

   /**
    * Last computed tree hash. 0 means not yet computed; hashCode recomputes it on every call.
    */
   private transient int fHashCode;

   /**
    * Not written by writeSelf, so a node built by read or readExternal keeps the initial value 1.
    */
   private transient int fMagnitude = 1;

   /**
    * These three values index kDataCreationTypeStrings, so any other value makes
    * dataCreationTypeString throw ArrayIndexOutOfBoundsException.
    */
   public static final int kMillisecData = 0;

   public static final int kMicrosecData = 1;

   public static final int kNanosecData = 2;

   // indexed by the data creation type
   private static final String kDataCreationTypeStrings[] = {"0", "1", "2"};

   /**
    * Parameter key whose value is the granularity as a decimal string; realizeSelf parses it back
    * to restore the unit.
    */
   public static final String kDataCreationKey = "DataCreationType";

   /**
    * Set to kTimingAnomalyDnf by the magnitude-taking constructors when the given duration is
    * -1000 or less.
    */
   public static final String kTimingAnomalyKey = "TimingAnomaly";

   public static final String kTimingAnomalyDnf = "Did not finish";

   /**
    * Starts as milliseconds, so a constructor alone always records "0"; the factories then
    * overwrite it.
    */
   private int fDataCreationGranularity = kMillisecData;

   // Retained for backwards compatibility.
   @Deprecated
   public transient List<TransactionComponentData> tempChildren;

   /**
    * Number of live children; it can be smaller than fCalledComponents.length.
    */
   private transient int fCalledComponentsCount;

   /**
    * Each factory builds through the matching constructor and then calls setDataCreationType,
    * which overwrites the "0" the constructor put under kDataCreationKey with the chosen unit's
    * string.
    */
   public static TransactionComponentData createMicroSecTransactionComponentData(String resource, long startTime, long duration)
   {
      TransactionComponentData res = new TransactionComponentData(resource, startTime, duration);  
      res.setDataCreationType(kMicrosecData);
      return res;
   }

   public static TransactionComponentData createMilliSecTransactionComponentData(String resource, long startTime, long duration)
   {      
      TransactionComponentData res = new TransactionComponentData(resource, startTime, duration);  
      res.setDataCreationType(kMillisecData);
      return res;
   }

   public static TransactionComponentData createNanoSecTransactionComponentData(String resource, long startTime, long duration)
   {
      TransactionComponentData res = new TransactionComponentData(resource, startTime, duration);  
      res.setDataCreationType(kNanosecData);
      return res;
   }
   
   public static TransactionComponentData createMicroSecTransactionComponentData(String resource, long startTime, long duration,
         Map<String, String> parameters)
   {      
      TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, parameters);  
      res.setDataCreationType(kMicrosecData);
      return res;
   }

   public static TransactionComponentData createMilliSecTransactionComponentData(String resource, long startTime, long duration,
         Map<String, String> parameters)
   {      
      TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, parameters); 
      res.setDataCreationType(kMillisecData);
      return res;
   }

   public static TransactionComponentData createNanoSecTransactionComponentData(String resource, long startTime, long duration,
         Map<String, String> parameters)
   {
      TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, parameters); 
      res.setDataCreationType(kNanosecData);
      return res;
   }

   public static TransactionComponentData createMicroSecTransactionComponentData(String resource, long startTime, long duration,
         TransactionComponentData[] calledComponents)
   {      
      TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, calledComponents); 
      res.setDataCreationType(kMicrosecData);
      return res;
   }

   public static TransactionComponentData createMilliSecTransactionComponentData(String resource, long startTime, long duration,
         TransactionComponentData[] calledComponents)
   {      
      TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, calledComponents); 
      res.setDataCreationType(kMillisecData);
      return res;
   }

   public static TransactionComponentData createNanoSecTransactionComponentData(String resource, long startTime, long duration,
         TransactionComponentData[] calledComponents)
   {
      TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, calledComponents); 
      res.setDataCreationType(kNanosecData);
      return res;
   }

   public static TransactionComponentData createMicroSecTransactionComponentData(String resource, long startTime, long duration,
         Map<String, String> parameters, TransactionComponentData[] calledComponents)
   {      
      TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, parameters, calledComponents); 
      res.setDataCreationType(kMicrosecData);
      return res;
   }

   public static TransactionComponentData createMilliSecTransactionComponentData(String resource, long startTime, long duration,
         Map<String, String> parameters, TransactionComponentData[] calledComponents)
   {
      TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, parameters, calledComponents);
      res.setDataCreationType(kMillisecData);
      return res;
   }

   public static TransactionComponentData createMicroSecTransactionComponentData(String resource, long startTime, String timeZone, long duration, 
         Map<String, String> parameters, TransactionComponentData[] calledComponents)
   {
      TransactionComponentData res =  new TransactionComponentData(resource, startTime, timeZone, duration, parameters, calledComponents); 
      res.setDataCreationType(kMicrosecData);
      return res;
   }

   public static TransactionComponentData createMilliSecTransactionComponentData(String resource, long startTime, String timeZone,  long duration, 
         Map<String, String> parameters, TransactionComponentData[] calledComponents)
   {      
      TransactionComponentData res = new TransactionComponentData(resource, startTime, timeZone, duration, parameters, calledComponents);
      res.setDataCreationType(kMillisecData);
      return res;
   }

   public static TransactionComponentData createNanoSecTransactionComponentData(String resource, long startTime, long duration, 
         Map<String, String> parameters, TransactionComponentData[] calledComponents)
   {      
      TransactionComponentData res = new TransactionComponentData(resource, startTime, duration, parameters, calledComponents); 
      res.setDataCreationType(kNanosecData);
      return res;
   }

   public static TransactionComponentData createMicroSecTransactionComponentData(String resource, int magnitude, long startTime, long duration,
         Map<String, String> parameters, TransactionComponentData[] calledComponents)
   {      
      TransactionComponentData res = new TransactionComponentData(resource, magnitude, startTime, duration, parameters, calledComponents);
      res.setDataCreationType(kMicrosecData);
      return res;
   }

   public static TransactionComponentData createMilliSecTransactionComponentData(String resource, int magnitude, long startTime, long duration,
         Map<String, String> parameters, TransactionComponentData[] calledComponents)
   {      
      TransactionComponentData res =  new TransactionComponentData(resource, magnitude, startTime, duration, parameters, calledComponents);
      res.setDataCreationType(kMillisecData);
      return res;
   }

   public static TransactionComponentData createNanoSecTransactionComponentData(String resource, int magnitude, long startTime, long duration,
         Map<String, String> parameters, TransactionComponentData[] calledComponents)
   {      
      TransactionComponentData res = new TransactionComponentData(resource, magnitude, startTime, duration, parameters, calledComponents);
      res.setDataCreationType(kNanosecData);
      return res;
   }    
   
   /**
    * Start time and duration stay 0 and magnitude stays 1. The bundled array becomes the child
    * array as is, so its length is the child count.
    */
   public TransactionComponentData(String resource, Map<String, String> params, BoundaryOnlyTransactionData[] bundledTransactions)  
   {
   	Assertion.wilyAssert(false);
   	if (resource == null) {
         fResource = "";
      } else {
         fResource = resource;
      }
      // The caller's map is copied, so later changes to it don't reach this node; a null map
      // throws here.
      fParameters = new HashMap<String, String>(params);
      String dataCreationType = dataCreationTypeString(getDataCreationType());
      fParameters.put(kDataCreationKey, dataCreationType);
	   
   	fCalledComponents = bundledTransactions;
   	ensureNonNullValues();
		fCalledComponentsCount = fCalledComponents.length;
   }
   
   /**
    * Public no-arg constructor needed by Externalizable and by read. Parameters and children stay
    * null until readInternal fills them, so other methods must not be called before that.
    */
   public TransactionComponentData() {
      fMagnitude = 1;
   }

   public TransactionComponentData(String resource, long startTime, long duration)
   {
      // Each chained constructor ends in one of the two magnitude-taking constructors below, which
      // do the actual field set-up.
      this(resource, startTime, duration, kNoParameters, kNoCalledComponents);
   }

   public TransactionComponentData(String resource, long startTime, long duration, 
         Map<String, String> parameters)
   {
      this(resource, startTime, duration, parameters, kNoCalledComponents);
   }

   public TransactionComponentData(String resource, long startTime, long duration, 
         TransactionComponentData[] calledComponents)
   {
      this(resource, startTime, duration, kNoParameters, calledComponents);
   }

   public TransactionComponentData(String resource, long startTime, long duration, 
         Map<String, String> parameters, TransactionComponentData[] calledComponents)
   {
      // Passes 5000 as the magnitude. Being positive, it is stored unchanged, so nodes built this
      // way never derive their magnitude from their children.
      this(resource, 5000, startTime, duration, parameters, calledComponents);
   }
   
   public TransactionComponentData(String resource, long startTime, String timeZone, long duration, 
                                   Map<String, String> parameters, TransactionComponentData[] calledComponents)
   {
      this(resource, 5000, startTime, timeZone, duration, parameters, calledComponents);
   }
      
   public TransactionComponentData(String resource, int magnitude, long startTime, String timeZone, long duration, 
         Map<String, String> parameters, TransactionComponentData[] calledComponents)
   {  
   	Assertion.wilyAssert(false);
   	if (resource == null)
      {
         fResource = "";
      }
      else
      {
         fResource = resource;
      }
      fStartTime = startTime;
      fTimeZone = timeZone;
      fParameters = new HashMap<String, String>(parameters);
      // Granularity is still the initial milliseconds here, so "0" is written; a factory replaces
      // it afterwards.
      String dataCreationType = dataCreationTypeString(getDataCreationType());
      fParameters.put(kDataCreationKey, dataCreationType);
   
      // Small negative durations count as clock jitter and are clamped to zero: -500 gives 0. At
      // -1000 or below, say -2000, the duration becomes Integer.MAX_VALUE (2147483647) and the
      // TimingAnomaly parameter is set to "Did not finish".
      if (duration < 0)
      {
         if (duration > -1000)
         {
            fDuration = 0;
         }
         else
         {
            fDuration = Integer.MAX_VALUE;
            fParameters.put(kTimingAnomalyKey, kTimingAnomalyDnf);
         }
      }
      else
      {
         fDuration = duration;
      }
   
      // ensureNonNullValues must run before reading length, because a null child array is replaced
      // by kNoCalledComponents there.
      fCalledComponents = calledComponents;
      ensureNonNullValues();
      fCalledComponentsCount = fCalledComponents.length;
      // A magnitude of zero or less is derived from the first child. If that child's magnitude is
      // 3, this node gets 4. With no children, or a null first child, it gets 1.
      if (magnitude <= 0) {
         if (fCalledComponentsCount > 0 && fCalledComponents[0] != null) {
            fMagnitude = fCalledComponents[0].getMagnitude() + 1;
         } else {
            fMagnitude = 1;
         }         
      } else {
         fMagnitude = magnitude;
      }
   }

   /**
    * Same as the time-zone constructor above, except that fTimeZone is left null.
    */
   public TransactionComponentData(String resource, int magnitude, long startTime, long duration, 
         Map<String, String> parameters, TransactionComponentData[] calledComponents)
   {  
   	Assertion.wilyAssert(false);
   	if (resource == null)
      {
         fResource = "";
      }
      else
      {
         fResource = resource;
      }
      fStartTime = startTime;
      fParameters = new HashMap<String, String>(parameters);
      String dataCreationType = dataCreationTypeString(getDataCreationType());
      fParameters.put(kDataCreationKey, dataCreationType);
   
      if (duration < 0)
      {
         if (duration > -1000)
         {
            fDuration = 0;
         }
         else
         {
            fDuration = Integer.MAX_VALUE;
            fParameters.put(kTimingAnomalyKey, kTimingAnomalyDnf);
         }
      }
      else
      {
         fDuration = duration;
      }
   
      fCalledComponents = calledComponents;
      ensureNonNullValues();
      fCalledComponentsCount = fCalledComponents.length;
      // Derived the same way as in the time-zone constructor: first child's magnitude plus one,
      // otherwise 1.
      if (magnitude <= 0) {
         if (fCalledComponentsCount > 0 && fCalledComponents[0] != null) {
            fMagnitude = fCalledComponents[0].getMagnitude() + 1;
         } else {
            fMagnitude = 1;
         }         
      } else {
         fMagnitude = magnitude;
      }
   }
    
   /**
    * Keeps the field and the parameter string in step. It needs a non-null fParameters, which
    * every constructor except the no-arg one provides.
    */
   private void setDataCreationType(int type) {
      fDataCreationGranularity = type;
      String dataCreationType = dataCreationTypeString(type);
      fParameters.put(kDataCreationKey, dataCreationType);
   }

   public int getDataCreationType() {
      return fDataCreationGranularity;
   }   

   public int getMagnitude() {
      return fMagnitude;
   }
   
   /**
    * Replaces null parameters with kNoParameters and null children with kNoCalledComponents. The
    * count is reset only when the child array was null, so an existing count is kept as is.
    */
   public void ensureNonNullValues() {
   	fParameters = fParameters == null ? kNoParameters : fParameters;
		if (fCalledComponents == null) {
			fCalledComponents = kNoCalledComponents;
			fCalledComponentsCount = 0;
		}
   }
   public Map<String, String> getParameters() {
      return fParameters;
   }

   public String getResource() {
      return fResource;
   }
    
    //allow external caller to change resource
   public void  setResource(String resource) {
      fResource = resource;
   }

   /**
    * Always milliseconds, whatever unit the node was created in.
    */
   public long getStartTime() {
      return getStartTimeInMillisecs();
   } 

   public String getTimeZone() {
      return fTimeZone;
   } 
   
   public long getDuration() {
      return getDurationInMillisecs();
   }
   
   /**
    * Integer division truncates. A microsecond node with start 2,500,999 reports 2500 ms, and a
    * nanosecond node divides by 1,000,000. An unknown granularity returns the raw value.
    */
   public long getStartTimeInMillisecs() {
      if (fDataCreationGranularity == kMillisecData) {
         return fStartTime;
      } else if (fDataCreationGranularity == kMicrosecData) {
         return fStartTime/1000;
      } else if (fDataCreationGranularity == kNanosecData) {
         return fStartTime/(long)Math.pow(10, 6);
      }
      return fStartTime;
   }
   
   /**
    * A millisecond value is scaled up by 1000, so a start of 2500 ms reads as 2,500,000 µs.
    */
   public long getStartTimeInMicrosecs() {
      if (fDataCreationGranularity == kMillisecData) {
         return fStartTime*1000;
      } else if (fDataCreationGranularity == kMicrosecData) {
         return fStartTime;
      } else if (fDataCreationGranularity == kNanosecData) {
         return fStartTime/1000;
      } 
      return fStartTime;
   }
   
   public long getStartTimeInNanosecs() {
      if (fDataCreationGranularity == kMillisecData) {
         return fStartTime*(long)Math.pow(10, 6);
      } else if (fDataCreationGranularity == kMicrosecData) {
         return fStartTime*1000;
      } else if (fDataCreationGranularity == kNanosecData) {
         return fStartTime;
      } 
      return fStartTime;
   }
   
   /**
    * Same conversions as the start-time getters, applied to the stored duration.
    */
   public long getDurationInMillisecs() {
      if (fDataCreationGranularity == kMillisecData) {
         return fDuration;
      } else if (fDataCreationGranularity == kMicrosecData) {
         return fDuration/1000;
      } else if (fDataCreationGranularity == kNanosecData) {
         return fDuration/(long)Math.pow(10, 6);
      }
      return fDuration;      
   }
   
   public long getDurationInMicrosecs() {
      if (fDataCreationGranularity == kMillisecData) {
         return fDuration*1000;
      } else if (fDataCreationGranularity == kMicrosecData) {
         return fDuration;
      } else if (fDataCreationGranularity == kNanosecData) {
         return fDuration/1000;
      }  
      return fDuration;
   }
   
   public long getDurationInNanosecs() {
      if (fDataCreationGranularity == kMillisecData) {
         return fDuration*(long)Math.pow(10, 6);
      } else if (fDataCreationGranularity == kMicrosecData) {
         return fDuration*1000;
      } else if (fDataCreationGranularity == kNanosecData) {
         return fDuration;
      }  
      return fDuration;
   }
   
   /**
    * Net time in the node's own unit is converted the same way as the plain duration. A
    * microsecond node with net 3000 µs reports 3 ms.
    */
   public long getNetDurationInMillisecs() {
   long netDuration = getNetDurationInternal();
      if (fDataCreationGranularity == kMillisecData) {
         return netDuration;
      } else if (fDataCreationGranularity == kMicrosecData) {
         return netDuration/1000;
      } else if (fDataCreationGranularity == kNanosecData) {
         return netDuration/(long)Math.pow(10, 6);
      }  
      return netDuration;
   }
   public long getNetDurationInMicrosecs() {
      long netDuration = getNetDurationInternal();
      if (fDataCreationGranularity == kMillisecData) {
         return netDuration*1000;
      } else if (fDataCreationGranularity == kMicrosecData) {
         return netDuration;
      } else if (fDataCreationGranularity == kNanosecData) {
         return netDuration/1000;
      }  
      return netDuration;
   }

   public long getNetDurationInNanosecs() {
      long netDuration = getNetDurationInternal();
      if (fDataCreationGranularity == kMillisecData) {
         return netDuration*(long)Math.pow(10, 6);
      } else if (fDataCreationGranularity == kMicrosecData) {
         return netDuration*1000;
      } else if (fDataCreationGranularity == kNanosecData) {
         return netDuration;
      }  
      return netDuration;
   }

   /**
    * Clamps this node's interval into the parent's interval. Comparisons use this node's unit,
    * with the parent's values converted into it, so the raw fields can be assigned directly. An
    * unrecognised granularity leaves the node unchanged.
    */
   public void fixTimingData(TransactionComponentData parent) {
      if (fDataCreationGranularity == kMillisecData) {
         fixTimingDataInMillisecs(parent);
      } else if (fDataCreationGranularity == kMicrosecData) {
         fixTimingDataInMicrosecs(parent);
      } else if (fDataCreationGranularity == kNanosecData) {
         fixTimingDataInNanosecs(parent);
      }      
   }
   
   /**
    * Example: the parent starts at 100 with duration 50, so it ends at 150. A child at 90 with
    * duration 80 is moved to start 100; its end of 180 is past 150, so its duration becomes 50. A
    * child starting after 150 is moved to 150, and its duration then clamps to 0.
    */
   private void fixTimingDataInMillisecs(TransactionComponentData parent) {
      if (getStartTimeInMillisecs() < parent.getStartTimeInMillisecs()) {
         fStartTime = parent.getStartTimeInMillisecs();
      } else if (getStartTimeInMillisecs() > parent.getStartTimeInMillisecs() + parent.getDurationInMillisecs()) {
         fStartTime = parent.getStartTimeInMillisecs() + parent.getDurationInMillisecs();
      }

      if (getStartTimeInMillisecs() + getDurationInMillisecs() > parent.getStartTimeInMillisecs() + parent.getDurationInMillisecs()) {
         fDuration = (parent.getStartTimeInMillisecs() + parent.getDurationInMillisecs()) - getStartTimeInMillisecs();
      }

      // This guard keeps the duration at zero or more after the end clamp above.
      if (fDuration < 0) {
         fDuration = 0;
      }
   }
   private void fixTimingDataInMicrosecs(TransactionComponentData parent) {
      if (getStartTimeInMicrosecs() < parent.getStartTimeInMicrosecs()) {
         fStartTime = parent.getStartTimeInMicrosecs();
      } else if (getStartTimeInMicrosecs() > parent.getStartTimeInMicrosecs() + parent.getDurationInMicrosecs()) {
         fStartTime = parent.getStartTimeInMicrosecs() + parent.getDurationInMicrosecs();
      }

      if (getStartTimeInMicrosecs() + getDurationInMicrosecs() > parent.getStartTimeInMicrosecs() + parent.getDurationInMicrosecs()) {
         fDuration = (parent.getStartTimeInMicrosecs() + parent.getDurationInMicrosecs()) - getStartTimeInMicrosecs();
      }

      if (fDuration < 0) {
         fDuration = 0;
      }
   }
   private void fixTimingDataInNanosecs(TransactionComponentData parent) {
      if (getStartTimeInNanosecs() < parent.getStartTimeInNanosecs()) {
         fStartTime = parent.getStartTimeInNanosecs();
      } else if (getStartTimeInNanosecs() > parent.getStartTimeInNanosecs() + parent.getDurationInNanosecs()) {
         fStartTime = parent.getStartTimeInNanosecs() + parent.getDurationInNanosecs();
      }

      if (getStartTimeInNanosecs() + getDurationInNanosecs() > parent.getStartTimeInNanosecs() + parent.getDurationInNanosecs()) {
         fDuration = (parent.getStartTimeInNanosecs() + parent.getDurationInNanosecs()) - getStartTimeInNanosecs();
      }

      if (fDuration < 0) {
         fDuration = 0;
      }
   }
    
   /**
    * The key set is a read-only view, so it reflects later parameter changes but cannot be used to
    * remove keys.
    */
   public Set<String>getParameterNames() {
      return Collections.unmodifiableSet(fParameters.keySet());
   }

   public String getParameterValue(String name) {
      return fParameters.get(name);
   }
   
   /**
    * Writing kDataCreationKey here changes only the map. fDataCreationGranularity is read back
    * from that key only when a stream is read.
    */
   public void setParameterValue(String name, String value) {
      fParameters.put(name, value);
   }
   
   /**
    * The caller's map itself is stored, not copied, and the creation key is written into it. An
    * immutable map therefore throws here.
    */
   public void setParameters(Map<String, String> param) {
      fParameters = param;
      String dataCreationType = dataCreationTypeString(getDataCreationType());
      fParameters.put(kDataCreationKey, dataCreationType);
   }
   
   /**
    * Valid only for 0, 1 and 2; any other value throws ArrayIndexOutOfBoundsException.
    */
   private static String dataCreationTypeString(int dataCreationType) {
      return kDataCreationTypeStrings[dataCreationType];
   }
   
   /**
    * The whole array counts as live children. A null argument throws NullPointerException when its
    * length is read.
    */
   public void setSubNodes(TransactionComponentData[] calledData)
   {
      fCalledComponents = calledData;
      fCalledComponentsCount = calledData.length;
   }

   /**
    * Fills spare capacity first. When full, an empty node gets a one-element array; otherwise the
    * array grows to four times the count. For example, 3 live children in a length-3 array move to
    * a length-12 array and the new child goes to index 3.
    */
   public void addSubNode(TransactionComponentData child)
   {
      if (fCalledComponentsCount < fCalledComponents.length)
      {
         fCalledComponents[fCalledComponentsCount++] = child;
      }
      else
      {
         if (fCalledComponentsCount == 0)
         {
            fCalledComponents = new TransactionComponentData[] { child };
            fCalledComponentsCount = 1;
         }
         else
         {
            int newLength = fCalledComponentsCount << 2;
            TransactionComponentData[] arr = new TransactionComponentData[newLength];
            System.arraycopy(fCalledComponents, 0, arr, 0, fCalledComponentsCount);
            arr[fCalledComponentsCount++] = child;
            fCalledComponents = arr;
         }
      }
   }


   /**
    * Returns the backing array itself, so changes to its slots change this node. When spare
    * capacity exists, the array is first trimmed to the count and kept, so a later addSubNode must
    * grow it again.
    */
   public TransactionComponentData[] getSubNodes()
   {
      if (fCalledComponentsCount == fCalledComponents.length)
      {
         return fCalledComponents;
      }

      // The backing array is larger than the actual number of children -> trim it
      TransactionComponentData[] result = new TransactionComponentData[fCalledComponentsCount];
      System.arraycopy(fCalledComponents, 0, result, 0, fCalledComponentsCount);

      fCalledComponents = result;
      return result;
   }

   public int getCalledComponentCount()
   {
      return fCalledComponentsCount;
   }

   /**
    * Only the upper bound is checked against the count; a negative index still throws
    * ArrayIndexOutOfBoundsException from the array access.
    */
   public TransactionComponentData getCalledComponent(int index)
   {
      if (index >= fCalledComponentsCount)
      {
         throw new ArrayIndexOutOfBoundsException(index);
      }
      return fCalledComponents[index];
   }

   public int getSubNodeCount()
   {
      return fCalledComponentsCount;
   }

   public IEventDataNode getSubNode(int index)
   {
      if (index >= fCalledComponentsCount)
      {
         throw new ArrayIndexOutOfBoundsException(index);
      }
      return fCalledComponents[index];
   }

   /**
    * Follows the first child down until it reaches a node with no live children; a childless node
    * returns itself.
    */
   public TransactionComponentData getLeftmostLeafOrSelf()
   {
      TransactionComponentData d = this;
      while (d.fCalledComponentsCount != 0)
      {
         d = d.fCalledComponents[0];
      }
      return d;
   }

   /**
    * Mirror of getLeftmostLeafOrSelf, following the last live child at each level.
    */
   public TransactionComponentData getRightmostLeafOrSelf()
   {
      TransactionComponentData d = this;
      while (d.fCalledComponentsCount != 0)
      {
         d = d.fCalledComponents[d.fCalledComponentsCount - 1];
      }
      return d;
   }

   /**
    * The node must actually be a TransactionComponentData; any other IEventDataNode throws
    * ClassCastException.
    */
   public void replaceSubNode(int index, IEventDataNode node)
   {
      if (index >= fCalledComponentsCount)
      {
         throw new ArrayIndexOutOfBoundsException(index);
      }
      fCalledComponents[index] = (TransactionComponentData) node;
   }

   public long getNetDuration()
   {
      return getNetDurationInMillisecs();
   }
   
   /**
    * Sums the children's durations converted into this node's unit and subtracts them from the raw
    * duration, clamping at zero. A microsecond parent of 5000 µs with children of 1200 µs and 2 ms
    * (2000 µs) gives 1800 µs, and children longer in total than the parent give 0.
    */
   private long getNetDurationInternal()
   {
      long calledComponentDuration = 0;

      if (fCalledComponents == null || fCalledComponentsCount <= 0)
      {
         calledComponentDuration = 0;
      }
      else
      {

         for (int i = 0; i < fCalledComponentsCount; i++)
         {
           if (getDataCreationType() == kMillisecData) {
              calledComponentDuration += fCalledComponents[i].getDurationInMillisecs();
           } else if (getDataCreationType() == kMicrosecData) {
              calledComponentDuration += fCalledComponents[i].getDurationInMicrosecs();
           } else if (getDataCreationType() == kNanosecData) {
              calledComponentDuration += fCalledComponents[i].getDurationInNanosecs();
           }
         }
      }
     
      long netDuration = fDuration - calledComponentDuration;
      if (netDuration > 0)
      {
         return netDuration;
      }
      else
      {
         return 0;
      }
   }

   /**
    * Uses the URL parameter unless it is null or blank, otherwise the resource. For a label
    * starting with "Apps", the text after "URLs" and one separator character is kept:
    * "Apps|Shop|URLs|/cart" gives "/cart". If nothing follows that separator, substring throws and
    * the label is kept unchanged.
    */
   public String getDescription()
   {
      String label = getParameterValue("URL");    
      if (label == null || label.trim().equals(""))
      {
         label = getResource();
      }
      if (label.startsWith("Apps"))
      {
         int urlSegmentStart = label.indexOf("URLs");
         try
         {
            label = label.substring(urlSegmentStart + "URLs".length() + 1);
         }
         catch (IndexOutOfBoundsException e)
         {}
      }
      return label;
   }

   /**
    * write and writeExternal produce the same preorder stream, which read and readExternal
    * consume.
    */
   public void write(DataOutput out) throws IOException
   {
      writeInternal(out);
   }

   /**
    * Builds an empty node and fills it, together with its whole subtree, from the stream.
    */
   public static TransactionComponentData read(DataInput in) throws IOException
   {
      TransactionComponentData data = new TransactionComponentData();
      data.readInternal(in);
      return data;
   }

   public void writeExternal(ObjectOutput out) throws IOException
   {
      writeInternal(out);
   }

   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
   {
      readInternal(in);
   }

   /**
    * Walks every node of the tree with an explicit stack, adding one "key:value" string for each
    * parameter whose key starts with "Cor". Being a Set, keys repeated across nodes are stored
    * once.
    */
   @SuppressWarnings("unchecked")
   void addCorrelationKeys(Set<String> keys)
   {
      LinkedList stack = new LinkedList();
      stack.addLast(this);
      while (!stack.isEmpty())
      {
         TransactionComponentData current = (TransactionComponentData) stack.removeLast();
         current.addCorrelationKeys2(keys);
         int calledTraceCount = current.getSubNodeCount();
         for (int i = 0; i < calledTraceCount; i++)
         {
            TransactionComponentData calledComponentData = current.getCalledComponent(i);
            stack.addLast(calledComponentData);
         }
      }
   }

   private void addCorrelationKeys2(Set<String> keys)
   {
      Iterator<Map.Entry<String, String>> parameters;
      for (parameters = fParameters.entrySet().iterator(); parameters.hasNext();)
      {
         Map.Entry<String, String> entry = parameters.next();
         String parameter = entry.getKey();
         if (parameter.startsWith("Cor"))
         {
            StringBuilder keyValuePair = new StringBuilder();
            keyValuePair.append(parameter);
            keyValuePair.append(':');
            // Only the value passes through StringUtils.stripQuerySpecialChars; the key is used as
            // is.
            String value = StringUtils.stripQuerySpecialChars(entry.getValue());
            keyValuePair.append(value);
            keys.add(keyValuePair.toString());
         }
      }
   }

   /**
    * Counts this node and all descendants through the IEventDataNode interface, so a leaf returns
    * 1.
    */
   @SuppressWarnings("unchecked")
   public int getAllComponentCount()
   {
      int result = 0;

      LinkedList stack = new LinkedList();
      stack.addLast(this);
      while (!stack.isEmpty())
      {
         IEventDataNode current = (IEventDataNode) stack.removeLast();
         result++;
         int calledTraceCount = current.getSubNodeCount();
         for (int i = 0; i < calledTraceCount; i++)
         {
            IEventDataNode calledComponentData = current.getSubNode(i);
            stack.addLast(calledComponentData);
         }
      }

      return result;
   }

   /**
    * Writes the tree in preorder using an array stack that starts with 128 slots. Each record is
    * written by writeSelf, and records carry only their child count, so the reader rebuilds the
    * shape from the counts.
    */
   public void writeInternal(DataOutput out) throws IOException
   {
      int pos = 0;
      TransactionComponentData[] stack = new TransactionComponentData[128];
      stack[pos++] = this;
      do
      {
         TransactionComponentData current = stack[--pos];
         writeSelf(current, out);
         TransactionComponentData[] children = current.fCalledComponents;
         int childrenCount = current.fCalledComponentsCount;
         // Grows when the free slots can't hold all the children. numToGrow starts at twice the
         // length and doubles at least once. For example, length 128 with pos 100 and 60 children:
         // 28 free slots is too few, numToGrow goes 256 then 512, 540 free slots is enough, so the
         // new length is 640.
         if (stack.length - pos < childrenCount)
         {
            int numToGrow = stack.length + stack.length;
            do
            {
               numToGrow += numToGrow;
            }
            while (stack.length + numToGrow - pos < childrenCount);
            TransactionComponentData[] newStack = new TransactionComponentData[stack.length + numToGrow];
            System.arraycopy(stack, 0, newStack, 0, stack.length);
            stack = newStack;
         }
         // Children are pushed last to first, so the first child is popped next and its whole
         // subtree is written before its siblings.
         for (int i = childrenCount - 1; i >= 0; i--)
         {
            stack[pos++] = children[i];
         }
      }
      while (pos != 0);
   }

   /**
    * The stack mixes nodes and TTCalledComponentData frames. Popping a node reads its record and
    * pushes a frame for it. Popping a frame creates the next child if any remain, or drops the
    * frame once all children exist.
    */
   @SuppressWarnings("unchecked")
   private void readInternal(DataInput in) throws IOException
   {
      LinkedList stack = new LinkedList();
      stack.addLast(this);
      do
      {
         Object top = stack.removeLast();
         if (top instanceof TTCalledComponentData)
         {
            TTCalledComponentData children = (TTCalledComponentData) top;
            // The index is advanced before the check, so the frame moves on even when the child it
            // makes is read later.
            int index = children.fNextIndex++;
            TransactionComponentData owner = children.fOwner;
            if (index < owner.fCalledComponentsCount)
            {
               TransactionComponentData[] calledComponents = children.fCalledComponents;
               // The array grows to the smaller of the child count and twice its length (at least
               // 1). For 5 children the lengths go 0, 1, 2, 4, 5, so the final array is exactly as
               // long as the count.
               if (index >= calledComponents.length)
               {
                  int newLength = (int) Math.min((long) owner.fCalledComponentsCount,
                     Math.max(2L * calledComponents.length, 1L));
                  TransactionComponentData[] grown = new TransactionComponentData[newLength];
                  System.arraycopy(calledComponents, 0, grown, 0, calledComponents.length);
                  calledComponents = grown;
                  children.fCalledComponents = grown;
                  // The owner must see the new array too, because realizeSelf left it holding
                  // kNoCalledComponents.
                  owner.fCalledComponents = grown;
               }
               TransactionComponentData child = new TransactionComponentData();
               calledComponents[index] = child;
               // The frame goes under the child, so the child and its whole subtree are read
               // before the next sibling, matching the preorder written by writeInternal.
               stack.addLast(children);
               stack.addLast(child);
            }
         }
         else if (top instanceof TransactionComponentData)
         {
            TransactionComponentData current = (TransactionComponentData) top;
            TTCalledComponentData children = new TTCalledComponentData();
            children.fOwner = current;
            // realizeSelf sets the owner's count from the stream and returns its still-empty
            // array, which the frame then grows.
            children.fCalledComponents = realizeSelf(current, in);
            stack.addLast(children);
         }
      }
      while (!stack.isEmpty());
   }

   /**
    * Record layout: resource as UTF, start as long, duration as long, parameter count as int,
    * key/value UTF pairs, and child count as int. The time zone and magnitude are not part of the
    * record.
    */
   private void writeSelf(TransactionComponentData data, DataOutput out) throws IOException
   {
      out.writeUTF(data.fResource);
      out.writeLong(data.fStartTime);
      out.writeLong(data.fDuration);
      out.writeInt(data.fParameters.size());

      Iterator<Map.Entry<String, String>> it = data.fParameters.entrySet().iterator();
      while (it.hasNext())
      {
         Map.Entry<String, String> entry = it.next();
         out.writeUTF(entry.getKey());
         String value = entry.getValue();
         // A null value is written as "", so it reads back as an empty string rather than null.
         if( value != null)
            out.writeUTF(clampString4WriteUTF( value ));
         else
            out.writeUTF("");

      }

      out.writeInt(data.fCalledComponentsCount);
   }
   
   protected static int kUTFStringMaxSize = 16000;
   /**
    * writeUTF rejects strings whose encoding exceeds 65535 bytes. At most 3 bytes per char, 16000
    * chars need at most 48000 bytes, so only values are cut to this many characters.
    */
   protected static String clampString4WriteUTF( String str )
   {
      if( str.length() > kUTFStringMaxSize ){
         return str.substring( 0, kUTFStringMaxSize );
      }
      return str;
   }

   /**
    * Reads one record written by writeSelf, passing each string through
    * CanonicalObjectPool.getCanonicalString. Negative counts throw IOException before anything is
    * allocated.
    */
   protected TransactionComponentData[] realizeSelf(TransactionComponentData self, DataInput in) throws IOException
   {
      self.fResource = CanonicalObjectPool.getCanonicalString(in.readUTF());
      self.fStartTime = in.readLong();
      self.fDuration = in.readLong();

      int parameterCount = in.readInt();
      if (parameterCount < 0)
      {
         throw new IOException("Invalid parameter count: " + parameterCount);
      }
      // With no parameters the node holds the immutable kNoParameters, so setParameterValue on it
      // throws UnsupportedOperationException.
      self.fParameters = (parameterCount == 0) ? kNoParameters : new HashMap<String, String>();
      for (int i = 0; i < parameterCount; i++)
      {
         String key = CanonicalObjectPool.getCanonicalString(in.readUTF());
         String value = CanonicalObjectPool.getCanonicalString(in.readUTF());
         self.fParameters.put(key, value);
      }
      
      // The unit comes back from the stored string. A missing key or a number outside 0 to 2 means
      // milliseconds, and a non-numeric value throws NumberFormatException.
      String val = self.fParameters.get(kDataCreationKey);
      if (val != null) {
         int creationType = Integer.parseInt(val);
         if (creationType != kMillisecData && creationType != kMicrosecData && creationType != kNanosecData) {
            self.fDataCreationGranularity = kMillisecData;
         } else {
            self.fDataCreationGranularity = creationType;
         }
      } else {
         self.fDataCreationGranularity = kMillisecData;
      }

      int calledComponentCount = in.readInt();
      if (calledComponentCount < 0)
      {
         throw new IOException("Invalid called component count: " + calledComponentCount);
      }
      // Children are not read here; the count leaves the empty array short, which readInternal
      // detects and grows.
      self.fCalledComponents = kNoCalledComponents;
      self.fCalledComponentsCount = calledComponentCount;
      return self.fCalledComponents;
   }

   /**
    * Uses exactly the fields compared in basicEquals, except the child count, so equal nodes get
    * equal hashes. Time zone and magnitude take no part.
    */
   private int basicHashCode()
   {
      int hashCode = 0;
      hashCode = fResource.hashCode();
      hashCode = HashCodeUtils.accumulateHashCode(hashCode, fStartTime);
      hashCode = HashCodeUtils.accumulateHashCode(hashCode, fDuration);
      hashCode = HashCodeUtils.accumulateHashCode(hashCode, fParameters.size());
      hashCode = HashCodeUtils.accumulateHashCode(hashCode, fParameters.hashCode());
      hashCode = HashCodeUtils.accumulateHashCode(hashCode, fDataCreationGranularity);
      return hashCode;
   }

   /**
    * Combines node hashes over the whole tree in stack order. Every node is hashed afresh, and
    * only this node's result is stored.
    */
   @SuppressWarnings("unchecked")
   public int hashCode()
   {
      // Visits this node, then its children from last to first, because children are pushed in
      // order and popped from the end. Two trees that are equal under equals are visited in the
      // same order and therefore hash alike.
      int hashCode = 0;

      // total depth-first recursion
      LinkedList stack = new LinkedList();
      stack.addLast(this);
      while (!stack.isEmpty())
      {
         TransactionComponentData current = (TransactionComponentData) stack.removeLast();
         int currentHashCode = current.basicHashCode();
         hashCode = HashCodeUtils.accumulateHashCode(hashCode, currentHashCode);
         int calledTraceCount = current.getCalledComponentCount();
         for (int i = 0; i < calledTraceCount; i++)
         {
            TransactionComponentData calledComponentData = current.getCalledComponent(i);
            stack.addLast(calledComponentData);
         }
      }
      // Nothing in this class reads the stored value back; every call walks the whole tree again.
      fHashCode = hashCode;
      return hashCode;
   }

   /**
    * Raw values are compared together with the granularity, so a 1 ms node and a 1000 µs node are
    * unequal. Children are compared by the caller, not here.
    */
   private boolean basicEquals(TransactionComponentData tcd)
   {
      if ((tcd.fDuration == fDuration) && (tcd.fStartTime == fStartTime) && (tcd.fResource.equals(fResource))
         && (tcd.fCalledComponentsCount == fCalledComponentsCount) && tcd.fParameters.equals(fParameters)
         && (tcd.fDataCreationGranularity == fDataCreationGranularity))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   // Stack based recursion
   @SuppressWarnings("unchecked")
   public boolean equals(Object o)
   {
      if (o == this)
      {
         return true;
      }
      if (!(o instanceof TransactionComponentData))
      {
         return false;
      }
      TransactionComponentData tcd = (TransactionComponentData) o;
      // Nodes are pushed in pairs, the other tree's node first and this tree's node second, so
      // each pair of removeLast calls yields this side then the other side.
      LinkedList stack = new LinkedList();
      stack.addLast(tcd);
      stack.addLast(this);
      while (!stack.isEmpty())
      {
         TransactionComponentData tcd1 = (TransactionComponentData) stack.removeLast();
         TransactionComponentData tcd2 = (TransactionComponentData) stack.removeLast();
         if (tcd1.basicEquals(tcd2))
         {
            // Indexing the other node's children is in range because basicEquals has already
            // checked that the two child counts match.
            int calledTraceCount = tcd1.getCalledComponentCount();
            for (int i = 0; i < calledTraceCount; i++)
            {
               // Within each pair the other side's child is pushed first, keeping the pop order
               // used at the top of the loop.
               TransactionComponentData calledComponentData2 = tcd2.getCalledComponent(i);
               stack.addLast(calledComponentData2);
               TransactionComponentData calledComponentData1 = tcd1.getCalledComponent(i);
               stack.addLast(calledComponentData1);
            }
         }
         else
         {
            return false;
         }
      }
      return true;
   }

   /**
    * Case-insensitive substring match for "servlet" in the resource, lowercased with Locale.US so
    * the result doesn't depend on the default locale.
    */
   public boolean isServlet()
   {
      if (fResource.toLowerCase(Locale.US).indexOf("servlet") > -1)
      {
         return true;
      }
      return false;
   }
   
   /**
    * Stack frame used only by readInternal, tracking one node whose children are still being
    * created.
    */
   protected static class TTCalledComponentData
   {
      /**
       * Index of the next child to create; the frame is dropped once it reaches the owner's child
       * count.
       */
      public int fNextIndex;

      public TransactionComponentData fOwner;

      /**
       * The owner's current child array, replaced in step with the owner's field whenever it
       * grows.
       */
      public TransactionComponentData[] fCalledComponents;
   }
}
