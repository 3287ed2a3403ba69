/*
 * Splits a text payload into lines and turns each line into one ArfMessage using a single shared
 * Gson. That Gson has custom deserializers for ArfMap and ArfAppExceptionGSON types. It is built
 * lazily, when getGson is first called.
 */
package com.dorratra.introscope.agent.grizzly.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorratra.introscope.agent.arf.ArfMap;
import com.dorratra.introscope.agent.arf.ArfMessage;
import com.dorratra.introscope.agent.arf.gson.ArfAppExceptionDeserializer;
import com.dorratra.introscope.agent.arf.gson.ArfAppExceptionGSON;
import com.dorratra.introscope.agent.arf.gson.ArfMapDeserializer;
import com.dorratra.introscope.agent.arf.gson.ArfMessageGSON;

public class ArfMessageParser {

    private static final ArfMessageParser INSTANCE = new ArfMessageParser();

    /**
     * Regex for an optional carriage return followed by a line feed, so "a\r\nb" and "a\nb" both
     * split into ["a","b"].
     */
    public static final String NEW_LINE = "\\r?\\n";

    private ArfMessageParser() { }

    public static ArfMessageParser getInstance() {
        return INSTANCE;
    }

    /**
     * The result has one entry per line, in order. String.split drops trailing empty strings, so
     * "a\n" yields one message.
     */
    public ArfMessage[] parseMessage(String msg) {
        String[] messages = msg.split(NEW_LINE);

        ArfMessage[] arfMesssages = new ArfMessage[messages.length];
        for (int idx = 0; idx < messages.length; idx++) {
            String message = messages[idx];
            arfMesssages[idx] = getGson().fromJson(message, ArfMessageGSON.class);
        }
        return arfMesssages;
    }

    /**
     * The JVM initializes the holder class on first access, which makes Gson creation lazy and
     * thread-safe without locking.
     */
    private static class GsonHolder {
        static final Gson gson = INSTANCE.createGson();
    }

    public Gson getGson() {
        return GsonHolder.gson;
    }

    private Gson createGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Hierarchy adapters also apply to subclasses of the registered types.
        gsonBuilder.registerTypeHierarchyAdapter(ArfMap.class, new ArfMapDeserializer());
        gsonBuilder.registerTypeHierarchyAdapter(ArfAppExceptionGSON.class, new ArfAppExceptionDeserializer());

        return gsonBuilder
                .disableHtmlEscaping().create();
    }
}
