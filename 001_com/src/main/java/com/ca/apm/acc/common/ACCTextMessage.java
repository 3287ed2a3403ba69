/*
 * Text message carrying a delivery mode, a message body and three optional strings, serialized
 * after the ACCMessage base fields. The body is written as a UTF-8 byte count followed by the
 * bytes, and readExternal reads the fields back in the same order that writeExternal writes them.
 * The body is decoded with readBytes.
 */
package com.ca.apm.acc.common;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This is one of the message objects that can be sent by ACC messaging.
 * It contains a single text variable for a message body.
 */
public class ACCTextMessage extends ACCMessage implements Externalizable {

    private int deliveryMode;
    private String messageText;
    private String pluginCheckSum;
    private String messageType;
    private String destination;

    /**
     * IMPORTANT NOTE: For Externalizable this class MUST have a no argument constructor
     */
    public ACCTextMessage() {
    }

    public ACCTextMessage(String messageText) {
        this.messageText = messageText;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(deliveryMode);
        // messageText must be non-null here, since getBytes is called on it. The length written is
        // the UTF-8 byte count, not the character count, so "é" writes length 2.
        byte[] messageTextAsBytes = messageText.getBytes("UTF-8");
        out.writeInt(messageTextAsBytes.length);
        out.write(messageTextAsBytes, 0, messageTextAsBytes.length);
        // The three trailing strings go through writeObject, so null values are allowed and read
        // back as null.
        out.writeObject(pluginCheckSum);
        out.writeObject(messageType);
        out.writeObject(destination);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        deliveryMode = in.readInt();

        // A negative length is rejected in readBytes, and a zero length yields an empty array and
        // so an empty string.
        int byteLength = in.readInt();
        byte[] textMessageBytes = readBytes(in, byteLength);
        messageText = new String(textMessageBytes, "UTF-8");

        pluginCheckSum = (String) in.readObject();
        messageType = (String) in.readObject();
        destination = (String) in.readObject();
    }

    /**
     * Reads exactly len bytes in chunks of at most 8192. The buffer grows with the bytes actually
     * received instead of allocating len bytes from the stream-supplied count before any data
     * arrives. Example: len 20000 reads 8192, 8192, then 3616. readFully throws EOFException if
     * the stream ends early.
     */
    private static byte[] readBytes(ObjectInput in, int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid message text length: " + len);
        }
        int chunkSize = Math.min(len, 8192);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    //
    // Getters / Setters
    //

    public int getDeliveryMode() {
        return deliveryMode;
    }

    public void setDeliveryMode(int deliveryMode) {
        this.deliveryMode = deliveryMode;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getPluginCheckSum() {
        return pluginCheckSum;
    }

    public void setPluginCheckSum(String pluginCheckSum) {
        this.pluginCheckSum = pluginCheckSum;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }


    @Override
    public String toString() {
        return "ACCTextMessage [deliveryMode=" + deliveryMode + ", messageText=" + messageText + ", pluginCheckSum="
                + pluginCheckSum + ", messageType=" + messageType + ", destination=" + destination + "]";
    }

}
