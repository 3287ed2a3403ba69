/*
 * Extracts the target URI, HTTP method name, status code and status text for an intercepted
 * Commons HttpClient call by calling methods reflectively on the invocation's parameters, target
 * object and return value. Parameter 1 supplies the URI, method name and status text, and
 * parameter 0 or the target object supplies the host configuration. getInstance hands out one
 * shared instance. Each method catches every Throwable except ThreadDeath, logs through the
 * agent's feedback channel and returns a fallback instead of throwing: UNKNOWN_URI or INVALID_URI,
 * null, or -1.
 */
package com.dorratra.introscope.agent.trace.backend.http.dataresolver;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.utilities.UrlUtilities;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.org.apache.commons.httpclient.util.URIUtil;
import com.dorratra.util.feedback.Module;

import java.net.URI;

/**
 * The HTTP Client (Commons) implementation of the HttpDataResolver interface, used for extracting the URI, HTTP method,
 * status code and status message from the invocation data.
 */
public class ApacheHttpCommonsClientDataResolver implements HttpDataResolver {

  private static Module module = new Module("ApacheHttpCommonsClientDataResolver");
  /**
   * Created when the class loads, and the private constructor keeps it the only instance.
   */
  private static final HttpDataResolver instance = new ApacheHttpCommonsClientDataResolver();

  private ApacheHttpCommonsClientDataResolver() {
  }

  public static HttpDataResolver getInstance() {
    return instance;
  }

  @Override
  public URI getUri(IAgent agent, InvocationData data) {
    agent.IAgent_getModuleFeedback().isVerboseEnabled(module);
    boolean traceOn = agent.IAgent_getModuleFeedback().isTraceEnabled(module);
    Object url = null;
    Object uriObject = null;
    try {
      // get URI object from invocationParameters
      uriObject = ReflectionUtils.invokeMethodOnObject(data.getInvocationParameterAsObject(1), "getURI", new Class[0], new Object[0]);
      // get the URI string from URI object
      url = ReflectionUtils.invokeMethodOnObject(uriObject, "getRawURI", new Class[0], new Object[0]);
      // A null raw URI skips all further steps and ends in UNKNOWN_URI.
      if (url != null) {
        // getRawURI is expected to return a char array. Any other type throws ClassCastException
        // and sends control to the attribute-based fallback below.
        url = new String((char[])url);
        // percent encode string
        url = UrlUtilities.encodeSpecialChars(agent, UrlUtilities.formatSpecialChars(url.toString().trim()));
        if (traceOn) {
          agent.IAgent_getModuleFeedback().trace(module, "URI (post percent encoding): " + url);
        }
        // get URI object to operate on it
        URI uri = URI.create((String)url);
        // An absolute URI already carries its scheme and host, so no host prefix is needed.
        if (uri.isAbsolute()) {
          return uri;
        }
        // hostConfiguration from invocationParameter may be null so
        // we have to obtain instance of HostConfiguration in invocation object
        Object hostConfiguration = data.getInvocationParameterAsObject(0);
        if (hostConfiguration == null) {
          hostConfiguration = ReflectionUtils.invokeMethodOnObject(data.getInvocationObject(), "getHostConfiguration", new Class[0], new Object[0]);
        }
        // With no host configuration from either source, control drops to the final UNKNOWN_URI
        // return.
        if (hostConfiguration != null) {
          // get HostUrl string
          Object hostObjectUri = ReflectionUtils.invokeMethodOnObject(hostConfiguration, "getHostURL", new Class[0], new Object[0]);
          if (hostObjectUri != null) {
            // create URI from HostUrl and initial URI object
            uri = URI.create((String)hostObjectUri + uri.toString());
            return uri;
          } else {
            return BackendProtocolsConstants.UNKNOWN_URI;
          }
        }
      }
    } catch (ThreadDeath td) {
      // ThreadDeath is rethrown so the Throwable handlers do not swallow a thread stop. Every
      // method here follows the same pattern.
      throw td;
    } catch (Throwable e) {
      // We had an exception evaluating the object.
      // Lets try to extract URI by using attributes.
      try {
        agent.IAgent_getModuleFeedback().debug(module, "URI extraced from attributes after an exception ");
        // This holds only when getURI succeeded. Otherwise uriObject is null and the method ends
        // in UNKNOWN_URI.
        if (uriObject != null) {
          String schema = (String)ReflectionUtils.invokeMethodOnObject(uriObject, "getScheme", new Class[0], new Object[0]);
          String host = (String)ReflectionUtils.invokeMethodOnObject(uriObject, "getHost", new Class[0], new Object[0]);
          Integer port = (Integer)ReflectionUtils.invokeMethodOnObject(uriObject, "getPort", new Class[0], new Object[0]);
          String path = (String)ReflectionUtils.invokeMethodOnObject(uriObject, "getPath", new Class[0], new Object[0]);
          path = (path == null) ? "" : path;
          // A null path becomes empty and any path gets a leading slash, so "api" becomes "/api"
          // before encodePath.
          path = URIUtil.encodePath(path.startsWith("/") ? path : "/" + path);

          // Without a scheme or host no absolute URI can be built, so the path is stored in the
          // invocation data under this key and INVALID_URI is returned.
          if (host == null || schema == null) {
            data.put("HttpURI.Path.Key.Invalid", path);
            return BackendProtocolsConstants.INVALID_URI;
          } else {
            // port is unboxed here, so a null from getPort throws into the inner handler, which
            // logs it and ends in UNKNOWN_URI.
            URI newURI = new URI(schema, null, host, port.intValue(), path, null, null);
            agent.IAgent_getModuleFeedback().warn(module, "URI extraced from attributes after an exception - " + newURI);
            return newURI;
          }
        }
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t) {
        // The logging is guarded too, so a failure in the feedback channel cannot escape into the
        // instrumented call.
        try {
          // At this point there's nothing that the agent could do to
          // determine the URL.
          agent.IAgent_getModuleFeedback().error(module,
              "getURI : Unable to get URL for Apache Http commons client -" + url);
          agent.IAgent_getModuleFeedback().debug(t);
        } catch (ThreadDeath td) {
          throw td;
        } catch (Throwable ewft) {
          // ignore
        }
      }
    }
    // return an unknown uri, so configured address mapping applies to this
    // call
    return BackendProtocolsConstants.UNKNOWN_URI;
  }

  @Override
  public String getHttpMethod(IAgent agent, InvocationData data) {
    try {
      Object httpMethod = ReflectionUtils.invokeMethodOnObject(data.getInvocationParameterAsObject(1), "getName", new Class[0],
          new Object[0]);
      // A null or non-String result gives null.
      if (httpMethod != null && httpMethod instanceof String) {
        return (String)httpMethod;
      } else {
        return null;
      }
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try {
        agent.IAgent_getModuleFeedback().error(module, "getHttpMethod() : Unable to get HTTP method");
        agent.IAgent_getModuleFeedback().verbose(t);
        return null;
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable e) {
        return null;
      }

    }
  }

  @Override
  public int getHttpStatusCode(IAgent agent, InvocationData data) {
    try {
      Object responseCode = data.getInvocationReturnValueAsObject();
      // A null return value gives -1, the same value used on failure.
      if (responseCode == null) {
        return -1;
      } else {
        // The intercepted call's return value is read as the status code. A non-Integer value
        // throws ClassCastException, which is logged and mapped to -1.
        return ((Integer)responseCode).intValue();
      }
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try {
        agent.IAgent_getModuleFeedback().error(module, "getHttpStatusCode() : Unable to get response code");
        agent.IAgent_getModuleFeedback().verbose(t);
        return -1;
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable e) {
        return -1;
      }

    }
  }

  @Override
  public String getHttpStatusMessage(IAgent agent, InvocationData data) {
    try {
      // The status text comes from the same parameter-1 object as the URI and the method name.
      Object responseMessage = ReflectionUtils.invokeMethodOnObject(data.getInvocationParameterAsObject(1), "getStatusText",
          new Class[0], new Object[0]);
      if (responseMessage == null) {
        return null;
      } else {
        return (String)responseMessage;
      }
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try {
        agent.IAgent_getModuleFeedback().error(module, "getHttpStatusMessage() : Unable to get response status message");
        agent.IAgent_getModuleFeedback().verbose(t);
        return null;
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable e) {
        return null;
      }

    }
  }

}
