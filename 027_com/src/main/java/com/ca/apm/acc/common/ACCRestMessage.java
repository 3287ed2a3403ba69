/*
 * Holds a TEXT or BYTE payload string plus either a destination or an EM identifier, depending on
 * which way the message travels. The factories fromConfigServer and fromController both go through
 * fromACCMessage, which takes the type from the runtime class of the source ACCMessage and sets
 * only one of the two routing fields, leaving the other null. The no-argument constructor and
 * setters allow the fields to be filled one at a time instead.
 */
package com.ca.apm.acc.common;

import java.util.Locale;

/**
 * This class represents multi-block message to/from ACC.<br/>
 * If this is message <b>FROM</b> config server, destination should be set, and
 * emIdentifier will be null.<br/>
 * If this is message <b>TO</b> config server, destination will be null and emIdenifier should be set.
 *
 */
public class ACCRestMessage {

    public static enum Type {
        TEXT, BYTE;

        public static Type fromString(String type) {
            // Upper-casing with Locale.US makes "text" or "Byte" resolve the same on any default
            // locale; a name other than TEXT or BYTE makes valueOf throw IllegalArgumentException,
            // and a null argument fails at toUpperCase with NullPointerException.
            return Type.valueOf(type.toUpperCase(Locale.US));
        }
    };

    private Type type;
    private String payload;
    private String destination;
    private String emIdentifier;

    public ACCRestMessage() {
    }

    public ACCRestMessage(Type type, String payload, String destination, String emIdentifier) {
        this.type = type;
        this.payload = payload;
        this.destination = destination;
        this.emIdentifier = emIdentifier;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getEmIdentifier() {
        return emIdentifier;
    }

    public void setEmIdentifier(String emIdentifier) {
        this.emIdentifier = emIdentifier;
    }

    /**
     * ACCTextMessage is checked before ACCByteMessage, so an object matching both becomes TEXT; a
     * null message matches neither and then fails with NullPointerException at getClass.
     */
    private static ACCRestMessage fromACCMessage(ACCMessage message, String payload, String destination, String emIdentifier) {
        Type type = null;
        if (message instanceof ACCTextMessage) {
            type = Type.TEXT;
        } else if (message instanceof ACCByteMessage) {
            type = Type.BYTE;
        }

        // Any other ACCMessage subtype is rejected here rather than producing a message with a
        // null type.
        if (type == null) {
            throw new IllegalArgumentException("Unknown message type " + message.getClass().getName());
        }

        return new ACCRestMessage(type, payload, destination, emIdentifier);
    }

    /**
     * Outgoing direction: destination is set and emIdentifier is always null.
     */
    public static ACCRestMessage fromConfigServer(ACCMessage message, String payload, String destination) {
        return fromACCMessage(message, payload, destination, null);
    }

    /**
     * Incoming direction: emIdentifier is set and destination is always null.
     */
    public static ACCRestMessage fromController(ACCMessage message, String payload, String emIdentifier) {
        return fromACCMessage(message, payload, null, emIdentifier);
    }

    @Override
    public String toString() {
        return "ACCRestMessage{" +
                "type=" + type +
                ", payload='" + payload + '\'' +
                ", destination='" + destination + '\'' +
                ", emIdentifier='" + emIdentifier + '\'' +
                '}';
    }
}
