/*
 * Trace filter that matches a trace by business transaction name, read from the "EUM Business
 * Transaction" or "CEM Business Transaction" parameter, or by a "CEM Force Trace" flag of "true".
 * On a name match it records a "CorGUID" correlation id in a static table of 32 linked-list
 * buckets shared by every instance. A later leaf trace carrying a recorded GUID then passes once,
 * and that GUID is removed. The static fFilterPassed flag is also shared: once any instance passes
 * a trace, shouldCollect answers true for every parameter map in every instance. Only the name is
 * serialized.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class CEMBusinessTransactionTraceFilter extends ATransactionTraceFilter implements IFailFastTransactionTraceFilter, ILegacyTransactionTraceFilter, Externalizable {
   private static final long serialVersionUID = 4701750805504271919L;
   private static final String kGuidKey = "CorGUID";
   /**
    * Bucket size limit; cleanGUIDMap drops the oldest entry once a bucket exceeds it.
    */
   private static final int kGuidMapMaximumSize = 1000;
   private static final int kGUIDSetSize = 32;
   /**
    * getHashCode returns this value for a null GUID, and callers skip any GUID whose bucket equals
    * it.
    */
   private static final int kInvalidHashCode = 1;
   private String fBusinessTransactionName;
   /**
    * Static, so one instance passing a trace opens shouldCollect for all instances.
    */
   private static volatile boolean fFilterPassed = false;
   /**
    * GUIDs recorded by name matches, indexed by getHashCode; shared across instances and guarded
    * per bucket by synchronizing on the list itself.
    */
   private static LinkedList[] brtaGUIDArray = new LinkedList[kGUIDSetSize];

   static {
      for(int i = 0; i < kGUIDSetSize; ++i) {
         brtaGUIDArray[i] = new LinkedList<>();
      }
   }

   public CEMBusinessTransactionTraceFilter(String businessTransactionName) {
      this();
      this.fBusinessTransactionName = businessTransactionName;
   }

   public CEMBusinessTransactionTraceFilter() {
   }

   /**
    * A force flag or an earlier pass anywhere makes this true; otherwise the name match decides.
    */
   public boolean shouldCollect(Map parameters) {
      return "true".equals(parameters.get("CEM Force Trace")) ? true : (!fFilterPassed ? this.shouldCollectTT(parameters) : true);
   }

   /**
    * Requires fBusinessTransactionName to be set, since equals is called on it. Either of the two
    * transaction parameters may supply the name.
    */
   private boolean shouldCollectTT(Map parameters) {
      Assertion.wilyAssert(parameters != null);
      return "true".equals(parameters.get("CEM Force Trace")) ? true : this.fBusinessTransactionName.equals(parameters.get("EUM Business Transaction")) || this.fBusinessTransactionName.equals(parameters.get("CEM Business Transaction"));
   }

   private boolean cemTransactionMatches(TransactionComponentData data) {
      if (data == null) {
         return false;
      } else {
         Map params = data.getParameters();
         if (this.shouldCollectTT(params)) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * A hit removes one copy of the GUID, so each recorded copy lets exactly one leaf trace
    * through.
    */
   private boolean shouldCollectBrta(Map parameters) {
      Assertion.wilyAssert(parameters != null);
      String guidKey = (String)parameters.get("CorGUID");
      if (guidKey != null) {
         int hashCode = this.getHashCode(guidKey);
         if (hashCode != 1) {
            LinkedList guidSet = brtaGUIDArray[hashCode];
            boolean guidKeyToCompare = guidSet.contains(guidKey);
            if (guidKeyToCompare) {
               this.removeGUIDFromMap(guidKey);
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Only leaf traces, with no children, can match by GUID.
    */
   private boolean brtaTransactionMatches(TransactionComponentData data) {
      if (data == null) {
         return false;
      } else if (data.getSubNodeCount() > 0) {
         return false;
      } else {
         Map params = data.getParameters();
         if (this.shouldCollectBrta(params)) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Looks for CorGUID on the root, then its first child, then that child's first child, and
    * stores the first one found. Only the first-child path is searched, and a GUID in the skipped
    * bucket counts as not found.
    */
   private void addGUIDMap(TransactionComponentData root) {
      Map parameters = root.getParameters();
      String guidKey = (String)parameters.get("CorGUID");
      int hashCode = this.getHashCode(guidKey);
      if (hashCode != 1) {
         synchronized(brtaGUIDArray[hashCode]) {
            LinkedList guidSet = brtaGUIDArray[hashCode];
            guidSet.add(guidKey);
            // Trimming happens inside the same lock, so the add and the trim cannot interleave
            // with another add to that bucket.
            this.cleanGUIDMap(this.getHashCode(guidKey));
         }
      } else {
         TransactionComponentData child1 = null;
         if (root.getSubNodeCount() > 0) {
            child1 = root.getCalledComponent(0);
         }

         if (child1 != null) {
            parameters = child1.getParameters();
            guidKey = (String)parameters.get("CorGUID");
            hashCode = this.getHashCode(guidKey);
            if (hashCode != 1) {
               synchronized(brtaGUIDArray[hashCode]) {
                  LinkedList guidSet = brtaGUIDArray[hashCode];
                  guidSet.add(guidKey);
                  this.cleanGUIDMap(hashCode);
               }
            } else {
               TransactionComponentData child1ofchild1 = null;
               if (child1.getSubNodeCount() > 0) {
                  child1ofchild1 = child1.getCalledComponent(0);
               }

               if (child1ofchild1 != null) {
                  parameters = child1ofchild1.getParameters();
                  guidKey = (String)parameters.get("CorGUID");
                  hashCode = this.getHashCode(guidKey);
                  if (hashCode != 1) {
                     synchronized(brtaGUIDArray[hashCode]) {
                        LinkedList guidSet = brtaGUIDArray[hashCode];
                        guidSet.add(guidKey);
                        this.cleanGUIDMap(hashCode);
                     }
                  }
               }
            }
         }

      }
   }

   private void removeGUIDFromMap(String guidKey) {
      int hashCode = this.getHashCode(guidKey);
      if (hashCode != 1) {
         synchronized(brtaGUIDArray[hashCode]) {
            LinkedList guidSet = brtaGUIDArray[hashCode];
            guidSet.remove(guidKey);
         }
      }

   }

   /**
    * Removes only the head (oldest) entry, once per add, so a bucket settles at the limit. For
    * example, 1000 entries plus one add gives 1001, which is trimmed back to 1000.
    */
   private void cleanGUIDMap(int hashCode) {
      if (hashCode != 1) {
         LinkedList guidSet = brtaGUIDArray[hashCode];
         if (guidSet.size() > kGuidMapMaximumSize) {
            Iterator iter = guidSet.iterator();
            Object firstObject = iter.next();
            guidSet.remove(firstObject);
         }

      }
   }

   /**
    * Masks the string hash to a bucket index from 0 to 31; a hash of 65 gives 65 & 31 = 1.
    */
   private int getHashCode(String guidKey) {
      if (guidKey == null) {
         return 1;
      } else {
         int key = guidKey.hashCode();
         return key & 31;
      }
   }

   /**
    * Checks the root, its first child and that child's first grandchild by name. Whichever level
    * matches, the GUID search in addGUIDMap always starts again from the root.
    */
   private boolean cemPassesFilter(TransactionComponentData root) {
      if (this.cemTransactionMatches(root)) {
         this.addGUIDMap(root);
         return true;
      } else {
         TransactionComponentData child1 = null;
         if (root.getSubNodeCount() > 0) {
            child1 = root.getCalledComponent(0);
         }

         if (child1 == null) {
            return false;
         } else if (child1 != null && this.cemTransactionMatches(child1)) {
            this.addGUIDMap(root);
            return true;
         } else {
            TransactionComponentData child1of1 = null;
            if (child1 != null && child1.getSubNodeCount() > 0) {
               child1of1 = child1.getCalledComponent(0);
            }

            if (child1of1 == null) {
               return false;
            } else if (child1of1 != null && this.cemTransactionMatches(child1of1)) {
               this.addGUIDMap(root);
               return true;
            } else {
               return false;
            }
         }
      }
   }

   /**
    * A name match is tried before the GUID match. A GUID pass also marks the root's trace type as
    * "Normal" when none is set. Either pass sets the shared fFilterPassed flag.
    */
   public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root) {
      if (root == null) {
         return false;
      } else if (this.cemPassesFilter(root)) {
         if (!fFilterPassed) {
            fFilterPassed = true;
         }

         return true;
      } else if (this.brtaTransactionMatches(root)) {
         this.setTraceTypeToNormal(root);
         if (!fFilterPassed) {
            fFilterPassed = true;
         }

         return true;
      } else {
         return false;
      }
   }

   private void setTraceTypeToNormal(TransactionComponentData root) {
      if (root.getParameterValue("Trace Type") == null) {
         root.setParameterValue("Trace Type", "Normal");
      }

   }

   public static int getFilterType() {
      return 9;
   }

   public int ITransactionTraceFilter_getFilterType() {
      return getFilterType();
   }

   public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer) {
      return localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Generic_Filter_Description_Message", this.ITransactionTraceFilter_getLocalizedStatusMessage(localizer));
   }

   /**
    * Ignores this instance and returns a new filter built from the stream.
    */
   public CEMBusinessTransactionTraceFilter read(DataInput in) throws IOException {
      CEMBusinessTransactionTraceFilter filter = new CEMBusinessTransactionTraceFilter();
      filter.readInternal(in);
      return filter;
   }

   public String getBusinessTransactionName() {
      return this.fBusinessTransactionName;
   }

   /**
    * Equality and hash use only the transaction name, which must be non-null.
    */
   public int hashCode() {
      return this.fBusinessTransactionName.hashCode();
   }

   public boolean equals(Object obj) {
      if (obj instanceof CEMBusinessTransactionTraceFilter) {
         CEMBusinessTransactionTraceFilter filter = (CEMBusinessTransactionTraceFilter)obj;
         return this.fBusinessTransactionName.equals(filter.fBusinessTransactionName);
      } else {
         return false;
      }
   }

   public void ITransactionTraceFilter_write(DataOutput out) throws IOException {
      this.writeInternal(out);
   }

   public final void writeExternal(ObjectOutput out) throws IOException {
      this.writeInternal(out);
   }

   public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      this.readInternal(in);
   }

   public void writeInternal(DataOutput out) throws IOException {
      out.writeUTF(this.fBusinessTransactionName);
   }

   private void readInternal(DataInput in) throws IOException {
      this.fBusinessTransactionName = in.readUTF();
   }

   public String toString() {
      return "[businesstransactionname = " + this.fBusinessTransactionName + "]";
   }

   /**
    * The displayed parameter name is always the EUM one, even though the CEM parameter also
    * matches.
    */
   public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer) {
      String name = "EUM Business Transaction";
      String value = this.fBusinessTransactionName == null ? "" : this.fBusinessTransactionName;
      String operation = localizer.IStringLocalizer_getLocalizedString("Transaction_Trace_Parameter_Operator_Equals_Text");
      return localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Status_Bar_Parameter_Filter_Message", new String[]{name, operation, value});
   }

   public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale) {
      String name = "EUM Business Transaction";
      String value = this.fBusinessTransactionName == null ? "" : this.fBusinessTransactionName;
      String operation = localizer.IStringLocalizer_getLocalizedString(locale, "Transaction_Trace_Parameter_Operator_Equals_Text");
      return localizer.IStringLocalizer_getFormattedLocalizedString(locale, "Transaction_Trace_Status_Bar_Parameter_Filter_Message", new String[]{name, operation, value});
   }

   public boolean isHeadFilter() {
      return true;
   }

   /**
    * Answers null, not Boolean.FALSE, when shouldCollect is false.
    */
   public Boolean shouldCollectHead(Map parameters) {
      return this.shouldCollect(parameters) ? Boolean.TRUE : null;
   }

   public boolean shouldCollectFinal() {
      return false;
   }
}
