/*
 * Holds a tree of trace components, each with a resource name, string parameters and an array of
 * child nodes, and streams that tree to and from a DataOutput or DataInput without recursion.
 * writeInternal walks the tree with an explicit stack and hands each node to writeSelf in
 * pre-order. readInternal consumes the same order, using realizeSelf to read one node's header and
 * allocate its child array. A TTCalledComponentData cursor on the stack records which child slot
 * is filled next, so the Java call stack does not grow with tree depth.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.adt.CanonicalObjectPool;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class BoundaryOnlyTransactionData extends TransactionComponentData {
   private static final long serialVersionUID = -8762718901468459490L;
   private static final String kBatchHeaderResourceName = "BundledTrace";
   /**
    * Caps the child count realizeSelf accepts from a stream; a larger count throws a
    * RuntimeException before any array of that size is allocated.
    */
   private static int sMaxCalledComponents = 10000;

   public BoundaryOnlyTransactionData() {
   }

   /**
    * Groups several traces as children of one synthetic root whose resource is "BundledTrace".
    */
   public BoundaryOnlyTransactionData(BoundaryOnlyTransactionData[] bundledTransactions, Map<String, String> params) {
      this("BundledTrace", params, bundledTransactions);
   }

   public BoundaryOnlyTransactionData(String resource, Map<String, String> params, BoundaryOnlyTransactionData[] calledComponents) {
      super(resource, params, calledComponents);
      this.pruneNullValues();
   }

   /**
    * Replaces a null child array with an empty one, so later traversal sees zero children instead
    * of null.
    */
   private void pruneNullValues() {
      if (this.getSubNodes() == null) {
         this.setSubNodes(new BoundaryOnlyTransactionData[0]);
      }

   }

   public void writeExternal(ObjectOutput out) throws IOException {
      this.writeInternal(out);
   }

   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      this.readInternal(in);
   }

   /**
    * Children are pushed last-to-first so child 0 is popped next, giving pre-order: for A with
    * children B and C, where B has child D, the output is A, B, D, C.
    */
   public void writeInternal(DataOutput out) throws IOException {
      LinkedList<BoundaryOnlyTransactionData> stack = new LinkedList<>();
      stack.addLast(this);

      do {
         BoundaryOnlyTransactionData current = stack.removeLast();
         BoundaryOnlyTransactionData[] children = this.writeSelf(current, out);

         for(int i = children.length - 1; i >= 0; --i) {
            stack.addLast(children[i]);
         }
      } while(!stack.isEmpty());

   }

   /**
    * The stack holds either a node still to be read or a cursor over an already allocated child
    * array. A cursor with free slots is pushed back beneath a fresh child, so that child's whole
    * subtree is read before the next slot. This mirrors the pre-order of writeInternal, and a
    * cursor whose index reaches the array length is dropped.
    */
   protected void readInternal(DataInput in) throws IOException {
      LinkedList<Object> stack = new LinkedList<>();
      stack.addLast(this);

      do {
         Object top = stack.removeLast();
         if (top instanceof TTCalledComponentData) {
            TTCalledComponentData children = (TTCalledComponentData)top;
            // Post-increment: this pass fills slot index and the cursor moves on to the next slot.
            int index = children.fNextIndex++;
            BoundaryOnlyTransactionData[] calledComponents = children.fCalledComponents;
            if (index < calledComponents.length) {
               BoundaryOnlyTransactionData child = new BoundaryOnlyTransactionData();
               calledComponents[index] = child;
               stack.addLast(children);
               stack.addLast(child);
            }
         } else if (top instanceof BoundaryOnlyTransactionData) {
            BoundaryOnlyTransactionData current = (BoundaryOnlyTransactionData)top;
            TTCalledComponentData children = new TTCalledComponentData();
            children.fCalledComponents = this.realizeSelf(current, in);
            stack.addLast(children);
         }
      } while(!stack.isEmpty());

   }

   /**
    * Writes the resource, the parameter count, each key and value, then the child count. A null
    * value is written as an empty string and reads back as "", not null; only values go through
    * clampString4WriteUTF, keys do not.
    */
   public BoundaryOnlyTransactionData[] writeSelf(BoundaryOnlyTransactionData data, DataOutput out) throws IOException {
      out.writeUTF(data.getResource());
      out.writeInt(data.getParameters().size());
      Iterator<Map.Entry<String, String>> iterator = data.getParameters().entrySet().iterator();

      while(iterator.hasNext()) {
         Map.Entry<String, String> entry = iterator.next();
         out.writeUTF(entry.getKey());
         if (entry.getValue() != null) {
            out.writeUTF(clampString4WriteUTF(entry.getValue()));
         } else {
            out.writeUTF("");
         }
      }

      out.writeInt(data.getSubNodeCount());
      if (data.getSubNodeCount() == 0) {
         return new BoundaryOnlyTransactionData[0];
      } else {
         return (BoundaryOnlyTransactionData[])data.getSubNodes();
      }
   }

   /**
    * Reads one node in writeSelf's layout and returns its child array with every slot null, for
    * readInternal to fill. All strings are canonicalized through CanonicalObjectPool. A negative
    * count throws IOException, while a child count over sMaxCalledComponents throws
    * RuntimeException instead.
    */
   protected BoundaryOnlyTransactionData[] realizeSelf(BoundaryOnlyTransactionData self, DataInput in) throws IOException {
      self.setResource(CanonicalObjectPool.getCanonicalString(in.readUTF()));
      int parameterCount = in.readInt();
      if (parameterCount < 0) {
         throw new IOException("Received BoundaryOnlyTransactionData with invalid parameter count: " + parameterCount);
      }

      if (parameterCount == 0) {
         // With zero parameters the loop below never calls put, so the shared kNoParameters map is
         // never written to.
         self.setParameters(kNoParameters);
      } else {
         self.setParameters(new HashMap<>());
      }

      for(int i = 0; i < parameterCount; ++i) {
         String key = CanonicalObjectPool.getCanonicalString(in.readUTF());
         String value = CanonicalObjectPool.getCanonicalString(in.readUTF());
         self.getParameters().put(key, value);
      }

      int calledComponentCount = in.readInt();
      if (calledComponentCount < 0) {
         throw new IOException("Received BoundaryOnlyTransactionData with invalid called component count: " + calledComponentCount);
      }

      if (calledComponentCount == 0) {
         self.setSubNodes(new BoundaryOnlyTransactionData[0]);
      } else {
         if (calledComponentCount > sMaxCalledComponents) {
            throw new RuntimeException("Received too big BoundaryOnlyTransactionData with " + calledComponentCount + " called components exceeding max allowed: " + sMaxCalledComponents);
         }

         self.setSubNodes(new BoundaryOnlyTransactionData[calledComponentCount]);
      }

      return (BoundaryOnlyTransactionData[])self.getSubNodes();
   }

   /**
    * Read cursor: the child array being filled and the index of its next empty slot.
    */
   protected static class TTCalledComponentData {
      public BoundaryOnlyTransactionData[] fCalledComponents;
      public int fNextIndex;
   }
}
