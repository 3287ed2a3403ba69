/*
 * Builds the browser-agent response cookies for the current request from values that earlier code
 * on the same thread stored in BTThreadLocalAdministrator. createCookies first copies a
 * response-bt-id from the incoming request cookies into that store. It then turns a client-server
 * gap time into a max-age and assembles a comma-separated key=value string from business
 * transaction data, GUID, trace start time and URL. That string is URL-encoded and written under a
 * generic cookie name, plus either an id-specific or a page-specific name. getFiltersStatus
 * decides whether the "c=1" marker is added, and entries missing from the store fall back to
 * defaults.
 */
package com.dorratra.introscope.agent.brtm.utilities;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.filter.FilterController;
import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CookieUtils {

	private final static Module BRTM_MODULE = new Module("BrowserAgent");
	
	public static void createCookies(IAgent iagent, IModuleFeedbackChannel logger, HttpServletResponse resp)
	{
		Cookie requestCookies[] = null;
		if (BTThreadLocalAdministrator.getInstance().get("requestObject") != null)
		{
			if (BTThreadLocalAdministrator.getInstance().get("requestObject") instanceof HttpServletRequest)
			{
				requestCookies = ((HttpServletRequest)BTThreadLocalAdministrator.getInstance().get("requestObject")).getCookies();
				if (requestCookies != null)
				{	
					for( Cookie c : requestCookies )
			        {
			            // Each request cookie with this name has its URL-decoded value inserted
			            // into the thread-local store, where the id-specific cookie below looks
			            // for it; a value that fails to decode is logged and skipped.
			            if( c.getName().equals("x-apm-brtm-response-bt-id"))
			            {
			            	if (c.getValue() != null)
			            	{
			            		
								try 
			            		{
			            			//Set BT defined in the cookie;
			            			BTThreadLocalAdministrator.getInstance().insert("x-apm-brtm-response-bt-id", URLDecoder.decode(c.getValue(), "UTF-8"));
			            		}
			            		catch (UnsupportedEncodingException e) 
			            		{
			            			logger.error(BRTM_MODULE, "UnsupportedEncodingException: ", e);
			            		}
			            		catch (IllegalArgumentException e)
			            		{
			            			logger.error(BRTM_MODULE, "IllegalArgumentException: ", e);
			            		}					
			            	}
			            	
			            }
			        }
				
				}           
			}
			
		}
		

		String url = (String)BTThreadLocalAdministrator.getInstance().get("BRTM_REQ_URI");
		long gaptime = 0;

		// A non-numeric gap time becomes 0 and a negative one is clamped to 0. A value so large
		// that 15 plus it could overflow the int cast becomes -1, which skips setMaxAge and leaves
		// a session cookie.
		if (BTThreadLocalAdministrator.getInstance().get("x-apm-brtm-gaptime") != null)
		{
			try {
				gaptime = Long.parseLong((String)BTThreadLocalAdministrator.getInstance().get("x-apm-brtm-gaptime"));
			} 
			catch (NumberFormatException e) 
			{
				gaptime = 0;
			}
			if (logger.isTraceEnabled())
				logger.trace("...insertBRTMCookie ..client-server gaptime... = "+gaptime+ ", url = "+url);
			if (gaptime < 0) gaptime = 0;
			else if (gaptime + 120 >= Integer.MAX_VALUE) gaptime = -1; // -1 for no expires
		}

		StringBuffer cookieBuffer = new StringBuffer();
		IBizTrx btDefine=(IBizTrx)BTThreadLocalAdministrator.getInstance().get("BusinessTrxData");
		// The value starts as "bs=<process>,bt=<trx>,btc=<component>", or "bs=-1,bt=-1,btc=-1"
		// when no business transaction data is stored.
		if (btDefine != null)
		{
			cookieBuffer.append("bs").append("=").append(btDefine.getBizProcessName())
				.append(",")
				.append("bt").append("=").append(btDefine.getBizTrxName())
				.append(",")
				.append("btc").append("=").append(btDefine.getBizTrxComponentName());
		}
		else
		{
			cookieBuffer.append("bs").append("=").append("-1")
			.append(",")
			.append("bt").append("=").append("-1")
			.append(",")
			.append("btc").append("=").append("-1");
		}
		Boolean ttSent = getFiltersStatus(iagent);
		long startTime = 0;
		
		// The start time also goes out as its own cookie; when absent, startTime stays 0 and is
		// left out of the value below.
		if (BTThreadLocalAdministrator.getInstance().get("x-apm-brtm-tt-starttime") != null)
		{
			startTime = ((Long)BTThreadLocalAdministrator.getInstance().get("x-apm-brtm-tt-starttime")).longValue();
			Cookie serverTimeCookie = new Cookie("x-apm-brtm-servertime", String.valueOf(startTime));
			serverTimeCookie.setPath("/");
			resp.addCookie(serverTimeCookie);	
		}
		
		String guidKey = (String)BTThreadLocalAdministrator.getInstance().get("CorBrowsGUID");
		
		if (guidKey != null){
			cookieBuffer.append(",").append("CorBrowsGUID").append("=").append(guidKey);
		}
		
		// ttSent is unboxed here. The "c=1" flag and startTime are added only when a GUID was
		// appended above.
		if (ttSent && guidKey != null) {
			cookieBuffer.append(",").append("c").append("=").append("1");
			if (startTime > 0)
				cookieBuffer.append(",").append("startTime").append("=").append(startTime);
		}		
		
		// With no stored URI the url field defaults to "/", so the value always ends with a url
		// entry.
		if (url != null)
			cookieBuffer.append(",").append("url").append("=").append(url);
		else
			cookieBuffer.append(",").append("url").append("=").append("/");

		String cookieValue = cookieBuffer.toString();

		try
		{
			// If encoding fails, the raw value is used for the cookies.
			if (cookieValue.length() > 0)
				cookieValue = URLEncoder.encode(cookieValue, "UTF-8");
		}
		catch (UnsupportedEncodingException e) 
		{
			if (logger.isDebugEnabled())
				logger.debug(BRTM_MODULE, "Browser Agent UnsupportedEncodingException:"+e.toString());
		}
		if (logger.isTraceEnabled())
			logger.trace("...insertBRTMCookie ..cookieValue... = "+cookieValue+ ", url = "+url);

		Cookie genericCookie = new Cookie("x-apm-brtm-response-bt", cookieValue);
		genericCookie.setPath("/");
		// The max-age is 15 seconds past the gap time; for example, gaptime 30 gives a max-age of
		// 45 seconds.
		if (gaptime != -1)
			genericCookie.setMaxAge((int)(15+gaptime));
				
		resp.addCookie(genericCookie);
		
		// With an id, the cookie name carries it as a suffix. An IllegalArgumentException from the
		// Cookie constructor is logged at debug level, and then no id cookie is added.
		if (BTThreadLocalAdministrator.getInstance().get("x-apm-brtm-response-bt-id") != null)
		{
			try
			{
			Cookie cookie = new Cookie("x-apm-brtm-response-bt-"+BTThreadLocalAdministrator.getInstance().get("x-apm-brtm-response-bt-id"), cookieValue);
			cookie.setPath("/");
			if (gaptime != -1)
				cookie.setMaxAge((int)(15+gaptime));
			
			resp.addCookie(cookie);
			}
			catch (IllegalArgumentException e)
			{
				if (logger.isDebugEnabled())
					logger.debug(BRTM_MODULE, "Browser Agent IllegalArgumentException:"+e.toString());
			}
		}
		else
		{
			// Urlencode uri
			String pureurl = (url != null) ? url : "/";
			// Without an id, the name carries the encoded URL, so "/" becomes "%2F" and the name
			// "x-apm-brtm-response-bt-page-%2F".
			try
			{
				if (pureurl.length() > 0)
					pureurl = URLEncoder.encode(pureurl, "UTF-8");
			}
			catch (UnsupportedEncodingException e) 
			{
				if (logger.isDebugEnabled())
					logger.debug(BRTM_MODULE, "Browser Agent UnsupportedEncodingException:"+e.toString());
			}
			Cookie pagecookie = new Cookie("x-apm-brtm-response-bt-page-"+pureurl, cookieValue);
			pagecookie.setPath("/");
			if (gaptime != -1)
				pagecookie.setMaxAge((int)(15+gaptime));
			resp.addCookie(pagecookie);
		}
	}
	
	/**
	 * This returns true at once when the component tracer reports head filtering. Otherwise the
	 * two thread-local flags pick the FilterController check: both set uses dynamic presence, head
	 * only uses transient head presence, and tail only uses tail presence. When neither flag is
	 * set, the result is false.
	 */
	public static boolean getFiltersStatus(IAgent m_Agent)
	{
		if(m_Agent.IAgent_getComponentTracer().getHeadFilteringStatus())
				return true;
		
		boolean checkForHead=BTThreadLocalAdministrator.getInstance().shouldCheckForHeadFilterPresence();
		boolean checkForTail=BTThreadLocalAdministrator.getInstance().shouldCheckForTailFilterPresence();

		if(checkForHead&&checkForTail)
			return FilterController.getDynamicFilterPresence();
		else if(checkForHead)
			return FilterController.getTransientHeadFilterPresence();
		else if(checkForTail)
			return FilterController.getTailFilterPresence();
		
		
		 return false;
	}	
}
