package com.dorratra.isengard.messageprimitives.stream;

import com.dorratra.isengard.postoffice.Address;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Objects;

/**
 * One way for a single publisher to advertise multiple events rather
 * than having to construct multiple publishers.
 * If you are using the registration system, you advertise a global
 * stream name; if you advertise a local stream you merely make
 * your parent service responsible for delivering the right stream
 * for your needs.
 */
public class StreamSpecifier
   implements IConstructorExternalizable
{
   private final String fStreamName;
   private final Address fStreamAddress;
   
   public StreamSpecifier(String streamName, Address streamAddress) {
      fStreamName = streamName;
      fStreamAddress = streamAddress;
   }
   
   /**
    * Reads in the order writeExternal writes: the name as UTF, then the address as an object.
    */
   public StreamSpecifier(ObjectInput in) throws IOException, ClassNotFoundException {
      fStreamName = in.readUTF();
      fStreamAddress = (Address)in.readObject();
   }
   
   public Address getStreamAddress() {
      return fStreamAddress;
   }
   
   public String getStreamName() {
      return fStreamName;
   }
   
   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      // Equality looks only at the address; the names are ignored.
      if (obj instanceof StreamSpecifier) {
         // We have the same name if we have the same address.
         return ((StreamSpecifier)obj).fStreamAddress.equals(fStreamAddress);
      }
      else {
         return false;
      }
   }
   
   @Override
   public int hashCode() {
      return Objects.hashCode(fStreamAddress);
   }


   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      // writeUTF throws on a null name and on names over 65535 encoded bytes. The order must match
      // the reading constructor.
      out.writeUTF(fStreamName);
      out.writeObject(fStreamAddress);
   }

}
