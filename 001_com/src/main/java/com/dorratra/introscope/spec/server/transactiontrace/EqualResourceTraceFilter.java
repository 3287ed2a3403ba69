/*
 * Trace filter that passes a trace when any node in its tree has a resource exactly equal to the
 * configured string. The tree is searched depth-first and recursively, stopping at the first hit.
 * shouldCollect always answers true and the filter is not a head filter, so the decision is made
 * only on the completed tree. Serialization is the resource string alone, written by
 * ITransactionTraceFilter_write and read back by readInternal.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.util.text.IStringLocalizer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;
import java.util.Map;

public class EqualResourceTraceFilter extends ATransactionTraceFilter implements Externalizable {
   /**
    * Must be non-null before matching, writing, hashing or comparing, since each of these
    * dereferences it or passes it to writeUTF.
    */
   private String fResource;

   public EqualResourceTraceFilter() {
   }

   public EqualResourceTraceFilter(String resource) {
      this.fResource = resource;
   }

   public int ITransactionTraceFilter_getFilterType() {
      return 8;
   }

   /**
    * Recursion depth equals tree depth. Each node's getResource must be non-null, because equals
    * is called on it.
    */
   public boolean ITransactionTraceFilter_passesFilterIEv(IEventDataNode root) {
      if (root.getResource().equals(this.fResource)) {
         return true;
      } else {
         int count = root.getSubNodeCount();

         for(int i = 0; i < count; ++i) {
            boolean result = this.ITransactionTraceFilter_passesFilterIEv(root.getSubNode(i));
            if (result) {
               return result;
            }
         }

         return false;
      }
   }

   /**
    * TransactionComponentData is passed straight to the IEventDataNode search.
    */
   public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root) {
      return this.ITransactionTraceFilter_passesFilterIEv(root);
   }

   public boolean shouldCollect(Map parameters) {
      return true;
   }

   public boolean isHeadFilter() {
      return false;
   }

   public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer) {
      return "Unimplemented";
   }

   public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer) {
      return "Unimplemented";
   }

   public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale) {
      return "Unimplemented";
   }

   /**
    * DataOutput.writeUTF throws NullPointerException if fResource is null.
    */
   public void ITransactionTraceFilter_write(DataOutput out) throws IOException {
      out.writeUTF(this.fResource);
   }

   private void readInternal(DataInput in) throws IOException {
      this.fResource = in.readUTF();
   }

   public void writeExternal(ObjectOutput out) throws IOException {
      this.ITransactionTraceFilter_write(out);
   }

   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      this.readInternal(in);
   }

   public int hashCode() {
      return this.fResource.hashCode();
   }

   /**
    * Two filters are equal exactly when their resource strings are equal.
    */
   public boolean equals(Object o) {
      if (o == this) {
         return true;
      } else if (o != null && o instanceof EqualResourceTraceFilter) {
         EqualResourceTraceFilter f = (EqualResourceTraceFilter)o;
         return f.fResource.equals(this.fResource);
      } else {
         return false;
      }
   }
}
