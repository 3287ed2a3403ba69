/*
 * Plain holder for a message with a TEXT or BYTE type, a string payload, and either a destination
 * or an EM identifier. The static factories derive the type from the concrete ACCMessage subclass
 * and fill only one of the two routing fields, leaving the other null.
 */
package com.ca.apm.acc.common;

public class ACCRestMessage {

    private Type type;
    private String payload;
    private String destination;
    private String emIdentifier;

    public enum Type {
        TEXT, BYTE;

        /**
         * Upper-casing first makes the match case-insensitive, so "text" gives TEXT. A name that
         * matches no constant makes valueOf throw IllegalArgumentException, and a null argument
         * fails on toUpperCase.
         */
        public static Type fromString(String type) {
            return Type.valueOf(type.toUpperCase());
        }
    }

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

    private static ACCRestMessage fromACCMessage(ACCMessage message,
                                                 String payload,
                                                 String destination,
                                                 String emIdentifier) {
        // Only ACCTextMessage and ACCByteMessage map to a type; any other subclass leaves type
        // null and is rejected below. A null message also reaches the throw and fails with
        // NullPointerException on getClass. The message supplies only the type; the payload comes
        // from the caller.
        Type type = null;
        if (message instanceof ACCTextMessage)
            type = Type.TEXT;
        else if (message instanceof ACCByteMessage)
            type = Type.BYTE;

        if (type == null)
            throw new IllegalArgumentException("Unknown message type " + message.getClass().getName());

        return new ACCRestMessage(type, payload, destination, emIdentifier);
    }

    /**
     * Config-server variant: sets destination and leaves emIdentifier null, while fromController
     * below does the reverse.
     */
    public static ACCRestMessage fromConfigServer(ACCMessage message,
                                                  String payload,
                                                  String destination) {
        return fromACCMessage(message, payload, destination, null);
    }

    public static ACCRestMessage fromController(ACCMessage message,
                                                String payload,
                                                String emIdentifier) {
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
