/*
 * Starts asynchronous HTTP frontend traces for Akka HTTP requests, taking the request from the
 * second argument of the traced call. A nested helper reads the URI path and headers by
 * reflection, looking up Akka methods by name. Most other request accessors return null or 0. The
 * helper logs through a static feedback channel that the tracer constructor sets, so a tracer must
 * be built before the helper's reflective calls run.
 */
package com.dorratra.introscope.agent.play.framework;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.async.AsyncHttpFrontendStartTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.servlet.BaseHttpRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.IHttpRequestHelper;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.io.BufferedReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

public class AsyncAkkaHttpFrontendStartTracer extends AsyncHttpFrontendStartTracer {

	/**
	 * Returned for every invocation by getHttpRequestHelper; the helper keeps only static
	 * constants and no per-request fields, so one instance serves all requests.
	 */
	private AkkaHttpRequestHelper helper = new AkkaHttpRequestHelper();
	/**
	 * Static because the static nested helper cannot reach instance fields; each new tracer
	 * overwrites it with its own agent's channel.
	 */
	private static IModuleFeedbackChannel feedback;
		
	public AsyncAkkaHttpFrontendStartTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		feedback = this.getAgent().IAgent_getModuleFeedback();
	}
 
	@Override
	protected IHttpRequestHelper getHttpRequestHelper(InvocationData data) {
		return helper;
	}
	
	@Override
	protected Object getHttpRequestObject(InvocationData data) {
		// The request is the argument at index 1 of the instrumented method; index 0 is not read
		// here.
		return data.getInvocationParameterAsObject(1);
	}
	
	/**
	 * Reads Akka HTTP request objects only through reflective calls by method name, so this file
	 * imports no Akka types.
	 */
	public static class AkkaHttpRequestHelper extends BaseHttpRequestHelper implements IHttpRequestHelper {

		/**
		 * These shared empty arrays mark no-argument methods for the reflective lookups, which
		 * saves an allocation on each call.
		 */
		private static final Object[] emptyObjectArray = new Object[0];
        private static final String[] emptyStringArray = new String[0];
        /**
         * Names the parameter type by class name, so the lookup finds the getHeader(String)
         * overload.
         */
        private static final String[] stringStringArray = new String[] { "java.lang.String" };
        
		@Override
        public String getRequestedSessionId(Object request) {
            return null; //don't believe there's an equivalent
        }
		
		@Override
        public String getRequestURI(Object object) {
            try {
                // Two steps: getUri on the request, then path on the URI it returns, which gives
                // only the path part as the request URI.
                Object uriObject = ReflectionUtils.invokeMethodOnObject(object, "getUri", emptyStringArray,
                        emptyObjectArray, true, feedback);

                String path = (String) ReflectionUtils.invokeMethodOnObject(uriObject, "path", emptyStringArray,
                        emptyObjectArray, true, feedback);
                return path;
            }
            catch (SecurityException e) {
                AkkaUtils.logException(AkkaUtils.URIErrorMessage, e,feedback);
            }
            catch (IllegalArgumentException e) {
            	AkkaUtils.logException(AkkaUtils.URIErrorMessage, e,feedback);
            }
            catch (IllegalAccessException e) {
            	AkkaUtils.logException(AkkaUtils.URIErrorMessage, e,feedback);
            }
            catch (InvocationTargetException e) {
            	AkkaUtils.logException(AkkaUtils.URIErrorMessage, e,feedback);
            }
            catch (ReflectionLookupException e) {
            	AkkaUtils.logException(AkkaUtils.URIErrorMessage, e,feedback);
            }
            // Reached only after one of the catch blocks above has logged a reflection failure.
            return null;
        }

        /**
         * This accessor and most of those below return null, or 0 for ports, whatever the request
         * holds, so traces get no such values from this helper.
         */
        @Override
        public String getQueryString(Object object) {
            return null;
        }

        @Override
        public String getAttribute(Object object, String name) {
            return null;
        }

        @Override
        public String getContextPath(Object object) {
            return null;
        }

        @Override
        public String getRemoteUser(Object object) {
            return null;
        }

        @Override
        public String getMethod(Object object) {
            return null;
        }

        @Override
        public String getHeader(Object object, String headerName) {
        	String value = null;
        	try {
        		// getHeader returns an optional-like wrapper, so isPresent is checked before get,
        		// and the header's value() gives the string; for example, an absent header means
        		// isPresent is false and value stays null.
        		Object optional = ReflectionUtils.invokeMethodOnObject(object, "getHeader", stringStringArray, new Object[] {headerName}, true, feedback);
        		Boolean isPresent = (Boolean) ReflectionUtils.invokeMethodOnObject(optional, "isPresent", true, feedback);
        		if (isPresent) {
					Object header = ReflectionUtils.invokeMethodOnObject(optional, "get", true, feedback);
					if (header != null) {
						value = (String) ReflectionUtils.invokeMethodOnObject(header, "value", true, feedback);
					}
        		}
        		
			} catch (IllegalArgumentException e) {
				AkkaUtils.logException(AkkaUtils.GetRequestHeaderErrorMessage, e,feedback);
			} catch (IllegalAccessException e) {
				AkkaUtils.logException(AkkaUtils.GetRequestHeaderErrorMessage, e,feedback);
			} catch (InvocationTargetException e) {
				AkkaUtils.logException(AkkaUtils.GetRequestHeaderErrorMessage, e,feedback);
			} catch (ReflectionLookupException e) {
				/*
				 * ignore. If no getHeader method in the object return null
				 */
			}
        	
        	// Null when the header is absent, when the request has no getHeader method, or when a
        	// reflection error was logged.
        	return value;
        }

        @Override
        public Enumeration getHeaderNames(Object object) {
        	Enumeration result = null;
        	try {
				// The header list is used only if it is Iterable; otherwise result stays null
				// rather than an empty enumeration.
				Object headers = ReflectionUtils.invokeMethodOnObject(object, "getHeaders", emptyStringArray, emptyObjectArray, true, feedback);
				if (headers instanceof Iterable) {
					// A Vector is used because its elements() supplies the Enumeration that the
					// interface needs; names are kept in iteration order, and duplicates stay.
					Vector<String> headNames = new Vector<>();;
					for (Object header: (Iterable)headers) {
						String name = (String) ReflectionUtils.invokeMethodOnObject(header, "name", true, feedback);
						headNames.add(name);
					}
					result = headNames.elements();
				}
			} catch (IllegalArgumentException e) {
				AkkaUtils.logException(AkkaUtils.GetRequestHeaderErrorMessage, e,feedback);
			} catch (IllegalAccessException e) {
				AkkaUtils.logException(AkkaUtils.GetRequestHeaderErrorMessage, e,feedback);
			} catch (InvocationTargetException e) {
				AkkaUtils.logException(AkkaUtils.GetRequestHeaderErrorMessage, e,feedback);
			} catch (ReflectionLookupException e) {
				AkkaUtils.logException(AkkaUtils.GetRequestHeaderErrorMessage, e,feedback);
			}
        	
            return result;
        }

        @Override
        public Object[] getCookies(Object object) {
            return null;
        }

        @Override
        public String getScheme(Object object) {
            return null;
        }

        @Override
        public int getRemotePort(Object object) {
            // 0 stands for an unknown port, since the Akka request is not asked for one.
            return 0;
        }

        @Override
        public String getRemoteAddr(Object object) {
            return null;
        }

        @Override
        public String getServletPath(Object object) {
            return null;
        }

        @Override
        public String getServerName(Object object) {
            return null;
        }

        @Override
        public String getLocalAddr(Object object) {
            return null;
        }

        @Override
        public int getServerPort(Object object) {
            return 0;
        }

        @Override
        public String getProtocol(Object object) {
            return null;
        }

        @Override
        public BufferedReader getReader(Object object) {
            return null;
        }

        @Override
        public Map getParameterMap(Object object, String charEncoding) {
            return null;
        }

        @Override
        public Map getParameterMap(Object object) {
            return null;
        }

        @Override
        public String getCharacterEncoding(Object object) {
            return null;
        }

		@Override
		public Object getServerPortAsInteger(Object request) {
			return null;
		}

		@Override
		public String getSessionAttribute(Object httpSession, String name) {
			return null;
		}

		@Override
		public String getSessionValue(Object httpSession, String name) {
			return null;
		}
    }
	
}
