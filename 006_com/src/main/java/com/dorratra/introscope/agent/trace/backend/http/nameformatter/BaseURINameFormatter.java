/*
 * Turns a metric-name template containing placeholders such as {host} or {httpMethod} into a
 * concrete name for one traced HTTP client call. INameFormatter_format scans the template, and
 * each placeholder it finds is resolved from the InvocationData. The request URI comes from a
 * subclass-supplied HttpDataResolver and is cached in the data, along with derived values such as
 * destination, type, method, and method plus path. Later placeholders and later formats of the
 * same invocation therefore reuse them. Path values pass through one
 * BackendUrlGroupPropertyHandler shared by all instances and registered once as a configuration
 * listener.
 */
package com.dorratra.introscope.agent.trace.backend.http.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.KMetricNameConstants;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.backend.http.dataresolver.HttpDataResolver;
import com.dorratra.introscope.agent.trace.backend.http.helper.BackendUrlGroupPropertyHandler;
import com.dorratra.introscope.agent.trace.backendprotocols.BackendProtocolsConstants;
import com.dorratra.introscope.agent.trace.utilities.UrlUtilities;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

public abstract class BaseURINameFormatter implements URINameFormatter, BackendProtocolsConstants
{
    
    /**
     * Parallel arrays indexed by the PLACEHOLDER_* constants below: the template token, its
     * fallback when no value is found, and its marker for an invalid URI. Array order is also the
     * order in which tokens are substituted, so a new placeholder needs an entry in all three
     * arrays, a matching constant and a case in the format switch.
     */
    public static final String[] PLACEHOLDERS               = {"{url}", "{type}", "{protocol}", "{host}", "{port}", "{path}", "{query}", "{httpMethod}", "{methodpath}"};
    public static final String[] UNKNOWN_STRINGS            = {"UnknownUrl", "UnknownType", "UnknownProtocol", "UnknownHost", "UnknownPort", "UnknownPath", "UnknownQuery", "UnknownHttpMethod", "Unknown HttpMethod and Path"};
    public static final String[] INVALID_STRINGS            = {"InvalidUrl", "InvalidType", "InvalidProtocol", "InvalidHost", "InvalidPort", "InvalidPath", "InvalidQuery", "InvalidHttpMethod" ,"Invalid HttpMethod and Path"};

    protected static final int PLACEHOLDER_URL              = 0;
    protected static final int PLACEHOLDER_TYPE             = 1;
    protected static final int PLACEHOLDER_PROTOCOL         = 2;
    protected static final int PLACEHOLDER_HOST             = 3;
    protected static final int PLACEHOLDER_PORT             = 4;
    protected static final int PLACEHOLDER_PATH             = 5;
    protected static final int PLACEHOLDER_QUERY            = 6;
    protected static final int PLACEHOLDER_HTTPMETHOD       = 7;
    protected static final int PLACEHOLDER_HTTPMETHODPATH  	= 8;
    
    private static final Module module = new Module("BaseURINameFormatter");
    
    protected IModuleFeedbackChannel feedback;
    protected HttpDataResolver uriResolver;    
    
    private final IAgent agent;
    
    /**
     * Holds the single path handler shared by every formatter instance. resolveURLAttribute reads
     * it without a null check, so it must be set before any {path} or {methodpath} is resolved;
     * the constructor ensures this.
     */
    private static final AtomicReference<BackendUrlGroupPropertyHandler> backendUrlGroupPropertyHandlerHolder = new AtomicReference<BackendUrlGroupPropertyHandler>();

    
    /**
     * The null check avoids building a handler once one exists. If threads race, compareAndSet
     * lets only one store its handler and the others' handlers are discarded. Only the stored
     * handler is registered as a listener, at most once, using the agent of whichever formatter
     * won.
     */
    private static void setupURLGroupingSettings(IAgent agent)
    {
        // Allocate the shared BackendUrlGroupPropertyHandler once and in a threadsafe manner.
        if(backendUrlGroupPropertyHandlerHolder.get() == null &&
           backendUrlGroupPropertyHandlerHolder.compareAndSet(null, new BackendUrlGroupPropertyHandler(agent)))
        {
            agent.IAgent_getConfigurationManager().registerListener(backendUrlGroupPropertyHandlerHolder.get());
        }
    }
    
    
    /**
     * The resolver is fetched through the overridable getURIResolver() while the subclass is still
     * being constructed, so overrides must not rely on subclass instance fields.
     */
    public BaseURINameFormatter(IAgent agent)
    {
    	this.agent = agent;
        this.feedback = getAgent().IAgent_getModuleFeedback();
        this.uriResolver = getURIResolver();
        
        setupURLGroupingSettings(agent);
    }


    
    //for performance considerations we use the same StringBuilder for all format operations in the same thread.  guarded by threading local
    private static ThreadLocal NameFormatterBuilder = new ThreadLocal() {
        protected Object initialValue() {
            return new StringBuilder();
        }
    };

    /**
     * Returns null for a null template, or when any step throws; such failures are reported
     * through feedback and swallowed, while ThreadDeath is rethrown. Example: template
     * "{httpMethod} {host}" for a GET to scheme http, host svc becomes "GET svc" before illegal
     * characters are replaced.
     */
    public String INameFormatter_format(String name, InvocationData data) {
        String result = null;
        if (name != null) {
            try {
                StringBuilder metricBldr = ((StringBuilder) NameFormatterBuilder.get());
                metricBldr.replace(0, metricBldr.length(), name);

                for (int placeholder = 0; placeholder < PLACEHOLDERS.length; placeholder++) {
                    int index = metricBldr.indexOf(PLACEHOLDERS[placeholder]);
                    if (index >= 0) {
                        switch (placeholder) {

                        case PLACEHOLDER_URL:
                            metricBldr = replaceAll(metricBldr, PLACEHOLDERS[placeholder], resolveDestination(data));
                            break;
                        case PLACEHOLDER_TYPE:
                            metricBldr = replaceAll(metricBldr, PLACEHOLDERS[placeholder], resolveType(data));
                            break;
                        case PLACEHOLDER_PROTOCOL:
                        case PLACEHOLDER_HOST:
                        case PLACEHOLDER_PORT:
                        case PLACEHOLDER_PATH:
                        case PLACEHOLDER_QUERY:
                            metricBldr = replaceAll(metricBldr, PLACEHOLDERS[placeholder], resolveURLAttribute(data, placeholder));
                            break;
                        case PLACEHOLDER_HTTPMETHOD:
                        	metricBldr = replaceAll(metricBldr, PLACEHOLDERS[placeholder], resolveHttpMethod(data));
                        	break;   
                        case PLACEHOLDER_HTTPMETHODPATH:
                        	metricBldr = replaceAll(metricBldr, PLACEHOLDERS[placeholder], resolveHttpMethodAndPath(data));
                        	break;
                        default:
                            feedback.warn(module, new StringBuilder("An unknown name formatter placeholder requested:").append(placeholder).toString());
                        }
                    }
                }
                // Characters listed in kIllegalResourceChars become '_', so the name can be used
                // as a metric resource.
                result = formatToBeResourceSafe(metricBldr).toString();
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                try {
                    feedback.error("An error occurred formatting http client metric name");
                    feedback.verbose(t);
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable t2) {
                }
            }
        }
        return result;
    }

    /**
     * The type is cached under HttpURI.Type.Key. A missing or UnknownType value triggers another
     * call to getType, and a null from it is stored as UnknownType, so this never returns null.
     */
    protected String resolveType(InvocationData data) {
        String type = (String) data.get("HttpURI.Type.Key");
        if (type == null || type.equals(UNKNOWN_STRINGS[PLACEHOLDER_TYPE])) {

            if ((type = this.getType(data)) == null) {
                type = UNKNOWN_STRINGS[PLACEHOLDER_TYPE];
            }

            data.put("HttpURI.Type.Key", type);
        }

        return type;

    }

    /**
     * Builds and caches a destination of the form scheme_//host[_port]. For example, https, host
     * svc and port 8443 give https_//svc_8443, while port -1 drops the suffix, giving https_//svc.
     * An unresolvable URI gives UnknownProtocol_//UnknownHost_UnknownPort.
     */
    protected String resolveDestination(InvocationData data) {

        String destination = (String) data.get("HttpURI.Url.Key");
        if (destination == null || destination.length() == 0) {
            URI url = getURIIntern(data);
            StringBuilder urlBldr = new StringBuilder();
            if (url == UNKNOWN_URI) {
                destination = urlBldr.append(UNKNOWN_STRINGS[PLACEHOLDER_PROTOCOL]).append("_//")
                        .append(UNKNOWN_STRINGS[PLACEHOLDER_HOST]).append("_")
                        .append(UNKNOWN_STRINGS[PLACEHOLDER_PORT]).toString();

            } else {
                urlBldr.append((url.getScheme() == null) ? UNKNOWN_STRINGS[PLACEHOLDER_PROTOCOL] : url.getScheme())
                        .append("_//").append((url.getHost() == null) ? UNKNOWN_STRINGS[PLACEHOLDER_HOST] : url.getHost());

                if (url.getPort() != -1) {
                    urlBldr.append("_").append(url.getPort());
                }

                destination = urlBldr.toString();
            }

            data.put("HttpURI.Url.Key", destination);
        }
        return destination;
    }

    /**
     * Resolves one URI part per call and caches only the URI, through getURIIntern. The result is
     * never null: unknown or invalid URIs map to the matching UNKNOWN_STRINGS or INVALID_STRINGS
     * entry, except path and query, which fall back to "/" and "".
     */
    protected String resolveURLAttribute(InvocationData data, int attribute) {
        String attributeStr = null;

        URI url = getURIIntern(data);
        switch (attribute) {
        case PLACEHOLDER_PROTOCOL:
            if ((url != UNKNOWN_URI) && (url != INVALID_URI)) {
                attributeStr = url.getScheme();
            }
            if (url == INVALID_URI) {
                attributeStr = INVALID_STRINGS[attribute];
            }
            if ((attributeStr == null) || (attributeStr.length() == 0)) {
                attributeStr = UNKNOWN_STRINGS[attribute];
            }
            break;
        case PLACEHOLDER_HOST:
            if ((url != UNKNOWN_URI) && (url != INVALID_URI)) {
                attributeStr = getHost(url);
            }
            if (url == INVALID_URI) {
                attributeStr = INVALID_STRINGS[attribute];
            }
            if ((attributeStr == null) || (attributeStr.length() == 0)) {
                attributeStr = UNKNOWN_STRINGS[attribute];
            }
            break;
        case PLACEHOLDER_PORT:
            if ((url != UNKNOWN_URI) && (url != INVALID_URI)) {
                int port = url.getPort();
                // With no explicit port, the scheme's default is used: http gives 80 and https
                // gives 443. Any other scheme, or none, gives UnknownPort.
                if (port == -1) {
                    attributeStr = url.getScheme();
                    if (attributeStr != null && "http".equals(attributeStr)) {
                        attributeStr = "80";
                    } else if (attributeStr != null && "https".equals(attributeStr)) {
                        attributeStr = "443";
                    } else {
                        attributeStr = UNKNOWN_STRINGS[attribute];
                    }
                } else {
                    attributeStr = String.valueOf(port);                    
                }
            } else {
                if (url == INVALID_URI){
                    attributeStr = INVALID_STRINGS[attribute];                    
                }
                else  {
                    attributeStr = UNKNOWN_STRINGS[attribute];                                       
                }
            }
            break;
        case PLACEHOLDER_PATH:
            if ((url != UNKNOWN_URI) && (url != INVALID_URI)) {
                attributeStr = getRawPath(url);
                // The raw path is normalized through the shared handler; a null or empty result
                // falls back to "/" below.
                attributeStr = backendUrlGroupPropertyHandlerHolder.get().getNormalizedPath(attributeStr);
            }
            if (url == INVALID_URI) {
                // For an invalid URI, the path comes from a value stored in the data under
                // HttpURI.Path.Key.Invalid, if one is present.
                attributeStr = (String) data.get("HttpURI.Path.Key.Invalid");
            }
            if ((attributeStr == null) || (attributeStr.length() == 0)) {
                attributeStr = "/";

            }

            break;
        case PLACEHOLDER_QUERY:
            if (url != UNKNOWN_URI) {
                attributeStr = getRawQuery(url);

            }

            if (attributeStr == null) {
                attributeStr = "";
            }
            break;
        default:

            feedback.warn(module, new StringBuilder("There was an unknown URL part requested:").append(attribute).toString());
            attributeStr = "ERROR";
        }

        return attributeStr;

    }
    
    // No encoding required at this time
    protected String encodeIfRequired(String attributeStr) {
        return attributeStr;
    }

    /**
     * getRawPath, getRawQuery and getHost are hooks that subclasses can override. The raw forms
     * keep percent-escapes as they appear in the URI.
     */
    protected String getRawPath(URI url) {
        return url.getRawPath();
    }

    protected String getRawQuery(URI url) {
        return url.getRawQuery();
    }

    protected String getHost(URI url) {
        return url.getHost();
    }


    protected abstract HttpDataResolver getURIResolver();

    /**
     * The resolver for this invocation; a formatter whose resolver depends on the traced object
     * (e.g. the client library's version) picks it here.
     */
    protected HttpDataResolver getURIResolver(InvocationData data) {
        return this.uriResolver;
    }
    
    /**
     * Cached under HttpURI.Method.Key. An empty value or the literal "Unknown" asks the resolver
     * again, but the stored fallback UnknownHttpMethod does not equal "Unknown", so once stored it
     * is kept for this invocation.
     */
    protected String resolveHttpMethod(InvocationData data) {
    	
    	String httpMethod = (String) data.get("HttpURI.Method.Key");
        if(httpMethod == null || httpMethod.length() == 0 || "Unknown".equals(httpMethod) )
        {
        	httpMethod = getURIResolver(data).getHttpMethod(this.agent, data); 
            
            if (httpMethod == null || httpMethod.length() == 0) 
            	httpMethod = UNKNOWN_STRINGS[PLACEHOLDER_HTTPMETHOD];

            data.put("HttpURI.Method.Key", httpMethod);
        }
    	
    	return httpMethod;
    	
    }
    
    protected String resolveHttpMethodAndPath(InvocationData data) {

		// Check if we've computed the method and path previously for this request.  If not, follow the regular way.
		String methodPath = (String)data.get("HttpURI.MethodPath.Key");
		// Computed once per invocation and cached; for example, method POST and path /orders give
		// "POST /orders". Both calls below already return non-empty strings, so their Unknown
		// fallbacks are not reached with this class's resolvers.
		if(methodPath == null || methodPath.length() == 0) {
			String method = resolveHttpMethod(data);

			if(method == null || method.length() == 0) 
				method = UNKNOWN_STRINGS[PLACEHOLDER_HTTPMETHOD];
			
			String path = resolveURLAttribute(data, PLACEHOLDER_PATH);
			if(path == null || path.length() == 0) 
				path = UNKNOWN_STRINGS[PLACEHOLDER_PATH];
			   				
			methodPath = new StringBuilder(method.length() + path.length() + 1).append(method).append(" ").append(path).toString();
			data.put("HttpURI.MethodPath.Key", methodPath);
		}
		
		return methodPath;		
    }
    
    
    /**
     * The resolver is asked only on the first call per invocation. A null answer is stored as
     * UNKNOWN_URI, so later calls return that marker without asking again.
     */
    protected URI getURIIntern(InvocationData data) {
        URI uri = (URI) data.get("HttpURI.Key");
        if (uri == null) {
            uri = getURIResolver(data).getUri(this.agent, data);
            if (uri == null) {
                uri = UNKNOWN_URI;
            }
            // store as this is currently the first use...
            data.put("HttpURI.Key", uri);
        }
        return uri;
    }

    
    private StringBuilder formatToBeResourceSafe(StringBuilder builder) {
        return UrlUtilities.replaceAllIllegalChars(builder, KMetricNameConstants.kIllegalResourceChars, '_');
    }

    /**
     * Replaces every occurrence of source. The search resumes after the inserted text, so a
     * replacement that contains the token is not rescanned and the loop ends. A null replacement
     * leaves the token in place.
     */
    private StringBuilder replaceAll(StringBuilder builder, String source, String dest) {
        if (builder == null || dest == null) {
            return builder;
        }

        for (int index = builder.indexOf(source); index != -1; index += dest.length(), index = builder.indexOf(source, index)) {
            builder.replace(index, index + source.length(), dest);
        }
        return builder;

    }
    
    protected IAgent getAgent() {
		return agent;
	}
    
}
