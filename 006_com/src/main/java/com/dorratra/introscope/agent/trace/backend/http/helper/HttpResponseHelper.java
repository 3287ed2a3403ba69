/*
 * Keeps per-connection HTTP facts in a capped identity map obtained from the agent in a static
 * initializer: the response code, the response message, whether a backend call was recorded, and
 * the first URL seen. Each put or set method looks up the entry for the connection object and
 * creates one if none exists before storing its value. The static getters read the same entry and
 * return a fixed value when it is missing. If the agent is not available when the class loads, the
 * map stays null.
 */
package com.dorratra.introscope.agent.trace.backend.http.helper;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.net.URL;

public class HttpResponseHelper {
    
    /**
     * Entries are looked up with getWeak and putWeak, keyed by the connection or response object
     * itself.
     */
    private static IWeakIdentityMap httpURLConnectionVsResponseHelper = null;
    
    static {
        IAgent agent = null;
        try {
            agent = AgentShim.getAgent();
            // The map is capped and is looked up by the name "httpURLConnectionToStatusInfo", so
            // every user of that name shares the same entries.
            httpURLConnectionVsResponseHelper = agent.IAgent_getConcurrentMapFactory().getConcurrentCappedWeakIdentityMap("httpURLConnectionToStatusInfo");
        } catch (AgentNotAvailableException e) {
        }
    }

    /**
     * Zero means no code has been stored; getResponseCode reports it as -1.
     */
    private volatile int responseCode;
    
    private volatile String responseMessage;
    
    /**
     * Only set to true, by setBackendCalledAttribute; nothing in this class resets it.
     */
    private volatile boolean backendCalledForThisConnection;
    
    private volatile URL url = null;
    
    private void setUrl(URL url){
        this.url = url;
    }
    
    /**
     * Returns the first URL stored by putURL, or null when the connection has no entry.
     */
    public static URL getURL(Object urlConnection){
        HttpResponseHelper httpResponseHelper = (HttpResponseHelper)httpURLConnectionVsResponseHelper.getWeak(urlConnection);
        if(httpResponseHelper != null && httpResponseHelper.url != null){
            return httpResponseHelper.url;
        }
        return null;
    }
    
    /**
     * For example, a connection stored with code 404 returns 404, while an unknown connection or a
     * stored code of 0 returns -1.
     */
    public static int getResponseCode(Object urlConnection){
        HttpResponseHelper httpResponseHelper = (HttpResponseHelper)httpURLConnectionVsResponseHelper.getWeak(urlConnection);
        if(httpResponseHelper != null && httpResponseHelper.responseCode != 0){
            return httpResponseHelper.responseCode;
        }
        return -1;
    }
    
    private void setResponseCode(int responseCode){
        this.responseCode = responseCode;
    }
    
    /**
     * Returns "Unknown" only when no entry exists. An entry created by another put method may have
     * no message and returns null.
     */
    public static String getResponseMessage(Object urlConnection){
        HttpResponseHelper httpResponseHelper = (HttpResponseHelper)httpURLConnectionVsResponseHelper.getWeak(urlConnection);
        if(httpResponseHelper == null){
            return "Unknown";
        }
        return httpResponseHelper.responseMessage;
    }
    
    public static boolean getBackendCalledAttribute(Object urlConnection){
        HttpResponseHelper httpResponseHelper = (HttpResponseHelper)httpURLConnectionVsResponseHelper.getWeak(urlConnection);
        if(httpResponseHelper == null){
            return false;
        }
        return httpResponseHelper.backendCalledForThisConnection;
    }
    
    private void setResponseMessage(String responseMsg){
        this.responseMessage = responseMsg;
    }
    
    /**
     * Looking up and then inserting is two separate map calls, so the entry created here is what
     * the other put methods reuse for the same connection.
     */
    public static void putResponseCode(Object urlConnection, int responseCode, IModuleFeedbackChannel logger){
        HttpResponseHelper httpResponseHelper = (HttpResponseHelper)httpURLConnectionVsResponseHelper.getWeak(urlConnection);
        if(httpResponseHelper == null){
            httpResponseHelper = new HttpResponseHelper();
            httpURLConnectionVsResponseHelper.putWeak(urlConnection, httpResponseHelper);
        }
        httpResponseHelper.setResponseCode(responseCode);
    }
    
    public static void setBackendCalledAttribute(Object urlConnection, IModuleFeedbackChannel logger){
        HttpResponseHelper httpResponseHelper = (HttpResponseHelper)httpURLConnectionVsResponseHelper.getWeak(urlConnection);
        if(httpResponseHelper == null){
            httpResponseHelper = new HttpResponseHelper();
            httpURLConnectionVsResponseHelper.putWeak(urlConnection, httpResponseHelper);
        }
        httpResponseHelper.backendCalledForThisConnection = true;
    }
    
    public static void putResponseMessage(Object urlConnection, String responseMsg, IModuleFeedbackChannel logger){
        HttpResponseHelper httpResponseHelper = (HttpResponseHelper)httpURLConnectionVsResponseHelper.getWeak(urlConnection);
        if(httpResponseHelper == null){
            httpResponseHelper = new HttpResponseHelper();
            httpURLConnectionVsResponseHelper.putWeak(urlConnection, httpResponseHelper);
        }
        httpResponseHelper.setResponseMessage(responseMsg);
    }  
    
    /**
     * In case of multiple url's, set only the first accessed url to this class.
     * @param response
     * @param url
     * @param logger
     */
    public static void putURL(Object response, URL url, IModuleFeedbackChannel logger){
        HttpResponseHelper httpResponseHelper = (HttpResponseHelper)httpURLConnectionVsResponseHelper.getWeak(response);
        if(httpResponseHelper == null){
            httpResponseHelper = new HttpResponseHelper();
            httpURLConnectionVsResponseHelper.putWeak(response, httpResponseHelper);
        }
        // Later URLs for the same object are ignored, so redirects or repeated calls keep the
        // first URL.
        if(httpResponseHelper.url == null){
            httpResponseHelper.setUrl(url);
        }
    }
}
