/*
 * Builds a browser correlation value for the current request and writes it to the HTTP response as
 * a custom header and, where allowed, as a page cookie. createCookiesAndHeader is the entry point.
 * It reads per-thread values from BTThreadLocalAdministrator, gets the value from
 * getBTCorrelationValue, then calls createCookie and createHeader. The built value and the markers
 * for a created cookie and header are kept in that thread store, so repeated calls in one thread
 * neither rebuild the value nor add the header twice. The remaining helpers derive the cookie name
 * from the request URL, decide by content type, and set the cookie lifetime from the
 * browser-reported gap time.
 */
package com.dorratra.introscope.agent.brtm.utilities;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.brtm.wrapper.BrtmJakartaWrapperFactory;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.filter.FilterController;
import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class JakartaResponseDecorationUtils 
{
	private static final Module BRTM_MODULE = new Module("BrowserAgent");
	//create cookies and header on server side
	public static void createCookiesAndHeader(IAgent agent, IModuleFeedbackChannel feedback, HttpServletResponse resp)
	{
		// The flag is read from the per-thread store; when it is absent, no header or cookie is
		// added.
		Object shouldAddResponseDecoration = BTThreadLocalAdministrator.getInstance().get(
				"shouldAddResponseCookie");
		//a non-Boolean value means decorate; a Boolean value decides by itself
		if (shouldAddResponseDecoration != null)
		{
			if (!(shouldAddResponseDecoration instanceof Boolean) || ((Boolean)shouldAddResponseDecoration).booleanValue())
			{
				// The request URI stored earlier in this thread names the page cookie and appears
				// in trace messages.
				String url = (String) BTThreadLocalAdministrator.getInstance().get("BRTM_REQ_URI");
				//when first call, create the browser correlation value 
				String value = getBTCorrelationValue(agent, feedback, resp, url);
				// The cookie is attempted before the header, and both carry the same cached value.
				createCookie(value, agent, feedback, resp, url);
				createHeader(value, agent, feedback, resp, url);
			}
		}
	}
	private static void createHeader(String value, IAgent agent, IModuleFeedbackChannel feedback, HttpServletResponse resp, String url)
	{
        Object obj = BTThreadLocalAdministrator.getInstance().get("createdHeader");
        // Once this marker is set, later calls in the same thread leave the response's headers
        // unchanged.
        if (obj instanceof Boolean && ((Boolean)obj).booleanValue())
            return;
		// An empty value adds no header and leaves the marker unset, so a later call may still add
		// one.
		if (value.length() > 0)
		{
			String origin = BTThreadLocalAdministrator.getInstance().getString("Origin");
			if (origin != null)
            {
                // The Origin is echoed only when the application has not set its own
                // Access-Control-Allow-Origin. The expose header lets browser scripts read the
                // correlation header.
                if (!resp.containsHeader("Access-Control-Allow-Origin"))
                    resp.addHeader("Access-Control-Allow-Origin", origin);
            }	            
            resp.addHeader("x-apm-ba-response-bt", value);
            resp.addHeader("Access-Control-Expose-Headers", "x-apm-ba-response-bt");
            BTThreadLocalAdministrator.getInstance().insert("createdHeader", Boolean.TRUE);
            if (feedback.isTraceEnabled())
            {
            	feedback.trace("...createHeader ..header ... = " + value + ", url = " + url);
            }
		}
	}
	private static void createCookie(String value, IAgent agent, IModuleFeedbackChannel feedback, HttpServletResponse resp, String url)
	{
		String created = BTThreadLocalAdministrator.getInstance().getString("createdCookie");	
		// Any recorded name blocks another attempt, including the empty name stored for Ajax
		// calls. A content-type refusal records nothing, so a later call tries again.
		if (created == null)
		{
	        if (BrtmJakartaWrapperFactory.enableCookie())
	        {
		    	setPageCookie(resp, value, url, feedback);		     
	        }
		}
	}
	private static String getBTCorrelationValue(IAgent agent, IModuleFeedbackChannel feedback, HttpServletResponse resp, String url)
	{
		// The built value is cached under this key, so later calls in this thread return it
		// directly, even when it is the empty string.
		String value = BTThreadLocalAdministrator.getInstance().getString("btCorrelationValue");	
		if (value == null)
		{
	        StringBuilder decorationData = new StringBuilder();
            long time = 0L;
            
            Object startTimeObj = BTThreadLocalAdministrator.getInstance().get("x-apm-brtm-tt-starttime");
            if (startTimeObj != null)
            {
            	// The stored start time must be a Long. It feeds the servertime pair, the
            	// server-time cookie and the startTime/endTime pairs below.
            	time = ((Long)startTimeObj).longValue();
            	if (BrtmJakartaWrapperFactory.enableCookie())
            	{
            		// A gap time of -1 skips setMaxAge, so this cookie keeps the servlet default
            		// age.
            		Cookie serverTimeCookie = createSingleCookie("x-apm-brtm-servertime", String.valueOf(time), "/", -1);
            		resp.addCookie(serverTimeCookie);
            	}
            	decorationData.append("servertime=").append(time).append(",");
            }
            
			Object btDefineObj = BTThreadLocalAdministrator.getInstance().get("BusinessTrxData");
			IBizTrx btDefine = (btDefineObj instanceof IBizTrx) ?
															(IBizTrx)btDefineObj : null;
												
			// This is true when head filtering is on or a checked filter is present. Together with
			// the corguid setting, it gates the GUID and timing pairs.
			Boolean ttSent = getFiltersStatus(agent);
							
			if (btDefine != null) {
				decorationData.
					append("bs=").append(btDefine.getBizProcessName()).
					append(",bt=").append(btDefine.getBizTrxName()).
					append(",btc=").append(btDefine.getBizTrxComponentName()).
					append(",");
			}			
			
			if (BTThreadLocalAdministrator.getInstance().isCorguidEnabled() || ttSent) {
				SharedCrossProcessData cache = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
				String guidKey = "CorBrowsGUID";	
				
				// A CorrelationId is constructed when the cache holds no ID. The ID is then read
				// again, so any ID that this construction put in the cache is included.
				if (cache != null && cache.getCorrelationID() == null)
					new CorrelationId();

				String guidValue = (cache == null) ? null : cache.getCorrelationID();
				if (guidValue != null) {
					decorationData.append(guidKey).append("=").append(guidValue).append(",");
				}
			}
			
			if (BTThreadLocalAdministrator.getInstance().isCorguidEnabled() || ttSent)
            {
                // Timing pairs need a start time. If no end time is stored, endTime repeats the
                // start: a start of 1000 with no end gives startTime=1000,endTime=1000.
                if (time > 0)
                {
                	decorationData.append("startTime=").append(time).append(",");
                	if (BTThreadLocalAdministrator.getInstance().get("endTime") != null)
                		time = ((Long)BTThreadLocalAdministrator.getInstance().get("endTime")).longValue();
                	decorationData.append("endTime=").append(time).append(",");
                }
            }
            
            // Agent Information
			Object params = BTThreadLocalAdministrator.getInstance().get("agentInfo");
            if (params != null && params instanceof Map)
            {
                // Agent info arrives as one comma-joined block, such as a=1,b=2, and is appended
                // like a single pair.
                String encrypted_UTF8_Msg = toEncryptedAgentInfo((Map)params, feedback) ;
                if (encrypted_UTF8_Msg != null && encrypted_UTF8_Msg.length() > 0)
                {
                	decorationData.append(encrypted_UTF8_Msg).append(",");
                }
            }
			value = decorationData.toString();
			if (value.length() > 0)
			{
    			value = value.substring(0, value.length()-1); //remove the last comma
                // encode the value
                try
                {
                    // URL encoding turns '=' into %3D and ',' into %2C, so servertime=5,bt=Cart
                    // becomes servertime%3D5%2Cbt%3DCart.
                    value = URLEncoder.encode(value, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    // If encoding fails, the unencoded value is kept and cached.
                    if (feedback.isDebugEnabled())
                    {
                        feedback.debug(BRTM_MODULE, "Browser Agent UnsupportedEncodingException:" + e.toString());
                    }
                }				
			}
			BTThreadLocalAdministrator.getInstance().insert("btCorrelationValue", value);
		}
		return value;	
	}

    public static void setPageCookie(HttpServletResponse resp, String cookieValue, String url, IModuleFeedbackChannel feedback)
    {    	    
        // The Ajax marker is set when the request carried an x-apm-brtm-response-bt-id cookie.
        // Such responses get no page cookie, but an empty name is recorded so createCookie does
        // not try again.
        Object isAJAXCall = BTThreadLocalAdministrator.getInstance().get("isAjaxCall");
        String cookieName = "";
        if ((isAJAXCall instanceof Boolean) && ((Boolean)isAJAXCall).booleanValue())
        {
        	BTThreadLocalAdministrator.getInstance().insert("createdCookie", cookieName);
        	return;
        }
        //only add the cookie for the configured content types
        if (!addCookieByContentType(resp, url, feedback))
        {
        	return;
        }
        
        // get the last part of the servlet request URL
        String lastPartUrl = getLastPartOfURL(url);
        
        // An empty last part stays unencoded, and the cookie name is then the bare prefix.
        if (lastPartUrl.length() > 0)
        {
            try
            {                
                lastPartUrl = URLEncoder.encode(lastPartUrl, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                if (feedback.isDebugEnabled())
                {
                    feedback.debug(BRTM_MODULE, "Browser Agent URL UnsupportedEncodingException:" + e.toString());
                }
            }
        }        
        
        // For the URL /shop/cart/, the last part cart/ is encoded as cart%2F, giving
        // x-apm-brtm-response-bt-page-cart%2F.
        cookieName = "x-apm-brtm-response-bt-page-" + lastPartUrl;
        // A gap of -1 from getGapTime leaves the cookie's max age unset; any other gap is added to
        // the expiration time.
        long gaptime = getGapTime(url, feedback);
    	Cookie c = createSingleCookie(cookieName, cookieValue, "/", gaptime);
        resp.addCookie(c);
        BTThreadLocalAdministrator.getInstance().insert("createdCookie", cookieName);
        if (feedback.isTraceEnabled())
        {
			feedback.trace("...createCookie .."
					+ cookieName + " ... = " + cookieValue + ", url = " + url);
		}
    }
    private static boolean addCookieByContentType(HttpServletResponse resp, String url, IModuleFeedbackChannel feedback) 
	{
		String[] cookieContentTypeArray = BTThreadLocalAdministrator.getInstance().getCookieContentTypeArray();
		if (cookieContentTypeArray == null || cookieContentTypeArray.length == 0) //no configuration means all
		{
			if (feedback.isTraceEnabled())
				feedback.trace("...addCookieByContentType .. false.., url = " + url);
			return true;
		}
		// Matching is case-insensitive, skips blank entries and accepts a substring in either
		// direction, so configured text/html matches text/html;charset=utf-8. A response with no
		// content type never matches a non-empty configuration.
		String respContentType = resp.getContentType();
		if (respContentType != null)
		{
			respContentType = respContentType.toLowerCase();

			for (String cookieContentType: cookieContentTypeArray)
			{
				cookieContentType = cookieContentType.trim().toLowerCase();
				if (cookieContentType != null && cookieContentType.length() > 0)
				{
					if (cookieContentType.contains(respContentType) || respContentType.contains(cookieContentType))
					{
						if (feedback.isTraceEnabled())
							feedback.trace("...addCookieByContentType .. true.., url = " + url);
						return true;
					}
				}
			}
		}
		if (feedback.isTraceEnabled())
			feedback.trace("...addCookieByContentType .. false.., url = " + url);
		return false;
	}

	public static boolean getFiltersStatus(IAgent agent) {
		// Head filtering that is already on wins outright. Otherwise the thread's settings pick
		// which presence to check: both filters, head only or tail only, and neither gives false.
		if (agent.IAgent_getComponentTracer().getHeadFilteringStatus())
			return true;
		
		boolean checkHeadPresence = BTThreadLocalAdministrator.getInstance().shouldCheckForHeadFilterPresence();
		boolean checkTailPresence = BTThreadLocalAdministrator.getInstance().shouldCheckForTailFilterPresence();	
			
		if (checkHeadPresence && checkTailPresence) {
			return FilterController.getDynamicFilterPresence();
		} else if (checkHeadPresence) {
			return FilterController.getTransientHeadFilterPresence();
		} else if (checkTailPresence) {
			return FilterController.getTailFilterPresence();
		} else {
			return false;
		}
	}

    public static String toEncryptedAgentInfo(Map<String, String> params, IModuleFeedbackChannel feedback)
    {
        // Only non-null, non-empty values are joined, as key=value with commas between them and in
        // the map's iteration order. An empty map gives the empty string, which the caller drops.
        StringBuilder result = new StringBuilder();
        int idx = 0;
        String BT_AgentInfoSeperator = ",";
        for (Map.Entry<String, String> entry: params.entrySet())
        {
        	String value = entry.getValue();
        	if (value != null)
        	{
        		if (value.length() > 0)
        		{
        			if (idx > 0)
        				result.append(BT_AgentInfoSeperator);
        			idx++;
        			result.append(entry.getKey()).append("=").append(value);
        		}
        	}
        }
        return result.toString() ;
    }

	static long getGapTime(String url, IModuleFeedbackChannel feedback) 
	{
        // ClientServer Gap-time
        long gaptime = 0L;
        // This string is the x-apm-brtm-gaptime request cookie copied into the thread store; if it
        // is absent, the gap is 0.
        String gaptimeObj = BTThreadLocalAdministrator.getInstance().getString("x-apm-brtm-gaptime");
        if (gaptimeObj != null)
        {
            try
            {
                gaptime = Long.parseLong(gaptimeObj);
            }
            catch(NumberFormatException nfe)
            {
                gaptime = 0L;
            }
            
            // Unparsable or negative values become 0, so "abc" and "-5" give 0 while "30" gives
            // 30. Values that reach Integer.MAX_VALUE once 120 is added become -1, which tells
            // createSingleCookie not to set a max age.
            if (gaptime < 0L)
            {
                gaptime = 0L;
            }
            else if (gaptime + 120L >= Integer.MAX_VALUE )
            {
                gaptime = -1L;
            }
        }
        if (feedback.isTraceEnabled())
        {
			feedback.trace("...insertBRTMCookie ..client-server gaptime... = " + gaptime
					+ ", url = " + url);
		}
		return gaptime;
	}
    
	private static Cookie createSingleCookie(String cookieName, String cookieValue, String path, long gapTime) 
    {
		BTThreadLocalAdministrator.getInstance();
		// The max age is the configured expiration time plus the gap, so 60 plus 30 gives 90
		// seconds.
		int expirationTime = BTThreadLocalAdministrator.getResponseCookieExpirationTime();
		Cookie c = new Cookie(cookieName, cookieValue);
        c.setPath(path);
        if (gapTime != -1)
        	c.setMaxAge((int)(expirationTime + gapTime));
		return c;
	}

    static String getLastPartOfURL(String url)
    {
        String last = "";
        
        // Returns the text after the last slash or, for a trailing slash, the last segment with
        // its slash. /a/b gives b, /a/b/ gives b/, / gives /, abc gives abc, and b/, empty or null
        // give the empty string.
        if (url != null && url.length() > 0)
        {
            final int lastSlashIndex = url.lastIndexOf("/");
            
            last = url.substring(lastSlashIndex + 1);

            if (last.length() == 0)
            {
                final String urlPart = url.substring(0, lastSlashIndex);
                
                final int secondLastSlashIndex = urlPart.lastIndexOf("/");
                
                if (secondLastSlashIndex > -1)
                {
                    last = url.substring(secondLastSlashIndex + 1);
                }
                else if ("/".equals(url))
                {
                    last = "/";
                }        
            }            
        }
        return last;
    }    
}
