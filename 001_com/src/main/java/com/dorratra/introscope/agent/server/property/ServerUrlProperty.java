/*
 * Parses a server URL once, in the constructor, into a scheme, host and port, which the derived
 * host, port and socket factory properties read. The private parser is an inner class that writes
 * this instance's fields and logs each step through the feedback channel. Schemes live in one
 * static list shared by all instances and guarded by its own lock. The first matching entry wins,
 * and URLs without "://" or with an unknown scheme fall back to TCP.
 */
package com.dorratra.introscope.agent.server.property;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.ArrayList;
import java.util.List;

public class ServerUrlProperty implements ServerUrlCompositeProperty {

    private String propertyKey = null;
    private IModuleFeedbackChannel feedbackChannel = null;
    private final Module module = new Module("AgentManagerUrl");
    /**
     * Host and port stay null for a null or empty URL, and port also stays null when nothing
     * follows the host; scheme stays null if parsing stops before one is chosen.
     */
    private String host = null;
    private String port = null;
    private Scheme scheme = null;
    private String value = null;

    private static final Scheme httpsScheme = new Scheme("https", "com.dorratra.isengard.postofficehub.link.net.HttpsTunnelingSocketFactory");
    private static final Scheme httpScheme = new Scheme("http", "com.dorratra.isengard.postofficehub.link.net.HttpTunnelingSocketFactory");
    private static final Scheme sslScheme = new Scheme("ssl", "com.dorratra.isengard.postofficehub.link.net.SSLSocketFactory");
    private static final Scheme tcpScheme = new Scheme("tcp", "com.dorratra.isengard.postofficehub.link.net.DefaultSocketFactory");
    private static final List<Scheme> schemes = new ArrayList<Scheme>();
    static {
        synchronized (schemes) {
            schemes.add(httpsScheme);
            schemes.add(httpScheme);
            schemes.add(sslScheme);
            schemes.add(tcpScheme);
        }
    }

    public ServerUrlProperty(final String key, final String value, final IModuleFeedbackChannel feedbackChannel) {
        this.propertyKey = key;
        this.value = value;
        this.feedbackChannel = feedbackChannel;

        // This runs after feedbackChannel is assigned because the parser logs through it, even for
        // empty input; a null channel would throw a NullPointerException here.
        ServerUrlParser p = new ServerUrlParser(value);
        p.parse();
    }

    public String getPropertyName() {
        return propertyKey;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    /**
     * This is false for a null or empty URL, or when parsing failed before the host was assigned.
     */
    public boolean hasValue() {
        return (host != null);
    }

    public String getValue() {
        return value;
    }

    /**
     * This returns null when parsing stopped before a scheme was chosen, for example for a null or
     * empty URL.
     */
    public String getSocketFactory() {
        if (scheme != null) {
            return scheme.getSocketFactory();
        }
        return null;
    }

    private static class Scheme {
        private String socketFactory = null;
        private String scheme = null;

        public Scheme(final String scheme, final String socketFactory) {
            this.scheme = scheme;
            this.socketFactory = socketFactory;
        }

        public String getSocketFactory() {
            return socketFactory;
        }

        public String getScheme() {
            return scheme;
        }
    }

    private class ServerUrlParser {
        private static final String portSeparator = ":";
        private static final String hostSeparator = "://";
        private String url = null;

        public ServerUrlParser(final String url) {
            this.url = url;
        }

        public void parse() {
            // Empty input is not treated as an error; it is only logged at debug level.
            if (url == null || url.length() == 0) {
                feedbackChannel.debug(module, "Unable to determine EM server connection details from property" + propertyKey);
                return;
            }

            int hostSepIndex = url.indexOf(hostSeparator);
            int portSepIndex = url.lastIndexOf(portSeparator);

            feedbackChannel.debug(module, "Parsing agentManager URL: " + url);
            try {
                scheme = null;
                if (hostSepIndex != -1) // Parse the scheme only if the url contains hostSeparator
                {
                    synchronized (schemes) {
                        for (Scheme s : schemes) {
                            if (url.startsWith(s.scheme + portSeparator)) {
                                scheme = s;
                                break;
                            }
                        }

                        if (scheme == null) {
                            feedbackChannel.debug(module, "No scheme found or couldn't understand the scheme after parsing the url " + url + ",so defaulting to TCP");
                            // scheme could not be found or couldn't understand the scheme from the url,
                            // lets assume TCP.
                            scheme = tcpScheme;
                        }
                    }
                    // lets continue to get the host and port from the url
                    getHostandPort(hostSepIndex + hostSeparator.length(), portSepIndex);
                } else {
                    // hostSeparator not found, the url starts with the host
                    getHostandPort(0, portSepIndex);
                    scheme = tcpScheme;
                }
                feedbackChannel.debug(module, "Scheme in connection URL " + url + " is: " + scheme.getScheme());
                feedbackChannel.debug(module, "Host in connection URL " + url + " is: " + host);
                feedbackChannel.debug(module, "Port in connection URL " + url + " is: " + port);
            } catch (IndexOutOfBoundsException iobex) {
                feedbackChannel.debug(module, "Out of bounds Exception seen while parsing server url " + url);
            }
        }

        private void getHostandPort(final int hostSepIndex, int portSepIndex) {

            // An ipv6 host is of the form [ipv6-addr] or [host-name], optionally followed by :port
            int ipv6Start = url.indexOf("[");
            // Taking the last "]" lets "[::1]:5001" keep its port, because "]" at index 4 precedes
            // ":" at 5. In "[::1]" the last colon, at 2, lies inside the brackets, so no port is
            // taken.
            int ipv6End = url.lastIndexOf("]");

            // A port is only taken when the last ":" follows the host start,
            // exists at all, and is not enclosed in "[ ]" (ipv6)
            if ((hostSepIndex == 0 || hostSepIndex < portSepIndex)
                    && (portSepIndex != -1)
                    && !(ipv6End > portSepIndex)) {
                port = url.substring(portSepIndex + portSeparator.length(), url.length());
            } else {
                // Port not found
                portSepIndex = url.length();
            }

            // When no port was found, portSepIndex was set to the URL length above, so this slice
            // runs to the end.
            String parsedhost = url.substring(hostSepIndex, portSepIndex);
            /** handle ipv6/ipv4 address support */
            if (ipv6Start != -1 && ipv6End != -1) {
                //check if the string matches with "[any string]"
                if (ipv6Start < ipv6End) {
                    //extract the host address / domain name
                    parsedhost = parsedhost.substring(1, parsedhost.length() - 1);
                }
            }
            // For bracketed hosts the slice's first and last characters were dropped, so "[::1]"
            // is stored as ::1.
            host = parsedhost;
        }
    }

    /**
     * scheme's socketFactory maps to the specified prefix
     * 
     */
    public static void addScheme(final String prefix, final String socketFactoryName) {
        // Added schemes only affect instances built afterwards, because each instance parses once
        // in its constructor. A later addition is tried before earlier ones.
        Scheme scheme = new Scheme(prefix, socketFactoryName);
        synchronized (schemes) {
            schemes.add(0, scheme); // highest precedence, overrides default schemes
        }
    }
}
