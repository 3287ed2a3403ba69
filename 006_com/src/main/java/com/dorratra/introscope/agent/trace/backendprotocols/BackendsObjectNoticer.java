/*
 * Handles object-creation events for java.net.URL. It uses reflection on URL's static "factory"
 * and "handlers" fields and its per-instance "handler" field to replace the JDK default http
 * stream handler with a ManagedHttpURLStreamHandler, both in the shared handler table and in the
 * URL just created. All three fields are looked up once in the constructor, which throws if the
 * running JDK's URL does not have them. Once a URLStreamHandlerFactory is seen installed on URL, a
 * flag makes every later event return at once.
 */
package com.dorratra.introscope.agent.trace.backendprotocols;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.event.IEventNoticer;
import com.dorratra.introscope.agent.trace.backend.http.tracer.ManagedHttpURLStreamHandler;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Hashtable;

import sun.net.www.protocol.http.Handler;

public class BackendsObjectNoticer implements IEventNoticer
{

    private final Module module = new Module( "BackendsObjectNoticer" );
    private final IModuleFeedbackChannel feedback;
    private final Field factoryField;
    private final Field handlersField;
    private final Field handlerField;
    private final Hashtable<String, URLStreamHandler> handlers;
    /**
     * Set once a handler factory is found on URL and never reset, so from then on all event
     * handling is switched off.
     */
    private boolean handlerFactorySetInUrl = false;

    public BackendsObjectNoticer(IAgent agent) throws Exception
    {

        this.feedback = agent.IAgent_getModuleFeedback();
        factoryField = URL.class.getDeclaredField( "factory" );
        factoryField.setAccessible( true );
        handlersField = URL.class.getDeclaredField( "handlers" );
        handlersField.setAccessible( true );
        // The static table is read once; later puts change that same table, which URL uses to
        // resolve handlers.
        handlers = (Hashtable<String, URLStreamHandler>) handlersField.get( null );
        handlerField = URL.class.getDeclaredField( "handler" );
        handlerField.setAccessible( true );

    }

    public void IEventNoticer_noticeEvent(String probeClassName, String probeMethodName,
	                                        String probeMethodDescriptor, String eventType, Object eventSpecificReference, String eventSpecificData, String eventSpecificData2) {
		
		if (handlerFactorySetInUrl) {
			return;
		}
		
		feedback.debug(module,"Recevied event: "+eventType+", reference="+eventSpecificReference);
		if (eventType == "Object_Created" && eventSpecificReference instanceof URL) {
			URL url = (URL) eventSpecificReference;
			String protocol = url.getProtocol();

			// Only the plain http protocol is handled, so https URLs are left as they are.
			if ("http".equals(protocol)) { //not handling HTTPS
				try {

					URLStreamHandler handlerInTable = handlers.get("http");
					if (handlerInTable instanceof ManagedHttpURLStreamHandler) {
						return; //we already managed it
					}

					// Even when a factory is present, the flag only affects later events; this
					// event goes on to the check below.
					URLStreamHandlerFactory factory = (URLStreamHandlerFactory) factoryField.get( null );
					if (factory != null) {
						handlerFactorySetInUrl = true;
					}

					// The replacement happens only when the table still holds the JDK default http
					// Handler; any other handler, such as one supplied by a factory, is left
					// alone.
					if (!(handlerInTable instanceof Handler)) {
						return;
					}

					// Inject ManagedHttpURLStreamHandler in the handlers map
					ManagedHttpURLStreamHandler managedHttpURLStreamHandler = new ManagedHttpURLStreamHandler(null);
					handlers.put("http", managedHttpURLStreamHandler);


					// Inject ManagedHttpURLStreamHandler in the handler field of the
					// URL object if it was already instantiated
					URLStreamHandler currentHandler = (URLStreamHandler) handlerField.get(url);
					if (currentHandler instanceof ManagedHttpURLStreamHandler) {
						return;
					}

                    if (currentHandler instanceof Handler) {
                        // Create a new ManagedHttpURLStreamHandler instance for this URL
                        ManagedHttpURLStreamHandler mUrlStreamHandler =
                                new ManagedHttpURLStreamHandler(null);
                        handlerField.set(url, mUrlStreamHandler);
                    }

				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}

            	}
        	}
    	}
	
}
