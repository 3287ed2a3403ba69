/*
 * Wraps the JDK's built-in http and https URL stream handlers in managed handlers, acting on
 * notices that a java.net.URL object was created. It reaches URL's private static factory field,
 * its handlers table and the handler field of each instance through reflection. It first replaces
 * the table entry for the protocol and then wraps the handler that the new URL already holds.
 * Three flags record progress so that later events can return early.
 */
package com.dorratra.introscope.agent.trace.backendprotocols;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.event.IEventNoticer;
import com.dorratra.introscope.agent.trace.backend.http.tracer.ManagedHttpURLStreamHandler;
import com.dorratra.introscope.agent.trace.backend.http.tracer.ManagedHttpsURLStreamHandler;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Hashtable;

import sun.net.www.protocol.http.Handler;

public class BackendsObjectNoticer implements IEventNoticer {
    private final Module module = new Module("BackendsObjectNoticer");
    private final IModuleFeedbackChannel feedback;
    private final Field factoryField;
    /**
     * This is a reference to URL's live handler table, read once in the constructor; a put into it
     * changes which handler later URL lookups find.
     */
    private final Field handlersField;
    private final Field handlerField;
    private final Hashtable<String, URLStreamHandler> handlers;
    /**
     * caching values to avoid expensive work once we finish our job (fixing URL handlers)
     */
    private boolean handlerFactorySetInUrl = false;
    /**
     * Set once the table entry for that protocol has been replaced; together with
     * handlerFactorySetInUrl, these flags end all work in IEventNoticer_noticeEvent.
     */
    private boolean httpHandlerFixed = false;
    private boolean httpsHandlerFixed = false;

    /**
     * Constructs new BackendsObjectNoticer.
     * 
     * @param agent
     * @throws Exception if loading or reflecting introspected classes fails
     */
    public BackendsObjectNoticer(IAgent agent) throws Exception {
        // A failure in getDeclaredField or setAccessible propagates, so no noticer is created when
        // URL's internals cannot be reached.
        feedback = agent.IAgent_getModuleFeedback();

        factoryField  =             URL .class.getDeclaredField("factory");
        factoryField.setAccessible(true);
        handlersField =             URL .class.getDeclaredField("handlers");
        handlersField.setAccessible(true);
        handlers = (Hashtable<String, URLStreamHandler>) handlersField.get(null);
        handlerField  =             URL .class.getDeclaredField("handler");
        handlerField.setAccessible(true);
    }

    @Override
    public void IEventNoticer_noticeEvent(String probeClassName, String probeMethodName, String probeMethodDescriptor,
                                          String eventType, Object eventSpecificReference,
                                          String eventSpecificData, String eventSpecificData2) {


        // return when work is done
        if( handlerFactorySetInUrl && httpHandlerFixed && httpsHandlerFixed ) {
            // handlerFactorySetInUrl turns true only when a factory is found, so without one this
            // full exit is never taken and events fall through to the per-protocol check below.
            return;
        }

        if( eventType == "Object_Created" &&
            eventSpecificReference instanceof URL) {
            URL url = (URL) eventSpecificReference;
            String protocol = url.getProtocol();
            // && binds tighter than ||, so this returns for an http URL once http is fixed, or for
            // an https URL once https is fixed.
            if( httpHandlerFixed  && "http". equals(protocol) ||
                httpsHandlerFixed && "https".equals(protocol) ) {
                return;
            }
            if( "http". equals(protocol) ||
                "https".equals(protocol) ) {
                feedback.debug(module, "Recevied event: " + eventType + ", reference=" + eventSpecificReference);
                try {
                    // The handler now in the table decides the path: an already managed one ends
                    // the call, a JDK handler gets wrapped, and anything else is logged and left
                    // alone.
                    URLStreamHandler handlerInTable = handlers.get(protocol);
                    if( handlerInTable instanceof ManagedHttpURLStreamHandler  ||
                        handlerInTable instanceof ManagedHttpsURLStreamHandler ) {
                        //already managed
                        return;
                    }
                    // The static factory field is read here only to note that one is installed; it
                    // does not change which branch runs.
                    URLStreamHandlerFactory factory = (URLStreamHandlerFactory) factoryField.get(null);
                    if( factory != null ) {
                        feedback.debug(module, "URLStreamHandlerFactory has been set.");
                        handlerFactorySetInUrl = true;
                    }

                    if( "http".equals(protocol) && handlerInTable instanceof Handler ) {
                        feedback.debug(module, "Setting ManagedHttpURLStreamHandler in URL handler table for http protocol.");
                        ManagedHttpURLStreamHandler handler = new ManagedHttpURLStreamHandler(handlerInTable, feedback);
                        handlers.put("http", handler);
                        httpHandlerFixed = true;
                    } else if( "https".equals(protocol) && handlerInTable instanceof sun.net.www.protocol.https.Handler) {
                        feedback.debug(module, "Setting ManagedHttpsURLStreamHandler in URL handler table for https protocol.");
                        ManagedHttpsURLStreamHandler handler = new ManagedHttpsURLStreamHandler(handlerInTable, feedback);
                        handlers.put("https", handler);
                        httpsHandlerFixed = true;
                    } else {
                        if( ("http". equals(protocol) ||
                             "https".equals(protocol)) && feedback.isDebugEnabled(module) ) {
                            feedback.debug(module, protocol + " has unknown handler " + handlerInTable.getClass().getCanonicalName());
                        }
                        // A handler of any other class stays in place and no flag is set, so each
                        // later URL of that protocol repeats this check.
                        return;
                    }

                    // Replacing the table entry only affects URLs built afterwards; the URL that
                    // raised this event already holds its own handler, so that field is swapped as
                    // well.
                    URLStreamHandler handler = (URLStreamHandler) handlerField.get(url);
                    if( handler instanceof ManagedHttpURLStreamHandler ||
                        handler instanceof ManagedHttpsURLStreamHandler ) {
                        return;
                    }
                    if( "http".equals(protocol) && handler instanceof Handler ) {
                        ManagedHttpURLStreamHandler managedHandler = new ManagedHttpURLStreamHandler(handler, feedback);
                        handlerField.set(url, managedHandler);
                    }
                    if( "https".equals(protocol) && handler instanceof sun.net.www.protocol.https.Handler) {
                        ManagedHttpsURLStreamHandler managedHandler = new ManagedHttpsURLStreamHandler(handler, feedback);
                        handlerField.set(url, managedHandler);
                    }
                } catch (SecurityException e) {
                    // The event is dropped after a debug log; a flag that was not yet set stays
                    // false, so a later event for that protocol tries again.
                    feedback.debug(module, "Failed to set ManagedHttpURLStreamHandler for URL", e);
                    return;
                } catch (IllegalArgumentException e) {
                    feedback.debug(module, "Failed to set ManagedHttpURLStreamHandler for URL", e);
                    return;
                } catch (IllegalAccessException e) {
                    feedback.debug(module, "Failed to set ManagedHttpURLStreamHandler for URL", e);
                    return;
                }
            }
        }
    }
}
