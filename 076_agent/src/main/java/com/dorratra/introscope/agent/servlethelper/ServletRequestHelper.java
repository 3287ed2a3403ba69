package com.dorratra.introscope.agent.servlethelper;

import com.dorratra.introscope.agent.servlet.WilyServletInputStream;
import com.dorratra.introscope.agent.trace.servlet.IDirectParameterAccessor;
import com.dorratra.introscope.agent.trace.servlet.IServletRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.LoaderContext;
import com.dorratra.introscope.agent.urlgroup.TomcatUtil;
import com.dorratra.introscope.spec.agent.bizdef.KBizDefConstants;
import com.dorratra.introscope.spec.server.MetricNameUtils;
import com.dorratra.util.adt.WeakIdentityHashMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 
 * Helper class to retrieve request, session and context data.
 *
 */

public class ServletRequestHelper implements IServletRequestHelper {
  
  private static final ThreadLocal kPostMaps = new PostMaps();
  
  private static final Set<String> keySet;
  private static final Set<String> postKeySet;
  private static final Set<String> extraKeySet;
  
  private IModuleFeedbackChannel fFeedback = null;

  private static final String kDefaultCharacterEncoding = "UTF-8";

  static {
    // These sets are static and the getters return them directly, so every instance and caller
    // shares the same mutable sets.
    keySet = new HashSet<String>();
    postKeySet = new HashSet<String>();
    extraKeySet = new HashSet<String>();

    keySet.add("Context Path");
    keySet.add("Scheme");
    keySet.add("Server Name");
    keySet.add("Server Port");
    keySet.add("URL");
    keySet.add("URL Query");
    keySet.add("Refering URL");
    keySet.add("CorGUID");
    keySet.add("Session ID");
    keySet.add("Application Name");
    keySet.add("HTTP Method");
    keySet.add("User ID");
    
    // Register class specialized keys ("fake" ones).
    
    // extra ones
    extraKeySet.add("introscope.agent.HttpServletTracer.headerParameters");
    extraKeySet.add("XWTG");
    extraKeySet.add("introscope.agent.HttpServletTracer.cookieParameters");
    
    // post ones
    postKeySet.add("introscope.agent.HttpServletTracer.postParameters");
  }

  public void setFeedback(IModuleFeedbackChannel inFeedback) {
    fFeedback = inFeedback;
  }

  /** 
   * Returns the value of the named attribute as a String, or null 
   * if no attribute of the given name exists. 
   * 
   * @param object a reflected ServletRequest, ServletResponse or ServletContext object 
   * @param name a String specifying the name of the attribute
   * @return a String containing the value of the attribute, or null 
   * if the attribute does not exist
 
   * @see javax.servlet.ServletRequest#getAttribute
   */
  public String getAttribute( Object object, String name ) {
    // Non-String attributes are reported through toString().
    Object result = ((HttpServletRequest) object).getAttribute( name );
    if( result != null )
      return result.toString();
    return null;
  }

  /** @see javax.servlet.ServletRequest#getCharacterEncoding */
  public String getCharacterEncoding(Object object) {
    return ( (HttpServletRequest)object ).getCharacterEncoding();
  }
  
  /** @see javax.servlet.ServletRequest#setCharacterEncoding */
  public void setCharacterEncoding(Object object, String encodingType ) {
    // An unsupported encoding leaves the request encoding unchanged; the failure is only logged.
    // The servlet rules ignore this call once parameters or the reader have been read.
    try {
      HttpServletRequest request = (HttpServletRequest)object;
      request.setCharacterEncoding(encodingType);
      if (fFeedback != null && fFeedback.isDebugEnabled()) fFeedback.debug("setCharacterEncoding sets encoding type to be:"+encodingType);
    } catch (java.io.UnsupportedEncodingException ex) {
      //just don't reset it
      if (fFeedback != null && fFeedback.isDebugEnabled()) fFeedback.debug("setCharacterEncoding fails for:"+encodingType+ex.getMessage());
    }
  } 

  /** Get that (if exists; null otherwise) and return as string 
   * Calling the real httprequest method */
  public String getContextPath(Object object) {
    return ( (HttpServletRequest)object ).getContextPath();
  }

  /** @see javax.servlet.http.HttpServletRequest#getCookies */
  public Object[] getCookies(Object object) {
    return ( (HttpServletRequest)object ).getCookies();
  }

  /** Get that (if exists; null otherwise) and return as string 
   * Calling the real httprequest method */
  public String getHeader(Object object, String headerName)
  {
    return ( (HttpServletRequest)object ).getHeader(headerName);
  }

  /** @see javax.servlet.http.HttpServletRequest#getHeaderNames */
  public Enumeration getHeaderNames(Object object) {
    return ( (HttpServletRequest)object ).getHeaderNames();
  }

  /** Get that (if exists; null otherwise) and return as string 
   * Calling the real servletrequest method */
  public String getLocalAddr(Object object) {
    return ( (HttpServletRequest)object ).getLocalAddr();
  }
  
  /** Get that (if exists; null otherwise) and return as string 
   * Calling the real httprequest method */
  public String getMethod(Object object)
  {
    return ( (HttpServletRequest)object ).getMethod();
  }

  /** Parses the query string into a parameter map, using the request encoding,
   * the given encoding or UTF-8; returns an empty map on failure */
  public Map getParameterMap(Object request, String parEncoding) {
    
    String requestEncoding = getCharacterEncoding( request );
    
    if( fFeedback != null && fFeedback.isDebugEnabled()) {
      fFeedback.debug("getParameterMap: URI="+getRequestURI(request)+
        ", parEncoding="+parEncoding+", requestEncoding="+requestEncoding);
    }

    // The given encoding is set only when the request has none. It is set before
    // getSafeCharacterEncoding, so that call then reads it back from the request.
    if (parEncoding != null && requestEncoding == null) {
      this.setCharacterEncoding(request, parEncoding);
    }
    
    String queryString = getQueryString( request );
    Map localMap = new HashMap();
    
    try{
      String encoding = this.getSafeCharacterEncoding(request, parEncoding);
      TomcatUtil.parseParameters( localMap, queryString, encoding);
      if( queryString != null ) {
        if( fFeedback != null && fFeedback.isDebugEnabled()) {
          fFeedback.debug("getParameterMap: query string-"+queryString+" encoding-"+encoding+" request type-"+request.getClass().toString());
          
          // The debug dump assumes every value is a String[]. Values are joined with ";", so
          // a=1&a=2 logs "1;2".
          Set<Map.Entry<String, String[]>> mapEntries = localMap.entrySet();
          for (Map.Entry<String, String[]> currEntry : mapEntries) {
            String[] values = currEntry.getValue();
            String valuesString = null;
            for (String currValue: values) {
              if (valuesString == null) {
                valuesString = currValue;
              } else {
                valuesString = valuesString.concat(";"+currValue);
              }
            }
            fFeedback.debug("getParameterMap: key-"+currEntry.getKey()+" value-"+valuesString);
          }
        }
      }
    }catch(Throwable e){
      // Any failure, such as an unknown encoding name, yields Collections.EMPTY_MAP. That map is
      // immutable, so callers may copy from it but must not add to it.
      localMap = Collections.EMPTY_MAP;
    }
    return localMap;
  }
  
  /** 
   * @see javax.servlet.http.HttpServletRequest#getParameterMap 
   */
  public Map getParameterMap( Object request ) {
    return ( (HttpServletRequest)request ).getParameterMap();
  }

  /** Get that (if exists; null otherwise) and return as string 
   * Calling the real servletrequest method */
  public String getProtocol(Object object)
  {
    return ( (HttpServletRequest)object ).getProtocol();
  }

  /** @see javax.servlet.http.HttpServletRequest#getQueryString */
  public String getQueryString(Object object)
  {
    return ( (HttpServletRequest)object ).getQueryString();
  }

  /** Get that (if exists; null otherwise) and return as BufferedReader 
   * Calling the real servletrequest method */
  public BufferedReader getReader(Object object)
  {
    // An IOException yields null instead of propagating.
    try {
      return ( (HttpServletRequest)object ).getReader();
    } catch( java.io.IOException ex) {
      return null;
    }
  }

  /** Get that (if exists; null otherwise) and return as string 
   * Calling the real servletrequest method */
  public String getRemoteAddr(Object object)
  {
    return ( (HttpServletRequest)object ).getRemoteAddr();
  }

  /** Get that (if exists; null otherwise) and return as integer 
   * Calling the real servletrequest method */
  public int getRemotePort(Object object)
  {
    return ( (HttpServletRequest)object ).getRemotePort();
  }

  /**
   * @see javax.servlet.http.HttpServletRequest#getRemoteUser
   */
  public String getRemoteUser( Object object ) {
	  			return ( (HttpServletRequest)object ).getRemoteUser();
  }

  /** Get that (if exists; null otherwise) and return as string 
   * Calling the real httprequest method */
  public String getRequestURI(Object object)
  {
    return ( (HttpServletRequest)object ).getRequestURI();
  }

  /** Get that (if exists; null otherwise) and return as string 
   * Calling the real servletrequest method */
  public String getRequestedSessionId(Object request) {
    return ( (HttpServletRequest)request ).getRequestedSessionId();
  }

  /** Get that (if exists; null otherwise) and return as string 
   * Calling the real servletrequest method */
  public String getScheme(Object object)
  {
    return ( (HttpServletRequest)object ).getScheme();
  }

  /** Get that (if exists; null otherwise) and return as string 
   * Calling the real servletrequest method */
  public String getServerName(Object object)
  {
    return ( (HttpServletRequest)object ).getServerName();
  }

  /** Get that (if exists; null otherwise) and return as integer 
   * Calling the real servletrequest method */
  public int getServerPort(Object object)
  {
    return ( (HttpServletRequest)object ).getServerPort();
  }

  /** Get that (if exists; null otherwise) and return as string 
   * Calling the real httprequest method */
  public String getServletPath(Object object)
  {
    return ( (HttpServletRequest)object ).getServletPath();
  }

  /**
   * @see javax.servlet.http.HttpServletRequest#getSession(boolean)
   */
  public Object getSession( boolean create, Object request ) {
    return ((HttpServletRequest) request).getSession( create );
  }

  /** @see javax.servlet.Servlet#getServletConfig; null if the object is not a Servlet */
  public Object getServletConfig(Object servlet) {
    // A non-Servlet argument gives null instead of a cast failure.
    if( servlet instanceof Servlet  ){
    	return ((Servlet)servlet).getServletConfig();
    }
    return null;
  }

  /** No corresponding method Calling a method in servletcontext 
   *  - to find and return the servletcontext for a servlet configuration */
  public Object getServletContext(Object object) {
    return ( (ServletConfig)object ).getServletContext();
  }
  
  /** No corresponding method Calling a method in servlet configuration 
   *  - to find and return the servlet name */
  public String getServletName( Object object ) {
    return ( (ServletConfig)object ).getServletName();
  }

  /** Get that (if set; null otherwise) and return as string 
   * Calling the real servletcontext method */
  public String getServletContextName(Object object) {
    return ( (ServletContext) object ).getServletContextName();
  }

  /** Get that (if set; null otherwise) and return as string; null on any failure */
  public String safeGetServletContextName( Object object ) {
  	// Any exception, such as a null or non-ServletConfig argument, yields null.
  	String result = null;
  	try{
  		Object servletContext = getServletContext( object );
  		ServletContext sc = (ServletContext) servletContext;
  		result = sc.getServletContextName();
  	}catch(Exception e){
  		
  	}	
		return result;
  }

  
  /**
   * Returns the context name if it is set, otherwise the context path without its leading slash.
   * For example "/shop" gives "shop" and the root path "" stays "". Returns null when neither is
   * available.
   */
  public String safeGetServletContextStringIdentifier( Object request, Object servletconfig ) {
  	String result = null;
  	result = this.safeGetServletContextName( servletconfig );
  	if( result == null ){
  		result = getContextPath( request );
  		if( result != null && result.startsWith( "/" ) ){
  			result = result.substring(1);
  		}
  	}
		return result;
  }
  
  /** Get that (if set; null otherwise) and return as string 
   * Calling the real servletcontext method */
  public String getRealPath(Object object, String path) {
    return ( (ServletContext) object ).getRealPath(path);
  }

  /** Get that (if set; null otherwise) and return as URL 
   * Calling the real servletcontext method */
  public URL getResource(Object object, String resource) throws MalformedURLException  {
    return ( (ServletContext) object ).getResource(resource);
  }

  /** Get that (if set; null otherwise) and return as inputstream 
   * Calling the real servletcontext method */
  public InputStream getResourceAsStream(Object object, String resource) {
    return ( (ServletContext) object ).getResourceAsStream(resource);
  }

  /**
   * @see javax.servlet.http.HttpSession#getId
   */
  public String getId( Object session ) {
  	return ((HttpSession) session).getId();
  }	
  
  /** Get that (if exists; null otherwise) and return as string 
   * Calling the real httpsession method */
  public String getSessionAttribute( Object httpSession, String name) {
    Object result = ( (HttpSession) httpSession ).getAttribute( name );
   if( result != null) return result.toString();
    return null;
  }	

  /** Calls HttpSession#getValue and returns the value as string (null if not set) */
  public String getSessionValue( Object httpSession, String name ) {
    // HttpSession.getValue is the deprecated form of getAttribute. The value is reported through
    // toString(), and null means it is not set.
    Object result = ( (HttpSession) httpSession ).getValue( name );
    if( result != null ) return result.toString();
    return null;
  }	
  
  
  /**
   * Returns the server port boxed as an Integer.
   */
  public Object getServerPortAsInteger( Object request ){
  	return new Integer( this.getServerPort( request ) );
  }
  
  /**
   * IServletRequestHelper 
   */
  public String getApplicationName(Object request, Object servlet) {
    String result = null;
    Object servletconfig = getServletConfig( servlet );
    // A null or non-Servlet object gives a null config. The context-name lookup then fails quietly
    // and the context path is used.
    result = safeGetServletContextStringIdentifier( request, servletconfig );
    
    //
    // If this context has a metric separator character
    // in its name, substitute an alternate character
    // so the names don't get mangled later.
    //
    if( MetricNameUtils.containsMetricSeparatorChars( result ) ){
      result = MetricNameUtils.substituteMetricSeparatorChars( result );
    }
    return result;
  }
  
  /**
   * Returns a character encoding for the request if one exists!
   * @param request
   * @param fCharacterEncoding used when the request has no encoding
   * @return the request encoding, else fCharacterEncoding, else UTF-8
   */
  public String getSafeCharacterEncoding(Object request, String fCharacterEncoding){
    String encoding = null;
    try{
      encoding = this.getCharacterEncoding( request );
    }catch(Throwable e){
      //ignore...
    }
    // Precedence is request encoding, then the argument, then UTF-8. A request with no encoding
    // and an argument of "ISO-8859-1" gives "ISO-8859-1"; with both null the result is "UTF-8".
    encoding = encoding == null ? fCharacterEncoding : encoding;
    encoding = encoding == null ? kDefaultCharacterEncoding : encoding;
    return encoding;
  }
 
  public Set getKeySet()
  {
    return keySet;
  }
  
  public Set getPostKeySet() {
  	return postKeySet;
  }
  
  public Set getExtraKeySet() {
    return extraKeySet;
  }
  
  public Object get(final Object request,
  								  final Object servlet,
  								  final Map parameterMap,
  								  final LoaderContext context, 
  								  final Object next,
  								  final String charEncoding) {
  	
  	if(next == null) 
  		return null;
  	
  	// Only String keys are answered; any other key type gives null.
  	if(next instanceof String) {
  		String key = next.toString();
  		
      try {
        
        // Prefixed keys are resolved by the accessor registered in the context under the full key.
        // If no accessor is registered, the result is null.
        if(key.startsWith("httprequest.header.")){
          return activateAccessor(request, context, (IDirectParameterAccessor)context.getAccessor(key), parameterMap);
        }
        
        if(key.startsWith("httprequest.attribute.")){
    
          return activateAccessor(request, context, (IDirectParameterAccessor)context.getAccessor(key), parameterMap);
        
        }
        
        if(key.startsWith("httpsession.attribute.")){
          
          return activateAccessor(request, context, (IDirectParameterAccessor)context.getAccessor(key), parameterMap);
        
        }
        
        if(key.startsWith("httprequest.parameter.")){
    
          // first lazy-loads the parameterMap if not loaded
          if(parameterMap.isEmpty()) {
            parameterMap.putAll(this.getParameterMap(request, charEncoding));
          }

          return activateAccessor(request, context, (IDirectParameterAccessor)context.getAccessor(key), parameterMap);
        
        }
          
        // The query-only map is filled first because getPostParameterMap drops every key whose
        // value already appears in it. An empty result is returned as null.
        if(key.equals("introscope.agent.HttpServletTracer.postParameters")){
    
          // first lazy-loads the parameterMap if not loaded
          if(parameterMap.isEmpty()) {
            parameterMap.putAll(this.getParameterMap(request, charEncoding));
          }
          
          final Map result = getPostParameterMap(request, parameterMap, charEncoding);
          return result != null && result.size() > 0 ? result : null;
        }
        
        if( key.equals( "User ID" ) ) {
          
          return context.getUserIdAccessor().IUserIDAccessor_accessUserID(this, request);
        
        }
    
        
        if(key.equals("Context Path")){
          
          return getContextPath( request );
        
        }else if(key.equals("Scheme")){
    
          return getScheme( request );
        
        }else if(key.equals("Server Port")){
    
          // The port is returned as a decimal string, e.g. 8080 gives "8080".
          return Integer.toString( getServerPort( request ) );
        
        }else if(key.equals("Server Name")){
    
          return getServerName( request );
        
        }else if(key.equals("URL")){
    
          return getRequestURI( request );
        
        }else if(key.equals("URL Query")){
    
          return getQueryString( request );
          
        }else if(key.equals("Refering URL")){
    
          return getHeader( request, "Referer" );
        
        }else if(key.equals("CorGUID")){
    
          String wilyCorrelation = getAttribute( request, key );
          // An attribute of "0" counts as no correlation id.
          return wilyCorrelation == null || wilyCorrelation.equals("0") ? null : wilyCorrelation;
        
        }else if(key.equals("Session ID")){
    
          // getSession(false) never creates a session. If there is none, or the call fails, the id
          // the client asked for is returned. ThreadDeath is rethrown so a stopping thread is not
          // swallowed.
          try { return getId( getSession(false, request) );	        
          } catch( ThreadDeath t ) { throw t;
          } catch( Throwable t ){
          	// no usable session; fall back to the requested session id
            try { return getRequestedSessionId( request ); 
            } catch( ThreadDeath t2 ) { throw t2;
            } catch( Throwable t7 ) { //ignore
            } 
          }
          return null;
        
        } else if(key.equals("Application Name")) {
          
          // This returns the raw context name, not the separator-substituted identifier from
          // getApplicationName. A non-Servlet here ends in an exception that is caught below,
          // giving null.
          return getServletContextName( getServletContext( getServletConfig( servlet ) ) );
        
        } else if(key.equals("HTTP Method")) {
      
          return getMethod( request );
        
        } else if(key.equals("introscope.agent.HttpServletTracer.headerParameters")) {

          return getHeaderParamMap( request );
        
        } else if (key.equals("XWTG")) {

          return getXWTGParamMap( request );
      
        } else if(key.equals("introscope.agent.HttpServletTracer.cookieParameters")){
          
          return getCookieMap( request );
        
        } else if(key.equals("x-apm-bt")){
    	  	  
          return getExternalbtParamter( request );
        
        } else if(key.equals("x-apm-bt")){
    	  	  
          return getBRTMbtParamter( request );
        
        }
        
      } catch(ThreadDeath td) {
        throw td;
      } catch(Throwable t) {
      }
  	}
  	
  	return null;
  }

  private Object activateAccessor(Object request, LoaderContext context, IDirectParameterAccessor acc, Map parameterMap) {
    if(acc != null){
      return acc.IParameterAccessor_accessParameter(this, request, context, parameterMap);
    }
    return null;
  }

	/**
	 * Returns only the parameters the container sees but the query string does not. fParameterMap
	 * must hold the query-only parse. Per the servlet rules, query values come before body values,
	 * so query a=1 with body a=2&b=3 gives a={"1","2"} and b={"3"} here, and the result is {b=3}.
	 */
	public Map getPostParameterMap(Object request, Map fParameterMap, String parEncoding) {

		Map fPostParameterMap;
		fPostParameterMap = new HashMap();

		String requestEncoding = getCharacterEncoding( request );

		if( fFeedback != null && fFeedback.isDebugEnabled()) {
			fFeedback.debug("getPostParameterMap: URI="+getRequestURI(request)+
				", fParameterMap="+fParameterMap+
				", parEncoding="+parEncoding+
				", requestEncoding="+requestEncoding );
		}

		// The encoding is set before the container parameter map is read, because the container
		// decodes the body with it. It is only set when the request has none of its own.
		if (parEncoding != null && requestEncoding == null) {
			this.setCharacterEncoding(request, parEncoding);
		}

		Map localMap;
		localMap = this.getParameterMap(request);

		if(localMap != null){

			Iterator localIterator = localMap.entrySet().iterator();

			while (localIterator.hasNext()) {
				Map.Entry localEntry = (Map.Entry) localIterator.next();

				String localKey = (String) localEntry.getKey();

				String localValue = null;

				Object localObjValue = localEntry.getValue();

				if ( localObjValue instanceof String ) {
					localValue = (String) localObjValue;
				} else if ( localObjValue instanceof String[] ) {
					// Only the first value of a multi-valued parameter is kept and compared.
					localValue = ( (String[]) localObjValue )[0];
				}

				if (fParameterMap.get(localKey)==null) {
					fPostParameterMap.put(localKey, localValue);
				}else if (fParameterMap.get(localKey) instanceof String && !fParameterMap.get(localKey).equals(localValue)) {
					fPostParameterMap.put(localKey, localValue);
				}else if (fParameterMap.get(localKey) instanceof String[]) {
					String queryValue = ((String[]) fParameterMap.get(localKey))[0];
					if (!localValue.equals(queryValue)){
						fPostParameterMap.put(localKey, localValue);
					}
				}

			}
		}
		return fPostParameterMap;
	}
	
	public Object getServletInputStream(Object original, byte[] content) throws IOException {
		return WilyServletInputStream.getWilyServletInputStream((ServletInputStream)original, content);
	}

	/**
	 * Cookie, x-wtg-info and host headers are skipped, matched case- and whitespace-insensitively.
	 * Cookies and x-wtg-info are reported under their own keys. For a repeated header only the
	 * value getHeader returns is kept. Returns null when no header qualifies.
	 */
	public Map<String,String> getHeaderParamMap(Object servletRequest){
		Map headersMap = null;
		Enumeration headerNames = getHeaderNames(servletRequest);
		if(headerNames !=null){
			while(headerNames.hasMoreElements()){
				String headerKey = (String)headerNames.nextElement();
				
				// Skip the cookie, x-wtg-info and host headers; all others go into the map
				if((headerKey !=null)&& (!(headerKey.toString().trim().toLowerCase().equals("cookie")))
                          && (!(headerKey.toString().trim().toLowerCase().equals("x-wtg-info")))
                          && (!(headerKey.toString().trim().toLowerCase().equals("host")))
                      ){
					
					String headerValue = getHeader(servletRequest,headerKey);
					if(headersMap == null){
						headersMap = new HashMap();
						headersMap.put(headerKey, headerValue);
					}else{
						headersMap.put(headerKey, headerValue);
					}
				}
			}
			return headersMap;
		}
		else{
			return headersMap;
		}
	}
	
	/**
	 * If several headers match, the last one wins. The prefix is matched case-insensitively and
	 * stripped, and the remainder is parsed as UTF-8 parameters. A header without the prefix, or
	 * one holding only the prefix, gives null, as does a parse that yields nothing.
	 */
	public Map<String,String> getXWTGParamMap(Object request) {
	    String xWTGParam = null;

	    Enumeration headerNames = this.getHeaderNames(request);
	    if (headerNames != null) {
	      while (headerNames.hasMoreElements()) {
	        String headerKey = (String) headerNames.nextElement();
	        if ((headerKey != null) && (headerKey.toString().trim().toLowerCase().equals("x-wtg-info"))) {
	          xWTGParam = this.getHeader(request, headerKey);
	        }
	      }
	    }
	    if (xWTGParam != null) {
	      Map xWTGInfoParamMap = new HashMap();
	      int startIndex = 0 ;
	      if( xWTGParam.toLowerCase().startsWith( KBizDefConstants.kBizXWTGINFOHeaderStartValue ) ){
	        startIndex +=  KBizDefConstants.kBizXWTGINFOHeaderStartValue.length();
	        // A header that is exactly the prefix leaves nothing to parse, so startIndex is reset
	        // to 0 and null is returned.
	        if(startIndex < xWTGParam.length()){
	          xWTGParam = xWTGParam.substring(startIndex);
	        }else{
	          startIndex = 0;
	        }
	      }
	      if(startIndex >0){
	        try{
	          TomcatUtil.parseParameters(xWTGInfoParamMap,xWTGParam,"UTF-8");  
	          if(xWTGInfoParamMap != null && xWTGInfoParamMap.size() >0){
	            return xWTGInfoParamMap;
	          }else{
	            return null;
	          }
	        }catch(UnsupportedEncodingException ue){
	          return null;
	        }
	      }
	    }
	    return null;
	}
	
	/**
	 * Returns the value of the last header named x-apm-bt in any letter case, or null if there is
	 * none.
	 */
	public String getExternalbtParamter(Object request) {
		Map xBTParamMap = new HashMap();
		String xBTParam = null;

		Enumeration headerNames = this.getHeaderNames(request);
		if (headerNames != null) {
			while (headerNames.hasMoreElements()) {
				String headerKey = (String) headerNames.nextElement();
				if ((headerKey != null) && (headerKey.toString().trim().toLowerCase().equals("x-apm-bt"))) {
					xBTParam = this.getHeader(request, headerKey);
				}
			}
		
			return xBTParam;
		}
		return xBTParam;
	}
	
	public String getBRTMbtParamter(Object request){
		Map BRTMParamMap = new HashMap();
		String BRTMParam = null;
		
		Enumeration headerNames = this.getHeaderNames(request);
		if(headerNames !=null){
			while(headerNames.hasMoreElements()){
				String headerKey = (String)headerNames.nextElement();
				if((headerKey !=null)&& (headerKey.toString().trim().toLowerCase().equals("x-apm-bt"))){
					BRTMParam = this.getHeader(request,headerKey);
				}
			}
			return BRTMParam;
		}
		else{
			return BRTMParam;
		}
	}	
	
	/**
	 * Cookies with a null name or value are skipped, and a later cookie with the same name
	 * replaces an earlier one. Returns null when nothing was collected.
	 */
	public Map<String,String> getCookieMap(Object request) {
		Map cookiesMap = new HashMap();
		Object[] cookies = getCookies(request);
		if(cookies!=null){
			for(int i=0;i<cookies.length;i++){
				if(cookies[i]!=null){
					Cookie c = (Cookie)cookies[i];
					String cookieKey =c.getName();
					String cookieValue = c.getValue();
					if((cookieKey !=null)&&(cookieValue!=null))
					cookiesMap.put(cookieKey, cookieValue);
				}
			}
		}
		return cookiesMap.size()>0? cookiesMap : null; 

	}

  public Map getParameterMapAndStoreStream(Object request) {

    try {
      this.storeStream(request);
      return ((HttpServletRequest) request).getParameterMap();
    } catch (IOException e) {
      // On a read failure an empty, mutable map is returned. By then the body may already be
      // partly consumed.
      return new HashMap();
    }
  }

  /**
   * Reads the whole request body and stores it in the per-thread storage map, if any.
   */
  private void storeStream(Object request) throws IOException {

    // The whole body is read to end of stream in 16 KB chunks, before the container's own
    // parameter handling. When there is no per-thread map the bytes are read and then dropped.
    final InputStream is = ((ServletRequest) request).getInputStream();
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    int nRead;
    final byte[] data = new byte[16384];

    while ((nRead = is.read(data, 0, data.length)) != -1) {
      buffer.write(data, 0, nRead);
    }

    buffer.flush();

    final byte[] result = buffer.toByteArray();
    final WeakIdentityHashMap map = getStorageMap();
    
    if(map != null){
      // Entries are keyed by the request object itself.
      map.put(request, result);
    }

  }

  /**
   * Returns null when there is no per-thread map or nothing was stored for this request.
   */
  public byte[] getStoredRequestStream(Object request) {
    final WeakIdentityHashMap map = getStorageMap();
    if(map != null){
      final Object result = map.get(request);
      if(result != null){
        return (byte[])result;
      }
    }
    return null;
  }

  private WeakIdentityHashMap getStorageMap() {
    return kPostMaps != null ? (WeakIdentityHashMap)kPostMaps.get() : null;
  }

}
