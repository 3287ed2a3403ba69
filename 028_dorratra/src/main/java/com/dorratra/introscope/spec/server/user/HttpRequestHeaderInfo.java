package com.dorratra.introscope.spec.server.user;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * This class can store the request parameters and cookies from an HTTP request.
 *
 */
public class HttpRequestHeaderInfo implements Externalizable {

    /**
     * The version the serialization format.
     */
    private static final int kVersion = 1;


    private static final long serialVersionUID = 1488541040291952352L;

    private static final Cookie[] kNoCookies = new Cookie[0];

    private Map fRequestParameterMap;

    private Cookie[] fCookies;



    /**
     * Zero argument constructor for serialization.
     */
    public HttpRequestHeaderInfo() {
        // empty constructor for unserialization
    }



    /**
     * Construct a new <code>HttpRequestHeaderInfo</code> from a request parameter map and an array of cookies.
     *
     * @param requestParameterMap the request parameter map.
     * @param cookies an array of cookies.
     */
    public HttpRequestHeaderInfo(Map requestParameterMap, Cookie[] cookies) {
        setRequestParameterMap(requestParameterMap);
        setCookies(cookies);
    }



    /**
     * Get the number of request parameters.
     */
    public int getNumberOfRequestParameters() {
        return fRequestParameterMap.size();
    }



    /**
     * Get an array of <code>String</code> objects containing all of the values the given request parameter name has, or null if the parameter does not exist.
     */
    public String[] getRequestParameterValues(String parameterName) {
        return (String[])fRequestParameterMap.get(parameterName);
    }



    /**
     * Get the cookies.
     */
    public Cookie[] getCookies() {
        return copyOf(fCookies);
    }



    // Serialization

    /**
     * Set this object to the exact state of the serialized one.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // version
        in.readInt();

        // fRequestParameterMap
        int numMapEntries = in.readInt();
        fRequestParameterMap = (numMapEntries == 0) ? (Map)Collections.EMPTY_MAP : new HashMap(numMapEntries);
        for (int i = 0  ;  i < numMapEntries  ;  i++) {
            fRequestParameterMap.put(in.readUTF(), in.readObject());
        }

        // fCookies
        int numCookies = in.readInt();
        fCookies = (numCookies == 0) ? kNoCookies : new Cookie[numCookies];
        for (int i = 0  ;  i < fCookies.length  ;  i++) {
            fCookies[i] = new Cookie((String)in.readObject(), (String)in.readObject());
        }
    }



    /**
     * @serialData In order the data is version, fRequestParameterMap, fCookies. <br>
     *             fRequestParameterMap is serialized by iterating over the map and the entry keys (Strings) and values (String arrays).
     *             The number of entries is also serialized. <br>
     *             fCookies is serialized by storing the names (Strings) and the values (Strings), the length of the array is also stored.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // version
        out.writeInt(kVersion);

        // fRequestParameterMap
        out.writeInt(fRequestParameterMap.size());
        for (Iterator iter = fRequestParameterMap.entrySet().iterator()  ;  iter.hasNext()  ;  ) {
            Map.Entry entry = (Map.Entry)iter.next();
            out.writeUTF((String)entry.getKey());
            out.writeObject(entry.getValue());
        }

        // fCookies
        out.writeInt(fCookies.length);
        for (int i = 0  ;  i < fCookies.length  ;  i++) {
            Cookie cookie = fCookies[i];
            out.writeObject(cookie.getName());
            out.writeObject(cookie.getValue());
        }
    }



    // Utilities

    private void setRequestParameterMap(Map requestParameterMap) {
        if (requestParameterMap != null) {
            fRequestParameterMap = new HashMap(requestParameterMap.size());
            for (Iterator iter = requestParameterMap.entrySet().iterator()  ;  iter.hasNext()  ;  ) {
                Map.Entry entry = (Map.Entry)iter.next();
                Object key = entry.getKey();
                Object value = entry.getValue();
                if (!(key instanceof String)) {
                    throw new IllegalArgumentException("Parameter map key should be type String.");
                }
                if (!(value instanceof String[])) {
                    throw new IllegalArgumentException("Parameter map value should be type String array.");
                }
                fRequestParameterMap.put(key, value);
            }
        } else {
            fRequestParameterMap = Collections.EMPTY_MAP;
        }
    }



    private void setCookies(Cookie[] cookies) {
        if (cookies == null) {
            fCookies = kNoCookies;
        } else {
            fCookies = copyOf(cookies);
        }
    }



    private Cookie[] copyOf(Cookie[] toCopy) {
        Cookie[] cookies = new Cookie[toCopy.length];
        for (int i = 0  ;  i < cookies.length  ;  i++) {
            cookies[i] = new Cookie(toCopy[i].getName(), toCopy[i].getValue());
        }
        return cookies;
    }

}
