package com.dorratra.introscope.agent.brtm.utilities.common;

import com.dorratra.introscope.agent.AgentShim;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * This class provides common functionality such as extracting an IP address from the HTTP header.
 */
public class Util
{

    
    /**
     * This constant defines the HTTP header strings that indicate where a proxied address originally came from.
     * The list of proxy headers is:
     * <ol>
     *  <li>X-Forwarded-For</li>
     *  <li>HTTP_X_FORWARDED_FOR</li>
     *  <li>Forwarded</li>
     *  <li>Client-ip</li>
     *  <li>Proxy-Client-IP</li>
     * </ol>
     */ 
    public static String[] kstInterestingProxyHeaders  = { "X-Forwarded-For", "HTTP_X_FORWARDED_FOR", "Forwarded", "Client-ip",
        "Proxy-Client-IP" }; 

    
    /**
     * Extracts the IP address of the client from the values of a proxy header contained in an incoming HTTP request.
     *
     * Each header value may contain multiple IP addresses separated by commas. All addresses are collected
     * in order, and the one at position <code>depth</code> counted from the right is used. If <code>depth</code>
     * exceeds the number of addresses, the left-most one is used. If no addresses are present, the remote
     * address is used.
     *
     * @param remoteAddrString the IP address the servlet container sees as connected to it.
     * @param headerEnum the values of the proxy header.
     * @param depth back count for the ip address within the forwarding chain
     * @return String containing the IP address of the client, or null if no IP address could be extracted.
     */
    public static String getNthAddrBehindProxy(String remoteAddrString, Enumeration headerEnum, int depth )
    {
        String clientIPAddress = remoteAddrString;
        
        ArrayList aElements = new ArrayList();
        StringTokenizer strtok;
        String elemString;

        // With no header values the list stays empty and the remote address is used unchanged.
        if( headerEnum != null && headerEnum.hasMoreElements() )
        {
            // for the header values - get each one and parse a , separated set
            // add the result to the aElements array
            while ( headerEnum.hasMoreElements() )
            {
                elemString = (String) headerEnum.nextElement();
                // StringTokenizer skips empty fields, so "a,,b" yields two entries.
                strtok = new StringTokenizer( elemString, "," );
                while ( strtok.hasMoreTokens() )
                {
                    String tempString = strtok.nextToken();
                    aElements.add( tempString.trim() );
                }
            }
        }

        if ( aElements != null && aElements.size() > 0 )
        {
            if ( depth > aElements.size() )
            {
                // A depth past the chain, such as 5 for "a, b, c", falls back to a, the left-most
                // address.
                clientIPAddress = (String) aElements.get( 0 );  // get the left most
            }

            else
            {
                // Depth counts from the right, so for "a, b, c" depth 1 gives c and depth 2 gives
                // b.
                clientIPAddress = (String) aElements.get( aElements.size() - depth );  // get the nth one
            }
        }

        // Applies to the remote address as well, so the method returns null when neither source
        // holds a dotted IPv4 address.
        clientIPAddress=extractIpAddress(clientIPAddress);

        return clientIPAddress;
    }

    /**
     * Extracts a dotted IPv4 address from the given string.
     *
     * @see Util#getNthAddrBehindProxy(String, Enumeration, int)
     * @param input the string containing the IP address.
     * @return the IP address, or null if none could be found.
     */
    public static String extractIpAddress(String input)
    {
        // make sure that the input is not null
        if (input == null){
            return null;
        }

        StringBuffer sb = new StringBuffer();
        StringBuffer segment = new StringBuffer();
        char[] chars = input.toCharArray();
        int dotCount = 0, segCount = 0;
        // one extra pass at the end of the input so that the last segment gets evaluated
        for(int i=0;i<=chars.length;i++) {
            // only digits and dots (not at the start) are valid chars
            boolean valid = i < chars.length && (Character.isDigit(chars[i]) || (chars[i]=='.' && i!=0));
            // a segment longer than 3 chars is only allowed at the start of the ip address, otherwise treat it as invalid
            if (valid && chars[i] == '.' && segment.length() > 3 && segCount != 0)
                valid = false;
            if (valid){
                if (chars[i] == '.'){ // only check on '.', and use segment only when hit a '.' for prior segment
                    if (segment.length() > 0){
                        if ((segment.length() > 3)){ // keep only the last 3 chars of an overly long first segment
                            sb.append(segment.delete(0, segment.length() - 3).toString() + chars[i]);
                        }
                        else {
                        	sb.append(segment.toString() + chars[i]);
                        }
                        // reset segment for next segment in a clean state
                        dotCount++;
                        // The dot and segment counts always rise together and are reset together.
                        segCount++;
                        segment.delete(0, segment.length());
                    }
                }
                else
                   segment.append(chars[i]);

            }
            else { // if not valid chars, accept data only with 3 '.' and 3 segments, otherwise reset
                // Three dots with no digits after them, as in "1.2.3.x", cannot finish an address
                // and the scan restarts.
                if ((dotCount == 3) && (segCount == 3)) {
                    if (segment.length() > 0){
                        if ((segment.length() > 3)){ // keep only the first 3 chars of the last segment
                            sb.append(segment.delete((segment.length() - (segment.length() - 3)), segment.length()).toString());
                        }
                        else {
                            sb.append(segment.toString()); // add last seg
                        }
                        break;
                    }
                    else {
                        // reset string to accept data
                        sb.delete(0,sb.length());
                        segment.delete(0,segment.length());
                        dotCount = 0;
                        segCount = 0;
                    }
                }
                else {
                    sb.delete(0,sb.length());
                    segment.delete(0,segment.length());
                    dotCount = 0;
                    segCount = 0;
                }
            }
        }
        // The final pass always ends in a break or a reset, so a dot count of 3 here means the
        // loop broke out with a full address.
        if (dotCount != 3)
            return null;
        return sb.toString();
    }
    
    /**
     * Normalize the provided pathname.<p/>
     *
     * This method does the following:
     * <li> If the first character is not a slash ("/"), add a slash to the
     * beginning of the pathname.</li>
     * <li>Replace all occurrences of "\" by "/"</li>
     * <li>Replace all occurrences of "//" by a single "/"</li>
     * <li>Replace all occurrences of "/./" by "/"</li>
     * <li>Replace all occurrences of "xyz/../" appropriately by "/"</li>
     * 
     * @param path - The path string to normalize
     *
     * @return the normalized path string; null if the path string cannot be normalized.
     */
    public static String normalize(String path)
    {
        return normalize(path, true);
    }

    /**
     * Normalize the provided pathname.<p/>
     *
     * This method does the following:
     * <li> If the first character is not a slash ("/"), add a slash to the
     * beginning of the pathname.</li>
     * <li>Replace all occurrences of "\"  by "/"</li>
     * <li>Replace all occurrences of "//" by a single "/"</li>
     * <li>Replace all occurrences of "/./" by "/"</li>
     * <li>Replace all occurrences of "xyz/../" appropriately by "/"</li> 
     * 
     * @param path - The path string to normalize
     * @param replaceBackSlash - a boolean indicating whether the backslash should be replaced by
     * a forward slash or not
     * @return the normalized path string; null if the path string cannot be normalized
     */
    public static String normalize(String path, boolean replaceBackSlash){
        if (path == null)
            return null;
        
        // Creating a copy to work on
        String normalized = path;
        
        // Backslashes are replaced before the leading-slash check, so "\a" becomes "/a".
        if(replaceBackSlash && normalized.indexOf('\\')>=0)
            normalized = normalized.replace('\\', '/');
        
        
        // This is checked before a leading slash is added, so only the exact input "/." maps to
        // "/".
        if (normalized.equals("/."))
            return "/";

        // Add a leading "/" if the given string does not start with "/"
        if (!normalized.startsWith("/"))
            normalized = "/" + normalized;
        
        // Resolve occurrences of consecutive "//" 
        int index = -1;
        while ((index = normalized.indexOf("//")) >= 0) {
            // One slash is dropped per pass until no "//" remains.
            normalized = normalized.substring(0, index) + normalized.substring(index + 1); 
        }
        
        // Resolve occurrences of "/./"
        while ((index = normalized.indexOf("/./")) >= 0) {
            // Dropping "/." keeps the following slash, so "/a/./b" becomes "/a/b".
            normalized = normalized.substring(0, index) + normalized.substring(index + 2);
        }
        
        // Resolve occurrences of "/xyz/../"
        while ((index = normalized.indexOf("/../")) >= 0) {
            // A "/../" at the very start has no parent to remove, e.g. "/../a".
            if (index == 0)
                return null;  // cannot normalize
            int index2 = normalized.lastIndexOf('/', index - 1);
            // For "/a/b/../c" the match is at 4 and the previous slash at 2, giving "/a" + "/c" =
            // "/a/c".
            normalized = normalized.substring(0, index2) + normalized.substring(index + 3);
        }
        
        // Only "." and ".." followed by a slash are resolved, so "/a/.." is returned as is.
        return normalized;

    }
    
    
    /**
     * Replaces all ":" and "|" characters in the metric name with "-".
     * 
     * @param metricName to be sanitized
     * @return the sanitized name
     */
    public static String sanitizeMetricName(String metricName) {

        // metricName must not be null, since calling replace on null throws NullPointerException.
        String result = metricName.replace(':', '-');
        result = result.replace('|', '-');
        return result;
    }
    
    /**
     * Same as sanitizeMetricName except that '|' is kept; only ':' becomes '-'.
     */
    public static String sanitizeMetricNameAllowPipe(String metricName) {

        return metricName.replace(':', '-');
    }
    
    public static boolean isDebugEnabled() {
    	// The flag is read on every call and not cached.
    	return AgentShim.getAgentShim().IAgentShim_getModuleFeedback().isDebugEnabled();
    }
}
