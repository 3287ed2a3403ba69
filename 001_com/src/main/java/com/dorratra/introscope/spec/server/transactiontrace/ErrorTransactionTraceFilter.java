/*
 * Trace filter that passes a trace when some node's "Error Message" parameter, or its "Exception"
 * parameter if that is missing, matches a Glob pattern. Only traces whose "Trace Type" is absent
 * or "Normal" are checked. A separate tail check tests the strings in a set stored under
 * "introscope.transactiontrace.errorfilter.key" in a parameter map. The pattern is serialized as
 * its text and rebuilt as a Glob on read.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.Glob;
import com.dorratra.util.text.IStringLocalizer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class ErrorTransactionTraceFilter extends ATransactionTraceFilter implements ITailParameterTransactionTraceFilter, Externalizable {
   private static final long serialVersionUID = 4840499195319145419L;
   private Glob errorStringToMatch;

   /**
    * Leaves the pattern null until readInternal fills it; matching, hashing and writing all
    * dereference it.
    */
   public ErrorTransactionTraceFilter() {
      this.errorStringToMatch = null;
   }

   public ErrorTransactionTraceFilter(String toMatch) {
      this.errorStringToMatch = new Glob(toMatch);
   }

   public String getFilterSpecification() {
      return this.errorStringToMatch.getPattern();
   }

   /**
    * Iterative depth-first search with the list used as a stack, returning on the first match.
    * Children are popped last-first: for root R with children A and B, the visit order is R, B, A.
    */
   public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root) {
      String traceType = root.getParameterValue("Trace Type");
      if (traceType != null && !traceType.equals("Normal")) {
         return false;
      } else {
         ArrayList toScan = new ArrayList();
         toScan.add(root);

         while(!toScan.isEmpty()) {
            TransactionComponentData cur = (TransactionComponentData)toScan.remove(toScan.size() - 1);
            // "Exception" is consulted only when "Error Message" is absent, not when it is present
            // but fails to match.
            String error = cur.getParameterValue("Error Message");
            if (error == null) {
               error = cur.getParameterValue("Exception");
            }

            if (error != null && this.errorStringToMatch.matches(error)) {
               return true;
            }

            for(int i = 0; i < cur.getCalledComponentCount(); ++i) {
               toScan.add(cur.getCalledComponent(i));
            }
         }

         return false;
      }
   }

   public boolean shouldCollect(Map parameters) {
      return true;
   }

   public static int getFilterType() {
      return 4;
   }

   public int ITransactionTraceFilter_getFilterType() {
      return getFilterType();
   }

   public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer) {
      return "Errors matching " + this.getFilterSpecification();
   }

   /**
    * Static factory that builds a filter from the stream through readInternal.
    */
   public static ErrorTransactionTraceFilter read(DataInput in) throws IOException {
      ErrorTransactionTraceFilter filter = new ErrorTransactionTraceFilter();
      filter.readInternal(in);
      return filter;
   }

   /**
    * Hash and equality delegate to Glob's own hashCode and equals.
    */
   public int hashCode() {
      return this.errorStringToMatch.hashCode();
   }

   public boolean equals(Object obj) {
      if (obj != null && obj instanceof ErrorTransactionTraceFilter) {
         ErrorTransactionTraceFilter filter = (ErrorTransactionTraceFilter)obj;
         return this.errorStringToMatch.equals(filter.errorStringToMatch);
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
      out.writeUTF(this.errorStringToMatch.getPattern());
   }

   protected void readInternal(DataInput in) throws IOException {
      this.errorStringToMatch = new Glob(in.readUTF());
   }

   public String toString() {
      return "[errorFilter = " + this.getFilterSpecification() + "]";
   }

   public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer) {
      return "with errors matching " + this.getFilterSpecification();
   }

   public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale) {
      return "with errors matching " + this.getFilterSpecification();
   }

   public boolean isHeadFilter() {
      return false;
   }

   /**
    * Scans the error set until a String entry matches the pattern. Non-String entries are skipped,
    * and a missing set or no match gives false.
    */
   public boolean ITailParameterTransactionTraceFilter_passesFilter(Map parameters) {
      HashSet errors = (HashSet)parameters.get("introscope.transactiontrace.errorfilter.key");
      if (errors != null) {
         Iterator itr = errors.iterator();

         Object value;
         do {
            if (!itr.hasNext()) {
               return false;
            }

            value = itr.next();
         } while(!(value instanceof String) || !this.errorStringToMatch.matches((String)value));

         return true;
      } else {
         return false;
      }
   }
}
