package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.MetricPathUtils;
import com.dorratra.introscope.agent.trace.servlet.IHttpRequestHelper;
import com.dorratra.util.StringUtils;
import com.dorratra.util.adt.LazyMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A map which lazily fills in the request parameters.
 *
 * Keys are sorted into 3 categories:
 * - duplicatedKeys: presumable keys which are in the content of the HttpServletRequest. 
 *     These keys are kept in the provider,
 *     but are put into the additional map upon retrieval (and thus are not updated)
 * - accessoryKeys: keys which are placed in, and retrieved from the additional map.
 * - mappedKeys: keys which we expect to retrieve from the HttpServletRequest.  Retrieved keys are stored in the
 * additional Map, but only if they are present.
 *
 * This process is made a bit more complicated because we cannot override get for the actual keys contained in
 * either the duplicatedKeys map or the mappedKeys map - we will have a recursive call which can overflow the
 * stack.
 */
public class HttpRequestLazyMap extends LazyMap {
  final IHttpRequestHelper helper;
  final Object request;
  final IAgent agent;
  Object requestURI;
  Object httpMethod;
  Object serverName;
  Object serverPortAsInteger;
  Object remoteAddr;
  Object servletContext;
  
  public HttpRequestLazyMap(IAgent agent, IHttpRequestHelper helper, Object request,
      ILazyMapProvider provider, HashMap additionalMap, Set excludedKeys) {
    
    super(provider, additionalMap, excludedKeys, false);
    
    this.agent = agent;
    this.helper = helper;
    this.request = request;
  }
  
  Object  getRequestURI() {
    // The helper is queried at most once per value. A null result is not cached, so it is queried
    // again on the next call.
    if (requestURI == null) {
      requestURI = helper.getRequestURI(request);
      // The value is stored under the same key the provider answers, so later lookups of "URL"
      // return this value.
      put("URL", requestURI);
    }
    
    return requestURI;
  }
  
  Object getMethod() {
    if (httpMethod == null) {
      httpMethod = helper.getMethod(request);
      put("HTTP Method", httpMethod);
    }
    
    return httpMethod;
  }
   
  Object getServerName() {
    if (serverName == null) {
      serverName = helper.getServerName(request);        
      put("Server Name", serverName);
    }
    
    return serverName;
  }
  
  Object getRemoteAddr() {
    if (remoteAddr == null) {
      remoteAddr = helper.getRemoteAddr(request);
      put("Remote Client Address", remoteAddr);
    }
    
    return remoteAddr;
  }
  
  Object getServerPortAsInteger() {
    // Unlike the other getters, the port is not put into the map.
    if (serverPortAsInteger == null) {
      serverPortAsInteger = helper.getServerPortAsInteger(request);
    }
    
    return serverPortAsInteger;
  }


  Object getServletContext() {
    if (servletContext == null) {
      // "Application Name" is read through the map, not the helper; a null result is looked up
      // again on every call.
      servletContext = get("Application Name");
    }
    
    return servletContext;
  }
  
  /**
   * compose a transaction name that takes synthetic parameter into account
   * @return the transaction name to use
   */
  Object getSyntheticTransactionName() {
    // Names are tried in iteration order. The first one with a non-empty value decides the name,
    // and the remaining names are ignored.
    if ( HttpServletTracer.sSyntheticHeaderParameterNames == null)
      return null;
    
    StringBuffer sb = null ;
    Iterator i = HttpServletTracer.sSyntheticHeaderParameterNames.iterator();
    while ( i.hasNext()) {
      String syntheticParameterName = (String) i.next();
      if ( syntheticParameterName == null)
        continue;
      
      String syntheticTransactionName = (String) get ( syntheticParameterName );
      if ( StringUtils.isEmpty ( syntheticTransactionName ))
        continue;
      
      // Two header names get special handling; any other value is converted into a valid metric
      // path segment.
      if("httprequest.header.x-wtg-info".equals(syntheticParameterName))
      	syntheticTransactionName=getSyntheticTransactionNameFromWTGInfo(syntheticTransactionName);
      else if("httprequest.header.lisaframeid".equals(syntheticParameterName))
      	syntheticTransactionName = "CA LISA";
      else 
      	syntheticTransactionName = MetricPathUtils.convertToValidMetricPath ( syntheticTransactionName);
      // The result has the form node|user|transaction, with the user segment left out when the
      // user parameter is empty, e.g. "node|txn".
      sb = new StringBuffer();
      sb.append(HttpServletTracer.sSyntheticNodeName);
      String syntheticUserName = (String) get(HttpServletTracer.sSyntheticUserParameterName);
      if ( ! StringUtils.isEmpty ( syntheticUserName ))
        sb.append("|" + MetricPathUtils.convertToValidMetricPath ( syntheticUserName ));
      
      sb.append ( "|" + syntheticTransactionName );
      break;
    }
    if ( sb != null )
      return sb.toString();
    
    // When no synthetic header matched, the non-synthetic node name is used, or null if that name
    // is empty.
    if ( StringUtils.isEmpty ( HttpServletTracer.sNonSyntheticNodeName ))
      return null;
    else
      return HttpServletTracer.sNonSyntheticNodeName;
  }

   
  
  /*This method is used to calculate transaction id from wtg info.
   * x-wtg-info: request_id=1409580069655469603&version=2.0&ipaddress=203.0.113.14&name=SampleScript1&group=nv&userid=20202&cookie=306174617261&subgroup=samegroups
   * transaction id: 203.0.113.14|nv|SampleScript1|1409580069655469603
   * */
  private String getSyntheticTransactionNameFromWTGInfo(String headerValue) {
  	// Only four fields are read and any others are ignored. Missing fields keep these defaults,
  	// and a repeated field keeps its last value.
  	StringTokenizer st=new StringTokenizer(headerValue,"&");
  	String request_id="Action";
  	String ipaddress="0.0.0.0";
  	String name="unknownScript";
  	String group="unknownGroup";
  	while(st.hasMoreTokens()){
  		String str=st.nextToken().trim();
  		if(str.startsWith("request_id=")){
		    // Everything after the first '=' is the value, so a value that itself contains '=' is
		    // kept whole.
		    int tempint=str.indexOf("=");
		    request_id=MetricPathUtils.convertToValidMetricPath(str.substring(tempint+1).trim());
  		}
  		if(str.startsWith("ipaddress=")){
  			int tempint=str.indexOf("=");
  			ipaddress=MetricPathUtils.convertToValidMetricPath(str.substring(tempint+1).trim());
  		}
  		if(str.startsWith("name=")){
  			int tempint=str.indexOf("=");
  			name=MetricPathUtils.convertToValidMetricPath(str.substring(tempint+1).trim());
  		}
  		if(str.startsWith("group=")){
  			int tempint=str.indexOf("=");
  			group=MetricPathUtils.convertToValidMetricPath(str.substring(tempint+1).trim());
  		}
  		
  	}
  	
  	return ipaddress+"|"+group+"|"+name+"|"+request_id;
  	
  	
  }
  
  /** Dump all of the non-null String parameters into the specified map.
   */
  void putAllParameters(Map target) {
    {
      // Provider keys are copied first and additional keys second, so an additional value replaces
      // a provider value for the same key. Non-String values such as header maps are skipped.
      Iterator i = getProviderKeys().iterator();
      while (i.hasNext()) {
        Object key = i.next();
        Object value = get(key);
        if ((value != null) && (value instanceof String)) {
          target.put(key, value);
        }
      }
    }
    
    {
      Iterator i = getAdditionalKeys().iterator();
      while (i.hasNext()) {
        Object key = i.next();
        Object value = get(key);
        if ((value != null) && (value instanceof String)) {
          target.put(key, value);
        }
      }
    }
  }
}
